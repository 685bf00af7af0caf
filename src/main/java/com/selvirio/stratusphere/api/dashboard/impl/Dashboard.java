package com.selvirio.stratusphere.api.dashboard.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A dashboard, one row of tnt_config.dashboards: unique by name and type.
 */
public class Dashboard {
    private String name;
    private String type;
    private String description;
    private Integer ownerId;
    /**
     * Elements are loosely typed; the service turns each into a database id through its
     * toString().
     */
    private List<?> groupIds;
    /**
     * Null means no system flag was given, and an update then keeps the stored value.
     */
    private Boolean system;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * @return The ids of the user groups the dashboard is shared with.
     */
    public List<?> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<?> groupIds) {
        this.groupIds = groupIds;
    }

    /**
     * @return Whether it is a system dashboard, null when not given.
     */
    @JsonProperty("system")
    public Boolean isSystem() {
        return system;
    }

    /**
     * Takes a primitive, so once set the flag is never null again.
     */
    public void setSystem(boolean system) {
        this.system = system;
    }
}
