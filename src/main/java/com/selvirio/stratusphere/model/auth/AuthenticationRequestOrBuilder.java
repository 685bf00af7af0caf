package com.selvirio.stratusphere.model.auth;

/**
 * This is the read view shared by AuthenticationRequest and its builder. Each string field also
 * has a Bytes getter that returns its UTF-8 encoding. Under proto3, unset fields read as their
 * defaults rather than null.
 */
public interface AuthenticationRequestOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>string name = 1;</code>
   */
  String getName();
  /**
   * <code>string name = 1;</code>
   */
  com.google.protobuf.ByteString
      getNameBytes();

  /**
   * <code>string pass = 2;</code>
   */
  String getPass();
  /**
   * <code>string pass = 2;</code>
   */
  com.google.protobuf.ByteString
      getPassBytes();

  /**
   * <code>string clientCert = 3;</code>
   */
  String getClientCert();
  /**
   * <code>string clientCert = 3;</code>
   */
  com.google.protobuf.ByteString
      getClientCertBytes();

  /**
   * <code>string legacySessionId = 4;</code>
   */
  String getLegacySessionId();
  /**
   * <code>string legacySessionId = 4;</code>
   */
  com.google.protobuf.ByteString
      getLegacySessionIdBytes();

  /**
   * <code>string clientCertPrincipalName = 5;</code>
   */
  String getClientCertPrincipalName();
  /**
   * <code>string clientCertPrincipalName = 5;</code>
   */
  com.google.protobuf.ByteString
      getClientCertPrincipalNameBytes();

  /**
   * <code>bool apiOnly = 6;</code>
   */
  boolean getApiOnly();

  /**
   * <code>string remoteIp = 7;</code>
   */
  String getRemoteIp();
  /**
   * <code>string remoteIp = 7;</code>
   */
  com.google.protobuf.ByteString
      getRemoteIpBytes();

  /**
   * <code>string userAgent = 8;</code>
   */
  String getUserAgent();
  /**
   * <code>string userAgent = 8;</code>
   */
  com.google.protobuf.ByteString
      getUserAgentBytes();
}
