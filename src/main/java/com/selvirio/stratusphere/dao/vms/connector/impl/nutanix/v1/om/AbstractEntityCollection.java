package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import java.util.List;

/**
 * A Prism list answer: the entities of one kind.
 */
public abstract class AbstractEntityCollection<T> {

    /**
     * Null until set; a subclass fixes T to one entity kind.
     */
    private List<T> entities;

    public List<T> getEntities() {
        return this.entities;
    }

    public void setEntities(List<T> entities) {
        this.entities = entities;
    }
}
