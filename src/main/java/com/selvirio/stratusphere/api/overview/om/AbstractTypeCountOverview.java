package com.selvirio.stratusphere.api.overview.om;

/**
 * A count of the entries of one type in the system overview.
 */
public abstract class AbstractTypeCountOverview {

    /**
     * Both fields are boxed, so an unset type or count stays null instead of defaulting to zero.
     */
    private Integer type;
    private Integer count;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
