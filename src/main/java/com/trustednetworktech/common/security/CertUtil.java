package com.trustednetworktech.common.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * X.509 certificate helpers.
 */
public final class CertUtil {

	private CertUtil() {
	}

	/**
	 * @param text A certificate, PEM or Base64 DER.
	 * @return The certificate.
	 * @throws CertificateException When the text holds no certificate.
	 * @throws IOException Not thrown for text; declared for the stream form's callers.
	 */
	public static X509Certificate decodeCertificate(String text) throws CertificateException, IOException {
		return decodeCertificate(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * @param in A certificate, PEM or DER.
	 * @return The certificate.
	 * @throws CertificateException When the stream holds no certificate.
	 * @throws IOException When the stream cannot be read.
	 */
	public static X509Certificate decodeCertificate(InputStream in) throws CertificateException, IOException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	/**
	 * @param cert The certificate.
	 * @param oid The extension's object identifier.
	 * @return The extension's INTEGER value, null when the certificate has no such extension.
	 * @throws IOException When the extension is not an INTEGER.
	 */
	public static BigInteger getIntegerExtension(X509Certificate cert, String oid) throws IOException {
		byte[] value = cert.getExtensionValue(oid);
		return value != null ? ASN1Integer.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value)).getValue() : null;
	}

	/**
	 * @param cert The certificate.
	 * @param oid The extension's object identifier.
	 * @return The extension's BOOLEAN value, false when the certificate has no such extension.
	 * @throws IOException When the extension is not a BOOLEAN.
	 */
	public static boolean getBooleanExtension(X509Certificate cert, String oid) throws IOException {
		byte[] value = cert.getExtensionValue(oid);
		return value != null && ASN1Boolean.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value)).isTrue();
	}

	/**
	 * @param name A distinguished name.
	 * @return Its values by attribute symbol ({@code CN}, {@code O}, {@code E}, …; the OID where there is none).
	 */
	@SuppressWarnings("deprecation")
	public static Map<String, String> X509NameToMap(X509Name name) {
		Map<String, String> map = new HashMap<>();
		Vector<?> oids = name.getOIDs();
		Vector<?> values = name.getValues();
		for (int i = 0; i < oids.size(); i++) {
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) oids.get(i);
			String symbol = (String) X509Name.DefaultSymbols.get(oid);
			map.put(symbol != null ? symbol : oid.getId(), (String) values.get(i));
		}
		return map;
	}
}
