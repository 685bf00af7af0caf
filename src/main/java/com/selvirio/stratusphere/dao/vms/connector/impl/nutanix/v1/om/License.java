/*
 * Carries license data: category and subcategory strings, an expiry value and a standby flag. Each
 * is a nullable object behind a plain accessor pair, with no validation and no derived values.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

public class License extends AbstractEntity {
    private String  category;
    /**
     * Long, so a missing expiry stays null instead of reading as zero.
     */
    private Long    clusterExpiryUsecs;
    private Boolean standbyMode;
    private String  subCategory;


    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getClusterExpiryUsecs() {
        return this.clusterExpiryUsecs;
    }

    public void setClusterExpiryUsecs(Long clusterExpiryUsecs) {
        this.clusterExpiryUsecs = clusterExpiryUsecs;
    }

    public Boolean getStandbyMode() {
        return this.standbyMode;
    }

    public void setStandbyMode(Boolean standbyMode) {
        this.standbyMode = standbyMode;
    }

    public String getSubCategory() {
        return this.subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }
}
