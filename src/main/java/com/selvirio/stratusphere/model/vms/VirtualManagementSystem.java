/*
 * Holds the connection and polling settings of one virtual management system. These are where to
 * reach it (host and port), an administrator name and password with a flag for encryption, its
 * type, metric poll and sample periods in minutes, one stat pattern per object kind, and patterns
 * that exclude virtual machines. The Identifiable, Named, Auditable and SoftDeletable contracts
 * are met by plain field access, so callers set the creation, update and delete times. No method
 * checks or changes a value, and no call order is needed.
 */
package com.selvirio.stratusphere.model.vms;

import com.selvirio.objectbase.AbstractObject;
import com.selvirio.objectbase.Auditable;
import com.selvirio.objectbase.Identifiable;
import com.selvirio.objectbase.Named;
import com.selvirio.objectbase.SoftDeletable;

import java.io.Serializable;
import java.util.Date;

/**
 * A virtual management system (vCenter, Prism, ...), a row of {@code tnt_config.virtualmanagementsystem}.
 */
public class VirtualManagementSystem extends AbstractObject implements Identifiable<Serializable>, Named, Auditable, SoftDeletable {
	/**
	 * Typed as Serializable rather than a fixed number type, so any serializable id can be stored;
	 * this class does not check which kind it gets.
	 */
	private Serializable id;
	private String name;
	private String ipHostname;
	/**
	 * This is a primitive int, so an unset port reads as 0 rather than null, unlike the boxed
	 * Integer settings below.
	 */
	private int port;
	/**
	 * Boxed, so it can be null as well as true or false; callers that unbox it into a boolean must
	 * handle null.
	 */
	private Boolean encrypted;
	private String administratorName;
	/**
	 * Stored exactly as set; the encrypted flag is what tells a reader whether this holds clear or
	 * encrypted text.
	 */
	private String administratorPassword;
	/**
	 * The three audit times are only stored here; nothing in this class fills them in.
	 */
	private Date creationTime;
	private Date updateTime;
	private Date deleteTime;
	private VirtualManagementSystemType type;
	private Integer metricPollPeriodMin;
	/**
	 * Each object kind has its own pattern, kept as a plain string with no parsing or checking
	 * here.
	 */
	private String virtualMachineStatPattern;
	private String hostStatPattern;
	private String datastoreStatPattern;
	/**
	 * Boxed like the poll period, so it can be unset; this class does not relate it to the poll
	 * period.
	 */
	private Integer metricSampleIntervalMin;
	/**
	 * One String despite the plural name; any splitting into separate patterns happens outside
	 * this class.
	 */
	private String virtualMachineExcludePatterns;

	@Override
	public Serializable getId() {
		return id;
	}

	public void setId(Serializable id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIpHostname() {
		return ipHostname;
	}

	public void setIpHostname(String ipHostname) {
		this.ipHostname = ipHostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return Whether the administrator password is stored encrypted.
	 */
	public Boolean getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getAdministratorName() {
		return administratorName;
	}

	public void setAdministratorName(String administratorName) {
		this.administratorName = administratorName;
	}

	public String getAdministratorPassword() {
		return administratorPassword;
	}

	public void setAdministratorPassword(String administratorPassword) {
		this.administratorPassword = administratorPassword;
	}

	@Override
	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	@Override
	public Date getUpdateTime() {
		return updateTime;
	}

	@Override
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public Date getDeleteTime() {
		return deleteTime;
	}

	@Override
	public void setDeleteTime(Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	public VirtualManagementSystemType getType() {
		return type;
	}

	public void setType(VirtualManagementSystemType type) {
		this.type = type;
	}

	/**
	 * @return Minutes between metric polls, null when metric polling is off.
	 */
	public Integer getMetricPollPeriodMin() {
		return metricPollPeriodMin;
	}

	public void setMetricPollPeriodMin(Integer metricPollPeriodMin) {
		this.metricPollPeriodMin = metricPollPeriodMin;
	}

	public String getVirtualMachineStatPattern() {
		return virtualMachineStatPattern;
	}

	public void setVirtualMachineStatPattern(String virtualMachineStatPattern) {
		this.virtualMachineStatPattern = virtualMachineStatPattern;
	}

	public String getHostStatPattern() {
		return hostStatPattern;
	}

	public void setHostStatPattern(String hostStatPattern) {
		this.hostStatPattern = hostStatPattern;
	}

	public String getDatastoreStatPattern() {
		return datastoreStatPattern;
	}

	public void setDatastoreStatPattern(String datastoreStatPattern) {
		this.datastoreStatPattern = datastoreStatPattern;
	}

	public Integer getMetricSampleIntervalMin() {
		return metricSampleIntervalMin;
	}

	public void setMetricSampleIntervalMin(Integer metricSampleIntervalMin) {
		this.metricSampleIntervalMin = metricSampleIntervalMin;
	}

	public String getVirtualMachineExcludePatterns() {
		return virtualMachineExcludePatterns;
	}

	public void setVirtualMachineExcludePatterns(String virtualMachineExcludePatterns) {
		this.virtualMachineExcludePatterns = virtualMachineExcludePatterns;
	}
}
