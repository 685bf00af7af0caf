/*
 * Builds the protobuf file descriptor for five message types once, in a static initializer, from
 * serialized descriptor data. It then takes each message type by its index in that descriptor and
 * pairs it with a reflection accessor table built from a list of field names. The package-private
 * static fields hold these pairs for other classes in the same package. getDescriptor returns the
 * shared file descriptor.
 */
package com.selvirio.stratusphere.model.auth;

public final class Auth {
  /**
   * The private constructor blocks instantiation, because the class only holds static state.
   */
  private Auth() {}
  /**
   * The body is empty, so this registers nothing in any registry passed to it.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Casts to the Lite type so that both registry kinds go through the same empty registration.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each message has one descriptor field and one accessor-table field, and each is final. The
   * static block must assign every one exactly once.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AuthenticationRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AuthenticationRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AuthenticationResult_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AuthenticationResult_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JwtVerifyRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_JwtVerifyRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JwtClaim_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_JwtClaim_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JwtVerifyResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_JwtVerifyResponse_fieldAccessorTable;

  /**
   * The static initializer finishes before any caller can reach this method, so a successfully
   * loaded class returns a fully built descriptor.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The library parses this serialized descriptor exactly as written, so any edit to a literal
    // changes or breaks the parsed schema.
    String[] descriptorData = {
      "\n\nauth.proto\"\267\001\n\025AuthenticationRequest\022\014" +
      "\n\004name\030\001 \001(\t\022\014\n\004pass\030\002 \001(\t\022\022\n\nclientCer" +
      "t\030\003 \001(\t\022\027\n\017legacySessionId\030\004 \001(\t\022\037\n\027clie" +
      "ntCertPrincipalName\030\005 \001(\t\022\017\n\007apiOnly\030\006 " +
      "\001(\010\022\020\n\010remoteIp\030\007 \001(\t\022\021\n\tuserAgent\030\010 \001(\t" +
      "\"k\n\024AuthenticationResult\022\017\n\007success\030\001 \001(" +
      "\010\022\r\n\005error\030\002 \001(\t\022\016\n\006userId\030\003 \001(\r\022\021\n\tsess" +
      "ionId\030\004 \001(\t\022\020\n\010jwtToken\030\005 \001(\t\"H\n\020JwtVeri" +
      "fyRequest\022\r\n\005token\030\001 \001(\t\022\020\n\010remoteIp\030\002 \001" +
      "(\t\022\023\n\013permissions\030\003 \001(\t\";\n\010JwtClaim\022\013\n\003k" +
      "ey\030\001 \001(\t\022\020\n\010strValue\030\002 \001(\t\022\020\n\010numValue\030\003" +
      " \001(\004\"]\n\021JwtVerifyResponse\022\r\n\005valid\030\001 \001(\010" +
      "\022\r\n\005token\030\002 \001(\t\022\017\n\007expires\030\003 \001(\004\022\031\n\006clai" +
      "ms\030\004 \003(\0132\t.JwtClaimB.\n*com.liquidwarelab" +
      "s.stratusphere.model.authP\001b\006proto3"
    };
    // The empty array declares that this descriptor depends on no other file descriptors.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Index 0 refers to the first message type in the serialized data, and the same holds for
    // indexes 1 to 4 below. Reordering the messages in the data would shift every one of these
    // lookups.
    internal_static_AuthenticationRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The table expects one name per field of the message, in field order. Here that is eight
    // names for AuthenticationRequest's eight fields.
    internal_static_AuthenticationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AuthenticationRequest_descriptor,
        new String[] { "Name", "Pass", "ClientCert", "LegacySessionId", "ClientCertPrincipalName", "ApiOnly", "RemoteIp", "UserAgent", });
    internal_static_AuthenticationResult_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // There are five names, one for each AuthenticationResult field.
    internal_static_AuthenticationResult_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AuthenticationResult_descriptor,
        new String[] { "Success", "Error", "UserId", "SessionId", "JwtToken", });
    internal_static_JwtVerifyRequest_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // There are three names, one for each JwtVerifyRequest field.
    internal_static_JwtVerifyRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_JwtVerifyRequest_descriptor,
        new String[] { "Token", "RemoteIp", "Permissions", });
    internal_static_JwtClaim_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // There are three names, one for each JwtClaim field.
    internal_static_JwtClaim_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_JwtClaim_descriptor,
        new String[] { "Key", "StrValue", "NumValue", });
    internal_static_JwtVerifyResponse_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // There are four names, in order, one for each JwtVerifyResponse field.
    internal_static_JwtVerifyResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_JwtVerifyResponse_descriptor,
        new String[] { "Valid", "Token", "Expires", "Claims", });
  }
}
