/*
 * Registers a fixed table of services with the Java security framework and guards the one-time
 * native setup of the hardware. The constructor turns each table row into a provider property that
 * names a class in this package. ensureInitialized runs HIKM.initialize until it succeeds once and
 * does nothing afterwards. isAuthorized compares where a class was loaded from with where this
 * provider was loaded from.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;
import java.security.ProviderException;

/**
 * The security provider: registers each service this package offers and sets up the connection to the
 * cryptographic hardware once, before the first service that needs it.
 */
public final class IBMJCECCA extends Provider {
    private static final long serialVersionUID = 1L;

    /**
     * The package name with a trailing dot, so a row's class name can be appended directly.
     */
    private static final String PACKAGE = IBMJCECCA.class.getPackage().getName() + ".";

    /**
     * Guarded by the class lock through ensureInitialized, and set only after initialization
     * succeeds.
     */
    private static boolean initialized;

    /** Type, algorithm and class (in this package) of each service. */
    private static final String[][] SERVICES = {
        {"SecureRandom", "SecureRandom", "SecureRandom"},
        {"SecureRandom", "SecureRandomGSK", "SecureRandomGSK"},
        {"SecureRandom", "SecureRandomWithCache", "SecureRandomWithCache"},
        {"Cipher", "AES/CBC/NoPadding", "AESCBCNoPadding"},
        {"Cipher", "AES/CBC/PKCS5Padding", "AESCBCPKCS5Padding"},
        {"Cipher", "AES/ECB/NoPadding", "AESECBNoPadding"},
        {"Cipher", "AES/ECB/PKCS5Padding", "AESECBPKCS5Padding"},
        {"Cipher", "AESKeyWrap", "AESKeyWrap"},
        {"Cipher", "DESedeKeyWrap", "DESedeKeyWrap"},
        {"KeyGenerator", "AES", "AESKeyGenerator"},
        {"KeyGenerator", "DES", "DESKeyGenerator"},
        {"KeyGenerator", "DESede", "DESedeKeyGenerator"},
        {"KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator"},
        {"Mac", "HmacMD2", "HmacMD2"},
        {"Cipher", "DESedeTR31KeyWrap", "DESedeTR31KeyWrap"},
        {"CertificateFactory", "X.509", "X509Factory"},
        {"AlgorithmParameters", "PBE", "PBEParameters"},
        {"AlgorithmParameters", "PBES2", "PBES2Parameters$General"},
        {"AlgorithmParameters", "PBEWithHmacSHA1AndAES_128", "PBES2Parameters$HmacSHA1AndAES_128"},
        {"AlgorithmParameters", "PBMParameters", "PBMParameters"},
        {"AlgorithmParameters", "DES", "DESParameters"},
        {"AlgorithmParameters", "DESede", "DESedeParameters"},
        {"AlgorithmParameters", "DSA", "DSAParameters"},
        {"AlgorithmParameters", "EC", "ECParameters"},
        {"AlgorithmParameterGenerator", "EC", "ECParameterGenerator"},
        {"KeyPairGenerator", "RSA", "RSAKeyPairGenerator"},
        {"KeyFactory", "RSA", "RSAKeyFactory"},
        {"Signature", "NONEwithRSA", "DatawithRSA"},
        {"Signature", "MD2withRSA", "MD2withRSA"},
        {"Signature", "MD5withRSA", "MD5withRSA"},
        {"KeyPairGenerator", "DSA", "DSAKeyPairGenerator"},
        {"KeyFactory", "DSA", "DSAKeyFactory"},
        {"AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator"},
        {"Signature", "SHA1withDSA", "SHA1withDSA"},
        {"KeyFactory", "EC", "ECKeyFactory"},
        {"KeyPairGenerator", "EC", "ECKeyPairGenerator"},
    };

    /**
     * The provider's name is the class's simple name, and its version is 1.0.
     */
    public IBMJCECCA() {
        super(IBMJCECCA.class.getSimpleName(), "1.0",
            IBMJCECCA.class.getSimpleName() + " provider for the cryptographic coprocessor");
        // Each row becomes a property named Type.Algorithm whose value is the class name. The row
        // Cipher, AES/CBC/NoPadding, AESCBCNoPadding registers Cipher.AES/CBC/NoPadding as
        // com.ibm.crypto.hdwrCCA.provider.AESCBCNoPadding. Nested classes use the $ form, as in
        // PBES2Parameters$General, because that binary name is the one the class is loaded by.
        for (String[] service : SERVICES) {
            put(service[0] + "." + service[1], PACKAGE + service[2]);
        }
    }

    /** Sets up the connection to the hardware, once. */
    public static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }
        // A missing or unloadable native library surfaces as a LinkageError such as
        // UnsatisfiedLinkError. Both that and runtime failures become a ProviderException, and
        // initialized stays false so a later call tries again.
        try {
            HIKM.initialize();
        } catch (RuntimeException | LinkageError e) {
            throw new ProviderException("the cryptographic hardware could not be initialized", e);
        }
        initialized = true;
    }

    /** Whether the class comes from the same code source as this provider. */
    public static boolean isAuthorized(Class<?> c) {
        // String.valueOf turns each location into text, so the comparison is on the code source
        // URL text rather than on object identity.
        return String.valueOf(location(c)).equals(String.valueOf(location(IBMJCECCA.class)));
    }

    private static URL location(Class<?> c) {
        CodeSource source = c.getProtectionDomain().getCodeSource();
        return source == null ? null : source.getLocation();
    }
}
