/*
 * Holds the server-side state of one login: who logged in, from where, with which agent and when,
 * plus API usage figures, the loaded user, its permissions and the token of the request being
 * served. It does not override equals, so two sessions are equal only when they are the same
 * object. The Claims enum names the short keys under which these values travel in a JWT.
 */
package com.selvirio.stratusphere.model.session;

import com.selvirio.objectbase.Identifiable;
import com.selvirio.stratusphere.model.user.User;

import java.net.InetAddress;
import java.security.PermissionCollection;
import java.util.Date;

/**
 * A login session of a user, a row of {@code tnt_config.login_sessions}.
 */
public class StratusphereSession implements Identifiable<String> {

	/**
	 * The claims the session's JWT carries; {@link #getId()} is the claim name in the token.
	 */
	public enum Claims {
		/**
		 * Each constant maps to a short claim name; the names must stay distinct, since two
		 * constants sharing one name would read and write the same JWT entry.
		 */
		USER_ID("uid"), USER_NAME("unm"), USER_ROLE("url"), AUTH_IP("aip"), LAST_IP("lip"),
		REQUEST_COUNT("rqc"), AUTH_TIME("ath"), LEGACY_USER_ID("luid"), LEGACY_UI_SESSION_ID("lsid");

		private final String id;

		Claims(String id) {
			this.id = id;
		}

		/**
		 * @return The claim name in the JWT.
		 */
		public String getId() {
			return id;
		}
	}

	private String id;
	private Integer userId;
	private Date loginTime;
	private InetAddress remoteIp;
	private String userAgent;
	private String apiToken;
	/**
	 * Primitive, so a new session starts as false until set.
	 */
	private boolean apiOnly;
	private Date apiLastAccess;
	/**
	 * Boxed, so null until a first count is stored, rather than zero.
	 */
	private Integer apiCount;
	private User user;
	/**
	 * Null until assigned; nothing in this class derives it from the user or role.
	 */
	private PermissionCollection permissions;
	private String currentToken;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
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

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public boolean isApiOnly() {
		return apiOnly;
	}

	public void setApiOnly(boolean apiOnly) {
		this.apiOnly = apiOnly;
	}

	public Date getApiLastAccess() {
		return apiLastAccess;
	}

	public void setApiLastAccess(Date apiLastAccess) {
		this.apiLastAccess = apiLastAccess;
	}

	public Integer getApiCount() {
		return apiCount;
	}

	public void setApiCount(Integer apiCount) {
		this.apiCount = apiCount;
	}

	/**
	 * @return The session's user, when loaded.
	 */
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return The permissions granted to the session.
	 */
	public PermissionCollection getPermissions() {
		return permissions;
	}

	public void setPermissions(PermissionCollection permissions) {
		this.permissions = permissions;
	}

	/**
	 * @return The JWT the current request carried.
	 */
	public String getCurrentToken() {
		return currentToken;
	}

	public void setCurrentToken(String currentToken) {
		this.currentToken = currentToken;
	}
}
