package com.trustednetworktech.common.net;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SSL socket factory that connections configured by class name (such as JNDI's {@code java.naming.ldap.factory.socket})
 * obtain through the static {@link #getDefault()}.
 */
public final class StaticDelegateSSLSocketFactory {

	private StaticDelegateSSLSocketFactory() {
	}

	/**
	 * @return The JVM's default SSL socket factory.
	 */
	public static SocketFactory getDefault() {
		return SSLSocketFactory.getDefault();
	}
}
