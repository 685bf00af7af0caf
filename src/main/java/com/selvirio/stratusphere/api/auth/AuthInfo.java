/*
 * Carries login credentials and client context, either bound from an API request body described by
 * the OpenAPI schema annotations or copied field by field from an AuthenticationRequest model.
 * Equality and hashing cover only the five identity fields (name, pass, clientCert,
 * legacySessionId, clientCertPrincipalName), so apiOnly, remoteIp and userAgent never affect
 * whether two instances match.
 */
package com.selvirio.stratusphere.api.auth;

import com.google.common.base.Objects;
import com.selvirio.stratusphere.model.auth.AuthenticationRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.microprofile.openapi.annotations.enums.SchemaType;
import org.eclipse.microprofile.openapi.annotations.media.Schema;

@Schema(name = "AuthInfo", description = "Authentication request details",
    type = SchemaType.OBJECT)
public class AuthInfo {
  @Schema(description = "username", required = true, example = "ssadmin or ssadmin@domain")
  private String name;
  @Schema(description = "password", required = true)
  private String pass;
  @Schema(description = "client certificate in lieu of username/pass", required = false)
  private String clientCert;
  @Schema(
      description = "preferred UI session ID, typically only passed from legacy login",
      required = false,
      hidden = true
  )
  private String legacySessionId;
  @Schema(description = "client cert UPN", required = false)
  private String clientCertPrincipalName;

  @Schema(description = "API only request, false means don't establish a legacy session",
      required = false)
  private boolean apiOnly = false;
  /**
   * The schema declares this as a string, although the field holds an InetAddress.
   */
  @Schema(hidden = true, description = "client remote IP, typically only passed from legacy"
      + " login and apiOnly = false", required = false, type = SchemaType.STRING)
  private InetAddress remoteIp;
  @Schema(hidden = true, description = "client user agent, typically only passed from "
      + "legacy login and apiOnly = false", required = false)
  private String userAgent;

  public AuthInfo() {
    super();
  }

  /**
   * A null request leaves every field at its default: null strings, null address and apiOnly
   * false. Otherwise each field is copied through its setter.
   */
  public AuthInfo(AuthenticationRequest authReq) throws UnknownHostException {
    if (authReq != null) {
      setName(authReq.getName());
      setPass(authReq.getPass());
      setClientCert(authReq.getClientCert());
      setClientCertPrincipalName(authReq.getClientCertPrincipalName());
      setLegacySessionId(authReq.getLegacySessionId());
      setApiOnly(authReq.getApiOnly());
      setRemoteIp(InetAddress.getByName(authReq.getRemoteIp()));
      setUserAgent(authReq.getUserAgent());
    }
  }

  public InetAddress getRemoteIp() {
    return remoteIp;
  }

  public void setRemoteIp(InetAddress remoteIp) {
    this.remoteIp = remoteIp;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getClientCertPrincipalName() {
    return clientCertPrincipalName;
  }

  public void setClientCertPrincipalName(String clientCertPrincipalName) {
    this.clientCertPrincipalName = clientCertPrincipalName;
  }

  public String getLegacySessionId() {
    return legacySessionId;
  }

  public void setLegacySessionId(String legacySessionId) {
    this.legacySessionId = legacySessionId;
  }

  public String getClientCert() {
    return clientCert;
  }

  public void setClientCert(String clientCert) {
    this.clientCert = clientCert;
  }

  public boolean isApiOnly() {
    return apiOnly;
  }

  public void setApiOnly(boolean apiOnly) {
    this.apiOnly = apiOnly;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPass() {
    return pass;
  }

  public void setPass(String pass) {
    this.pass = pass;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact same class, so a subclass instance is never equal to an AuthInfo.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AuthInfo authInfo = (AuthInfo) o;
    // For example, two logins with the same name and pass but different remote IPs or user agents
    // compare equal.
    return Objects.equal(name, authInfo.name)
        && Objects.equal(pass, authInfo.pass)
        && Objects.equal(clientCert, authInfo.clientCert)
        && Objects.equal(legacySessionId, authInfo.legacySessionId)
        && Objects.equal(clientCertPrincipalName, authInfo.clientCertPrincipalName);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, keeping equal objects at equal hash codes.
    return Objects.hashCode(name, pass, clientCert, legacySessionId, clientCertPrincipalName);
  }
}
