/*
 * Gathers license, user, database, hub and CID figures into one flat object. Bulk setters such as
 * setLicenseStats, setDBStats and setHubStats copy each source's values into the matching fields.
 * Version, VMDirectories, UsedCollectorsStations, cidConfiguration and apiResults are set only
 * through their own setters. Because bulk and single setters write the same fields, the last call
 * wins.
 */
package com.selvirio.stratusphere.internal.stats.model.stats;

import com.selvirio.stratusphere.internal.stats.model.appliance.AppliancePlatform;
import com.selvirio.stratusphere.internal.stats.model.cid.CidConfigurationAdapter;
import com.selvirio.stratusphere.internal.stats.model.license.LicenseStats;
import com.selvirio.stratusphere.internal.stats.model.license.LicenseType;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

public class StatsResponse {
	// License -----------------------------------------------------------------
	private String Organization;
	private String ContactName;
	private String ContactEmail;
	private String ContactNumber;
	/**
	 * Taken from the license end date by setLicenseStats.
	 */
	private Date Expires;
	/**
	 * Filled from the license's maximum number of gateways.
	 */
	private int MaxCollectorsStations;
	/**
	 * Filled from the license's maximum number of drivers.
	 */
	private int MaxCIDKeys;
	private int MaxUsers;
	private Date SupportExpires;
	private LicenseType LicenseType;
	/**
	 * Licensed product names joined with a comma and a space.
	 */
	private String Products;
	private String Version;
	// Stats -------------------------------------------------------------------
	private int UsedUsers;
	/**
	 * Set to -1 by setCIDStats when no CID stats are given, as are the two CID frequency fields.
	 */
	private int UsedCIDKeys;
	private int UsedCollectorsStations;
	private int VMDirectories;
	private int UserDirectories;
	private int CIDCallbackFrequency;
	private int CIDSamplingFrequency;
	//hub
	private int HubCPUCount;
	/**
	 * Float so that an unknown value can stay null rather than zero, as with the other RAM and
	 * disk fields.
	 */
	private Float HubRAM;
	private Float HubDBDisk;
	//DB
	private int DBCPUCount;
	private Float DBRAM;
	private Float DBDBDisk;		
	private int DBRetentionDetailDays;
	private boolean DBRetentionRollupStatus;
	private int DBRetentionRollupDays;
	//Platform
	private AppliancePlatform Platform;
	private CidConfigurationAdapter cidConfiguration;
	/**
	 * Map of maps keyed by string, filled only through setApiResults.
	 */
	private Map<String, Map<String,?>> apiResults;
	//license id
	private String License;
	
	/**
	 * Holds the license id once setLicenseStats has run, or whatever setLicense last stored.
	 */
	public String getLicense() {
		return License;
	}

	public void setLicense(String license) {
		this.License = license;
	}

	public Map<String, Map<String,?>> getApiResults() {
		return apiResults;
	}

	public void setApiResults(Map<String, Map<String,?>> apiResults) {
		this.apiResults = apiResults;
	}

	public AppliancePlatform getPlatform() {
		return Platform;
	}

	/**
	 * setHubStats overwrites this value with the hub's platform.
	 */
	public void setPlatform(AppliancePlatform platform) {
		this.Platform = platform;
	}
	
	/**
	 * Needs a non-null license with a non-null product collection. Maximum gateways and drivers go
	 * into MaxCollectorsStations and MaxCIDKeys. Products are joined by enum name, so two products
	 * named X and Y become "X, Y", and no products give an empty string. License is overwritten
	 * with the license id, replacing any value set through setLicense.
	 */
	public void setLicenseStats(LicenseStats license) {
		this.Organization = license.getOrganization();
		this.ContactName = license.getContactName();
		this.ContactEmail = license.getContactEmail();
		this.ContactNumber = license.getContactNumber();
		this.MaxUsers = license.getMaximumNumberOfUsers();
		this.MaxCollectorsStations = license.getMaximumNumberOfGateways();
		this.MaxCIDKeys = license.getMaximumNumberOfDrivers();
		this.LicenseType = license.getLicenseType();
		this.Expires = license.getEndDate();
		this.SupportExpires = license.getSupportEndDate();
		this.Products = license.getLicensedProducts().stream()
				.map(Enum::name)
				.collect(Collectors.joining(", "));
		this.License = license.getId();
	}
	
	/**
	 * Copies the used count to UsedUsers and the directories count to UserDirectories;
	 * VMDirectories is left unchanged.
	 */
	public void setUserStats(UserStats user) {
		this.setUsedUsers(user.getUsedCount());
		this.setUserDirectories(user.getDirectoriesCount());
	}
	
	/**
	 * Copies retention and resource figures; null RAM or disk values pass through as null.
	 */
	public void setDBStats(DBStats dbStats) {
		this.DBRetentionRollupStatus = dbStats.isRollupStatus();
		this.DBRetentionRollupDays = dbStats.getRollupDays();
		this.DBRetentionDetailDays = dbStats.getRetentionDetailDays();
		this.DBCPUCount = dbStats.getCpuCount();
		this.DBRAM = dbStats.getRam();
		this.DBDBDisk = dbStats.getDbDisk();
	}
	
	/**
	 * Also overwrites Platform with the hub's platform, so a value set earlier through setPlatform
	 * is lost, and a null hub platform clears it.
	 */
	public void setHubStats(HubStats hubStats) {
		this.HubCPUCount = hubStats.getCpuCount();
		this.HubRAM = hubStats.getRam();
		this.HubDBDisk = hubStats.getDbDisk();
		this.Platform = hubStats.getPlatform();
	}
	
	/**
	 * A null argument sets all three CID fields to -1, which tells missing stats apart from a real
	 * zero; otherwise each value is copied.
	 */
	public void setCIDStats(CIDStats cid) {
		this.UsedCIDKeys = cid != null ? cid.getUsedKeys() : -1;
		this.CIDCallbackFrequency = cid != null ? cid.getCallbackFrequency() : -1;
		this.CIDSamplingFrequency = cid != null ? cid.getSamplingFrequency() : -1;
	}
	
	/**
	 * Holds the exposed configuration values; getValues on it returns null when it was built from
	 * a null configuration.
	 */
	public CidConfigurationAdapter getCidConfiguration() {
		return cidConfiguration;
	}

	public void setCidConfiguration(CidConfigurationAdapter cidConfiguration) {
		this.cidConfiguration = cidConfiguration;
	}
	
	public int getDBRetentionRollupDays() {
		return DBRetentionRollupDays;
	}

	/**
	 * setDBStats also writes this field, so whichever call runs last decides the value.
	 */
	public void setDBRetentionRollupDays(int dBRetentionRollupDays) {
		DBRetentionRollupDays = dBRetentionRollupDays;
	}

	public boolean isDBRetentionRollupStatus() {
		return DBRetentionRollupStatus;
	}

	public void setDBRetentionRollupStatus(boolean dBRetentionRollupStatus) {
		DBRetentionRollupStatus = dBRetentionRollupStatus;
	}

	public int getDBRetentionDetailDays() {
		return DBRetentionDetailDays;
	}

	public void setDBRetentionDetailDays(int dBRetentionDetailDays) {
		DBRetentionDetailDays = dBRetentionDetailDays;
	}

	public Float getDBDBDisk() {
		return DBDBDisk;
	}

	public void setDBDBDisk(Float dBDBDisk) {
		DBDBDisk = dBDBDisk;
	}

	public Float getDBRAM() {
		return DBRAM;
	}

	public void setDBRAM(Float dBRAM) {
		DBRAM = dBRAM;
	}

	public int getDBCPUCount() {
		return DBCPUCount;
	}

	public void setDBCPUCount(int dBCPUCount) {
		DBCPUCount = dBCPUCount;
	}

	public Float getHubDBDisk() {
		return HubDBDisk;
	}

	public void setHubDBDisk(Float hubDBDisk) {
		HubDBDisk = hubDBDisk;
	}

	public Float getHubRAM() {
		return HubRAM;
	}

	public void setHubRAM(Float hubRAM) {
		HubRAM = hubRAM;
	}

	public int getHubCPUCount() {
		return HubCPUCount;
	}

	public void setHubCPUCount(int hubCPUCount) {
		HubCPUCount = hubCPUCount;
	}

	public int getCIDSamplingFrequency() {
		return CIDSamplingFrequency;
	}

	public void setCIDSamplingFrequency(int cIDSamplingFrequency) {
		CIDSamplingFrequency = cIDSamplingFrequency;
	}

	public int getCIDCallbackFrequency() {
		return CIDCallbackFrequency;
	}

	public void setCIDCallbackFrequency(int cIDCallbackFrequency) {
		CIDCallbackFrequency = cIDCallbackFrequency;
	}

	public int getUserDirectories() {
		return UserDirectories;
	}

	public void setUserDirectories(int userDirectories) {
		UserDirectories = userDirectories;
	}

	public int getVMDirectories() {
		return VMDirectories;
	}

	/**
	 * No bulk setter fills this field; only this setter changes it.
	 */
	public void setVMDirectories(int vmDirectories) {
		VMDirectories = vmDirectories;
	}

	public int getUsedCollectorsStations() {
		return UsedCollectorsStations;
	}

	/**
	 * Only this setter fills the used collector count, unlike the maximum, which setLicenseStats
	 * fills.
	 */
	public void setUsedCollectorsStations(int usedStations) {
		UsedCollectorsStations = usedStations;
	}

	public int getUsedCIDKeys() {
		return UsedCIDKeys;
	}

	public void setUsedCIDKeys(int usedCIDKeys) {
		UsedCIDKeys = usedCIDKeys;
	}

	public int getUsedUsers() {
		return UsedUsers;
	}

	public void setUsedUsers(int usedUsers) {
		UsedUsers = usedUsers;
	}

	public String getVersion() {
		return Version;
	}

	/**
	 * setLicenseStats does not fill this field; only this setter sets it.
	 */
	public void setVersion(String version) {
		Version = version;
	}

	public String getProducts() {
		return Products;
	}

	/**
	 * Takes an already formatted string; setLicenseStats writes the same field as comma-separated
	 * enum names.
	 */
	public void setProducts(String products) {
		Products = products;
	}

	public LicenseType getLicenseType() {
		return LicenseType;
	}

	/**
	 * setLicenseStats overwrites this with the license's type.
	 */
	public void setLicenseType(LicenseType licenseType) {
		LicenseType = licenseType;
	}

	public Date getSupportExpires() {
		return SupportExpires;
	}

	public void setSupportExpires(Date supportExpires) {
		SupportExpires = supportExpires;
	}

	public int getMaxUsers() {
		return MaxUsers;
	}

	public void setMaxUsers(int maxUsers) {
		MaxUsers = maxUsers;
	}

	public int getMaxCIDKeys() {
		return MaxCIDKeys;
	}

	public void setMaxCIDKeys(int maxCIDKeys) {
		MaxCIDKeys = maxCIDKeys;
	}

	public int getMaxCollectorsStations() {
		return MaxCollectorsStations;
	}

	public void setMaxCollectorsStations(int maxCollectorsStations) {
		MaxCollectorsStations = maxCollectorsStations;
	}

	public Date getExpires() {
		return Expires;
	}

	public void setExpires(Date expires) {
		Expires = expires;
	}

	public String getContactNumber() {
		return ContactNumber;
	}

	public void setContactNumber(String contactNumber) {
		ContactNumber = contactNumber;
	}

	public String getContactEmail() {
		return ContactEmail;
	}

	public void setContactEmail(String contactEmail) {
		ContactEmail = contactEmail;
	}

	public String getContactName() {
		return ContactName;
	}

	public void setContactName(String contactName) {
		ContactName = contactName;
	}

	public String getOrganization() {
		return Organization;
	}

	public void setOrganization(String organization) {
		Organization = organization;
	}
}
