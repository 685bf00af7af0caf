/*
 * Converts vSphere managed object references into the application's Host, VirtualMachine,
 * Datastore and ResourcePool models, caching each converted object per reference for one minute.
 * There is one Guava loading cache per type, and each loader wraps the reference in a vijava
 * managed object bound to the connection's current server connection, then maps it with the
 * matching private converter. toObject chooses the cache from the reference's type string.
 * Converting a VM pulls its current host and its disks' datastores through the other caches, so
 * one load can trigger nested loads. Values are wrapped in Optional because a Guava loader may not
 * return null.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.vmware;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.model.vms.AbstractVirtualObject;
import com.selvirio.stratusphere.model.vms.Datastore;
import com.selvirio.stratusphere.model.vms.Host;
import com.selvirio.stratusphere.model.vms.ResourcePool;
import com.selvirio.stratusphere.model.vms.VirtualDisk;
import com.selvirio.stratusphere.model.vms.VirtualMachine;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.HostSystem;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;

class ManagedEntityUtil extends AbstractLoggingObject
{
    /**
     * Keyed by managed object reference; an entry is filled on first get and reused until it
     * expires or is reclaimed, so repeated references within a minute cause no further remote
     * reads.
     */
    private final LoadingCache<ManagedObjectReference, Optional<Host>> hostCache;
    private final LoadingCache<ManagedObjectReference, Optional<VirtualMachine>> vmCache;
    private final LoadingCache<ManagedObjectReference, Optional<Datastore>> datastoreCache;
    private final LoadingCache<ManagedObjectReference, Optional<ResourcePool>> resourcePoolCache;

    /**
     * Each loader captures the connection instance and asks it for the service instance on every
     * load, so a load always uses whatever server connection the instance holds at that moment.
     */
    public ManagedEntityUtil(final ConnectionInstance ci)
    {
        this.hostCache = this.<ManagedObjectReference, Optional<Host>>createCache(new CacheLoader<ManagedObjectReference, Optional<Host>>() {
            @Override
            public Optional<Host> load(ManagedObjectReference mor) throws Exception
            {
                return Optional.<Host>fromNullable(toHost(new HostSystem(ci.getServiceInstance().getServerConnection(), mor)));
            }
        });

        this.vmCache = this.<ManagedObjectReference, Optional<VirtualMachine>>createCache(new CacheLoader<ManagedObjectReference, Optional<VirtualMachine>>() {
            @Override
            public Optional<VirtualMachine> load(ManagedObjectReference mor) throws Exception
            {
                return Optional.<VirtualMachine>fromNullable(toVirtualMachine(new com.vmware.vim25.mo.VirtualMachine(ci.getServiceInstance().getServerConnection(), mor)));
            }
        });

        this.datastoreCache = this.<ManagedObjectReference, Optional<Datastore>>createCache(new CacheLoader<ManagedObjectReference, Optional<Datastore>>() {
            @Override
            public Optional<Datastore> load(ManagedObjectReference mor) throws Exception
            {
                return Optional.<Datastore>fromNullable(toDatastore(new com.vmware.vim25.mo.Datastore(ci.getServiceInstance().getServerConnection(), mor)));
            }
        });

        this.resourcePoolCache = this.<ManagedObjectReference, Optional<ResourcePool>>createCache(new CacheLoader<ManagedObjectReference, Optional<ResourcePool>>() {
            @Override
            public Optional<ResourcePool> load(ManagedObjectReference mor) throws Exception
            {
                return Optional.<ResourcePool>fromNullable(toResourcePool(new com.vmware.vim25.mo.ResourcePool(ci.getServiceInstance().getServerConnection(), mor)));
            }
        });
    }

    /**
     * Entries expire one minute after being written, so a converted object can be up to a minute
     * out of date. With weak values, an entry can also be dropped once nothing else references its
     * value. Hit and miss counts are recorded only if trace logging is on when the cache is built.
     */
    private <K, V> LoadingCache<K, V> createCache(CacheLoader<K, V> cacheLoader)
    {
        final CacheBuilder builder = CacheBuilder.newBuilder().expireAfterWrite(1l, TimeUnit.MINUTES).weakValues();
        if (getLog().isTraceEnabled())
        {
            builder.recordStats();
        }
        return builder.build(cacheLoader);
    }

    /**
     * Builds one line with the statistics of all four caches in a fixed order (host, vm,
     * datastore, resourcepool). The counts stay at zero unless trace logging was enabled when the
     * caches were created.
     */
    String cacheStats()
    {
        final StringBuilder sb = new StringBuilder();
        CacheStats stats = hostCache.stats();
        sb.append("host-cache stats: ").append((stats != null) ? stats.toString() : null);

        sb.append(", vm-cache stats: ");
        stats = vmCache.stats();
        sb.append((stats != null) ? stats.toString() : null);

        sb.append(", datastore-cache stats: ");
        stats = datastoreCache.stats();
        sb.append((stats != null) ? stats.toString() : null);

        sb.append(", resourcepool-cache stats: ");
        stats = resourcePoolCache.stats();
        sb.append((stats != null) ? stats.toString() : null);

        return sb.toString();
    }

    /**
     * Builds a Host from the HostSystem's name, its hardware info and its mounted datastores. Each
     * property read here may be a remote call through vijava.
     */
    private Host toHost(HostSystem hs) throws RemoteException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Converting: " + hs);
        }
        final Host host = new Host();
        host.setName(hs.getName());

        final HostHardwareInfo hwInfo = hs.getHardware();
        if (hwInfo != null)
        {
            host.setId(hwInfo.getSystemInfo().getUuid());
            // Hardware memory is reported in bytes and stored in KB; for example, 17179869184
            // bytes / 1024 gives 16777216 KB.
            host.setMemorySizeKb(hwInfo.getMemorySize() / 1024);

            final HostCpuInfo cpuInfo = hwInfo.getCpuInfo();
            if (cpuInfo != null)
            {
                // Clock rate in Hz is truncated to whole MHz by integer division; for example,
                // 2599999999 Hz gives 2599.
                host.setCpuSpeedMhz(cpuInfo.getHz() / (1000 * 1000));
                host.setNumberCpuSockets(cpuInfo.getNumCpuPackages());
                host.setNumberCpuCores(cpuInfo.getNumCpuCores());
            }

            final HostSystemInfo systemInfo = hwInfo.getSystemInfo();
            if (systemInfo != null)
            {
                host.setVendor(systemInfo.getVendor());
                host.setModel(systemInfo.getModel());
                host.setId(systemInfo.getUuid());
            }
        }
        // When the host reports no datastores, the host's datastore list is left unset rather than
        // set to an empty list.
        if (hs.getDatastores() != null)
        {
            host.setDatastores(new ArrayList<Datastore>());
            for (com.vmware.vim25.mo.Datastore ds : hs.getDatastores())
            {
                // Each datastore is converted directly rather than through datastoreCache, so
                // every host conversion reads all of its datastores again.
                host.getDatastores().add(toDatastore(ds));
            }
        }

        if (getLog().isTraceEnabled())
        {
            getLog().trace("Converted: " + host);
        }

        return host;
    }

    /**
     * Returns the cached model for a HostSystem, VirtualMachine, Datastore or ResourcePool
     * reference. It returns null only when the failure's root cause is ManagedObjectNotFound. Any
     * other type string raises IllegalArgumentException, which is rethrown by the catch below.
     */
    final AbstractVirtualObject toObject(final ManagedObjectReference mor) throws RemoteException, InterruptedException,
            ExecutionException, MalformedURLException
    {
        AbstractVirtualObject vo = null;
        final String type = mor.getType();
        try
        {
            switch (type)
            {
                case "HostSystem":
                    vo = hostCache.get(mor).get();
                    break;
                case "VirtualMachine":
                    vo = vmCache.get(mor).get();
                    break;
                case "Datastore":
                    vo = datastoreCache.get(mor).get();
                    break;
                case "ResourcePool":
                    vo = resourcePoolCache.get(mor).get();
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled MOR type: " + type);
            }
        } catch (RuntimeException e)
        {
            // The cache wraps loader failures, so the root cause is checked. Only a vanished
            // object is turned into a null result with a warning; everything else propagates to
            // the caller.
            final Throwable eRoot = ExceptionUtils.getRootCause(e);
            if (eRoot instanceof ManagedObjectNotFound)
            {
                // Couldn't find it, just return null
                getLog().warn("No object found for reference: {}", mor);
            } else
            {
                throw e;
            }
        }
        return vo;
    }

    /**
     * Fills only the name unless the summary exists and is accessible. When it is, capacity and
     * free space go from bytes to KB, and the type is upper-cased, for example "vmfs" to "VMFS".
     */
    private Datastore toDatastore(com.vmware.vim25.mo.Datastore vmDs)
    {
        final Datastore ds = new Datastore();
        ds.setName(vmDs.getName());
        if ((vmDs.getSummary() != null) && vmDs.getSummary().isAccessible())
        {
            final DatastoreSummary dsSum = vmDs.getSummary();
            ds.setSizeKb(dsSum.getCapacity() / 1024);
            ds.setFreeSpaceKb(dsSum.getFreeSpace() / 1024);
            ds.setType(dsSum.getType().toUpperCase());

            final DatastoreInfo dsInfo = vmDs.getInfo();
            // For VMFS, the id is the volume UUID. For NAS, the id is the last path element of the
            // first host mount; for example, a mount path "/vmfs/volumes/ab12cd" gives "ab12cd".
            // The loop stops as soon as an id is set.
            if (dsInfo instanceof VmfsDatastoreInfo)
            {
                VmfsDatastoreInfo vdInfo = (VmfsDatastoreInfo) dsInfo;
                ds.setId(vdInfo.getVmfs().getUuid());
            } else if (dsInfo instanceof NasDatastoreInfo)
            {
                final DatastoreHostMount[] mounts = vmDs.getHost();
                if (mounts != null)
                {
                    for (int i = 0; (i < mounts.length) && (ds.getId() == null); i++)
                    {
                        final HostMountInfo hmi = mounts[i].getMountInfo();
                        final File hostMount = new File(hmi.getPath());
                        ds.setId(hostMount.getName());
                    }
                }
            }
        }

        return ds;
    }

    /**
     * Only the name is carried over.
     */
    private ResourcePool toResourcePool(com.vmware.vim25.mo.ResourcePool vmRp)
    {
        final ResourcePool rp = new ResourcePool();
        rp.setName(vmRp.getName());
        return rp;
    }

    /**
     * Reads the unit number, the capacity and, for file-backed disks, the file name and datastore.
     */
    private VirtualDisk toVirtualDisk(com.vmware.vim25.VirtualDisk vmDisk) throws RemoteException, InterruptedException,
            ExecutionException, MalformedURLException
    {
        final VirtualDisk vdisk = new VirtualDisk();
        vdisk.setIndex(vmDisk.getUnitNumber());
        // Capacity is converted from KB to bytes using a long literal; for example, 20971520 KB *
        // 1024 = 21474836480 bytes.
        vdisk.setCapacity(vmDisk.getCapacityInKB() * 1024l);
        if (vmDisk.getBacking() instanceof VirtualDeviceFileBackingInfo)
        {
            vdisk.setFilenameOnDatastore(((VirtualDeviceFileBackingInfo) vmDisk.getBacking()).getFileName());
        }

        if (vmDisk.getBacking() instanceof VirtualDeviceFileBackingInfo
                && ((VirtualDeviceFileBackingInfo) vmDisk.getBacking()).getDatastore() != null)
        {
            // The datastore is resolved through datastoreCache, so disks that share a datastore
            // share one converted Datastore while it is cached.
            vdisk.setDatastore(datastoreCache.get(((VirtualDeviceFileBackingInfo) vmDisk.getBacking()).getDatastore()).get());
        }

        return vdisk;
    }

    /**
     * Builds a VirtualMachine from its config (uuid, CPU, memory, disks) and its summary (boot
     * time, current host, guest hostname and IP). Any section that is missing leaves its fields
     * unset.
     */
    private VirtualMachine toVirtualMachine(com.vmware.vim25.mo.VirtualMachine virtualMachine) throws RemoteException,
            InterruptedException, ExecutionException, MalformedURLException
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Converting: " + virtualMachine);
        }

        final VirtualMachineConfigInfo configInfo = virtualMachine.getConfig();
        final VirtualMachine vm = new VirtualMachine();
        vm.setName(virtualMachine.getName());
        if (configInfo != null)
        {
            vm.setId(configInfo.getUuid());

            final VirtualHardware vHardware = configInfo.getHardware();
            if (vHardware != null)
            {
                vm.setNumberCpuSockets(vHardware.getNumCPU());
                vm.setNumberCpuCores(vHardware.getNumCoresPerSocket());
                // Memory is converted from MB to KB in long arithmetic; for example, 4096 MB gives
                // 4194304 KB.
                vm.setMemorySizeKb(vHardware.getMemoryMB() * 1024l);

                final VirtualDevice[] devices = vHardware.getDevice();
                Collection<VirtualDisk> disks = null;
                if (devices != null)
                {
                    // Only devices that are VirtualDisk instances are kept. With no device array,
                    // disks stay null; with devices but no disks, the list is empty.
                    disks = new ArrayList<>(devices.length);
                    for (VirtualDevice vDev : devices)
                    {
                        if (vDev instanceof com.vmware.vim25.VirtualDisk)
                        {
                            disks.add(toVirtualDisk((com.vmware.vim25.VirtualDisk) vDev));
                        }
                    }
                }
                vm.setDisks(disks);
            }
        }
        final VirtualMachineSummary summary = virtualMachine.getSummary();
        if (summary != null)
        {
            final VirtualMachineRuntimeInfo runtimeInfo = summary.getRuntime();
            if (runtimeInfo != null)
            {
                // Boot time is stored as a Date, or null when the VM has never booted or is off.
                vm.setLastBootTime((runtimeInfo.getBootTime() != null) ? runtimeInfo.getBootTime().getTime() : null);
                if (runtimeInfo.getHost() != null)
                {
                    // The host is resolved through hostCache, so VMs on the same host share one
                    // cached Host object during its lifetime.
                    vm.setCurrentHost(hostCache.get(runtimeInfo.getHost()).get());
                }
            }

            final VirtualMachineGuestSummary guestInfo = summary.getGuest();
            vm.setHostname((guestInfo != null) ? guestInfo.getHostName() : null);
            try
            {
                // InetAddress.getByName parses a literal IP without a lookup, but a name here
                // would trigger DNS resolution. On failure the address stays unset and only a
                // warning is logged.
                vm.setIpAddress(((guestInfo != null) && (guestInfo.getIpAddress() != null)) ? InetAddress.getByName(
                        guestInfo.getIpAddress()) : null);
            } catch (UnknownHostException e)
            {
                getLog().warn("Failed to parse VM IP address: " + guestInfo.getIpAddress(), e);
            }
        }

        if (getLog().isTraceEnabled())
        {
            getLog().trace("Converted: " + vm);
        }

        return vm;
    }

}
