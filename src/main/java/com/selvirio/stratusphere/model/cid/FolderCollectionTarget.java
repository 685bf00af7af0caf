/*
 * Three machine scopes: all machines, physical desktops or all desktops.
 */
package com.selvirio.stratusphere.model.cid;

public enum FolderCollectionTarget
{
    ALL_MACHINES,
    PHYSICAL_DESKTOPS,
    ALL_DESKTOPS
}
