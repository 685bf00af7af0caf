/*
 * Datastore model holding its total size and free space in kilobytes, plus a free-form type label.
 */
package com.selvirio.stratusphere.model.vms;

import net.sf.oval.constraint.NotNegative;
import net.sf.oval.constraint.NotNull;

public class Datastore extends AbstractVirtualObject {
	private Long sizeKb;
	private Long freeSpaceKb;
	private String type;

	/**
	 * These OVal constraints make validation reject a null or negative size; free space has the
	 * same rule, and nothing here compares it with the size.
	 */
	@NotNull
	@NotNegative
	public Long getSizeKb() {
		return sizeKb;
	}

	public void setSizeKb(Long sizeKb) {
		this.sizeKb = sizeKb;
	}

	@NotNull
	@NotNegative
	public Long getFreeSpaceKb() {
		return freeSpaceKb;
	}

	public void setFreeSpaceKb(Long freeSpaceKb) {
		this.freeSpaceKb = freeSpaceKb;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
