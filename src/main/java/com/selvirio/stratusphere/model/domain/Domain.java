/*
 * Holds one domain's identity, audit timestamps, and import and login settings as a mutable bean.
 * Each accessor reads or writes exactly one field, with no validation, conversion or side effect.
 * Every field starts as null, so callers supply all defaults and checks.
 */
package com.selvirio.stratusphere.model.domain;

import com.selvirio.objectbase.AbstractObject;
import com.selvirio.objectbase.Auditable;
import com.selvirio.objectbase.Identifiable;
import com.selvirio.objectbase.Named;
import com.selvirio.objectbase.SoftDeletable;
import com.selvirio.objectbase.SystemObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a domain.
 */
public class Domain extends AbstractObject implements Identifiable<Serializable>, Auditable, SoftDeletable, SystemObject, Named {

	/**
	 * Typed as Serializable to match the Identifiable<Serializable> type argument, so the concrete
	 * key type is whatever the setter receives.
	 */
	private Serializable id;
	/**
	 * The getters return the stored Date objects themselves, so mutating a returned Date changes
	 * this domain's recorded time.
	 */
	private Date updateTime, deleteTime, creationTime;
	/**
	 * This and the other Boolean wrappers can be null, so a condition such as if
	 * (d.isSystemObject()) throws NullPointerException until a value is set.
	 */
	private Boolean systemObject;
	private String name;
	/**
	 * Stored as given; no unit or range is enforced, and null is accepted.
	 */
	private Integer scheduledImport;
	private String defaultEmailDomain;
	private Date lastImportTime;
	/**
	 * Set by a separate call from lastImportTime, so the two are kept in step only by their
	 * callers.
	 */
	private String lastImportStatus;
	private Boolean enableMachineImport;
	private Boolean enableUserImport;
	private Boolean encrypted;
	private Boolean availableForLogins;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Uses the is prefix but returns the wrapper, so an unset flag yields null rather than false.
	 */
	public Boolean isSystemObject() {
		return systemObject;
	}

	public void setSystemObject(final Boolean systemObject) {
		this.systemObject = systemObject;
	}

	@Override
	public Serializable getId() {
		return id;
	}

	public void setId(final Serializable id) {
		this.id = id;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(final Date updateTime) {
		this.updateTime = updateTime;
	}

	public Date getDeleteTime() {
		return deleteTime;
	}

	public void setDeleteTime(final Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(final Date creationTime) {
		this.creationTime = creationTime;
	}

	public Integer getScheduledImport() {
		return scheduledImport;
	}

	public void setScheduledImport(final Integer scheduledImport) {
		this.scheduledImport = scheduledImport;
	}

	public String getDefaultEmailDomain() {
		return defaultEmailDomain;
	}

	public void setDefaultEmailDomain(final String defaultEmailDomain) {
		this.defaultEmailDomain = defaultEmailDomain;
	}

	public Date getLastImportTime() {
		return lastImportTime;
	}

	public void setLastImportTime(final Date lastImportTime) {
		this.lastImportTime = lastImportTime;
	}

	public String getLastImportStatus() {
		return lastImportStatus;
	}

	public void setLastImportStatus(final String lastImportStatus) {
		this.lastImportStatus = lastImportStatus;
	}

	public Boolean getEnableMachineImport() {
		return enableMachineImport;
	}

	public void setEnableMachineImport(final Boolean enableMachineImport) {
		this.enableMachineImport = enableMachineImport;
	}

	public Boolean getEnableUserImport() {
		return enableUserImport;
	}

	public void setEnableUserImport(final Boolean enableUserImport) {
		this.enableUserImport = enableUserImport;
	}

	public Boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(final Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Boolean isAvailableForLogins() {
		return availableForLogins;
	}

	public void setAvailableForLogins(final Boolean availableForLogins) {
		this.availableForLogins = availableForLogins;
	}
}
