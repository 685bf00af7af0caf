/*
 * Machine is a mutable bean describing one managed machine: its naming, timestamps, placement on a
 * host, domain and hardware details. It can be seeded from a VirtualMachine, copying the name,
 * boot time and hostname, turning the VM id into a string and wrapping the VM's current host.
 * Domain name and domain id are worked out on demand from the domain reference and are null when
 * no domain is set. Both the hash-code and the equality exclusion hooks return the same list,
 * which names only hardwareInformation.
 */
package com.selvirio.stratusphere.model.node;

import com.selvirio.objectbase.Auditable;
import com.selvirio.objectbase.SoftDeletable;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.domain.Importable;
import com.selvirio.stratusphere.model.host.Host;
import com.selvirio.stratusphere.model.vms.AbstractNamedImportable;
import com.selvirio.stratusphere.model.vms.VirtualMachine;
import com.selvirio.stratusphere.model.vms.VmType;
import com.trustednetworktech.identity.common.data.HardwareInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import net.sf.oval.constraint.NotNegative;
import net.sf.oval.constraint.NotNull;

public class Machine extends AbstractNamedImportable<Serializable, String> implements Auditable, SoftDeletable, Importable<Serializable> {

	/**
	 * One static ArrayList, filled once by the static block and returned by both exclusion hooks,
	 * so every Machine hands out this same mutable instance.
	 */
	private static final Collection<String> EXCLUDE_FIELDS = new ArrayList<>();
	
	static {
		EXCLUDE_FIELDS.add("hardwareInformation");
	}

    private String fullyQualifiedName;

    private VmType vmType;

    private Date creationTime;

    private Date updateTime;

    private Date deleteTime;
    
    private Date lastContactTime;

    /**
     * OVal checks these constraints only when a validator runs on the object, and then systemId
     * must be non-null and zero or above.
     */
    @NotNull
    @NotNegative
    private Integer systemId;

    private Date bootTime;
    
    private String hardwareProfile;
    
    private Host currentHost;
    
    private boolean station;
    
	private String virtualManagementSystemId;
	
	private String connectorIdVersion;
	
	private Domain domain;

	private HardwareInformation hardwareInformation;

    private String distinguishedName;




	public Machine() {
    }

	/**
	 * Only name, boot time, hostname, VM id and current host are copied, so systemId stays null
	 * and fails the NotNull check until it is set.
	 */
	public Machine(VirtualMachine vm) {
		this();
		setName(vm.getName());
		setBootTime(vm.getLastBootTime());
		setFullyQualifiedName(vm.getHostname());
		// A null VM id leaves the field null instead of producing the string "null".
		setVirtualManagementSystemId(vm.getId() != null ? vm.getId().toString() : null);
		if (vm.getCurrentHost() != null) {
			// The VM's host is wrapped in a new Host rather than shared; when the VM has no host,
			// currentHost stays null.
			setCurrentHost(new Host(vm.getCurrentHost()));
		}
	}


	public Date getLastContactTime() {
		return lastContactTime;
	}

	public void setLastContactTime(Date lastContactTime) {
		this.lastContactTime = lastContactTime;
	}

	public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

	/**
	 * Returning the same list here and in getEqualsExcludeFields keeps hashing and equality
	 * ignoring the same field, so two objects that are equal under these lists also hash alike.
	 */
	@Override
	protected Collection<String> getHashCodeExcludeFields() {
		return EXCLUDE_FIELDS;
	}
	
	@Override
	protected Collection<String> getEqualsExcludeFields() {
		return EXCLUDE_FIELDS;
	}

	public HardwareInformation getHardwareInformation() {
		return hardwareInformation;
	}
	
	public void setHardwareInformation(HardwareInformation hardwareInformation) {
		this.hardwareInformation = hardwareInformation;
	}
	
	public Domain getDomain() {
		return domain;
	}
	
	public void setDomain(Domain domain) {
		this.domain = domain;
	}
	
	/**
	 * Returns null when no domain is set instead of failing, so the result can be used directly.
	 */
	public String getDomainName() {
		return getDomain() != null ? getDomain().getName() : null;
	}

    /**
     * The id comes from the domain object rather than from this machine, and it is null when there
     * is no domain.
     */
    @Override
	public Serializable getDomainId() {
		return getDomain() != null ? getDomain().getId() : null;
	}

	public String getConnectorIdVersion() {
		return connectorIdVersion;
	}
	
	public void setConnectorIdVersion(String connectorIdVersion) {
		this.connectorIdVersion = connectorIdVersion;
	}
	
	public String getVirtualManagementSystemId() {
		return virtualManagementSystemId;
	}
	
	public void setVirtualManagementSystemId(String virtualManagementSystemId) {
		this.virtualManagementSystemId = virtualManagementSystemId;
	}
	
	public boolean isStation() {
		return station;
	}
	
	public void setStation(boolean station) {
		this.station = station;
	}
	
	public Host getCurrentHost() {
		return currentHost;
	}
	
	public void setCurrentHost(Host currentHost) {
		this.currentHost = currentHost;
	}

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public void setFullyQualifiedName(String fullyQualifiedName) {
        this.fullyQualifiedName = fullyQualifiedName;
    }

    public VmType getVmType() {
        return vmType;
    }

    public void setVmType(VmType vmType) {
        this.vmType = vmType;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getSystemId() {
        return systemId;
    }

    public void setSystemId(Integer systemId) {
        this.systemId = systemId;
    }

    public Date getBootTime() {
        return bootTime;
    }

    public void setBootTime(Date bootTime) {
        this.bootTime = bootTime;
    }

    public Date getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(Date deleteTime) {
        this.deleteTime = deleteTime;
    }

	public String getHardwareProfile() {
		return hardwareProfile;
	}

	public void setHardwareProfile(String hardwareProfile) {
		this.hardwareProfile = hardwareProfile;
	}
}
