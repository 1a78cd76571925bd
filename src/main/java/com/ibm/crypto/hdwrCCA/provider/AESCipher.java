/*
 * The constructor fixes mode and padding. An engineInit overload then binds key, direction and IV
 * and calls reset. After that, any number of update calls and one doFinal make up an operation,
 * and doFinal resets again for the next one. Between calls, buffered holds what update could not
 * yet send, and chained decides whether device labels a call INITIAL, CONTINUE, FINAL or ONLY.
 * Wrap and unwrap are single doFinal calls on a key's encoding, so they share this state.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES encryption and decryption in CBC or ECB mode, without padding or with PKCS#5 padding, done by the
 * cryptographic hardware's symmetric encipher and decipher verbs. The padding is added and removed here,
 * so the hardware only gets whole blocks. Data given to update goes to the hardware in whole blocks as
 * chained parts (the hardware carries the chaining value in the chain area); doFinal ends the chain.
 * Not a CipherSpi itself: the AES cipher classes hand their calls to it.
 */
final class AESCipher {
    private static final int BLOCK_SIZE = 16;

    /**
     * One verb interface per cipher, used for every device call it makes.
     */
    private final HIKM hikm = new HIKM();
    /**
     * True for CBC and false for ECB; only engineSetMode sets it.
     */
    private boolean cbc;
    private boolean pkcs5;
    /**
     * True for ENCRYPT_MODE and WRAP_MODE, false for every other opmode.
     */
    private boolean encrypt;
    /** The clear key (clearKey) or the key's token or label. */
    private byte[] keyId;
    /**
     * True when the AESKey had no token; it selects the KEY-CLR rule keyword instead of KEYIDENT.
     */
    private boolean clearKey;
    /**
     * Null in ECB. In CBC it is the 16-byte IV given or generated at init, passed to every verb
     * call of every later operation.
     */
    private byte[] iv;
    /** Input not yet sent to the hardware. */
    private byte[] buffered = new byte[0];
    /**
     * Passed to every verb call as the chain area; reset replaces it with a fresh zeroed 32-byte
     * array.
     */
    private byte[] chain = new byte[32];
    /** Whether a chain of parts has been started since init or the last doFinal. */
    private boolean chained;

    /**
     * Provider initialization runs first. An unsupported mode or padding then throws, so a
     * constructed cipher is always CBC or ECB with NoPadding or PKCS5Padding.
     */
    AESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        IBMJCECCA.ensureInitialized();
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    /**
     * Case-insensitive; a rejected mode throws and leaves cbc as it was.
     */
    void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!"CBC".equalsIgnoreCase(mode) && !"ECB".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("mode not supported: " + mode);
        }
        cbc = "CBC".equalsIgnoreCase(mode);
    }

    void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"NoPadding".equalsIgnoreCase(padding) && !"PKCS5Padding".equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException("padding not supported: " + padding);
        }
        pkcs5 = "PKCS5Padding".equalsIgnoreCase(padding);
    }

    /**
     * Counts buffered bytes plus inputLen, and only a padded encryption grows the total to the
     * next multiple of 16. For example, 20 gives 20+16-4 = 32, and a whole-block 32 gains a full
     * block to 48. Decryption returns the total unchanged, an upper bound, since unpadding only
     * shrinks it.
     */
    int engineGetOutputSize(int inputLen) {
        int total = buffered.length + inputLen;
        return encrypt && pkcs5 ? total + BLOCK_SIZE - total % BLOCK_SIZE : total;
    }

    /**
     * Returns a copy, so changing the result does not change the IV later operations use.
     */
    byte[] engineGetIV() {
        return iv == null ? null : iv.clone();
    }

    /**
     * Null in ECB or before init; otherwise the current IV as AES parameters, which is how a
     * caller recovers a generated IV for decryption.
     */
    AlgorithmParameters engineGetParameters() {
        if (iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new ProviderException("the IV could not be put into parameters", e);
        }
    }

    /**
     * A parameter error, such as CBC decryption without an IV, is rethrown as InvalidKeyException
     * because this overload declares only that.
     */
    void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /**
     * Every check that can throw runs before the first field is assigned, so a failed init leaves
     * the earlier key, direction and IV in place.
     */
    void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(key instanceof AESKey)) {
            throw new InvalidKeyException("not an AES key of this provider");
        }
        byte[] newIv = null;
        if (params != null) {
            if (!(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("parameters must be an IvParameterSpec");
            }
            if (!cbc) {
                throw new InvalidAlgorithmParameterException("ECB mode takes no IV");
            }
            newIv = ((IvParameterSpec) params).getIV();
            if (newIv.length != BLOCK_SIZE) {
                throw new InvalidAlgorithmParameterException("the IV must be 16 bytes, not " + newIv.length);
            }
        }
        boolean enc = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
        // CBC encryption without an IV gets 16 random bytes, from the caller's SecureRandom or a
        // new one. Decryption cannot invent one, since it must match the encryptor's.
        if (cbc && newIv == null) {
            if (!enc) {
                throw new InvalidAlgorithmParameterException("CBC decryption needs the IV");
            }
            newIv = new byte[BLOCK_SIZE];
            (random != null ? random : new java.security.SecureRandom()).nextBytes(newIv);
        }
        // With no token the key is clear and its encoded bytes go to the hardware; otherwise the
        // token or label bytes do.
        byte[] token = ((AESKey) key).getToken();
        clearKey = token == null;
        keyId = clearKey ? key.getEncoded() : token;
        encrypt = enc;
        iv = newIv;
        // Drops buffered input and chaining state left from any earlier operation.
        reset();
    }

    /**
     * Pulls the IV out of the parameters and reuses the spec overload; null parameters behave like
     * no IV.
     */
    void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("parameters hold no IV", e);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    /**
     * Sends only what updateLength allows and keeps the rest in buffered. For example, encrypting
     * with 5 bytes buffered plus 30 new gives 35: 32 go to the hardware and 3 stay. A padded
     * decryption of 32 sends 16 and keeps 16.
     */
    byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] data = join(input, inputOffset, inputLen);
        int length = updateLength(data.length);
        buffered = Arrays.copyOfRange(data, length, data.length);
        if (length == 0) {
            return new byte[0];
        }
        // The first device call after init or doFinal starts the chain as INITIAL and later ones
        // CONTINUE it; doFinal closes it.
        byte[] result = device(data, length, chained ? "CONTINUE" : "INITIAL");
        chained = true;
        return result;
    }

    int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        // The required room is computed from buffered before update changes it, so a short buffer
        // throws without consuming any input.
        if (output.length - outputOffset < updateLength(buffered.length + inputLen)) {
            throw new ShortBufferException("output buffer too short");
        }
        byte[] result = engineUpdate(input, inputOffset, inputLen);
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] data = join(input, inputOffset, inputLen);
        try {
            // Padding always adds 1 to 16 bytes. For example, 20 bytes get twelve bytes of value
            // 12, and 32 bytes get a full block of sixteen 16s.
            if (encrypt && pkcs5) {
                int pad = BLOCK_SIZE - data.length % BLOCK_SIZE;
                data = Arrays.copyOf(data, data.length + pad);
                Arrays.fill(data, data.length - pad, data.length, (byte) pad);
            } else if (data.length % BLOCK_SIZE != 0 || (pkcs5 && data.length == 0)) {
                throw new IllegalBlockSizeException("input length not a multiple of 16 bytes: " + data.length);
            }
            // Zero bytes, possible only without padding, skip the device and return empty. A
            // doFinal after updates closes the chain as FINAL; one without updates is a single
            // ONLY call.
            byte[] result = data.length == 0 ? data : device(data, data.length, chained ? "FINAL" : "ONLY");
            return !encrypt && pkcs5 ? unpad(result) : result;
        } finally {
            // Runs even when padding checks or the device fail, so the next call always starts a
            // new operation.
            reset();
        }
    }

    int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        // The check uses the upper bound from engineGetOutputSize, so a padded decryption needs
        // room for the full input even though unpadding returns less.
        if (output.length - outputOffset < engineGetOutputSize(inputLen)) {
            throw new ShortBufferException("output buffer too short");
        }
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    /** The key's length in bits. */
    int engineGetKeySize(Key key) {
        // Keys of other classes and token-less AES keys are measured by their encoded length, so
        // 32 bytes give 256.
        byte[] token = key instanceof AESKey ? ((AESKey) key).getToken() : null;
        if (token == null) {
            return key.getEncoded().length * 8;
        }
        // A token whose first byte is not 0x01 is first turned into key bytes by
        // SymmetricKeyUtils.extractKeyValue; a failure there becomes a ProviderException.
        if (token[0] != 0x01) {
            try {
                token = SymmetricKeyUtils.extractKeyValue((AESKey) key);
            } catch (InvalidKeyException e) {
                throw new ProviderException("no key under the label", e);
            }
        }
        // The unsigned byte at offset 5 of the token, times 8, gives the result.
        return (token[5] & 0xFF) * 8;
    }

    /**
     * Wrapping is a one-shot doFinal of the key's encoding, so it also ends any pending update
     * chain. The encoding is zeroed afterwards even when the cipher fails.
     */
    byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoded = key == null ? null : key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("the key has no encoding to wrap");
        }
        try {
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e);
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /**
     * Deciphers with doFinal and rebuilds the key by type: SECRET_KEY gives a secret key,
     * PUBLIC_KEY a public key, and any other type is treated as private. A null from ConstructKeys
     * becomes InvalidKeyException after the deciphered bytes are zeroed.
     */
    Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded;
        try {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidKeyException("the wrapped key could not be deciphered", e);
        }
        Key key;
        if (wrappedKeyType == Cipher.SECRET_KEY) {
            key = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
        } else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
            key = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
        } else {
            key = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
        }
        Arrays.fill(encoded, (byte) 0);
        if (key == null) {
            throw new InvalidKeyException("the unwrapped bytes are no " + wrappedKeyAlgorithm + " key");
        }
        return key;
    }

    /** How many of total waiting bytes update sends now: whole blocks, but a padded decryption keeps its last. */
    private int updateLength(int total) {
        int length = total - total % BLOCK_SIZE;
        // Holding back the last whole block lets doFinal see and strip the padding. A padded
        // decryption of 32 sends 16, while 35 sends 32, because the 3 leftover bytes already stay
        // behind.
        return !encrypt && pkcs5 && length == total && length > 0 ? length - BLOCK_SIZE : length;
    }

    /**
     * Returns buffered followed by inputLen bytes of input from inputOffset. With inputLen 0,
     * input is never read, so it may be null.
     */
    private byte[] join(byte[] input, int inputOffset, int inputLen) {
        byte[] data = Arrays.copyOf(buffered, buffered.length + inputLen);
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, buffered.length, inputLen);
        }
        return data;
    }

    /**
     * Key, direction and IV survive; only the per-operation buffer and chaining state are
     * replaced.
     */
    private void reset() {
        buffered = new byte[0];
        chain = new byte[32];
        chained = false;
    }

    /**
     * The last byte is the pad count, which must be 1 to 16, and that many trailing bytes must all
     * equal it; a block ending 03 03 03 loses three bytes. Data is never empty here, because a
     * padded decryption needs at least one block.
     */
    private static byte[] unpad(byte[] data) throws BadPaddingException {
        int pad = data[data.length - 1] & 0xFF;
        if (pad < 1 || pad > BLOCK_SIZE) {
            throw new BadPaddingException("bad padding");
        }
        for (int i = data.length - pad; i < data.length; i++) {
            if (data[i] != pad) {
                throw new BadPaddingException("bad padding");
            }
        }
        return Arrays.copyOf(data, data.length - pad);
    }

    /** Enciphers or deciphers the first length bytes of data (whole blocks) as the given part of a chain. */
    private byte[] device(byte[] data, int length, String part) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        // Four 8-byte keywords give the algorithm, the mode, whether keyId is clear or a token or
        // label, and the chain part, which is why the rule count passed is 4.
        byte[] rule = Crypto.keywords("AES", cbc ? "CBC" : "ECB", clearKey ? "KEY-CLR" : "KEYIDENT", part);
        // ECB has no IV, so an empty array is passed.
        byte[] ivBytes = iv == null ? new byte[0] : iv;
        // Only the first length bytes are sent, so update can keep its tail in the same array.
        byte[] in = Arrays.copyOf(data, length);
        byte[] out = new byte[length];
        // Output room equals the input length; outLen comes back as the count the verb wrote,
        // which sets the result length.
        hikmNativeInteger outLen = new hikmNativeInteger(length);
        if (encrypt) {
            hikm.CSNBSYEJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(4), rule,
                new hikmNativeInteger(keyId.length), keyId, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(BLOCK_SIZE), new hikmNativeInteger(ivBytes.length), ivBytes,
                new hikmNativeInteger(chain.length), chain, new hikmNativeInteger(length), in, outLen, out);
        } else {
            hikm.CSNBSYDJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(4), rule,
                new hikmNativeInteger(keyId.length), keyId, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(BLOCK_SIZE), new hikmNativeInteger(ivBytes.length), ivBytes,
                new hikmNativeInteger(chain.length), chain, new hikmNativeInteger(length), in, outLen, out);
        }
        // Any nonzero return code throws JCECCARuntimeException before the output is read.
        Crypto.check(rc, rs, AESCipher.class, (encrypt ? "encipher" : "decipher") + " failed");
        return Arrays.copyOf(out, outLen.getValue());
    }
}
