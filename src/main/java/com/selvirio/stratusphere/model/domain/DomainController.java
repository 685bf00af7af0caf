/*
 * Holds the connection settings and directory search settings for one server tied to a domain:
 * host, port, credentials, encryption and protocol flags, and the search bases, filters and
 * attribute names for users, groups, machines and machine groups. It is a mutable bean in which
 * each accessor reads or writes exactly one field, with no validation, defaulting or side effect.
 * Every field starts as null. The link to a domain is only the domainId value, so keeping it
 * consistent with a Domain's id rests with the code that sets it.
 */
package com.selvirio.stratusphere.model.domain;

import com.selvirio.objectbase.AbstractObject;
import com.selvirio.objectbase.Auditable;
import com.selvirio.objectbase.Identifiable;
import com.selvirio.objectbase.SoftDeletable;
import com.selvirio.objectbase.SystemObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a domain controller.
 */
public class DomainController extends AbstractObject implements Identifiable<Serializable>, Auditable, SoftDeletable, SystemObject {
	/**
	 * Administrator credentials are stored and returned exactly as set; this class does no
	 * encoding or other transformation of them.
	 */
	private String administratorName;
	/**
	 * Declared together but independent: setting the password leaves baseDn untouched, and neither
	 * is checked for syntax or emptiness, so an empty string is stored just as readily as null.
	 */
	private String administratorPassword, baseDn;
	/**
	 * Null, TRUE and FALSE are three distinct states, and unboxing isEncrypted() before it is set
	 * throws NullPointerException rather than giving false.
	 */
	private Boolean encrypted;
	/**
	 * Any Integer is accepted, including null, zero or a negative value; choosing a port when this
	 * is null is left to callers.
	 */
	private Integer port;
	/**
	 * Typed as Serializable to satisfy Identifiable<Serializable>, so the concrete key type is
	 * whatever setId receives.
	 */
	private Serializable id;
	/**
	 * The getters return the stored Date objects, so mutating a returned Date alters this object's
	 * recorded time.
	 */
	private Date updateTime, deleteTime, creationTime;
	private Boolean systemObject;
	private String hostname;
	/**
	 * Same Serializable type as Domain.getId, but only a key: no Domain object is held here, and
	 * this class never checks that a matching domain exists.
	 */
	private Serializable domainId;
	/**
	 * Two independent flags. After setLdap(true) on a fresh object, getLdap() returns TRUE and
	 * getAd() still returns null, and nothing stops both from being TRUE at once.
	 */
	private Boolean isLdap, isAd;
	/**
	 * Kept apart from administratorName; neither value is derived from the other.
	 */
	private String bindDn;
	/**
	 * User lookup settings as a filter, an attribute name and a search base. The group and machine
	 * settings below follow a similar pattern, and none of them is checked for syntax.
	 */
	private String userSearchFilter, userAttributeName, userSearchBase;
	private String groupSearchFilter, groupAttributeName, groupSearchBase;
	private String mailAttributeName;
	private String loginAttributeName;
	/**
	 * Named without the AttributeName suffix, so its accessors are getDisabledAttribute and
	 * setDisabledAttribute; the same holds for groupNameAttribute.
	 */
	private String disabledAttribute;
	private String groupNameAttribute;
	private String uniqueOsIdAttributeName;
	/**
	 * Machine lookup settings: a search base and filter plus attribute names for host name, IP
	 * address, name and group, each with its own accessor pair.
	 */
	private String machineSearchBase;
	private String machineSearchFilter;
	private String machineHostNameAttributeName;
	private String machineIpAddressAttributeName;
	private String machineNameAttributeName;
	private String machineGroupAttributeName;
	/**
	 * Separate from the user group settings above, so changing groupSearchBase has no effect on
	 * machineGroupSearchBase or the other machine-group fields.
	 */
	private String machineGroupSearchBase;
	private String machineGroupSearchFilter;
	private String machineGroupNameAttributeName;
	private String machineGroupMachineAttributeName;


	public String getHostname() {
		return hostname;
	}

	public void setHostname(final String hostname) {
		this.hostname = hostname;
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

	/**
	 * Returns the wrapper, so a flag that was never set yields null rather than false.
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

	public String getAdministratorName() {
		return administratorName;
	}

	public void setAdministratorName(final String administratorName) {
		this.administratorName = administratorName;
	}

	public String getAdministratorPassword() {
		return administratorPassword;
	}

	public void setAdministratorPassword(final String administratorPassword) {
		this.administratorPassword = administratorPassword;
	}

	public String getBaseDn() {
		return baseDn;
	}

	public void setBaseDn(final String baseDn) {
		this.baseDn = baseDn;
	}

	public Boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(final Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(final Integer port) {
		this.port = port;
	}

	public Serializable getDomainId() {
		return domainId;
	}

	public void setDomainId(final Serializable domainId) {
		this.domainId = domainId;
	}

	/**
	 * The accessors drop the field's is prefix, so bean-style mapping sees properties named ldap
	 * and ad, not isLdap and isAd.
	 */
	public Boolean getLdap() {
		return this.isLdap;
	}

	public void setLdap(final Boolean ldap) {
		this.isLdap = ldap;
	}

	public Boolean getAd() {
		return this.isAd;
	}

	public void setAd(final Boolean ad) {
		this.isAd = ad;
	}

	public String getBindDn() {
		return bindDn;
	}

	public void setBindDn(final String bindDn) {
		this.bindDn = bindDn;
	}

	public String getUserSearchFilter() {
		return userSearchFilter;
	}

	public void setUserSearchFilter(final String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}

	public String getUserAttributeName() {
		return userAttributeName;
	}

	public void setUserAttributeName(final String userAttributeName) {
		this.userAttributeName = userAttributeName;
	}

	public String getUserSearchBase() {
		return userSearchBase;
	}

	public void setUserSearchBase(final String userSearchBase) {
		this.userSearchBase = userSearchBase;
	}

	public String getGroupSearchFilter() {
		return groupSearchFilter;
	}

	public void setGroupSearchFilter(final String groupSearchFilter) {
		this.groupSearchFilter = groupSearchFilter;
	}

	public String getGroupAttributeName() {
		return groupAttributeName;
	}

	public void setGroupAttributeName(final String groupAttributeName) {
		this.groupAttributeName = groupAttributeName;
	}

	public String getGroupSearchBase() {
		return groupSearchBase;
	}

	public void setGroupSearchBase(final String groupSearchBase) {
		this.groupSearchBase = groupSearchBase;
	}

	public String getMailAttributeName() {
		return mailAttributeName;
	}

	public void setMailAttributeName(final String mailAttributeName) {
		this.mailAttributeName = mailAttributeName;
	}

	public String getLoginAttributeName() {
		return loginAttributeName;
	}

	public void setLoginAttributeName(final String loginAttributeName) {
		this.loginAttributeName = loginAttributeName;
	}

	public String getDisabledAttribute() {
		return disabledAttribute;
	}

	public void setDisabledAttribute(final String disabledAttribute) {
		this.disabledAttribute = disabledAttribute;
	}

	public String getGroupNameAttribute() {
		return groupNameAttribute;
	}

	public void setGroupNameAttribute(final String groupNameAttribute) {
		this.groupNameAttribute = groupNameAttribute;
	}

	public String getUniqueOsIdAttributeName() {
		return uniqueOsIdAttributeName;
	}

	public void setUniqueOsIdAttributeName(final String uniqueOsIdAttributeName) {
		this.uniqueOsIdAttributeName = uniqueOsIdAttributeName;
	}

	public String getMachineSearchBase() {
		return machineSearchBase;
	}

	public void setMachineSearchBase(final String machineSearchBase) {
		this.machineSearchBase = machineSearchBase;
	}

	public String getMachineSearchFilter() {
		return machineSearchFilter;
	}

	public void setMachineSearchFilter(final String machineSearchFilter) {
		this.machineSearchFilter = machineSearchFilter;
	}

	public String getMachineHostNameAttributeName() {
		return machineHostNameAttributeName;
	}

	public void setMachineHostNameAttributeName(final String machineHostNameAttributeName) {
		this.machineHostNameAttributeName = machineHostNameAttributeName;
	}

	public String getMachineIpAddressAttributeName() {
		return machineIpAddressAttributeName;
	}

	public void setMachineIpAddressAttributeName(final String machineIpAddressAttributeName) {
		this.machineIpAddressAttributeName = machineIpAddressAttributeName;
	}

	public String getMachineNameAttributeName() {
		return machineNameAttributeName;
	}

	public void setMachineNameAttributeName(final String machineNameAttributeName) {
		this.machineNameAttributeName = machineNameAttributeName;
	}

	public String getMachineGroupAttributeName() {
		return machineGroupAttributeName;
	}

	public void setMachineGroupAttributeName(final String machineGroupAttributeName) {
		this.machineGroupAttributeName = machineGroupAttributeName;
	}

	public String getMachineGroupSearchBase() {
		return machineGroupSearchBase;
	}

	public void setMachineGroupSearchBase(final String machineGroupSearchBase) {
		this.machineGroupSearchBase = machineGroupSearchBase;
	}

	public String getMachineGroupSearchFilter() {
		return machineGroupSearchFilter;
	}

	public void setMachineGroupSearchFilter(final String machineGroupSearchFilter) {
		this.machineGroupSearchFilter = machineGroupSearchFilter;
	}

	public String getMachineGroupNameAttributeName() {
		return machineGroupNameAttributeName;
	}

	public void setMachineGroupNameAttributeName(final String machineGroupNameAttributeName) {
		this.machineGroupNameAttributeName = machineGroupNameAttributeName;
	}

	public String getMachineGroupMachineAttributeName() {
		return machineGroupMachineAttributeName;
	}

	public void setMachineGroupMachineAttributeName(final String machineGroupMachineAttributeName) {
		this.machineGroupMachineAttributeName = machineGroupMachineAttributeName;
	}
}
