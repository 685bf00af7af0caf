package com.selvirio.stratusphere.model.license;

import com.selvirio.objectbase.Identifiable;
import com.selvirio.oval.AbstractValidatingObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.oval.constraint.NotNegative;
import net.sf.oval.constraint.NotNull;

public class License extends AbstractValidatingObject implements Identifiable<String> {

    /**
     * Must be non-null to pass validation. It is also the key returned by getId for Identifiable.
     */
    @NotNull
    private String id;

    //Start date of this license term
    @NotNull
    private Date startDate;

    //End date of this license term
    @NotNull
    private Date endDate;

    /**
    End date for support
    */
    private Date supportEndDate;

    /**
    Number of gateways allowed
    */
    @NotNegative
    private int maximumNumberOfGateways;

    /**
    Number of drivers allowed
    */
    @NotNegative
    private int maximumNumberOfDrivers;

    /**
    Number of users allowed
    */
    @NotNegative
    private int maximumNumberOfUsers;

    /**
    If component has the ability to run custom reports
    */
    private boolean customReportsAllowed;

    /**
    If additional directories are allowed
    */
    private boolean additionalDirectoriesAllowed;

    /**
    organization of the licensed customer
    */
    @NotNull
    private String organization;

    /**
    contact name for the licensed customer
    */
    @NotNull
    private String contactName;

    /**
    contact email for the licensed customer
    */
    @NotNull
    private String contactEmail;

    /**
    contact phone number for the licensed customer
    */
    @NotNull
    private String contactNumber;

    /**
     * Indicates if the License enforces a limit on the number of drivers that can be
     * used.
     */
    private boolean driverLimitEnforced;

    /**
     * Indicates if the License enforces a limit on the number of users that can be
     * used.
     */
    private boolean userLimitEnforced;

    /**
     * Represents the most recent active user count
     */
    private Integer activeUsersCountRecent;

    /**
     * Represents the average of the most recent 7 days active user count
     */
    private Float activeUsersCount7DayAverage;

    /**
     * Represents the minimum of the most recent 7 days active user count
     */
    private Integer activeUsersCount7DayMin;

    /**
     * Represents the maximum of the most recent 7 days active user count
     */
    private Integer activeUsersCount7DayMax;

    /**
     * The number of unacknowledged violations.
     */
    private Integer unacknowledgedViolationCount;

    /**
     * If this is an evaluation license.
     */
    private boolean evaluation;

    /**
     * If this license is resellable.
     */
    private boolean resellable;

    /**
     * If this is an API-only license.
     */
    private boolean apiOnly;

    /**
     * If this is a concurrent license.
     */
    private boolean concurrent;

    /**
     * If this license is sourced from the AWS marketplace
     */
    private boolean awsMarketplace;

    /**
     * Number of days for the first concurrent license threshold stage.
     */
    private Integer concurrentStage1ThresholdDays = 30;

    /**
     * Number of days for the second concurrent license threshold stage.
     */
    private Integer concurrentStage2ThresholdDays = 60;

    /**
     * Set of the products this license is applicable for
     */
    @NotNull
    private Set<LicensedProducts> licensedProducts;

    /**
     * Map of licensed products to their expiration dates.
     */
    private Map<LicensedProducts, Date> productExpirationDates = new HashMap<LicensedProducts, Date>(LicensedProducts.values().length);

    /**
     * Map of licensed products to their machine limits.
     */
    private Map<LicensedProducts, Integer> productMachineLimits = new HashMap<LicensedProducts, Integer>(LicensedProducts.values().length);

    
    /**
     * Gets the concurrentStage1ThresholdDays property.
     * 
     * @return concurrentStage1ThresholdDays
     */
    public Integer getConcurrentStage1ThresholdDays() {
        // Defaults to 30 days when never set. The field is boxed, so a stored null replaces the
        // default, and readers must handle null.
        return concurrentStage1ThresholdDays;
    }

    
    /**
     * Sets the concurrentStage1ThresholdDays property.
     * 
     * @param concurrentStage1ThresholdDays
     */
    public void setConcurrentStage1ThresholdDays(Integer concurrentStage1ThresholdDays) {
        this.concurrentStage1ThresholdDays = concurrentStage1ThresholdDays;
    }

    
    /**
     * Gets the concurrentStage2ThresholdDays property.
     * 
     * @return concurrentStage2ThresholdDays
     */
    public Integer getConcurrentStage2ThresholdDays() {
        // Defaults to 60 days. Nothing in this class keeps stage 2 above stage 1.
        return concurrentStage2ThresholdDays;
    }

    
    /**
     * Sets the concurrentStage2ThresholdDays property.
     * 
     * @param concurrentStage2ThresholdDays
     */
    public void setConcurrentStage2ThresholdDays(Integer concurrentStage2ThresholdDays) {
        this.concurrentStage2ThresholdDays = concurrentStage2ThresholdDays;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the activeUsersCountRecent
     */
    public Integer getActiveUsersCountRecent() {
        // Null means no count has been recorded, which differs from a recorded count of zero. The
        // same holds for the other boxed counts and the 7-day average.
        return activeUsersCountRecent;
    }

    /**
     * @param activeUsersCountRecent the activeUsersCountRecent to set
     */
    public void setActiveUsersCountRecent(Integer activeUsersCountRecent) {
        this.activeUsersCountRecent = activeUsersCountRecent;
    }

    /**
     * @return the activeUsersCount7DayAverage
     */
    public Float getActiveUsersCount7DayAverage() {
        return activeUsersCount7DayAverage;
    }

    /**
     * @param activeUsersCount7DayAverage the activeUsersCount7DayAverage to set
     */
    public void setActiveUsersCount7DayAverage(Float activeUsersCount7DayAverage) {
        this.activeUsersCount7DayAverage = activeUsersCount7DayAverage;
    }
    
    

    public boolean isResellable() {
        return resellable;
    }

    public void setResellable(boolean resellable) {
        this.resellable = resellable;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }

    public Set<LicensedProducts> getLicensedProducts() {
        return licensedProducts;
    }

    /**
     * The caller's set is kept by reference rather than copied, so later changes to it show up
     * here. Null is accepted here even though validation requires a value.
     */
    public void setLicensedProducts(Set<LicensedProducts> licensedProducts) {
        this.licensedProducts = licensedProducts;
    }

    public boolean isDriverLimitEnforced() {
        return driverLimitEnforced;
    }

    public void setDriverLimitEnforced(boolean driverLimitEnforced) {
        this.driverLimitEnforced = driverLimitEnforced;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public boolean isAdditionalDirectoriesAllowed() {
        return additionalDirectoriesAllowed;
    }

    public void setAdditionalDirectoriesAllowed(boolean additionalDirectoriesAllowed) {
        this.additionalDirectoriesAllowed = additionalDirectoriesAllowed;
    }

    public boolean isCustomReportsAllowed() {
        return customReportsAllowed;
    }

    public void setCustomReportsAllowed(boolean customReportsAllowed) {
        this.customReportsAllowed = customReportsAllowed;
    }

    /**
     * Returns the stored Date itself. Date is mutable, so changing the returned object changes
     * this license, and the other date getters behave the same.
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Nothing here checks that the end date falls after the start date.
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getSupportEndDate() {
        return supportEndDate;
    }

    public void setSupportEndDate(Date supportEndDate) {
        this.supportEndDate = supportEndDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getMaximumNumberOfGateways() {
        return maximumNumberOfGateways;
    }

    public void setMaximumNumberOfGateways(int maximumNumberOfGateways) {
        this.maximumNumberOfGateways = maximumNumberOfGateways;
    }

    /**
     * Stored independently of driverLimitEnforced, and this class does not tie the limit to the
     * flag. The same is true of the user limit and userLimitEnforced.
     */
    public int getMaximumNumberOfDrivers() {
        return maximumNumberOfDrivers;
    }

    public void setMaximumNumberOfDrivers(int maximumNumberOfDrivers) {
        this.maximumNumberOfDrivers = maximumNumberOfDrivers;
    }

    public int getMaximumNumberOfUsers() {
        return maximumNumberOfUsers;
    }

    public void setMaximumNumberOfUsers(int maximumNumberOfUsers) {
        this.maximumNumberOfUsers = maximumNumberOfUsers;
    }

    public boolean isUserLimitEnforced() {
        return userLimitEnforced;
    }

    public void setUserLimitEnforced(boolean userLimitEnforced) {
        this.userLimitEnforced = userLimitEnforced;
    }

    /**
     * @return the productExpirationDates
     */
    public Map<LicensedProducts, Date> getProductExpirationDates() {
        // Returns the live map, so puts and removes through it alter this license. It starts empty
        // with a capacity sized from the number of products, and a product with no entry yields
        // null from get.
        return productExpirationDates;
    }

    /**
     * @param productExpirationDates the productExpirationDates to set
     */
    public void setProductExpirationDates(Map<LicensedProducts, Date> productExpirationDates) {
        // Replaces the map by reference. Null is allowed, after which the getter returns null
        // instead of the initial empty map.
        this.productExpirationDates = productExpirationDates;
    }

    
    /**
     * Gets the concurrent property.
     * 
     * @return concurrent
     */
    public boolean isConcurrent() {
        return concurrent;
    }

    
    /**
     * Sets the concurrent property.
     * 
     * @param concurrent
     */
    public void setConcurrent(boolean concurrent) {
        this.concurrent = concurrent;
    }

    
    /**
     * Gets the awsMarketplace property.
     * 
     * @return awsMarketplace
     */
    public boolean isAwsMarketplace() {
        return awsMarketplace;
    }

    
    /**
     * Sets the awsMarketplace property.
     * 
     * @param awsMarketplace
     */
    public void setAwsMarketplace(boolean awsMarketplace) {
        this.awsMarketplace = awsMarketplace;
    }

    
    /**
     * Gets the productMachineLimits property.
     * 
     * @return productMachineLimits
     */
    public Map<LicensedProducts, Integer> getProductMachineLimits() {
        // Live map, as with the expiration dates. A product without an entry has no limit recorded
        // here, and get returns null for it.
        return productMachineLimits;
    }

    
    /**
     * Sets the productMachineLimits property.
     * 
     * @param productMachineLimits
     */
    public void setProductMachineLimits(Map<LicensedProducts, Integer> productMachineLimits) {
        // Replaces the map by reference, and null is allowed here as well.
        this.productMachineLimits = productMachineLimits;
    }

    /**
     * Gets the apiOnly property.
     *
     * @return apiOnly
     */
    public boolean isApiOnly() {
        return apiOnly;
    }


    /**
     * Sets the apiOnly property.
     *
     * @param apiOnly
     */
    public void setApiOnly(boolean apiOnly) {
        this.apiOnly = apiOnly;
    }


    /**
     * @return the activeUsersCount7DayMin
     */
    public Integer getActiveUsersCount7DayMin()
    {
        return activeUsersCount7DayMin;
    }


    /**
     * @param activeUsersCount7DayMin the activeUsersCount7DayMin to set
     */
    public void setActiveUsersCount7DayMin(Integer activeUsersCount7DayMin)
    {
        this.activeUsersCount7DayMin = activeUsersCount7DayMin;
    }


    /**
     * @return the activeUsersCount7DayMax
     */
    public Integer getActiveUsersCount7DayMax()
    {
        return activeUsersCount7DayMax;
    }


    /**
     * @param activeUsersCount7DayMax the activeUsersCount7DayMax to set
     */
    public void setActiveUsersCount7DayMax(Integer activeUsersCount7DayMax)
    {
        this.activeUsersCount7DayMax = activeUsersCount7DayMax;
    }


    /**
     * @return the unacknowledgedViolationCount
     */
    public Integer getUnacknowledgedViolationCount()
    {
        return unacknowledgedViolationCount;
    }


    /**
     * @param unacknowledgedViolationCount the unacknowledgedViolationCount to set
     */
    public void setUnacknowledgedViolationCount(Integer unacknowledgedViolationCount)
    {
        this.unacknowledgedViolationCount = unacknowledgedViolationCount;
    }

}
