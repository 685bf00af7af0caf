/*
 * Holds one sort instruction as an immutable protobuf message: a UTF-8 text value (field 1) and a
 * direction kept as its raw enum number (field 2). Input bytes reach PARSER through the static
 * parseFrom methods, and PARSER fills a new instance through the private stream constructor,
 * keeping tags it does not know as unknown fields. Writes go through writeTo and
 * getSerializedSize, which skip default values and then emit the unknown fields. Changes are made
 * on a Builder; buildPartial copies its values into a new instance. Serialized size and hash are
 * cached on the instance after first use, and field 1 is cached as either String or ByteString,
 * whichever form was last asked for.
 */
package com.selvirio.stratusphere.api.reporting.model;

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
 * Protobuf type {@code QueryOrder}
 */
public final class QueryOrder extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:QueryOrder)
        QueryOrderOrBuilder {
    /**
     * Field numbers from the message schema. They feed hashCode and match the tags the parser
     * switches on: field 1 with wire type 2 (length-delimited) gives (1 << 3) | 2 = 10, and field
     * 2 with wire type 0 (varint) gives (2 << 3) | 0 = 16.
     */
    public static final int FIELD_FIELD_NUMBER = 1;
    public static final int DIRECTION_FIELD_NUMBER = 2;
    private static final long serialVersionUID = 0L;
    /**
     * Shared empty instance, with text "" and direction 0, set in the static block. newBuilder
     * starts from it, and toBuilder compares against it by identity to skip a useless merge.
     */
    private static final QueryOrder DEFAULT_INSTANCE;
    @SuppressWarnings("serial")
    private static final Parser<QueryOrder>
            PARSER = new AbstractParser<QueryOrder>() {
        @Override
        public QueryOrder parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new QueryOrder(input, extensionRegistry);
        }
    };
    static {
        DEFAULT_INSTANCE = new QueryOrder();
    }
    /**
     * Holds either a String or a ByteString with the same text; each getter converts on demand and
     * stores the converted form back. volatile makes a form cached by one thread visible to
     * others, and a race only repeats the conversion.
     */
    private volatile Object field_;
    /**
     * Raw wire number rather than the enum, so numbers the enum does not define survive a parse
     * and re-serialize unchanged.
     */
    private int direction_;
    /**
     * -1 means not yet checked, 1 means checked and complete.
     */
    private byte memoizedIsInitialized = -1;

    // Use QueryOrder.newBuilder() to construct.
    private QueryOrder(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * These defaults are exactly the values writeTo omits, so an instance read from empty input
     * writes back as zero bytes.
     */
    private QueryOrder() {
        field_ = "";
        direction_ = 0;
    }

    /**
     * Reads tag after tag until the end of input or an end-group tag. If a field appears twice,
     * the later value overwrites the earlier one.
     */
    private QueryOrder(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Starts from the defaults so fields absent from the input read as "" and 0.
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input, which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 10: {
                        // Throws InvalidProtocolBufferException on malformed UTF-8, so a parsed
                        // instance holds a valid String here.
                        String s = input.readStringRequireUtf8();

                        field_ = s;
                        break;
                    }
                    case 16: {
                        // Not checked against the enum's constants; any number is kept as is.
                        int rawValue = input.readEnum();

                        direction_ = rawValue;
                        break;
                    }
                    default: {
                        // Stores the unrecognized field in unknownFields; a false result means an
                        // end-group tag was read, so parsing of this message stops.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled instance so a caller such as Builder.mergeFrom can keep
            // the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are wrapped the same way so callers see a single exception type
            // with the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure, so even an unfinished message carries the unknown
            // fields read so far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static Descriptors.Descriptor getDescriptor() {
        return Reporting.internal_static_QueryOrder_descriptor;
    }

    /**
     * Each parseFrom overload hands its input to PARSER unchanged, passing the extension registry
     * through where one is given.
     */
    public static QueryOrder parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static QueryOrder parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static QueryOrder parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static QueryOrder parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static QueryOrder parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static QueryOrder parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static QueryOrder parseFrom(InputStream input)
            throws IOException {
        // Stream variants go through parseWithIOException, so a failure of the underlying stream
        // reaches the caller as an IOException.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static QueryOrder parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static QueryOrder parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // be read one by one from the same stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static QueryOrder parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static QueryOrder parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static QueryOrder parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static QueryOrder.Builder newBuilder() {
        // The default instance's toBuilder returns a fresh, empty Builder without merging
        // anything.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static QueryOrder.Builder newBuilder(QueryOrder prototype) {
        // mergeFrom copies only the non-default values of prototype, which for this message gives
        // an exact copy of both fields plus its unknown fields.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public static QueryOrder getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<QueryOrder> parser() {
        return PARSER;
    }

    @Override
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Lets the library create a blank instance reflectively without going through the Builder.
        return new QueryOrder();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the descriptor's fields to this class's and the Builder's accessors on first use;
        // reflective get and set calls go through this table.
        return Reporting.internal_static_QueryOrder_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        QueryOrder.class,
                        QueryOrder.Builder.class);
    }

    /**
     * <code>string field = 1;</code>
     *
     * @return The field.
     */
    @Override
    public String getField() {
        // A value stored as bytes is decoded once and then kept as a String. Example:
        // Builder.setFieldBytes(ByteString.copyFromUtf8("name")) followed by build leaves a
        // ByteString here, and the first getField stores and returns "name".
        Object ref = field_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            // No validity check here; on the Builder path the bytes were already checked by
            // checkByteStringIsUtf8, and the parse path stores only Strings.
            String s = bs.toStringUtf8();
            field_ = s;
            return s;
        }
    }

    /**
     * <code>string field = 1;</code>
     *
     * @return The bytes for field.
     */
    @Override
    public ByteString
    getFieldBytes() {
        // The reverse conversion. writeTo and getSerializedSize call it to test emptiness, so
        // after serialization field_ holds the encoded bytes.
        Object ref = field_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            field_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * <code>.QueryOrderDirection direction = 2;</code>
     *
     * @return The enum numeric value on the wire for direction.
     */
    @Override
    public int getDirectionValue() {
        return direction_;
    }

    /**
     * <code>.QueryOrderDirection direction = 2;</code>
     *
     * @return The direction.
     */
    @Override
    public QueryOrderDirection getDirection() {
        // valueOf returns null for a number the enum does not define; that case is reported as
        // UNRECOGNIZED, while getDirectionValue still returns the raw number.
        QueryOrderDirection result =
                QueryOrderDirection.valueOf(direction_);
        return result == null ? QueryOrderDirection.UNRECOGNIZED : result;
    }

    @Override
    public final boolean isInitialized() {
        // The message has no required fields, so the first call records 1 and every later call
        // returns true from the cache.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Empty text is treated as unset and not written; writeString accepts field_ in either of
        // its two forms.
        if (!getFieldBytes().isEmpty()) {
            GeneratedMessageV3.writeString(
                    output, 1, field_);
        }
        // A direction equal to ORD_UNKNOWN's number is treated as unset and omitted.
        if (direction_ != QueryOrderDirection.ORD_UNKNOWN.getNumber()) {
            output.writeEnum(2, direction_);
        }
        // Unknown fields go last, so data from a newer schema round-trips through this type.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not computed. The instance does not change after construction, so the first
        // result stays valid.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        // Example: text "id" and a direction number that fits one varint byte give 1 tag + 1
        // length + 2 bytes = 4 for field 1, and 1 tag + 1 value = 2 for field 2, for a total of 6
        // with no unknown fields.
        size = 0;
        if (!getFieldBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, field_);
        }
        if (direction_ != QueryOrderDirection.ORD_UNKNOWN.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(2, direction_);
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
        if (!(obj instanceof QueryOrder)) {
            // Other message types fall back to the library's descriptor-based comparison.
            return super.equals(obj);
        }
        QueryOrder other = (QueryOrder) obj;

        // Compares decoded text, so instances holding the same text as a String and as a
        // ByteString are equal.
        if (!getField()
                .equals(other.getField())) {
            return false;
        }
        // Compared as raw numbers, so two different unrecognized directions make the instances
        // unequal.
        if (direction_ != other.direction_) {
            return false;
        }
        return unknownFields.equals(other.unknownFields);
    }

    @Override
    public int hashCode() {
        // 0 doubles as "not computed", so a hash that works out to exactly 0 is recomputed on
        // every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixes in the same parts that equals compares (text, raw direction and unknown fields),
        // so equal instances hash alike.
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + FIELD_FIELD_NUMBER;
        hash = (53 * hash) + getField().hashCode();
        hash = (37 * hash) + DIRECTION_FIELD_NUMBER;
        hash = (53 * hash) + direction_;
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    @Override
    public QueryOrder.Builder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public QueryOrder.Builder toBuilder() {
        // The default instance has nothing to copy, so merging it is skipped.
        return this == DEFAULT_INSTANCE
                ? new QueryOrder.Builder()
                : new QueryOrder.Builder().mergeFrom(this);
    }

    @Override
    protected QueryOrder.Builder newBuilderForType(
            BuilderParent parent) {
        // A builder created with a parent reports its changes to that parent builder.
        QueryOrder.Builder builder = new QueryOrder.Builder(parent);
        return builder;
    }

    @Override
    public Parser<QueryOrder> getParserForType() {
        return PARSER;
    }

    @Override
    public QueryOrder getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Protobuf type {@code QueryOrder}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<QueryOrder.Builder> implements
            // @@protoc_insertion_point(builder_implements:QueryOrder)
            QueryOrderOrBuilder {
        /**
         * Same String-or-ByteString scheme as the message's field, starting from the same
         * defaults.
         */
        private Object field_ = "";
        private int direction_ = 0;

        // Construct using com.selvirio.stratusphere.api.reporting.model.QueryOrder.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // Passes the parent to the library so onChanged calls reach it.
            super(parent);
            maybeForceBuilderInitialization();
        }

        public static Descriptors.Descriptor getDescriptor() {
            return Reporting.internal_static_QueryOrder_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Reporting.internal_static_QueryOrder_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            QueryOrder.class,
                            QueryOrder.Builder.class);
        }

        private void maybeForceBuilderInitialization() {
            if (QueryOrder
                    .alwaysUseFieldBuilders) {
            }
        }

        @Override
        public QueryOrder.Builder clear() {
            // super.clear drops the builder's unknown fields; the two lines after it restore the
            // field defaults.
            super.clear();
            field_ = "";
            direction_ = 0;
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return Reporting.internal_static_QueryOrder_descriptor;
        }

        @Override
        public QueryOrder getDefaultInstanceForType() {
            return QueryOrder.getDefaultInstance();
        }

        @Override
        public QueryOrder build() {
            // With no required fields the completeness check passes, so build returns the same
            // result as buildPartial.
            QueryOrder result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public QueryOrder buildPartial() {
            // The private constructor takes the unknown fields from this builder. field_ is copied
            // as a reference to an immutable String or ByteString, so later builder changes do not
            // affect the result.
            QueryOrder result = new QueryOrder(this);
            result.field_ = field_;
            result.direction_ = direction_;
            // Tells the library a message was built from this builder.
            onBuilt();
            return result;
        }

        @Override
        public QueryOrder.Builder clone() {
            return super.clone();
        }

        @Override
        public QueryOrder.Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // This method and the reflective ones below only delegate to the library; each
            // override narrows the return type so calls can be chained.
            return super.setField(field, value);
        }

        @Override
        public QueryOrder.Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public QueryOrder.Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public QueryOrder.Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public QueryOrder.Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public QueryOrder.Builder mergeFrom(Message other) {
            // Uses the typed merge when possible and falls back to descriptor-driven merging for
            // any other message.
            if (other instanceof QueryOrder) {
                return mergeFrom((QueryOrder) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public QueryOrder.Builder mergeFrom(QueryOrder other) {
            // Merging the empty instance changes nothing, so the work is skipped.
            if (other == QueryOrder.getDefaultInstance()) {
                return this;
            }
            // Only non-default values overwrite, so merging cannot reset a set value. Example:
            // this builder has "a" and direction 2; merging ("", 1) leaves "a" and sets direction
            // to 1.
            if (!other.getField().isEmpty()) {
                // Takes the other message's stored form directly, with no decoding.
                field_ = other.field_;
                onChanged();
            }
            if (other.direction_ != 0) {
                setDirectionValue(other.getDirectionValue());
            }
            // Unknown fields from the other message are added to this builder's set rather than
            // replacing it.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public QueryOrder.Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            QueryOrder parsedMessage = null;
            try {
                // Parses into a separate message first, then merges it, so fields already in the
                // builder follow the usual merge rules.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Recovers whatever was read before the failure; the finally block merges it
                // before the exception propagates.
                parsedMessage = (QueryOrder) e.getUnfinishedMessage();
                // Rethrows the underlying IOException when the failure came from the stream
                // itself.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * <code>string field = 1;</code>
         *
         * @return The field.
         */
        @Override
        public String getField() {
            // Decodes bytes once and caches the String, like the message's getter.
            Object ref = field_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                field_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string field = 1;</code>
         *
         * @param value The field to set.
         * @return This builder for chaining.
         */
        public QueryOrder.Builder setField(
                String value) {
            // Null is rejected. Empty text is accepted and means unset on the wire.
            if (value == null) {
                throw new NullPointerException();
            }
            field_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string field = 1;</code>
         *
         * @return The bytes for field.
         */
        @Override
        public ByteString
        getFieldBytes() {
            Object ref = field_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                field_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string field = 1;</code>
         *
         * @param value The bytes for field to set.
         * @return This builder for chaining.
         */
        public QueryOrder.Builder setFieldBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Throws IllegalArgumentException on malformed UTF-8, so bytes stored here always
            // decode cleanly later.
            checkByteStringIsUtf8(value);
            field_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string field = 1;</code>
         *
         * @return This builder for chaining.
         */
        public QueryOrder.Builder clearField() {
            // Resets to the default instance's value, the empty string.
            field_ = getDefaultInstance().getField();
            onChanged();
            return this;
        }

        /**
         * <code>.QueryOrderDirection direction = 2;</code>
         *
         * @return The enum numeric value on the wire for direction.
         */
        @Override
        public int getDirectionValue() {
            return direction_;
        }

        /**
         * <code>.QueryOrderDirection direction = 2;</code>
         *
         * @param value The enum numeric value on the wire for direction to set.
         * @return This builder for chaining.
         */
        public QueryOrder.Builder setDirectionValue(int value) {
            // Accepts any int, including numbers the enum does not define; getDirection then
            // reports UNRECOGNIZED.
            direction_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>.QueryOrderDirection direction = 2;</code>
         *
         * @return The direction.
         */
        @Override
        public QueryOrderDirection getDirection() {
            QueryOrderDirection result =
                    QueryOrderDirection.valueOf(direction_);
            return result == null ? QueryOrderDirection.UNRECOGNIZED : result;
        }

        /**
         * <code>.QueryOrderDirection direction = 2;</code>
         *
         * @param value The direction to set.
         * @return This builder for chaining.
         */
        public QueryOrder.Builder setDirection(QueryOrderDirection value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Stores only the number, the same form the wire and the message use.
            direction_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <code>.QueryOrderDirection direction = 2;</code>
         *
         * @return This builder for chaining.
         */
        public QueryOrder.Builder clearDirection() {
            // 0 matches the builder default and the value mergeFrom treats as unset.
            direction_ = 0;
            onChanged();
            return this;
        }

        @Override
        public final QueryOrder.Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Both unknown-field methods only delegate; they are overridden so they return this
            // Builder type.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final QueryOrder.Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }
    }
}
