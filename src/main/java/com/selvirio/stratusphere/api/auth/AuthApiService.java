/*
 * Declares check, login and logout operations, each taking the servlet request and returning a
 * JAX-RS Response.
 */
package com.selvirio.stratusphere.api.auth;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface AuthApiService {

  Response check(HttpServletRequest request);

  Response login(HttpServletRequest request, AuthInfo auth);

  Response logout(HttpServletRequest request);
}
