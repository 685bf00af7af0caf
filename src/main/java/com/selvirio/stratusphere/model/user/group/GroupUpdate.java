/*
 * Mutable holder for one change to a group: the group id, whether the change adds or removes, and
 * the ids it covers, each set and read through plain accessors.
 */
package com.selvirio.stratusphere.model.user.group;

import java.util.List;

public class GroupUpdate {

    public enum UpdateMethod {
        ADD,
        REMOVE
    }

    private Integer groupId;

    private UpdateMethod updateMethod;

    private List<Integer> modifiedIds;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public UpdateMethod getUpdateMethod() {
        return updateMethod;
    }

    public void setUpdateMethod(UpdateMethod updateMethod) {
        this.updateMethod = updateMethod;
    }

    public List<Integer> getModifiedIds() {
        return modifiedIds;
    }

    /**
     * Stores the caller's list reference without copying, so later edits to that list show through
     * getModifiedIds.
     */
    public void setModifiedIds(List<Integer> modifiedIds) {
        this.modifiedIds = modifiedIds;
    }

}
