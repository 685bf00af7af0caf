package com.selvirio.stratusphere.passwordutil;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A service class that handles the encryption and decryption of password and their comparison.
 * While digest comparisons are straight forward, encryption and decryption have serious implications
 * both from a performance and key availability standpoint.  Implementations must be careful to limit
 * the potential for key misuse and the costs of reading them and creating cipher objects.
 *
 */
public interface PasswordUtil {

    /**
     * Encrypts the specified plainText.
     *
     * @param plainText The plaintext block to encrypt.
     * @return A ListenableFuture that will provide the encrypted password.
     */
    public ListenableFuture<String> encryptPassword(final String plainText);

    /**
     * Decrypts the specified cryptText.
     *
     * @param cryptText The encrypted block to decrypt.
     * @return A ListenableFuture that will provide the decrypted password.
     */
    public ListenableFuture<String> decryptPassword(final String cryptText);

    /**
     * Compares digest to the reference cleartext.
     *
     * @param clearText  The cleartext block to compare.
     * @param digestText The digest to compare against.
     * @return A ListenableFuture that will provide true if they match, false otherwise.
     */
    public ListenableFuture<Boolean> isSame(final String clearText, final String digestText);
}
