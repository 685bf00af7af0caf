package com.selvirio.stratusphere.model.vms;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;

/**
 * Links to host, resource pool and disks are plain fields; setting one here does not update the
 * other side.
 */
public class VirtualMachine extends AbstractGroupableVirtualObject {

    private String hostname;

    private InetAddress ipAddress;

    /**
     * Null until set.
     */
    private Collection<VirtualDisk> disks;

    /**
     * Set apart from the pool's own member list.
     */
    private ResourcePool resourcePool;

    /**
     * May be null until set.
     */
    private Host currentHost;

    private Date lastBootTime;

    /**
     * Boxed so an unknown value stays null rather than zero; unboxing a null one throws
     * NullPointerException, so check first.
     */
    private Integer numberCpuSockets;
    private Integer numberCpuCores;
    private Long memorySizeKb;

    /**
     * @return Returns the numberCpuSockets.
     */
    public Integer getNumberCpuSockets() {
        return numberCpuSockets;
    }

    /**
     * @param numberCpuSockets The numberCpuSockets to set.
     */
    public void setNumberCpuSockets(Integer numberCpuSockets) {
        this.numberCpuSockets = numberCpuSockets;
    }

    /**
     * @return Returns the numberCpuCores.
     */
    public Integer getNumberCpuCores() {
        return numberCpuCores;
    }

    /**
     * @param numberCpuCores The numberCpuCores to set.
     */
    public void setNumberCpuCores(Integer numberCpuCores) {
        this.numberCpuCores = numberCpuCores;
    }

    /**
     * @return Returns the memorySizeKb.
     */
    public Long getMemorySizeKb() {
        return memorySizeKb;
    }

    /**
     * @param memorySizeKb The memorySizeKb to set.
     */
    public void setMemorySizeKb(Long memorySizeKb) {
        this.memorySizeKb = memorySizeKb;
    }


    /**
     * @return Returns the lastBootTime.
     */
    public Date getLastBootTime() {
        return lastBootTime;
    }

    /**
     * @param lastBootTime The lastBootTime to set.
     */
    public void setLastBootTime(Date lastBootTime) {
        this.lastBootTime = lastBootTime;
    }

    /**
     * @return Returns the currentHost.
     */
    public Host getCurrentHost() {
        return currentHost;
    }

    /**
     * @param currentHost The currentHost to set.
     */
    public void setCurrentHost(Host currentHost) {
        this.currentHost = currentHost;
    }

    /**
     * @return Returns the resourcePool.
     */
    public ResourcePool getResourcePool() {
        return resourcePool;
    }

    /**
     * @param resourcePool The resourcePool to set.
     */
    public void setResourcePool(ResourcePool resourcePool) {
        this.resourcePool = resourcePool;
    }

    /**
     * @return Returns the disks.
     */
    public Collection<VirtualDisk> getDisks() {
        return disks;
    }

    /**
     * @param disks The disks to set.
     */
    public void setDisks(Collection<VirtualDisk> disks) {
        this.disks = disks;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * @return Returns the ipAddress.
     */
    public InetAddress getIpAddress() {
        return ipAddress;
    }

    /**
     * @param ipAddress The ipAddress to set.
     */
    public void setIpAddress(InetAddress ipAddress) {
        this.ipAddress = ipAddress;
    }
}
