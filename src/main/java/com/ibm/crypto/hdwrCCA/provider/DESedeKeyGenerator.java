/*
 * Generates triple-DES (DES-EDE) secret keys for the JCE KeyGenerator framework, either as
 * software keys filled from a SecureRandom or as CCA hardware key tokens. The three engineInit
 * overloads set shared instance state: key size, whether the key is token-wrapped, wrapping mode,
 * usage, label and key encrypting key. engineGenerateKey reads that state to pick one of three
 * paths: random bytes with odd parity, a single hardware token from generateKeyBytes, or a paired
 * token built by buildKeyMaterial and deriveKeyPart. Labelled keys are then stored in the CKDS and
 * reloaded from there. Every method traces through the static debug object, and all message text
 * comes from a string table filled by the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

// DESedeKeyGenerator
// A key generator for DES-EDE keys, producing either software keys or CCA hardware keys.

public final class DESedeKeyGenerator extends KeyGeneratorSpi {
    // default key size - used if the user doesn't specify one
    private static final int DEFAULT_KEY_SIZE = 168;
    // default key usage used if the user doesn't specify one - assume operational keys
    private static final SymmetricKeyConstants.KeyUsage DEFAULT_KEY_USAGE = SymmetricKeyConstants.KeyUsage.OP_DATA;
    // the random source for software keys; created on demand if none was given
    private java.security.SecureRandom random = null;
    // state
    // the key size.  112 means 2-key triple DES, 168 means 3-key triple DES.
    private int keySize = DEFAULT_KEY_SIZE;
    // whether to produce software or hardware keys
    private boolean tokenWrapped = false;
    // whether to produce a labelled key
    private boolean labelled = false;
    // the label to use
    private String label = null;
    // the token wrapping mode of hardware keys
    private byte tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
    // whether to generate split keys using a key encrypting key
    private boolean usesKeyEncryptingKey = false;
    // the usage of hardware keys
    private SymmetricKeyConstants.KeyUsage keyUsage = null;
    // the no-CV KEK setting taken from the parameters
    private boolean noCvKek = false;
    // place to store the key encrypting key if one is required.  If the key encrypting key
    // model is not in use, then this should be null.
    private SecretKey key2KeyEncryptingKey = null;

    // Debug information
    private static Debug debug;
    private static String className;

    // encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        // The table has 73 slots, pre-filled with empty strings so a slot that no decoded segment
        // reaches holds "" rather than null and can still be concatenated into messages.
        String[] strings = new String[73];
        java.util.Arrays.fill(strings, "");
        // The second decode starts at the index the first one returned, so the segments of both
        // inputs land in consecutive slots with no gap or overlap.
        int count = decode("", 4, 222, strings, 0);
        decode("", 18, 207, strings, count);
        STRINGS = strings;
        // debug and className are assigned only after the table is complete because both read from
        // it. The rest of the class treats debug as possibly null and guards every trace call with
        // a null check.
        debug = Debug.getInstance(STRINGS[31]);
        className = STRINGS[60];
    }

    // Decodes the length-prefixed, masked segments of packed into target from index on;
    // returns the next free index.
    private static int decode(String packed, int firstLength, int mask, String[] target, int index) {
        // An empty input adds nothing and hands back the index it was given, so the next call
        // continues from the same slot.
        if (packed.isEmpty()) return index;
        int length = packed.length();
        int segmentLength = firstLength;
        int pos = 0;
        while (true) {
            // The first segment's length comes from firstLength. Every later segment is preceded
            // by one char whose code value is its length. For example, with firstLength 4, chars 0
            // to 3 form the first string, the char at 4 gives the next length n, and chars 5 to
            // 4+n form the second string. The lengths must fit inside the input, or substring
            // throws.
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            int k = 0;
            do {
                // Each char is XORed with the fixed mask combined with maskAt(k). k restarts at 0
                // for every segment, so each string is unmasked independently of its neighbours.
                // The do-while runs at least once, so every segment must be non-empty.
                chars[k] = (char) (chars[k] ^ (mask ^ maskAt(k)));
                k++;
            } while (k < chars.length);
            // Interning makes every decoded entry share the JVM's canonical instance of that
            // string.
            target[index++] = new String(chars).intern();
            pos += segmentLength;
            // Reaching or passing the end of the input after a segment is the only exit from the
            // loop.
            if (pos >= length) {
                return index;
            }
            segmentLength = packed.charAt(pos);
            pos++;
        }
    }

    private static int maskAt(int position) {
        // Returns one of seven values that cycle with the position. Position 9 gives 9 % 7 = 2,
        // which selects 187; position 14 wraps back to case 0.
        switch (position % 7) {
            case 0:
                return 19;
            case 1:
                return 166;
            case 2:
                return 187;
            case 3:
                return 230;
            case 4:
                return 209;
            case 5:
                return 151;
            default:
                return 29;
        }
    }

    // Logs an exception and the exit of a method, then hands the exception back to be thrown.
    private static <T extends Exception> T traceThrow(long exceptionType, long exitType, String method, T e) {
        // Logs the exception and the method exit, then returns the exception so callers can write
        // "throw traceThrow(...)". The generic type keeps the exact exception class, so a checked
        // exception still matches the caller's throws clause.
        if (debug != null) {
            debug.exception(exceptionType, className, method, e);
            debug.exit(exitType, className, method);
        }
        return e;
    }

    // Construct a DESedeKeyGenerator - initialize with default key size and software keys.

    public DESedeKeyGenerator() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, STRINGS[12]);
        }

        // Runs the provider's initialization step before the generator is used. The fields keep
        // their declared defaults: a software key of 168 bits and no random source.
        IBMJCECCA.ensureInitialized();
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, STRINGS[12]);
        }

    }

    @Override
    protected void engineInit(java.security.SecureRandom random) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, STRINGS[30], random);
        }

        // initialize with a random and revert every option to the defaults
        noCvKek = false;
        // The random source is stored exactly as given, even if null; a null source is replaced
        // with a real one when the first software key is generated.
        this.random = random;
        // Every hardware option is reset here too, so a generator first configured for hardware
        // keys falls back cleanly to software keys.
        keySize = DEFAULT_KEY_SIZE;
        tokenWrapped = false;
        tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
        usesKeyEncryptingKey = false;
        keyUsage = null;
        labelled = false;
        label = null;
        key2KeyEncryptingKey = null;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, STRINGS[30]);
        }
    }

    @Override
    protected void engineInit(
                         AlgorithmParameterSpec params,
                         java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, STRINGS[30], params, random);
        }

        // A null params also fails the instanceof test, so null is rejected with the same
        // InvalidAlgorithmParameterException.
        if (!(params instanceof CCAAlgorithmParameterSpec)) {
            throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                    new InvalidAlgorithmParameterException(STRINGS[25]));
        }
        CCAAlgorithmParameterSpec ccaParms = (CCAAlgorithmParameterSpec)params;

        // Get and validate parameters.

        int keySize = ccaParms.getKeySize();
        // A size of 0 means "not given" and becomes 168. Any other value is kept as is and checked
        // further down.
        if (keySize == 0) { keySize = DEFAULT_KEY_SIZE; }

        SymmetricKeyConstants.KeyUsage keyUsage = ccaParms.getKeyUsage();
        // A missing usage defaults to operational data keys, so the usage switch below never sees
        // null.
        if (keyUsage == null) { keyUsage = DEFAULT_KEY_USAGE; }

        byte keyWrapMode = ccaParms.getTokenWrappingMode();
        byte hardwareType = ccaParms.getHwType();

        SecretKey key2KeyEncryptingKey = ccaParms.getKey2KeyEncryptingKey();

        boolean noCvKek = ccaParms.getNoCvKEK();

        // a no-CV KEK is only allowed for opex keys of hardware type 0
        if (noCvKek && hardwareType != CCAAlgorithmParameterSpec.CLEAR) {
            // The no-CV setting is only checked when the hardware type is not CLEAR. In that case
            // the usage must be one of the two opex pairings and the type must be CKDS; any other
            // mix is rejected. With CLEAR the flag is silently ignored.
            if ((keyUsage != SymmetricKeyConstants.KeyUsage.OPEX_EXPORTER_IMPORTER)
                    && (keyUsage != SymmetricKeyConstants.KeyUsage.OPEX_IMPORTER_EXPORTER)) {
                throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_PUBLIC, STRINGS[30],
                        new InvalidParameterException(STRINGS[61]));
            }
            if (hardwareType != CCAAlgorithmParameterSpec.CKDS) {
                throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_PUBLIC, STRINGS[30],
                        new InvalidParameterException(STRINGS[61]));
            }
        }

        // PROTECTED produces an unlabelled hardware token. The capability check runs before any
        // field is assigned, so this failure leaves the previous configuration untouched.
        if (hardwareType == CCAAlgorithmParameterSpec.PROTECTED) {
            // check if the hardware supports enhanced wrapping modes
            if ((keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB || keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC)
                    && !HardwareCapabilities.getIsEnhancedWrappingPresent()) {
                throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                        new RuntimeException(STRINGS[58]));
            }

            // Hardware keys take no random source, so the stored one is cleared; the random
            // argument itself is still checked at the end of the method.
            this.random = null;
            this.keySize = keySize;
            tokenWrapped = true;
            this.tokenWrappingMode = keyWrapMode;
            this.keyUsage = keyUsage;
            this.labelled = false;
            this.label = null;
            this.noCvKek = false;

            // Opex usages need exactly 112 bits and a valid key encrypting key. OP_DATA needs
            // neither. Every other usage is rejected.
            switch (this.keyUsage) {
                case OPEX_EXPORTER_IMPORTER:
                case OPEX_IMPORTER_EXPORTER: {
                    // only 112 (2-key triple DES) is supported for opex keys
                    if (keySize != 112) {
                        throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                                new InvalidParameterException(STRINGS[54]));
                    }
                    this.usesKeyEncryptingKey = true;
                    // checkKey returns the same key after validation, so the stored KEK is the
                    // caller's object.
                    this.key2KeyEncryptingKey = checkKey(key2KeyEncryptingKey);
                    break;
                }

                case OP_DATA: {
                    this.usesKeyEncryptingKey = false;
                    this.key2KeyEncryptingKey = null;
                    break;
                }

                default: {
                    throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                            new InvalidParameterException(STRINGS[27] + keyUsage));
                }
            }

            // ECB, CBC and the default mode are only logged here. Any other wrapping mode byte is
            // rejected with its value in the message.
            if (keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], STRINGS[14]);
                }
            }
            else if (keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], STRINGS[23]);
                }
            }
            else if (keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], STRINGS[26]);
                }
            }
            else {
                throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                        new InvalidParameterException(STRINGS[15] + keyWrapMode));
            }
        }
        else if (hardwareType == CCAAlgorithmParameterSpec.CKDS) {
            // check if the hardware supports enhanced wrapping modes
            if ((keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB || keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC)
                    && !HardwareCapabilities.getIsEnhancedWrappingPresent()) {
                throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                        new RuntimeException(STRINGS[58]));
            }

            this.random = null;
            this.keySize = keySize;
            tokenWrapped = true;
            this.tokenWrappingMode = keyWrapMode;
            this.keyUsage = keyUsage;
            this.labelled = true;
            // The label may be null or empty; the debug output below shows a different text for
            // that case instead of the label.
            this.label = ccaParms.getLabel();
            this.noCvKek = false;

            switch (this.keyUsage) {
                case OPEX_EXPORTER_IMPORTER:
                case OPEX_IMPORTER_EXPORTER: {
                    // only 112 (2-key triple DES) is supported for opex keys
                    if (keySize != 112) {
                        throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                                new InvalidParameterException(STRINGS[54]));
                    }
                    this.usesKeyEncryptingKey = true;
                    this.key2KeyEncryptingKey = checkKey(key2KeyEncryptingKey);
                    this.noCvKek = noCvKek;
                    break;
                }

                case OP_DATA: {
                    this.usesKeyEncryptingKey = false;
                    this.key2KeyEncryptingKey = null;
                    break;
                }

                default: {
                    throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                            new InvalidParameterException(STRINGS[27] + keyUsage));
                }
            }

            if (keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
                if (debug != null) {
                    String labelText = STRINGS[24];
                    // The label part is added only when the label is non-null and non-empty.
                    if (null != label && !"".equals(label)) {
                        labelText = STRINGS[52] + label;
                    }
                    debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], STRINGS[10] + labelText);
                }
            }
            else if (keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
                if (debug != null) {
                    String labelText = STRINGS[24];
                    if (null != label && !"".equals(label)) {
                        labelText = STRINGS[52] + label;
                    }
                    debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], STRINGS[9] + labelText);
                }
            }
            else if (keyWrapMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
                if (debug != null) {
                    String labelText = STRINGS[24];
                    if (null != label && !"".equals(label)) {
                        labelText = STRINGS[52] + label;
                    }
                    debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], STRINGS[38] + labelText);
                }
            }
            else {
                throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                        new InvalidParameterException(STRINGS[15] + keyWrapMode));
            }
        }
        else {
            // software key
            this.random = random;
            this.keySize = keySize;
            tokenWrapped = false;
            tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
            usesKeyEncryptingKey = false;
            this.keyUsage = null;
            this.labelled = false;
            label = null;
            this.key2KeyEncryptingKey = null;
            this.noCvKek = false;

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], STRINGS[13]);
            }
        }

        // check key size
        if (!( (keySize == 112)
            || (keySize == 168)
            ) ) {
            throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                    new InvalidParameterException(STRINGS[42]));
        }

        // a random source cannot be used for hardware keys
        if ((null != random) && this.tokenWrapped) {
            throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                    new InvalidAlgorithmParameterException(STRINGS[39]));
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, STRINGS[30]);
        }
    }

    @Override
    protected void engineInit(int keySize, java.security.SecureRandom random) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, STRINGS[30], Integer.valueOf(keySize), random);
        }

        // The size is validated before the reset below, so a bad size leaves the earlier
        // configuration untouched.
        if (!(  (keySize == 112)
             || (keySize == 168)) ) {
            throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[30],
                    new InvalidParameterException(STRINGS[42]));
        }

        // This resets every option, including keySize, which is why the requested size is assigned
        // only after this call.
        engineInit(random);

        // set the key size last, since the call above resets it to the default
        this.keySize = keySize;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, STRINGS[30]);
        }
    }

    private static final SecretKey checkKey(SecretKey key) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[21], key);
        }

        // The KEK must be present and must be this provider's DESedeKey class.
        if (key == null) {
            throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_PUBLIC, STRINGS[21], new InvalidParameterException(STRINGS[1]));
        }

        if (!(key instanceof DESedeKey)) {
            throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_PUBLIC, STRINGS[21], new InvalidParameterException(STRINGS[34]));
        }

        String keyFormat = key.getFormat();

        // The format is compared ignoring case, and a key whose format matches the table entry is
        // rejected.
        if (keyFormat.equalsIgnoreCase(STRINGS[20])) {
            throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_PUBLIC, STRINGS[21], new InvalidParameterException(STRINGS[45]));
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[21], key);
        }

        return key;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, STRINGS[57]);
        }

        DESedeKey desedeKey;

        // Hardware keys follow one of two paths: a paired token when a key encrypting key is in
        // use, or a single generated token otherwise. Software keys come from the random source.
        if (tokenWrapped) {
            if (usesKeyEncryptingKey) {

                // This call returns both halves of the paired key; the generated key's token and
                // its paired token become one DESedeKey.
                KeyBlob keyMat = buildKeyMaterial();

                byte [] keyValue = keyMat.getToken();
                byte [] pairedToken = keyMat.getPairedToken();

                try {
                    desedeKey = new DESedeKey(STRINGS[7], keyValue, pairedToken);
                }
                catch (InvalidKeyException ike) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[57], ike);
                        debug.exit(Debug.TYPE_FINE, className, STRINGS[57]);
                    }
                    throw new RuntimeException(STRINGS[69] + ike.getMessage(), ike);
                }
                finally {
                    // overwrite the raw key material
                    Arrays.fill(keyValue, (byte)0);
                    Arrays.fill(pairedToken, (byte)0);
                }

                // Now convert to labelled form if requested.
                if (labelled) {
                    try {
                        // The key is stored in the CKDS under the label and rebuilt from the
                        // returned entry. The paired external token is carried over from the
                        // unlabelled key, because the CKDS entry alone does not supply it.
                        desedeKey = DESedeKey.fromCkdsEntry(
                                SymmetricKeyUtils.storeInCkds(desedeKey, this.label),
                                desedeKey.getPairedExternalToken());
                    }
                    catch (InvalidKeyException cause) {
                        if (debug != null) {
                            debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[57], cause);
                            debug.exit(Debug.TYPE_FINE, className, STRINGS[57]);
                        }
                        throw new RuntimeException(STRINGS[5] + cause.getMessage(), cause);
                    }
                }

            }
            else {
                // Without a KEK, the token comes from a single hardware key-generate call.
                byte [] keyValue = generateKeyBytes();

                try {
                    desedeKey = new DESedeKey(STRINGS[7], keyValue);
                }
                catch (InvalidKeyException ike) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[57], ike);
                        debug.exit(Debug.TYPE_FINE, className, STRINGS[57]);
                    }
                    throw new RuntimeException(STRINGS[22] + ike.getMessage(), ike);
                }
                finally {
                    // overwrite the raw key material
                    Arrays.fill(keyValue, (byte)0);
                }

                // Now convert to labelled form if requested.
                if (labelled) {
                    try {
                        desedeKey = DESedeKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(desedeKey, this.label));
                    }
                    catch (Exception cause) {
                        if (debug != null) {
                            debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[57], cause);
                            debug.exit(Debug.TYPE_FINE, className, STRINGS[57]);
                        }
                        throw new RuntimeException(STRINGS[19] + this.label + STRINGS[29]
                                + cause.getMessage(), cause);
                    }
                }

            }

        }
        else {
            // generate a key using the random.
            if (null == random) {
                // The assignment is to the field, so the source created here is reused by later
                // calls. If the named algorithm or provider is not available, the platform default
                // SecureRandom is used instead.
                try {
                    random = java.security.SecureRandom.getInstance(STRINGS[44], STRINGS[67]);
                }
                catch (NoSuchAlgorithmException | NoSuchProviderException gse) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[57], gse);
                    }
                    // use the default instead.
                    random = new java.security.SecureRandom();
                }
            }
            // The result is always 24 bytes, that is, three 8-byte DES keys, for either size.
            byte [] keyBytes = new byte[24];

            // For 168, all 24 bytes are random and each 8-byte key gets odd parity, giving 3 × 56
            // = 168 key bits.
            if (keySize == 168) {
                // 3-key with all odd parity bits
                random.nextBytes(keyBytes);
                DESKeyGenerator.setOddParity(keyBytes, 0);
                DESKeyGenerator.setOddParity(keyBytes, 8);
                DESKeyGenerator.setOddParity(keyBytes, 16);
            }
            else if (keySize == 112) {
                // 2-key with all odd parity bits, the first key repeated as the third
                byte [] subkey = new byte[16];

                // For 112, 16 random bytes form K1 and K2. Bytes 0 to 15 are copied into positions
                // 0 to 15, then bytes 0 to 7 are copied again into positions 16 to 23, giving the
                // layout K1 K2 K1.
                random.nextBytes(subkey);
                DESKeyGenerator.setOddParity(subkey, 0);
                DESKeyGenerator.setOddParity(subkey, 8);

                System.arraycopy(subkey, 0, keyBytes, 0, subkey.length);
                System.arraycopy(subkey, 0, keyBytes, 16, 8);

                // The temporary subkey buffer is zeroed as soon as it has been copied.
                Arrays.fill(subkey, (byte)0x00);
            }
            else {
                // This guards any keySize outside the two supported values.
                throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[57],
                        new InvalidParameterException(STRINGS[42]));
            }

            try {
                desedeKey = new DESedeKey(keyBytes);
            }
            catch (InvalidKeyException ike) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[57], ike);
                    debug.exit(Debug.TYPE_FINE, className, STRINGS[57]);
                }
                // Only the message of the InvalidKeyException is kept; the cause is not attached.
                throw new RuntimeException(ike.getMessage());
            }
            finally {
                Arrays.fill(keyBytes, (byte)0x00);
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, STRINGS[57], desedeKey);
        }

        return desedeKey;
    }

    private byte [] generateKeyBytes() {
        BASE64Encoder enc = null;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, STRINGS[37]);
            enc = new BASE64Encoder();
        }

        // The hardware call reports its result through mutable native integer holders for the
        // return code, reason code and exit data length.
        HIKM keyMgr = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        // inputs
        byte [] exitData = new byte[0];
        byte [] kekId1 = new byte[64];
        byte [] kekId2 = new byte[64];
        byte [] keyForm = CharsetConstants.toBytes(STRINGS[59]);
        byte [] keyLength;
        // The key-length keyword follows the key size; any other size is rejected.
        if (keySize == 168) {
            keyLength = CharsetConstants.toBytes(STRINGS[47]);
        }
        else if (keySize == 112) {
            keyLength = CharsetConstants.toBytes(STRINGS[35]);
        }
        else {
            throw traceThrow(Debug.TYPE_PUBLIC, Debug.TYPE_FINE, STRINGS[37],
                    new InvalidParameterException(STRINGS[42]));
        }
        byte [] keyType2 = new byte[8];

        byte [] keyType1;
        byte [] generatedKeyId1;
        byte [] generatedKeyId2;

        // wrapped keys start from a prepared token, others from an empty buffer
        if (tokenWrappingMode != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
            keyType1 = CharsetConstants.toBytes(STRINGS[36]);
            generatedKeyId1 = SymmetricKeyUtils.createTokenTemplate(keySize, tokenWrappingMode);
            generatedKeyId2 = generatedKeyId1.clone();
        }
        else {
            keyType1 = CharsetConstants.toBytes(STRINGS[53]);
            generatedKeyId1 = new byte[64];
            generatedKeyId2 = generatedKeyId1.clone();
        }

        // enc is created only when debug is non-null, and every use of it sits inside the same
        // kind of guard.
        if (debug != null) {
            // Print inputs
            String exitDataE = enc.encodeBuffer(exitData);
            String kekId1E = enc.encodeBuffer(kekId1);
            String kekId2E = enc.encodeBuffer(kekId2);
            String keyFormE = enc.encodeBuffer(keyForm);
            String keyLengthE = enc.encodeBuffer(keyLength);
            String keyType1E = enc.encodeBuffer(keyType1);
            String keyType2E = enc.encodeBuffer(keyType2);
            String generatedKeyId1E = enc.encodeBuffer(generatedKeyId1);
            String generatedKeyId2E = enc.encodeBuffer(generatedKeyId2);

            String message = STRINGS[6] + exitDataLength.getValue() +
                STRINGS[32] + exitDataE +
                STRINGS[72] + kekId1E +
                STRINGS[64] + kekId2E +
                STRINGS[16] + keyFormE +
                STRINGS[55] + keyLengthE +
                STRINGS[71] + keyType1E +
                STRINGS[18] + keyType2E +
                STRINGS[63] + generatedKeyId1E +
                STRINGS[3] + generatedKeyId2E +
                "\n";

            debug.text(Debug.TYPE_FINEST, className, STRINGS[37], message);
        }

        try {
            // The call writes the new token into generatedKeyId1, which is the array this method
            // returns.
            keyMgr.CSNBKGNJ(returnCode,
                    reasonCode,
                    exitDataLength,
                    exitData,
                    keyForm,
                    keyLength,
                    keyType1,
                    keyType2,
                    kekId1,
                    kekId2,
                    generatedKeyId1,
                    generatedKeyId2
                   );
        }
        catch (IllegalArgumentException cause) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[37], cause);
                debug.exit(Debug.TYPE_FINE, className, STRINGS[37]);
            }
            // An IllegalArgumentException from the call is rethrown as a RuntimeException with the
            // cause's text appended.
            throw new RuntimeException(STRINGS[41] + cause);
        }

        if (debug != null) {
            debug.text(Debug.TYPE_FINE, className, STRINGS[37],
                    STRINGS[48] + returnCode.getValue() +
                    STRINGS[50] + reasonCode.getValue());
        }

        if (debug != null) {
            // Print outputs
            String exitDataE = enc.encodeBuffer(exitData);
            String kekId1E = enc.encodeBuffer(kekId1);
            String kekId2E = enc.encodeBuffer(kekId2);
            String generatedKeyId1E = enc.encodeBuffer(generatedKeyId1);
            String generatedKeyId2E = enc.encodeBuffer(generatedKeyId2);

            String message = STRINGS[66] + returnCode.getValue() +
                STRINGS[4] + reasonCode.getValue() +
                STRINGS[56] + exitDataLength.getValue() +
                STRINGS[32] + exitDataE +
                STRINGS[72] + kekId1E +
                STRINGS[64] + kekId2E +
                STRINGS[63] + generatedKeyId1E +
                STRINGS[3] + generatedKeyId2E +
                "\n";

            debug.text(Debug.TYPE_FINEST, className, STRINGS[37], message);
        }

        // Checks
        if ( 0 != returnCode.getValue() ) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, STRINGS[37],
                        STRINGS[46] + returnCode.getValue() + STRINGS[62] + reasonCode.getValue());
                debug.exit(Debug.TYPE_FINE, className, STRINGS[37]);
            }

            throw new JCECCARuntimeException(1, STRINGS[2],
                    STRINGS[65] + returnCode.getValue() + STRINGS[8] + reasonCode.getValue(),
                    returnCode.getValue(), reasonCode.getValue());
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, STRINGS[37], generatedKeyId1);
        }

        // Only the first generated buffer is returned.
        return generatedKeyId1;

    }


    // Builds the key material for a key generated under the key encrypting key.
    private final KeyBlob buildKeyMaterial() {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[49]);
        }

        String keyType1;
        String keyType2;

        // The two opex pairings use the same two key types in opposite order, so exporter/importer
        // and importer/exporter produce mirror-image pairs.
        if (SymmetricKeyConstants.KeyUsage.OPEX_EXPORTER_IMPORTER == keyUsage) {
            keyType1 = STRINGS[43];
            keyType2 = STRINGS[70];
        }
        else {
            keyType1 = STRINGS[70];
            keyType2 = STRINGS[43];
        }

        String keyForm = STRINGS[0];

        String keyLength;
        // Any size other than 112 gets the 168 keyword. Opex keys always reach here with 112,
        // because the init methods enforce it.
        if (keySize == 112) {
            keyLength = STRINGS[35];
        }
        else {
            keyLength = STRINGS[47];
        }

        byte [] kek1 = null;

        // the actual key to use for the subargument
        byte [] kek2 = key2KeyEncryptingKey.getEncoded();

        byte [] template1 = null;
        byte [] template2 = null;

        // Put the key in internal form if that is supported.
        if (CharsetConstants.isConversionRequired()
                && key2KeyEncryptingKey.getFormat().equals(STRINGS[11])) {
            kek2 = CharsetConstants.toInternalFormat(kek2);
        }

        // Enhanced wrapping or a no-CV KEK needs derived templates. In that case both key types
        // are replaced by a common keyword, because the templates now carry the type. The no-CV
        // rule applies to the first part only.
        if (tokenWrappingMode != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT || noCvKek) {

            // derive the key parts
            template1 = deriveKeyPart(keyType1, STRINGS[28], keyLength,
                    tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC, noCvKek);
            template2 = deriveKeyPart(keyType2, STRINGS[33],
                    keyLength, tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC, false);
            keyType1 = STRINGS[36];
            keyType2 = STRINGS[36];

        }

        KeyBlob keyMaterial =
            SymmetricKeyUtils.createKeyMaterial(
                    keyForm, keyLength, keyType1, keyType2,
                    kek1, kek2, template1, template2);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[49], keyMaterial);
        }

        return keyMaterial;
    }


    // derive a key part.
    private static final byte [] deriveKeyPart(String keyType, String ruleKeyword,
            String keyLength, boolean enhancedWrapping,
            boolean noCvKek) {
        if (debug != null) {
            Object [] args =  new Object [] {keyType,
                    ruleKeyword,
                    keyLength, Boolean.valueOf(enhancedWrapping),
                    Boolean.valueOf(noCvKek)};

            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[17], args);
        }

        // The rule count starts at 3 for the base keyword, the given rule keyword and the key
        // length, and each optional keyword adds one. For example, CBC wrapping with a no-CV KEK
        // gives 3 + 1 + 1 = 5, while ECB or default wrapping without no-CV stays at 3.
        int ruleCount = 3;
        String rule = STRINGS[40];
        rule = rule + ruleKeyword;
        rule = rule + keyLength;

        if (enhancedWrapping) {
            rule = rule + STRINGS[51];
            ++ruleCount;
        }

        if (noCvKek) {
            rule = rule + STRINGS[68];
            ++ruleCount;
        }

        // The rule entries are passed as one concatenated string, with ruleCount telling the
        // callee how many entries it holds.
        byte [] token = SymmetricKeyUtils.createDerivedKeyPart(keyType, ruleCount, rule);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[17], token);
        }

        return token;
    }


}
