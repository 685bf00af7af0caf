/*
 * Uses the license string's own bytes, in the platform default charset, as the id source.
 */
package com.selvirio.stratusphere.license;

public abstract class AbstractStringLicenseDecoder extends AbstractLicenseDecoder<String> {
	/*************************
	 * Protected Methods
	 *************************/
	@Override
	protected byte[] getId(String encodedType) {
		return encodedType != null ? encodedType.getBytes() : null;
	}
}
