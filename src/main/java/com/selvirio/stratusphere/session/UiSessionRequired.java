/*
 * Deprecated name-binding marker for types or methods. It binds UiSessionRequiredFilter, which
 * rejects missing and API-only sessions with 401.
 */
package com.selvirio.stratusphere.session;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Deprecated
public @interface UiSessionRequired {
}
