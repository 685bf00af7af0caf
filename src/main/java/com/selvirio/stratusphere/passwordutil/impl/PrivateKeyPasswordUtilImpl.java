/*
 * Runs password encryption, decryption and digest checks as tasks on an executor from the injected
 * factory, each returning a ListenableFuture. Encryption and decryption fetch the RSA key from the
 * PrivateKeyProvider inside the task, so a missing provider or key shows up as a failed future
 * rather than an exception at the call. Decryption picks its scheme from the text's prefix, and
 * digest checks pick theirs from the shape of the stored digest. The executor factory must be set
 * before any call, and the provider before encrypting or decrypting.
 */
package com.selvirio.stratusphere.passwordutil.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.passwordutil.PasswordUtil;
import com.trustednetworktech.common.security.SecurityUtil;
import com.trustednetworktech.common.util.StringUtil;

import java.security.PrivateKey;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Base64;

/**
 * A class that handles the encryption and decryption of password and their comparison.
 * It uses a PrivateKeyProvider for the key necessary to accomplish encryption and decryption work.
 *
 */
public class PrivateKeyPasswordUtilImpl extends AbstractLoggingObject implements PasswordUtil {

    /**
     * Matches exactly 64 lowercase hex characters, the length of a hex SHA-256 digest (256 bits at
     * four bits per character); uppercase hex does not match.
     */
    private static final Pattern LEGACY_HASH_PATTERN = Pattern.compile("([a-f]|[0-9]){64}");
    /**
     * Prefix used to denote a password encrypted with the RSA private key.
     */
    static final String NEW_ENCRYPTED_PASSWORD_PREFIX = "PASS:";

    /**
     * Prefix used to denote a password encrypted as text with the encoded private key as the text key.
     */
    static final String JA_ENCRYPTED_PASSWORD_PREFIX = "JA:";

    private PrivateKeyProvider privateKeyProvider;

    private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;

    public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
        return listeningScheduledExecutorServiceFactory;
    }

    public void setListeningScheduledExecutorServiceFactory(ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
        this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
    }

    public PrivateKeyProvider getPrivateKeyProvider() {
        return privateKeyProvider;
    }

    public void setPrivateKeyProvider(PrivateKeyProvider privateKeyProvider) {
        this.privateKeyProvider = privateKeyProvider;
    }

    /**
     * @return The RSA PrivateKey from the provider.
     */
    private PrivateKey getPrivateKey() {
        if (getPrivateKeyProvider() == null) {
            throw new IllegalStateException("No PrivateKeyProvider available");
        }

        return getPrivateKeyProvider().getPrivateKey();
    }

    @Override
    public ListenableFuture<Boolean> isSame(final String clearText, final String digestText) {
        // A null executor factory throws NullPointerException here on the caller's thread, not
        // inside the future.
        return getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean valid = false;

                // Example: a 64-character lowercase hex value such as 'ab12...' takes the SHA-256
                // branch and is compared as an exact string; any other form, including uppercase
                // hex, goes to SecurityUtil.checkDigest.
                if (LEGACY_HASH_PATTERN.matcher(digestText).matches()) {
                    // getBytes uses the platform default charset, so a non-ASCII password can hash
                    // differently on platforms with different defaults.
                    String sha256Digest = SecurityUtil.hashString(clearText.getBytes(), "SHA-256");

                    valid = sha256Digest.equals(digestText);
                } else {
                    valid = SecurityUtil.checkDigest(clearText, digestText);
                }

                return valid;
            }
        });

    }
    
    @Override
    public ListenableFuture<String> encryptPassword(final String plainText) {
        return getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService().submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The key passed to encryptText is the Base64 text of the private key's encoded
                // bytes, the same text the JA: branch of decryptPassword derives in order to
                // decrypt.
                return SecurityUtil.encryptText(plainText, StringUtil.newString(Base64.encode(getPrivateKey().getEncoded())));
            }
        });
    }

    @Override
    public ListenableFuture<String> decryptPassword(final String cryptText) {
        return getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService().submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The key is fetched before the prefix is checked, so even unsupported input
                // causes a key load.
                PrivateKey key = getPrivateKey();
                String clearText = null;

                // Example: 'JA:xyz' decrypts 'xyz' as text with the Base64-encoded key as the text
                // key, while 'PASS:...' is Base64-decoded and decrypted with the RSA key directly.
                if (cryptText.startsWith(NEW_ENCRYPTED_PASSWORD_PREFIX)) {
                    // Asym key
                    clearText = new String(SecurityUtil.decrypt(Base64
                            .decode(cryptText.replaceAll(NEW_ENCRYPTED_PASSWORD_PREFIX, "")), key, false).getData());
                } else if (cryptText.startsWith(JA_ENCRYPTED_PASSWORD_PREFIX)) {
                    clearText = SecurityUtil.decryptText(
                            cryptText.replaceAll(JA_ENCRYPTED_PASSWORD_PREFIX, ""),
                            StringUtil.newString(Base64.encode(key.getEncoded())));
                } else {
                    // Text with neither prefix fails the future with this exception, which get
                    // reports wrapped in ExecutionException.
                    throw new IllegalArgumentException("Legacy fixed-key decryption not supported");
                }

                return clearText;
            }
        });
    }
}
