package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

/**
 * A Prism entity that has a name.
 */
public abstract class AbstractNamedEntity extends AbstractEntity implements Named {

    /**
     * Null until set; getName hands it back unchanged.
     */
    private String name;

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
