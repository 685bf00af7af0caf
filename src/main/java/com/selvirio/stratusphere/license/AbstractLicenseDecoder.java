/*
 * Decodes an encoded license in two steps: a subclass parses it, then the result gets an id that
 * is the SHA-256 hex digest of bytes the subclass supplies.
 */
package com.selvirio.stratusphere.license;

import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.model.license.License;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class AbstractLicenseDecoder<T> extends AbstractLoggingObject implements LicenseDecoder<T> {
	@Override
	public final License decodeLicense(T encodedType) {
		final License license = decodeLicenseImpl(encodedType); 
		final String id = DigestUtils.sha256Hex(getId(encodedType));
		
		// Requires a non-null license from decodeLicenseImpl.
		license.setId(id);
		return license;
	}
	
	/*************************
	 * Protected Methods
	 *************************/
	protected abstract byte[] getId(T encodedType);
	protected abstract License decodeLicenseImpl(T encodedType);

}
