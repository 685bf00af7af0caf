package com.selvirio.stratusphere.model.auth;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read access that both JwtVerifyRequest and its Builder provide, so callers can accept either
 * one. Getters return the empty string when a field is unset, never null.
 */
public interface JwtVerifyRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:JwtVerifyRequest)
    MessageOrBuilder {

  /**
   * <code>string token = 1;</code>
   */
  String getToken();
  /**
   * <code>string token = 1;</code>
   */
  ByteString
      getTokenBytes();

  /**
   * <code>string remoteIp = 2;</code>
   */
  String getRemoteIp();
  /**
   * <code>string remoteIp = 2;</code>
   */
  ByteString
      getRemoteIpBytes();

  /**
   * <code>string permissions = 3;</code>
   */
  String getPermissions();
  /**
   * <code>string permissions = 3;</code>
   */
  ByteString
      getPermissionsBytes();
}
