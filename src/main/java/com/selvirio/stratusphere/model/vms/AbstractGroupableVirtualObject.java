package com.selvirio.stratusphere.model.vms;

/**
 * Virtual object that can sit under one parent; the parent stays null until set.
 */
public class AbstractGroupableVirtualObject extends AbstractVirtualObject {
    private AbstractVirtualObject parent;


    /**
     * @return Returns the parent.
     */
    public AbstractVirtualObject getParent() {
        return parent;
    }

    /**
     * @param parent The parent to set.
     */
    public void setParent(AbstractVirtualObject parent) {
        this.parent = parent;
    }

}
