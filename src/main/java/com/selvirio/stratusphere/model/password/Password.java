/*
 * Holds one stored password row: its value and type, the id of the object it belongs to, and its
 * creation, deletion and expiration times. Equality and hash code come from AbstractObject's
 * reflection over all seven fields, since no exclusion list is overridden, so two rows match only
 * when every field, times included, is equal.
 */
package com.selvirio.stratusphere.model.password;

import com.selvirio.objectbase.AbstractObject;
import com.selvirio.objectbase.Identifiable;

import java.io.Serializable;
import java.util.Date;

/**
 * A stored password (hash) of an object, a row of {@code tnt_config.passwords}.
 */
public class Password extends AbstractObject implements Identifiable<Serializable> {

	private Serializable id;
	private Date creationTime;
	private Date deleteTime;
	private Date expirationTime;
	private String password;
	private String type;
	/**
	 * Boxed, so null when the row is tied to no object; it is an Integer even though the row's own
	 * id is a Serializable.
	 */
	private Integer associatedObjectId;

	@Override
	public Serializable getId() {
		return id;
	}

	public void setId(Serializable id) {
		this.id = id;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getDeleteTime() {
		return deleteTime;
	}

	public void setDeleteTime(Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	/**
	 * @return When the password expires, null if never.
	 */
	public Date getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Date expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getAssociatedObjectId() {
		return associatedObjectId;
	}

	public void setAssociatedObjectId(Integer associatedObjectId) {
		this.associatedObjectId = associatedObjectId;
	}
}
