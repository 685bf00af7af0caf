package com.selvirio.stratusphere.api.auth;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class Auth {
  static final Descriptors.Descriptor internal_static_AuthenticationRequest_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable internal_static_AuthenticationRequest_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_AuthenticationResult_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable internal_static_AuthenticationResult_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_JwtVerifyRequest_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable internal_static_JwtVerifyRequest_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_JwtVerifyResponse_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable internal_static_JwtVerifyResponse_fieldAccessorTable;
  private static final Descriptors.FileDescriptor descriptor;
  
  static {
    String[] descriptorData = {
        "\n\nauth.proto\"·\u0001\n\025AuthenticationRequest\022\f\n\004name\030\001 \001(\t\022\f\n\004pa" +
        "ss\030\002 \001(\t\022\022\n\nclientCert\030\003 \001(\t\022\027\n\017legacySess" +
        "ionId\030\004 \001(\t\022\037\n\027clientCertPrincipalName\030\005 \001(\t\022" +
        "\017\n\007apiOnly\030\006 \001(\b\022\020\n\bremoteIp\030\007 \001(\t\022\021\n\tuserA" +
        "gent\030\b \001(\t\"k\n\024AuthenticationResult\022\017\n\007succ" +
        "ess\030\001 \001(\b\022\r\n\005error\030\002 \001(\t\022\016\n\006userId\030\003 \001(\r\022\021\n\t" +
        "sessionId\030\004 \001(\t\022\020\n\bjwtToken\030\005 \001(\t\"3\n\020JwtVe" +
        "rifyRequest\022\r\n\005token\030\001 \001(\t\022\020\n\bremoteIp\030\002 \001" +
        "(\t\"1\n\021JwtVerifyResponse\022\r\n\005valid\030\001 \001(\b\022\r\n\005t" +
        "oken\030\002 \001(\tB,\n(com.selvirio.strat" +
        "usphere.api.authP\001b\006proto3"
    };
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[]{});
    internal_static_AuthenticationRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
        .getMessageTypes().get(0);
    internal_static_AuthenticationRequest_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
            internal_static_AuthenticationRequest_descriptor,
            new String[]{"Name", "Pass", "ClientCert", "LegacySessionId",
                "ClientCertPrincipalName", "ApiOnly", "RemoteIp", "UserAgent",});
    internal_static_AuthenticationResult_descriptor =
        (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(1);
    internal_static_AuthenticationResult_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
            internal_static_AuthenticationResult_descriptor,
            new String[]{"Success", "Error", "UserId", "SessionId", "JwtToken",});
    internal_static_JwtVerifyRequest_descriptor =
        (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(2);
    internal_static_JwtVerifyRequest_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
            internal_static_JwtVerifyRequest_descriptor,
            new String[]{"Token", "RemoteIp",});
    internal_static_JwtVerifyResponse_descriptor =
        (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(3);
    internal_static_JwtVerifyResponse_fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(
            internal_static_JwtVerifyResponse_descriptor,
            new String[]{"Valid", "Token",});
  }
  
  private Auth() {
  }
  
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }
  
  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }
  
  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
}
