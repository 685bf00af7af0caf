/*
 * Declares listing, adding and deleting of API certificates, with Response-returning variants for
 * HTTP callers and plain ones for in-process use.
 */
package com.selvirio.stratusphere.api.cert;

import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.ws.rs.core.Response;

public interface CertApiService {
	Collection<X509Certificate>  getApiCertificates();
	Response getApiCertificateSummaries();
	boolean deleteApiCertificate(X509Certificate certificate);
	Response deleteApiCertificate(String certificateId);
	Response addApiCertificate(String cert);
}
