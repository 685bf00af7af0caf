package com.selvirio.stratusphere.passwordutil.impl;

import java.security.PrivateKey;

/**
 * A simple interface to an class that fronts for a PrivateKey, be it backed by a portal, file or other mechanism.
 *
 */
public interface PrivateKeyProvider {
    /**
     * @return An initialized PrivateKey.
     */
    public PrivateKey getPrivateKey();
}
