/*
 * Pairs a loaded certificate with the file it came from and a summary derived from it, so callers
 * can match entries by certificate or by summary ID and then delete the backing file.
 */
package com.selvirio.stratusphere.api.cert.impl;

import com.selvirio.stratusphere.api.cert.CertificateSummary;

import java.io.File;
import java.security.cert.X509Certificate;

public class CertificateFile {
	private File file;
	private X509Certificate certificate;
	private CertificateSummary summary;
	
	public CertificateFile() {
		super();
	}

	public CertificateFile(File file, X509Certificate certificate) {
		super();
		setFile(file);
		setCertificate(certificate);
	}

	public File getFile() {
		return file;
	}

	public final void setFile(File file) {
		this.file = file;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public final void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
		// The summary is recomputed on every set so it always matches the certificate, and a null
		// certificate yields a null summary; the setters are final, so the constructor's calls to
		// them cannot be overridden.
		this.summary = (this.certificate!=null? new CertificateSummary(this.certificate) : null);
	}

	public CertificateSummary getSummary() {
		return summary;
	}
	
}
