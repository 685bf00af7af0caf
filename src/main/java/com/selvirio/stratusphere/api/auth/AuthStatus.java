/*
 * Carries the outcome of a login as separate properties with no logic; success is a primitive that
 * defaults to false, while the error, user id, session id and token stay null until set.
 */
package com.selvirio.stratusphere.api.auth;

/**
 * The result of a login: whether it succeeded, the error, the user, the session and the JWT.
 */
public class AuthStatus {
  private boolean success;
  private String error;
  /**
   * A boxed Integer, so it can be null when no user is known.
   */
  private Integer userId;
  private String sessionId;
  private String jwtToken;

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public Integer getUserId() {
    return userId;
  }

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getJwtToken() {
    return jwtToken;
  }

  public void setJwtToken(String jwtToken) {
    this.jwtToken = jwtToken;
  }
}
