/*
 * Turns a text-encoded X.509 certificate into a License by decoding it with CertUtil, taking the
 * end date from the certificate's expiry, reading integer and boolean extensions for limits and
 * feature flags, and pulling organization and contact details from the subject name. A missing
 * limit extension falls back to 1 with a warning, and a missing product extension falls back to a
 * fixed pair of products. Empty input yields null, and decoding failures reach callers as
 * IllegalArgumentException.
 */
package com.selvirio.stratusphere.license.decoder.impl.cert;

import com.selvirio.stratusphere.license.AbstractStringLicenseDecoder;
import com.selvirio.stratusphere.model.license.License;
import com.selvirio.stratusphere.model.license.LicensedProducts;
import com.trustednetworktech.common.security.CertUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Certificate based license decoder
 * 
 */
public final class CertificateLicenseDecoderImpl extends AbstractStringLicenseDecoder
{

    /**
     * Null or empty input skips all parsing and returns null.
     */
    @Override
    protected License decodeLicenseImpl(final String string)
    {
        License license = null;

        try
        {
            if (StringUtils.isNotEmpty(string))
            {
                // Both IOException and CertificateException from CertUtil are caught below and
                // rethrown as IllegalArgumentException, so callers see one unchecked exception
                // type for bad input.
                final X509Certificate cert = CertUtil.decodeCertificate(string);
                
                license = new License();
                
                // The license ends exactly when the certificate stops being valid (its notAfter
                // time).
                license.setEndDate(cert.getNotAfter());
                
                final BigInteger maxNumGateways = CertUtil.getIntegerExtension(cert, "1.3.6.1.4.1.18956.13.13");
                
                if (maxNumGateways == null)
                {
                    getLog().warn("Could not read maximum number of gateways from license - defaulting to 1");
                }
                
                // intValue keeps only the low 32 bits, so a stored limit above Integer.MAX_VALUE
                // would not come through unchanged. An absent extension gives 1, the same fallback
                // used for drivers and users below.
                license.setMaximumNumberOfGateways(maxNumGateways != null ? maxNumGateways.intValue() : 1);
                
                final BigInteger maxNumDrivers = CertUtil.getIntegerExtension(cert, "1.3.6.1.4.1.18956.13.19");
                
                if (maxNumDrivers == null)
                {
                    getLog().warn("Could not read maximum number of drivers from license - defaulting to 1");
                }
                
                license.setMaximumNumberOfDrivers(maxNumDrivers != null ? maxNumDrivers.intValue() : 1);
                
                final BigInteger maxNumUsers = CertUtil.getIntegerExtension(cert, "1.3.6.1.4.1.18956.13.24");
                
                if (maxNumUsers == null)
                {
                    getLog().warn("Could not read maximum number of users from license - defaulting to 1");
                }
                
                license.setMaximumNumberOfUsers(maxNumUsers != null ? maxNumUsers.intValue() : 1);
                
                license.setCustomReportsAllowed(CertUtil.getBooleanExtension(cert, "1.3.6.1.4.1.18956.13.15"));

                license.setAdditionalDirectoriesAllowed(CertUtil.getBooleanExtension(cert, "1.3.6.1.4.1.18956.13.16"));

                // The subject principal's string form is reparsed into an X509Name and flattened
                // to a map. The lookups below use the DefaultSymbols names of each attribute as
                // keys, so an attribute missing from the subject, such as a telephone number,
                // leaves that license field null.
                final Map<String, String> contactInfoMap = CertUtil.X509NameToMap(new X509Name(cert.getSubjectX500Principal().toString()));
                
                license.setOrganization(contactInfoMap.get(X509Name.DefaultSymbols.get(X509Name.O)));
                
                license.setContactName(contactInfoMap.get(X509Name.DefaultSymbols.get(X509Name.CN)));
                
                license.setContactEmail(contactInfoMap.get(X509Name.DefaultSymbols.get(X509Name.E)));
                
                license.setContactNumber(contactInfoMap.get(X509Name.DefaultSymbols.get(X509Name.T)));
                
                license.setDriverLimitEnforced(CertUtil.getBooleanExtension(cert, "1.3.6.1.4.1.18956.13.20"));
                
                license.setUserLimitEnforced(CertUtil.getBooleanExtension(cert, "1.3.6.1.4.1.18956.13.25"));
                
                license.setEvaluation(CertUtil.getBooleanExtension(cert, "1.3.6.1.4.1.18956.13.22"));
                
                license.setAwsMarketplace(CertUtil.getBooleanExtension(cert, "1.3.6.1.4.1.18956.13.26"));

                // A license without the resellable extension is resellable
                if (cert.getExtensionValue("1.3.6.1.4.1.18956.13.23") != null)
                {
                    // Presence is checked first so that only an explicitly present extension
                    // decides the flag, while an absent one grants resale.
                    license.setResellable(CertUtil.getBooleanExtension(cert, "1.3.6.1.4.1.18956.13.23"));
                }
                else
                {
                    license.setResellable(true);
                }

                // One integer encodes every licensed product. Each LicensedProducts constant
                // decides for itself, through isLicensed, whether that value includes it, so the
                // set holds every product that matches.
                final BigInteger licensedProducts = CertUtil.getIntegerExtension(cert, "1.3.6.1.4.1.18956.13.21");
                
                final Set<LicensedProducts> licensedProductSet = new HashSet<LicensedProducts>();
                
                license.setLicensedProducts(licensedProductSet);
                
                if (licensedProducts != null)
                {
                    for (final LicensedProducts product : LicensedProducts.values())
                    {
                        if (product.isLicensed(licensedProducts.intValue()))
                        {
                            licensedProductSet.add(product);
                        }
                    }
                }
                else
                {
                    // Without the products extension, the license grants assessment and
                    // diagnostics and nothing else.
                    licensedProductSet.add(LicensedProducts.STRATUSPHERE_ASSESSMENT);
                    licensedProductSet.add(LicensedProducts.STRATUSPHERE_DIAGNOSTICS);
                }
            }
        }
        catch (final IOException | CertificateException e)
        {
            // The original exception is kept as the cause, so the parsing error stays visible in
            // stack traces.
            throw new IllegalArgumentException("Failed to decode certificate", e);
        }

        return license;
    }

}
