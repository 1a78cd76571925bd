/*
 * Stand-in for the PKCS#11 provider's private-key class: a private key that provider holds, which may be
 * sensitive (not extractable) and may carry the device key token of the cryptographic coprocessor.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public abstract class PKCS11PrivateKey implements PrivateKey {
    private static final long serialVersionUID = 1L;

    /** Whether the key is sensitive; null when the provider does not say. */
    public abstract Boolean getSensitive();

    /** The device key token the provider holds for a sensitive key; null when it holds none. */
    public abstract byte[] getKeyToken();
}
