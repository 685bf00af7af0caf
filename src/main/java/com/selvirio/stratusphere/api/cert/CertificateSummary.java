/*
 * Builds a summary of an X.509 certificate once, in its constructor, keeping the fingerprint,
 * subject, issuer and expiry in final fields.
 */
package com.selvirio.stratusphere.api.cert;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * What the API shows of an API client certificate; the id is the SHA-256 fingerprint.
 */
public class CertificateSummary {
	private final String id;
	private final String subject;
	private final String issuer;
	private final Date expires;

	public CertificateSummary(X509Certificate certificate) {
		try {
			// Hex SHA-256 of the DER encoding, 64 lowercase characters, so the same certificate
			// bytes always give the same id.
			this.id = DigestUtils.sha256Hex(certificate.getEncoded());
		} catch (CertificateEncodingException e) {
			// Made unchecked so callers of the constructor need not handle it.
			throw new IllegalArgumentException("Unencodable certificate", e);
		}
		this.subject = certificate.getSubjectX500Principal().getName();
		this.issuer = certificate.getIssuerX500Principal().getName();
		this.expires = certificate.getNotAfter();
	}

	public String getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public Date getExpires() {
		return expires;
	}
}
