/*
 * Holds one virtual machine disk: its index, its capacity in bytes, its file name on a datastore
 * and the Datastore object itself, all read and set through accessors with no logic.
 */
package com.selvirio.stratusphere.model.vms;

/**
 * A disk of a virtual machine.
 */
public class VirtualDisk {
	private Integer index;
	/**
	 * This is a primitive long, so an unset capacity reads as 0, while the boxed index reads as
	 * null.
	 */
	private long capacity;
	private String filenameOnDatastore;
	private Datastore datastore;

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * @return The capacity in bytes.
	 */
	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public String getFilenameOnDatastore() {
		return filenameOnDatastore;
	}

	public void setFilenameOnDatastore(String filenameOnDatastore) {
		this.filenameOnDatastore = filenameOnDatastore;
	}

	public Datastore getDatastore() {
		return datastore;
	}

	public void setDatastore(Datastore datastore) {
		this.datastore = datastore;
	}
}
