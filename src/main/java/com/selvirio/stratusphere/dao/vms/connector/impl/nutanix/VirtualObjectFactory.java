/*
 * Converts Nutanix v1 API objects into the product's own datastore, host, disk and VM model types.
 * The converters are static and hold no state. Disks and VMs are joined to objects converted
 * earlier through lookup maps passed in by the caller, and a key that is not found leaves that
 * link unset.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix;

import com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Container;
import com.selvirio.stratusphere.model.vms.Datastore;
import com.selvirio.stratusphere.model.vms.Host;
import com.selvirio.stratusphere.model.vms.VirtualDisk;
import com.selvirio.stratusphere.model.vms.VirtualMachine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualObjectFactory {
	private static final Logger LOG = LoggerFactory.getLogger(VirtualObjectFactory.class);
	
	
	public static Datastore toDatastore(Container container) {
		Datastore ds = new Datastore();
		ds.setId(container.getId());
		ds.setName(container.getName());
		// Advertised capacity is used when present, otherwise the maximum capacity. For example,
		// 2048 becomes 2 in the KB field.
		ds.setSizeKb((container.getAdvertisedCapacity() != null ? container.getAdvertisedCapacity() :
			container.getMaxCapacity()) / 1024); 
		ds.setType("NUTANIX");
		return ds;
	}

	public static Host toHost(com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Host nHost) {
		Host vmsHost = new Host();
		vmsHost.setId(nHost.getUuid());
		vmsHost.setName(nHost.getName());
		// For example, 2,400,000,000 Hz becomes 2400 MHz. Integer division drops any remainder.
		vmsHost.setCpuSpeedMhz(nHost.getCpuFrequencyInHz() / 1000000); // 1,000,000 per Mhz.
		vmsHost.setMemorySizeKb(nHost.getMemoryCapacityInBytes() / 1024); // 1024 bytes per kb.
		vmsHost.setNumberCpuCores(nHost.getNumCpuCores());
		vmsHost.setNumberCpuSockets(nHost.getNumCpuSockets());
		return vmsHost;
	}
	
	public static VirtualDisk toVirtualDisk(com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDisk nVd,
			Map<String,Datastore> dsMap) {
		VirtualDisk vd = new VirtualDisk();
		// A null capacity leaves the disk's default capacity unchanged.
		if (nVd.getDiskCapacityInBytes() != null) {
			vd.setCapacity(nVd.getDiskCapacityInBytes());
		}
		vd.setFilenameOnDatastore(nVd.getNutanixNFSFilePath());
		// If the map has no entry for the key, the datastore is set to null.
		if (nVd.getContainerUuid() != null && dsMap != null) {
			vd.setDatastore(dsMap.get(nVd.getContainerId()));
		}
		return vd;
	}
	
	public static VirtualMachine toVirtualMachine(com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachine nVm, Map<String, Host> hostMap, Map<String, VirtualDisk> vdMap) {
		VirtualMachine vm = new VirtualMachine();
		vm.setName(nVm.getName());
		vm.setId(nVm.getUuid());
		// Each vCPU is modelled as a socket with one core. For example, 4 vCPUs become 4 sockets
		// with 1 core each.
		vm.setNumberCpuSockets(nVm.getNumVCpus());
		vm.setNumberCpuCores(1);
		vm.setMemorySizeKb(nVm.getMemoryCapacityInBytes() / 1024);
		if (nVm.getHostUuid() != null && hostMap != null) {
			// A host UUID that is not in the map gives a null current host.
			vm.setCurrentHost(hostMap.get(nVm.getHostUuid()));
		}
		try {
			if (nVm.getIpAddresses() != null && nVm.getIpAddresses().size() > 0) {
				// Only the first listed address is used. A textual IP needs no lookup, but a
				// hostname may cause a DNS query.
				vm.setIpAddress(InetAddress.getByName(nVm.getIpAddresses().get(0)));
			}
		} catch (UnknownHostException e) {
			// On failure the VM is still returned, just without an IP address.
			LOG.warn("Failed to set IP address " + nVm.getIpAddresses());
		}
		
		if (nVm.getNutanixVirtualDiskUuids() != null && vdMap != null) {
			Collection<VirtualDisk> vdCol = new ArrayList<>(nVm.getNutanixVirtualDiskUuids().size());
			for (String vdUuid : nVm.getNutanixVirtualDiskUuids()) {
				// UUIDs with no entry in the map are skipped. The remaining disks keep the VM's
				// order.
				if (vdMap.containsKey(vdUuid)) {
					vdCol.add(vdMap.get(vdUuid));
				}
			}
			// When no disk matched, the disks are left unset rather than set to an empty
			// collection.
			if (vdCol.size() > 0) {
				vm.setDisks(vdCol);
			}
		}
		return vm;
	}
}
