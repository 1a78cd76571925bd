/*
 * Supplies the CipherSpi methods that key-wrapping ciphers share. Every data, mode and padding
 * method either refuses with an exception or reports no IV and no parameters. A subclass then
 * needs only its init, wrap and unwrap. When a subclass init calls checkParameters first, a wrong
 * mode, a missing key or foreign parameters fail before any state is set.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * Base of the ciphers that only wrap and unwrap keys: they have no mode, padding or IV, and they
 * encrypt no data.
 */
public abstract class SymmetricKeyWrap extends CipherSpi {
    /** Without parameters an unwrapped key is held as a protected token (hardware type 1). */
    protected static final SymmetricKeyConstants.KeyType DEFAULT_KEY_TYPE = SymmetricKeyConstants.KeyType.PROTECTED;

    /**
     * Checks the arguments of an init: the mode must be wrap or unwrap, the key present and the
     * parameters, if any, a CCAAlgorithmParameterSpec.
     */
    protected void checkParameters(int opmode, Key key, AlgorithmParameterSpec params,
            java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The mode check comes first. It raises InvalidParameterException, which is unchecked and
        // not in the throws clause, so ENCRYPT_MODE or DECRYPT_MODE fail before the key is
        // examined.
        if (opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE) {
            throw new InvalidParameterException("only WRAP_MODE and UNWRAP_MODE are supported, not " + opmode);
        }
        if (key == null) {
            throw new InvalidKeyException("no key-encrypting key");
        }
        // Null parameters pass this check; the random argument is not examined at all.
        if (params != null && !(params instanceof CCAAlgorithmParameterSpec)) {
            throw new InvalidAlgorithmParameterException("parameters must be a CCAAlgorithmParameterSpec");
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("a key-wrapping cipher has no mode");
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("a key-wrapping cipher has no padding");
    }

    @Override
    protected byte[] engineGetIV() {
        // No IV is ever used, so null is reported, which Cipher.getIV passes on for a cipher
        // without one.
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // All four update and doFinal forms throw the unchecked UnsupportedOperationException.
        // Cipher.update or doFinal on a wrapping cipher therefore fails at once instead of
        // returning empty output.
        throw new UnsupportedOperationException("a key-wrapping cipher only wraps and unwraps keys");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("a key-wrapping cipher only wraps and unwraps keys");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("a key-wrapping cipher only wraps and unwraps keys");
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("a key-wrapping cipher only wraps and unwraps keys");
    }
}
