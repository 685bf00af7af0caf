/*
 * Holds a request with three UTF-8 string fields (token, remoteIp, permissions) as a protobuf
 * message, plus a Builder that assembles one. Incoming bytes go through the static parseFrom
 * overloads to PARSER, which calls the private stream constructor; that constructor reads tags
 * until the input ends and keeps unrecognised fields in unknownFields. Each string field is stored
 * as an Object that switches lazily between String and ByteString, so a getter caches whichever
 * form was last asked for. writeTo and getSerializedSize skip empty fields, and the size and hash
 * code are memoized after the first call. Builders start from DEFAULT_INSTANCE, and buildPartial
 * copies their fields into a new message.
 */
package com.selvirio.stratusphere.model.auth;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code JwtVerifyRequest}
 */
public final class JwtVerifyRequest extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:JwtVerifyRequest)
        JwtVerifyRequestOrBuilder {
private static final long serialVersionUID = 0L;
    // Use JwtVerifyRequest.newBuilder() to construct.
    private JwtVerifyRequest(GeneratedMessageV3.Builder<?> builder) {
        // Used by buildPartial. The field values are assigned by buildPartial right after this
        // call, not here.
        super(builder);
    }
    private JwtVerifyRequest() {
        // All three fields start as the empty string, the proto3 default. DEFAULT_INSTANCE and the
        // parsing constructor both begin from this state.
        token_ = "";
        remoteIp_ = "";
        permissions_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Gives the protobuf runtime a fresh message of this type with all fields empty.
        return new JwtVerifyRequest();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    private JwtVerifyRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry fails here at once rather than later inside parseUnknownField, which
        // receives it.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of the input. Otherwise it returns (fieldNumber <<
                // 3) | wireType, which the cases below match on.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field 1 with wire type 2 (length-delimited): 1 << 3 | 2 = 10. In
                    // the same way, 18 = 2 << 3 | 2 is remoteIp and 26 = 3 << 3 | 2 is
                    // permissions.
                    case 10: {
                        // readStringRequireUtf8 throws InvalidProtocolBufferException on malformed
                        // UTF-8, so parsing only ever stores a valid String here.
                        String s = input.readStringRequireUtf8();

                        // If the same field appears twice in the input, this assignment overwrites
                        // the earlier value, so the last occurrence wins.
                        token_ = s;
                        break;
                    }
                    case 18: {
                        String s = input.readStringRequireUtf8();

                        remoteIp_ = s;
                        break;
                    }
                    case 26: {
                        String s = input.readStringRequireUtf8();

                        permissions_ = s;
                        break;
                    }
                    // Any other tag goes to unknownFields, including a known field number sent
                    // with a different wire type. parseUnknownField returns false on an end-group
                    // tag, and that ends the loop.
                    default: {
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception, so Builder.mergeFrom can
            // still merge the fields that were read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped, so this constructor only ever throws
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike. This way the unfinished message attached to an
            // exception also has its unknown fields set.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        return Auth.internal_static_JwtVerifyRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return Auth.internal_static_JwtVerifyRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        JwtVerifyRequest.class, JwtVerifyRequest.Builder.class);
    }

    public static final int TOKEN_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString of UTF-8. It is volatile so that the getters' lazy
     * conversion is seen by other threads.
     */
    private volatile Object token_;
    /**
     * <code>string token = 1;</code>
     */
    public String getToken() {
        // A ByteString is decoded once and the String is stored back in its place, so later calls
        // return directly. The bytes form is then rebuilt if getTokenBytes asks for it.
        Object ref = token_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            token_ = s;
            return s;
        }
    }
    /**
     * <code>string token = 1;</code>
     */
    public ByteString
    getTokenBytes() {
        // Encodes the String as UTF-8 and caches the bytes in place of the String. writeTo and
        // getSerializedSize call this method, so serializing leaves the field in ByteString form.
        Object ref = token_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            token_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int REMOTEIP_FIELD_NUMBER = 2;
    /**
     * Same String/ByteString caching scheme as token_, for field 2.
     */
    private volatile Object remoteIp_;
    /**
     * <code>string remoteIp = 2;</code>
     */
    public String getRemoteIp() {
        // Decodes and caches the String in the same way as getToken.
        Object ref = remoteIp_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            remoteIp_ = s;
            return s;
        }
    }
    /**
     * <code>string remoteIp = 2;</code>
     */
    public ByteString
    getRemoteIpBytes() {
        // Encodes and caches the bytes in the same way as getTokenBytes.
        Object ref = remoteIp_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            remoteIp_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int PERMISSIONS_FIELD_NUMBER = 3;
    /**
     * Same String/ByteString caching scheme as token_, for field 3.
     */
    private volatile Object permissions_;
    /**
     * <code>string permissions = 3;</code>
     */
    public String getPermissions() {
        // Decodes and caches the String in the same way as getToken.
        Object ref = permissions_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            permissions_ = s;
            return s;
        }
    }
    /**
     * <code>string permissions = 3;</code>
     */
    public ByteString
    getPermissionsBytes() {
        // Encodes and caches the bytes in the same way as getTokenBytes.
        Object ref = permissions_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            permissions_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * -1 means not yet checked, 1 means initialized and 0 means not initialized. The method below
     * only ever stores 1.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field is checked, so the first call records 1 and every later call returns true at
        // once.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Proto3 leaves out fields equal to the empty default. A message with only token set
        // therefore writes just tag 10, a length and the bytes. Fields are written in field-number
        // order.
        if (!getTokenBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, token_);
        }
        if (!getRemoteIpBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, remoteIp_);
        }
        if (!getPermissionsBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 3, permissions_);
        }
        // Unknown fields are written last, so fields this type does not recognise survive a
        // parse-and-write round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call. The emptiness checks below mirror writeTo, so
        // the size matches exactly the bytes writeTo produces.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (!getTokenBytes().isEmpty()) {
            // Example: a token of "abc" adds 1 tag byte, 1 length byte and 3 data bytes, which is
            // 5.
            size += GeneratedMessageV3.computeStringSize(1, token_);
        }
        if (!getRemoteIpBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, remoteIp_);
        }
        if (!getPermissionsBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(3, permissions_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any object that is not a JwtVerifyRequest falls back to the superclass comparison.
        if (!(obj instanceof JwtVerifyRequest)) {
            return super.equals(obj);
        }
        JwtVerifyRequest other = (JwtVerifyRequest) obj;

        // Compares decoded String values, so a field cached as a String equals one cached as a
        // ByteString when the text is the same.
        if (!getToken()
                .equals(other.getToken())) return false;
        if (!getRemoteIp()
                .equals(other.getRemoteIp())) return false;
        if (!getPermissions()
                .equals(other.getPermissions())) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 stands for "not computed", so a hash that works out to 0 is recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixes in the descriptor, then each field number followed by its value, so the same text
        // in different fields gives different hashes.
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + TOKEN_FIELD_NUMBER;
        hash = (53 * hash) + getToken().hashCode();
        hash = (37 * hash) + REMOTEIP_FIELD_NUMBER;
        hash = (53 * hash) + getRemoteIp().hashCode();
        hash = (37 * hash) + PERMISSIONS_FIELD_NUMBER;
        hash = (53 * hash) + getPermissions().hashCode();
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static JwtVerifyRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every byte-buffer, ByteString and byte-array overload delegates to PARSER, which builds
        // the message through the stream constructor.
        return PARSER.parseFrom(data);
    }
    public static JwtVerifyRequest parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static JwtVerifyRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static JwtVerifyRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static JwtVerifyRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static JwtVerifyRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static JwtVerifyRequest parseFrom(InputStream input)
            throws IOException {
        // Stream variants go through parseWithIOException, so a stream I/O error reaches the
        // caller as an IOException rather than a wrapped protocol error.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static JwtVerifyRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static JwtVerifyRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        // The delimited form first reads a varint length and then parses exactly that many bytes,
        // so several messages can follow one another in one stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static JwtVerifyRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static JwtVerifyRequest parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static JwtVerifyRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public JwtVerifyRequest.Builder newBuilderForType() { return newBuilder(); }
    public static JwtVerifyRequest.Builder newBuilder() {
        // toBuilder on DEFAULT_INSTANCE takes its short path and returns an empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static JwtVerifyRequest.Builder newBuilder(JwtVerifyRequest prototype) {
        // Through Builder.mergeFrom, only the non-empty fields of prototype and its unknown fields
        // are copied in.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public JwtVerifyRequest.Builder toBuilder() {
        // For the default instance there is nothing to merge, so it returns a plain new Builder.
        return this == DEFAULT_INSTANCE
                ? new JwtVerifyRequest.Builder() : new JwtVerifyRequest.Builder().mergeFrom(this);
    }

    @Override
    protected JwtVerifyRequest.Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is given to the superclass, which can use it to report changes to an
        // enclosing builder.
        JwtVerifyRequest.Builder builder = new JwtVerifyRequest.Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code JwtVerifyRequest}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<JwtVerifyRequest.Builder> implements
            // @@protoc_insertion_point(builder_implements:JwtVerifyRequest)
            JwtVerifyRequestOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return Auth.internal_static_JwtVerifyRequest_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Auth.internal_static_JwtVerifyRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            JwtVerifyRequest.class, JwtVerifyRequest.Builder.class);
        }
        // Construct using com.selvirio.stratusphere.model.auth.JwtVerifyRequest.newBuilder()
        private Builder() {
            // Builder fields start as the empty string. build and buildPartial create a new
            // message each time, so the same Builder can keep being changed and reused.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // The branch is empty because this message has no message-typed fields that would need
            // field builders.
            if (JwtVerifyRequest.alwaysUseFieldBuilders) {
            }
        }
        @Override
        public JwtVerifyRequest.Builder clear() {
            // Resets every field to the empty string, matching DEFAULT_INSTANCE.
            super.clear();
            token_ = "";

            remoteIp_ = "";

            permissions_ = "";

            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return Auth.internal_static_JwtVerifyRequest_descriptor;
        }

        @Override
        public JwtVerifyRequest getDefaultInstanceForType() {
            return JwtVerifyRequest.getDefaultInstance();
        }

        @Override
        public JwtVerifyRequest build() {
            // isInitialized is always true for this type, so build never throws here and gives the
            // same result as buildPartial.
            JwtVerifyRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public JwtVerifyRequest buildPartial() {
            // The field objects are shared as they are, whether String or ByteString. Both types
            // are immutable, so later changes to the Builder do not affect the built message.
            JwtVerifyRequest result = new JwtVerifyRequest(this);
            result.token_ = token_;
            result.remoteIp_ = remoteIp_;
            result.permissions_ = permissions_;
            onBuilt();
            return result;
        }

        @Override
        public JwtVerifyRequest.Builder clone() {
            return super.clone();
        }
        @Override
        public JwtVerifyRequest.Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }
        @Override
        public JwtVerifyRequest.Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public JwtVerifyRequest.Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public JwtVerifyRequest.Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public JwtVerifyRequest.Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        @Override
        public JwtVerifyRequest.Builder mergeFrom(Message other) {
            // A message of this type takes the field-by-field path below. Any other Message goes
            // through the reflective merge in the superclass.
            if (other instanceof JwtVerifyRequest) {
                return mergeFrom((JwtVerifyRequest)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public JwtVerifyRequest.Builder mergeFrom(JwtVerifyRequest other) {
            // Merging the default instance would change nothing, so this returns early. Otherwise
            // each non-empty field of other overwrites this one, and empty fields never clear a
            // value already set. Example: a builder with token "a", merged with other having token
            // "" and remoteIp "x", keeps token "a" and sets remoteIp to "x".
            if (other == JwtVerifyRequest.getDefaultInstance()) return this;
            if (!other.getToken().isEmpty()) {
                // Copies the raw field object rather than calling getToken, so it keeps whichever
                // String or ByteString form other had cached.
                token_ = other.token_;
                onChanged();
            }
            if (!other.getRemoteIp().isEmpty()) {
                remoteIp_ = other.remoteIp_;
                onChanged();
            }
            if (!other.getPermissions().isEmpty()) {
                permissions_ = other.permissions_;
                onChanged();
            }
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public JwtVerifyRequest.Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // On a parse error, the finally block still merges the partial message before the
            // exception is rethrown. Fields read before the failure therefore stay in this
            // builder.
            JwtVerifyRequest parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (JwtVerifyRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Holds a String or a ByteString, like the message field, but without volatile.
         */
        private Object token_ = "";
        /**
         * <code>string token = 1;</code>
         */
        public String getToken() {
            Object ref = token_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                token_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string token = 1;</code>
         */
        public ByteString
        getTokenBytes() {
            Object ref = token_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                token_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string token = 1;</code>
         */
        public JwtVerifyRequest.Builder setToken(
                String value) {
            // Null is rejected, so the field always holds a usable value. Use clearToken to reset
            // it instead.
            if (value == null) {
                throw new NullPointerException();
            }

            token_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string token = 1;</code>
         */
        public JwtVerifyRequest.Builder clearToken() {

            // The default instance's token is the empty string, so this resets the field to the
            // proto3 default.
            token_ = getDefaultInstance().getToken();
            onChanged();
            return this;
        }
        /**
         * <code>string token = 1;</code>
         */
        public JwtVerifyRequest.Builder setTokenBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Throws IllegalArgumentException for bytes that are not valid UTF-8. This keeps every
            // stored ByteString decodable by getToken.
            checkByteStringIsUtf8(value);

            token_ = value;
            onChanged();
            return this;
        }

        private Object remoteIp_ = "";
        /**
         * <code>string remoteIp = 2;</code>
         */
        public String getRemoteIp() {
            Object ref = remoteIp_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                remoteIp_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string remoteIp = 2;</code>
         */
        public ByteString
        getRemoteIpBytes() {
            Object ref = remoteIp_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                remoteIp_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string remoteIp = 2;</code>
         */
        public JwtVerifyRequest.Builder setRemoteIp(
                String value) {
            // Same null rule as setToken.
            if (value == null) {
                throw new NullPointerException();
            }

            remoteIp_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string remoteIp = 2;</code>
         */
        public JwtVerifyRequest.Builder clearRemoteIp() {

            remoteIp_ = getDefaultInstance().getRemoteIp();
            onChanged();
            return this;
        }
        /**
         * <code>string remoteIp = 2;</code>
         */
        public JwtVerifyRequest.Builder setRemoteIpBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Same UTF-8 check as setTokenBytes.
            checkByteStringIsUtf8(value);

            remoteIp_ = value;
            onChanged();
            return this;
        }

        private Object permissions_ = "";
        /**
         * <code>string permissions = 3;</code>
         */
        public String getPermissions() {
            Object ref = permissions_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                permissions_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string permissions = 3;</code>
         */
        public ByteString
        getPermissionsBytes() {
            Object ref = permissions_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                permissions_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string permissions = 3;</code>
         */
        public JwtVerifyRequest.Builder setPermissions(
                String value) {
            // Same null rule as setToken.
            if (value == null) {
                throw new NullPointerException();
            }

            permissions_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string permissions = 3;</code>
         */
        public JwtVerifyRequest.Builder clearPermissions() {

            permissions_ = getDefaultInstance().getPermissions();
            onChanged();
            return this;
        }
        /**
         * <code>string permissions = 3;</code>
         */
        public JwtVerifyRequest.Builder setPermissionsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Same UTF-8 check as setTokenBytes.
            checkByteStringIsUtf8(value);

            permissions_ = value;
            onChanged();
            return this;
        }
        @Override
        public final JwtVerifyRequest.Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // The superclass stores the set. It is emitted by the built message's writeTo after
            // the known fields.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final JwtVerifyRequest.Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

    }

    // @@protoc_insertion_point(class_scope:JwtVerifyRequest)
    private static final JwtVerifyRequest DEFAULT_INSTANCE;
    static {
        // The only shared empty instance, with every field empty. It backs getDefaultInstance and
        // newBuilder, and mergeFrom compares against it by identity to skip no-op merges.
        DEFAULT_INSTANCE = new JwtVerifyRequest();
    }

    public static JwtVerifyRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<JwtVerifyRequest>
            PARSER = new AbstractParser<JwtVerifyRequest>() {
        @Override
        public JwtVerifyRequest parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each call builds a new message. Errors propagate with the unfinished message already
            // attached by the constructor.
            return new JwtVerifyRequest(input, extensionRegistry);
        }
    };

    public static Parser<JwtVerifyRequest> parser() {
        return PARSER;
    }

    @Override
    public Parser<JwtVerifyRequest> getParserForType() {
        return PARSER;
    }

    @Override
    public JwtVerifyRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
