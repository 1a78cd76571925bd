/*
 * Stand-in for the PKCS#11 provider's RSA private-key class.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateKey;

public abstract class PKCS11RSAPrivateKey extends PKCS11PrivateKey implements RSAPrivateKey {
    private static final long serialVersionUID = 1L;
}
