package com.selvirio.stratusphere.model.preferences;

import com.selvirio.objectbase.AbstractObject;

import java.io.Serializable;

/**
 * A user's preference: a key and its value.
 */
public class Preference extends AbstractObject {

	private Serializable userId;
	private String key;
	private String value;

	/**
	 * @return The user's id: an Integer from the database, a hash id at the API.
	 */
	public Serializable getUserId() {
		return userId;
	}

	public void setUserId(Serializable userId) {
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
