package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.spec.AlgorithmParameterSpec;

import com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType;
import com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage;

/**
 * This class specifies parameters to be used for the Key Derivation function
 * (KDF), which requires no special parameters beyond the length of the key to
 * be generated and optional external information.
 */
public class KDFParameterSpec implements AlgorithmParameterSpec {
    private static final int MIN_KEY_SIZE = 56;
    private static final int MAX_KEY_SIZE = 2048;

    private static final int MIN_SHARED_INFO_SIZE = 8;
    private static final int MAX_SHARED_INFO_SIZE = 64;

    private final int keySize;
    private final byte[] sharedInfo;
    private final KeyType keyType;
    private final String ckdsLabel;
    private final KeyUsage keyUsage;
    private boolean noCvKek = false;

    /**
     * Constructs a {@code KDFParameterSpec} with the specified bit length
     * and shared info that is to be fed into the KDF. Shared info is not
     * required. If {@code null}, no shared info is used. If specified, the
     * length of shared info must be in the range [8, 64] bytes (inclusive).
     * 
     * @param keySize
     *            The desired key length, in bits, for the key generated
     *            from a {@code KDFParameterSpec}. The key size must be in the
     *            range [56, 2048].
     * @param sharedInfo
     *            External information that is to be used as input to the
     *            {@code KeyGenerator} created using a {@code KDFParameterSpec}.
     *            This may be {@code null} if no shared info is to be used.
     *            If it is specified, its length must be in the range [8, 64] bytes.
     * @throws IllegalArgumentException if keySize or sharedInfo are invalid.
     */
    public KDFParameterSpec(int keySize, byte[] sharedInfo) {
       this(keySize, sharedInfo, null, null, null, false);
    }

    /**
     * Constructs a {@code KDFParameterSpec} with the specified bit
     * length and shared info that is to be fed into the KDF to generate a key.
     * If keyType is specified, then the key returned from KeyGenerator
     * will be a {@link SymmetricKeyConstants}.KeyType of that type. A keyType
     * of CLEAR is not allowed.
     * Shared info is not required. If {@code null}, no shared info is used. If
     * specified, the length of shared info must be in the range [8, 64] bytes
     * (inclusive).
     *
     * 
     * @param keySize
     *            The desired key length, in bits, for the key generated
     *            from a {@code KDFParameterSpec}. The key size must be in the
     *            range [56, 2048].
     * @param sharedInfo
     *            External information that is to be used as input to the
     *            {@code KeyGenerator} created using a {@code KDFParameterSpec}.
     *            This may be {@code null} if no shared info is to be used.
     *            If it is specified, its length must be in the range [8, 64] bytes.
     * @param keyType
     *            The type of key that the {@code KeyGenerator} will generate
     *            when using this {@code KDFParameterSpec}. A key type of
     *            CLEAR is not allowed.
     * @param ckdsLabel
     *            An optional base label to use if the {@code KeyGenerator}
     *            generates a key of keyType {@link SymmetricKeyConstants}.KeyType.CKDS.
     *            The length of the label must be in the range [0, 64].
     * @param keyUsage
     *            The CCA usage restrictions of the key being generated.
     *            If {@code null} then the key will have a null keyUsage.
     * @throws IllegalArgumentException if keySize or sharedInfo or keyType or ckdsLabel or keyUsage are invalid.
     */
    public KDFParameterSpec(
            int keySize, byte[] sharedInfo, KeyType keyType,
            String ckdsLabel, KeyUsage keyUsage) {
        this(keySize, sharedInfo, keyType, ckdsLabel, keyUsage, false);
    }

    /**
     * Constructs a {@code KDFParameterSpec} with the specified bit
     * length and shared info that is to be fed into the KDF to generate a key.
     * If keyType is specified, then the key returned from KeyGenerator
     * will be a {@link SymmetricKeyConstants}.KeyType of that type. A keyType
     * of CLEAR is not allowed.
     * Shared info is not required. If {@code null}, no shared info is used. If
     * specified, the length of shared info must be in the range [8, 64] bytes
     * (inclusive).
     *
     * 
     * @param keySize
     *            The desired key length, in bits, for the key generated
     *            from a {@code KDFParameterSpec}. The key size must be in the
     *            range [56, 2048].
     * @param sharedInfo
     *            External information that is to be used as input to the
     *            {@code KeyGenerator} created using a {@code KDFParameterSpec}.
     *            This may be {@code null} if no shared info is to be used.
     *            If it is specified, its length must be in the range [8, 64] bytes.
     * @param keyType
     *            The type of key that the {@code KeyGenerator} will generate
     *            when using this {@code KDFParameterSpec}. A key type of
     *            CLEAR is not allowed.
     * @param ckdsLabel
     *            An optional base label to use if the {@code KeyGenerator}
     *            generates a key of keyType {@link SymmetricKeyConstants}.KeyType.CKDS.
     *            The length of the label must be in the range [0, 64].
     * @param keyUsage
     *            The CCA usage restrictions of the key being generated.
     *            If {@code null} then the key will have a null keyUsage.
     * @param noCvKek
     *            when specifying an operational key as an importer or an exporter, also
     *            specify that the no key check operation for the operational key be 
     *            used instead of the key check operation that uses the CV KEK. If true,
     *            keyUsage must be OP_IMPORTER or OP_EXPORTER and keyType must be CKDS.
     *            If false the key check will use the CV KEK in a normal manner.
     * @throws IllegalArgumentException if keySize or sharedInfo or keyType or ckdsLabel or keyUsage
     *            or noCvKek are invalid.
     */
    public KDFParameterSpec(
            int keySize, byte[] sharedInfo, KeyType keyType,
            String ckdsLabel, KeyUsage keyUsage, boolean noCvKek) {
        if (debugLogger != null)
            debugLogger.entry(Debug.TYPE_FINE,
                    debugClassName, messages[3],
                    new Object[] {
                        keySize, sharedInfo, keyType,
                        ckdsLabel, keyUsage, noCvKek });

        if (!(keySize >= MIN_KEY_SIZE) || !(keySize <= MAX_KEY_SIZE)) {
            IllegalArgumentException e = new IllegalArgumentException (messages[10]);
            if (debugLogger != null) {
                debugLogger.exception(Debug.TYPE_PUBLIC, debugClassName, messages[3], e);
                debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[3]);
            }
            throw e;
        }

        byte[] shrdInfo = null;
        if (sharedInfo != null) {
            shrdInfo = sharedInfo.clone();
            if (!(shrdInfo.length >= MIN_SHARED_INFO_SIZE) || !(shrdInfo.length <= MAX_SHARED_INFO_SIZE)) {
                IllegalArgumentException e = new IllegalArgumentException (messages[2]);
                if (debugLogger != null) {
                    debugLogger.exception(Debug.TYPE_PUBLIC, debugClassName, messages[3], e);
                    debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[3]);
                }
                throw e;
            }
        }

        if (keyType == KeyType.CLEAR) {
            IllegalArgumentException e = new IllegalArgumentException (messages[14]);
            if (debugLogger != null) {
                debugLogger.exception(Debug.TYPE_PUBLIC, debugClassName, messages[3], e);
                debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[3]);
            }
            throw e;
        }

        if (ckdsLabel != null) {
            if (ckdsLabel.length() > MAX_SHARED_INFO_SIZE) {
                IllegalArgumentException e = new IllegalArgumentException (messages[9]);
                if (debugLogger != null) {
                    debugLogger.exception(Debug.TYPE_PUBLIC, debugClassName, messages[3], e);
                    debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[3]);
                }
                throw e;
            }
        }

        if (keyUsage != null) {
            if (!KeyUsage.getAllowedUsages().contains(keyUsage)) {
                IllegalArgumentException e = new IllegalArgumentException (messages[1]);
                if (debugLogger != null) {
                    debugLogger.exception(Debug.TYPE_PUBLIC, debugClassName, messages[3], e);
                    debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[3]);
                }
                throw e;
            }
        }

        // noCvKek requires an importer/exporter key usage and a CKDS key type
        if (noCvKek == true) {
            if ((keyUsage != KeyUsage.OP_IMPORTER) && (keyUsage != KeyUsage.OP_EXPORTER)) {
                IllegalArgumentException e = new IllegalArgumentException (messages[13]);
                if (debugLogger != null) {
                    debugLogger.exception(Debug.TYPE_PUBLIC, debugClassName, messages[3], e);
                    debugLogger.exit(Debug.TYPE_FINE, debugClassName, messages[3]);
                }
                throw e;
            }
            if (keyType != KeyType.CKDS) {
                IllegalArgumentException e = new IllegalArgumentException (messages[7]);
                if (debugLogger != null) {
                    debugLogger.exception(Debug.TYPE_PUBLIC, debugClassName, messages[3], e);
                    debugLogger.exit(Debug.TYPE_FINE, debugClassName, messages[3]);
                }
                throw e;
            }
        }

        this.keySize = keySize;
        this.sharedInfo = shrdInfo;
        this.keyType = keyType;
        this.ckdsLabel = ckdsLabel;
        this.keyUsage = keyUsage;
        this.noCvKek = noCvKek;
        if (debugLogger != null) debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[3]);
    }

    /**
     * Returns the bit-length of the key.
     *
     * @return The bit-length of the key to be generated from the instance of
     * {@code KDFParameterSpec} on which the method is called (always a value
     * in the range [56, 2048]).
     */
    public int getKeySize () {
        if (debugLogger != null) debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[6], keySize);
        return keySize;
    }

    /**
     * Returns the shared info.
     *
     * @return The external information used as input to the key generation
     * function. If it is {@code null}, no shared info is used as input to the
     * key generation function. Otherwise, a copy of the shared info byte
     * array is returned. Any changes to the returned array will have no
     * effect on the copy stored by the {@code KDFParameterSpec} object.
     */
    public byte[] getSharedInfo () {
        byte result[] = null;
        if (sharedInfo != null) result = sharedInfo.clone();
        if (debugLogger != null) debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[4], result);
        return result;
    }

    /**
     * Returns the {@link SymmetricKeyConstants}.KeyType of the generated key.
     *
     * @return The type of key that will be generated when using the
     * KDFParameterSpec instance on which this method is called, as specified
     * on construction (may be {@code null}).
     */
    public KeyType getKeyType () {
        if (debugLogger != null) debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[5], keyType);
        return keyType;
    }

    /**
     * Returns the CKDS label that will be used by the generated key (if a CKDS key is specified).
     *
     * @return The CKDS label as specified on construction (may be {@code null}).
     */
    public String getCKDSLabel () {
        if (debugLogger != null) debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[8], ckdsLabel);
        return ckdsLabel;
    }

    /**
     * Returns the {@link SymmetricKeyConstants}.KeyUsage of the generated symmetric key.
     *
     * @return The {@link SymmetricKeyConstants}.KeyUsage that will be used for the generated 
     * symmetric key.  A return value of {@code null} indicates that the provided key
     * should have a null keyUsage.
     */
    public KeyUsage getKeyUsage() {
        if (debugLogger != null) debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[0], keyUsage);
        return keyUsage;
    }

    /**
     * Returns whether the key check without the CV KEK is requested for importer/exporter KEKs
     *
     * @return Whether the no CV KEK key check is requested
     */
    public boolean getNoCvKEK () {
        if (debugLogger != null) debugLogger.exit(Debug.TYPE_PUBLIC, debugClassName, messages[12], noCvKek);
        return noCvKek;
    }

    /**
     * Debug logging state and the decoded message table.
     */
    private static Debug debugLogger;
    private static String debugClassName;
    private static final String[] messages;
    static {
        // Decodes length-prefixed, XOR-masked message pieces from two encoded segments
        String[] messages1 = new String[16];
        java.util.Arrays.fill(messages1, "");
        int i1 = 0;
        String xorredString = "";
        int i2 = "".length();
        char c1 = '\u000b';
        int i3 = -1;
        int key = 240;
        boolean secondSegment = false;
        while (true) {
            i3++;
            if (!xorredString.isEmpty()) {
            char[] tmpCharA1 = xorredString.substring(i3, i3 + c1).toCharArray();
            int j = 0;
            do {
                int i6;
                switch (j % 7) {
                    case 0: i6 = 151; break;
                    case 1: i6 = 182; break;
                    case 2: i6 = 227; break;
                    case 3: i6 = 187; break;
                    case 4: i6 = 106; break;
                    case 5: i6 = 81; break;
                    default: i6 = 158; break;
                }
                tmpCharA1[j] = (char)(tmpCharA1[j] ^ (key ^ i6));
                j++;
            } while (j < tmpCharA1.length);
            messages1[i1++] = new String(tmpCharA1).intern();
            }
            if ((i3 += c1) < i2) {
                c1 = xorredString.charAt(i3);
                continue;
            }
            if (secondSegment) {
                break;
            }
            xorredString = "";
            i2 = "".length();
            c1 = '$';
            i3 = -1;
            key = 37;
            secondSegment = true;
        }
        messages = messages1;
        debugLogger = Debug.getInstance(messages[11]);
        debugClassName = messages[15];
    }
}
