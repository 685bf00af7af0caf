/*
 * Contract for turning an encoded license of any type into a License.
 */
package com.selvirio.stratusphere.license;

import com.selvirio.stratusphere.model.license.License;

public interface LicenseDecoder<T> {
	public License decodeLicense(T licenseCode);
}
