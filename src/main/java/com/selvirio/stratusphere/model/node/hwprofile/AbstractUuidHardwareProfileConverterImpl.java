/*
 * Converts between a UUID string and a hardware-profile string. The profile is a prefix from the
 * subclass, then the UUID's 16 bytes as space-separated hex pairs, with a dash between the high
 * and low 8 bytes. Subclasses can override the from and to prefix hooks to use a different prefix
 * for each direction.
 */
package com.selvirio.stratusphere.model.node.hwprofile;

import java.util.UUID;

public abstract class AbstractUuidHardwareProfileConverterImpl extends AbstractHardwareProfileConverterImpl {
	
	/**
	 * Takes the low byte, puts it at the front, then shifts right, eight times. This writes the
	 * bytes most significant first, e.g. 0x0102030405060708 gives "01 02 03 04 05 06 07 08".
	 */
	private String formatBits(long bitsLong) {
		long mask = 0xFF;
		StringBuilder strbf = new StringBuilder();
		
		//each 0xFF byte push to the left of the bytes
		for(int i = 0; i < 8; i++) {
			if(i > 0) {
				strbf.insert(0, " ");
			}
			String hexValue = Long.toHexString(bitsLong & mask);
			// Pads single digits so each byte is always two characters, e.g. 0x0a gives "0a".
			if(hexValue.length() == 1) {
				hexValue = "0" + hexValue;
			}
			strbf.insert(0, hexValue);
			bitsLong = bitsLong >> 8;
		}
		return strbf.toString();
	}

	protected abstract String getProfilePrefix();
	
	protected String getFromProfilePrefix() {
		return getProfilePrefix();
	}
	
	protected String getToProfilePrefix() {
		return getProfilePrefix();
	}
	
	@Override
	public String toHardwareProfile(String virtualManagementSystemId) {
		if(virtualManagementSystemId == null) {
			return null;
		}
		
		UUID vmUuid = UUID.fromString(virtualManagementSystemId);
		StringBuilder strbf = new StringBuilder(getToProfilePrefix());
		strbf.append(formatBits(vmUuid.getMostSignificantBits()));
		strbf.append("-");
		strbf.append(formatBits(vmUuid.getLeastSignificantBits()));

		return strbf.toString();
	}

	@Override
	public String toVirtualManagementSystemId(String hardwareProfile) {
		// The prefix is treated as a regex. Removing it, all whitespace and all dashes should
		// leave 32 hex digits, which are regrouped 8-4-4-4-12. A null profile throws here, and
		// fewer than 20 characters after filtering makes the substring calls throw.
		String filteredHwProfile = hardwareProfile.replaceAll(getFromProfilePrefix(), "").replaceAll("[\\s\\-]", "");
		
		StringBuilder uuidString = new StringBuilder();
		uuidString.append(filteredHwProfile.substring(0,8));
		uuidString.append("-");
		uuidString.append(filteredHwProfile.substring(8,12));
		uuidString.append("-");
		uuidString.append(filteredHwProfile.substring(12,16));
		uuidString.append("-");
		uuidString.append(filteredHwProfile.substring(16,20));
		uuidString.append("-");
		// The last group takes whatever is left, so its length is not checked.
		uuidString.append(filteredHwProfile.substring(20, filteredHwProfile.length()));
		
		return uuidString.toString();
	}

}
