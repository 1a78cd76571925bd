/*
 * Wraps DES and triple-length DES keys into key blocks and unwraps them again, using a
 * triple-length DES key-encrypting key and the native calls CSNBT31XJ, CSNBT31IJ and CSNBT31OJ on
 * a shared HIKM instance. The engineInit overloads check the mode, the key and an optional
 * CCAAlgorithmParameterSpec. They record the cipher state, the KEK, the key usage, the key type,
 * the label and any optional data blocks in instance fields, which engineWrap and engineUnwrap
 * later read, so an init must come first. Wrap builds optional data block by block, puts together
 * a rule array from the key usage and copies the returned key block. Unwrap turns the returned
 * token into a DESKey or DESedeKey and can store it in CKDS. Native exceptions surface as
 * RuntimeException, and nonzero return codes as JCECCARuntimeException.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * This class provides TR-31 key wrapping and unwrapping of DES and
 * triple-length DES keys, using a triple-length DES key as the key-encrypting
 * key.
 */

final public class DESedeTR31KeyWrap extends SymmetricKeyWrap {

    /**
     * The native library.
     */
    private static final HIKM nativeLibrary;

    /**
     * Exported key length passed for a single DES key
     */
    static final private int SINGLE_KEY_LENGTH = 16;

    /**
     * Exported key length passed for a triple-length DES key
     */
    static final private int DOUBLE_KEY_LENGTH = 32;

    /**
     * State of Cipher
     */
    private CipherState cipherState = CipherState.UNINITIALIZED;

    /**
     * key-encrypting key
     */
    private Key wrappingKey = null;

    /**
     * key type taken from the parameter spec
     */
    private SymmetricKeyConstants.KeyType keyType = DESedeTR31KeyWrap.DEFAULT_KEY_TYPE;

    /**
     * key label taken from the parameter spec
     */
    private String keyLabel = null;

    /**
     * Key usage
     */
    private SymmetricKeyConstants.KeyUsage keyUsage = null;

    /**
     * optional data blocks
     */
    private int optionalDataBlockCount = 0;
    /**
     * Caller-supplied blocks, kept only after every ID has passed the two-character check in
     * engineInit; each init resets this to an empty array so that it always agrees with
     * optionalDataBlockCount.
     */
    private TR31OptionalDataBlock[] optionalDataBlocks = null;
    /**
     * Optional data built during wrap, either by buildOptionalData or as an empty array when there
     * are no blocks; it is passed unchanged to CSNBT31XJ as the optional-data buffer.
     */
    private byte[] optionalData = null;
    /**
     * Length that seeds the optional-data length holder for CSNBT31XJ; init sets it to 0 and only
     * buildOptionalData changes it, so it stays 0 when no blocks were given.
     */
    private int optionalDataLength = 0;

    /**
     * Null when tracing is off; every trace call in this class is guarded by a null check, so no
     * trace strings or base64 encodings are built unless tracing is on.
     */
    private static Debug debug;
    private static String debugSource;
    /**
     * Created only when debug is non-null, at the start of wrap, unwrap or buildOptionalData, and
     * used only inside debug branches, so it may stay null when tracing is off.
     */
    private static BASE64Encoder encoder;
    /**
     * Table of message and name strings, filled once by the static initializer; code throughout
     * refers to fixed indices into it.
     */
    private static final String[] strings;

    /*
     * Decodes the string table.
     */
    static
    {
        // Holds 116 slots, enough for the highest index referenced (115); every slot starts as an
        // empty string, so an index that no chunk fills still yields a non-null value.
        final String[]  decoded = new String[116];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = '\u0016';
        // pos starts at -1 because each pass increments it before reading, which skips the single
        // length character that comes before every chunk after the first.
        int pos = -1;
        int key = 29;
        boolean lastBlob = false;
        while (true)
        {
            pos += 1;
            // A blob with no content ends the loop before any substring is taken.
            if (blob.isEmpty()) break;
            final char[]  chars = blob.substring(pos, pos + chunkLength).toCharArray();
            int ix = 0;
            do
            {
                int mask;
                // The mask cycles through seven values by the character's position in its chunk
                // and is combined with the per-blob key before being XORed into that character.
                switch (ix % 7)
                {
                    case 0:
                        mask = 216;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 175;
                        break;
                    case 5:
                        mask = 132;
                        break;
                    default:
                        mask = 172;
                        break;
                }
                chars[ix] = (char) (chars[ix] ^ (key ^ mask));
                ix += 1;
            } while (ix < chars.length);
            // Each processed chunk fills the next slot in order; interning keeps one shared
            // instance for each distinct value.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // After a chunk, the character at pos gives the next chunk's length; the increment at
            // the top of the loop then steps past that length character.
            if (pos < blobLength)
            {
                chunkLength = blob.charAt(pos);
                continue;
            }
            // Two blobs are handled in turn; after the first one ends, the second is set up with
            // its own key and starting chunk length, and lastBlob stops the loop once that one
            // ends too.
            if (lastBlob)
                break;
            blob = "";
            blobLength = blob.length();
            chunkLength = 'D';
            pos = -1;
            key = 193;
            lastBlob = true;
        }
        // The table is assigned before the debug lookup because that lookup and debugSource read
        // entries 69 and 17.
        strings = decoded;
        nativeLibrary = new HIKM();
        debug = Debug.getInstance(strings[69]);
        debugSource = strings[17];
        encoder = null;
    }

    /**
     * Constructor: fails with SecurityException when this class is not
     * verified by the provider.
     */
    public
    DESedeTR31KeyWrap()
    {
        super();

        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource, strings[35]);

        // The provider is initialized before the authorization query; a class that fails the check
        // gets a SecurityException, so no instance is produced.
        IBMJCECCA.ensureInitialized();
        if (!IBMJCECCA.isAuthorized(getClass()))
        {
            SecurityException  e =
                new SecurityException(strings[57]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[35], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[35]);
            }
            throw e;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[35]);

    }

    /**
     * This method is not supported by the cipher.
     * @throws UnsupportedOperationException
     */
    @Override
    protected int engineGetBlockSize()
    {
        // The exception object is created before tracing so that the same instance is logged and
        // then thrown; a key-wrap cipher exposes no block size.
        UnsupportedOperationException  e =
            new UnsupportedOperationException(strings[11]);
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[12]);
            debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[12], e);
            debug.exit(Debug.TYPE_FINE, debugSource, strings[12]);
        }
        throw e;
    }

    /**
     * Returns 64 when the cipher is in unwrap state, 9992 otherwise.
     */
    @Override
    protected int engineGetOutputSize(final int inputLen)
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource, strings[22], inputLen);

        // The sizes match the output buffers used later: unwrap writes into a 64-byte token buffer
        // (DOUBLE_KEY_LENGTH 32 × 2), and wrap writes into a 9992-byte key block buffer. inputLen
        // is ignored, and an uninitialized cipher also reports 9992.
        int size = (CipherState.UNWRAP == cipherState)? DOUBLE_KEY_LENGTH * 2 : 9992;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[22], size);
        return size;
    }

    /**
     * Ignores the key argument and returns the policy limit for the algorithm named by entry 66;
     * if the lookup throws NoSuchAlgorithmException, the result stays at 128.
     */
    @Override
    protected int engineGetKeySize(final java.security.Key key)
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource, strings[63], key);
        int keySize = 128;

        /*
         * Use the maximum key length allowed by the installed policy.
         */
        try {
        	// Under an unlimited JCE policy this returns Integer.MAX_VALUE, so callers may see
        	// that value rather than an actual DES key size.
        	keySize = Cipher.getMaxAllowedKeyLength(strings[66]);
		} catch (NoSuchAlgorithmException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[63], e);
		}

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[63], keySize);
        return keySize;
    }

    /**
     * Init without parameters: it validates, requires a DESedeKey KEK, chooses WRAP or UNWRAP, and
     * resets every parameter field to its default (OP_CIPHER usage, default key type, no label, no
     * optional blocks), so nothing from an earlier init carries over.
     */
    @Override
    protected void engineInit(int opmode, Key wrappingKey,
            java.security.SecureRandom sr) throws InvalidKeyException
    {
        if (debug != null)
        {
            Object[]  parms =
                new Object[] { opmode, wrappingKey, sr };
            debug.entry(Debug.TYPE_FINE, debugSource, strings[34], parms);
        }

        try {
            // Validation runs before the DESedeKey check, so a null key ends as a
            // NullPointerException and an encrypt or decrypt mode as
            // UnsupportedOperationException, not as InvalidKeyException.
            validateInitParams(opmode, wrappingKey, null);
        } catch (InvalidAlgorithmParameterException e) {
            /*
             * Won't happen, as null is passed for the AlgorithmParameterSpec.
             */
        }

        // Only a DESedeKey may be the KEK; engineWrap and engineUnwrap cast wrappingKey to
        // DESedeKey without checking and rely on this test.
        if (!(wrappingKey instanceof DESedeKey))
        {
            InvalidKeyException  e =
                new InvalidKeyException(strings[114]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[34], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[34]);
            }
            throw e;
        }

        // Only WRAP_MODE or UNWRAP_MODE gets past validateInitParams, so any mode other than wrap
        // here means unwrap.
        cipherState = (opmode == Cipher.WRAP_MODE)? 
                CipherState.WRAP : CipherState.UNWRAP;
        this.wrappingKey = wrappingKey;
        keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
        keyType = DEFAULT_KEY_TYPE;
        keyLabel = null;
        optionalDataBlockCount = 0;
        // A zero-length array rather than null keeps the array length equal to
        // optionalDataBlockCount.
        optionalDataBlocks = new TR31OptionalDataBlock[optionalDataBlockCount];
        optionalData = null;
        optionalDataLength = 0;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[34]);

    }

    /**
     * Init with a spec: it applies the same validation, KEK check and reset as the plain overload,
     * then overrides the defaults from a CCAAlgorithmParameterSpec when one is given; a null spec
     * leaves the defaults in place.
     */
    @Override
    protected void engineInit(
            final int opmode,
            final Key wrappingKey,
            final java.security.spec.AlgorithmParameterSpec params,
            final java.security.SecureRandom sr)
            throws java.security.InvalidKeyException,
            InvalidAlgorithmParameterException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource, strings[59],
                    new Object[] { opmode, wrappingKey, params, sr });

        // After this call params is either null or a CCAAlgorithmParameterSpec, so the cast
        // further down cannot throw ClassCastException.
        validateInitParams(opmode, wrappingKey, params);

        if (!(wrappingKey instanceof DESedeKey))
        {
            InvalidKeyException  e =
                new InvalidKeyException(strings[114]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[59], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[59]);
            }
            throw e;
        }

        /*
         * Set wrapping state and wrapping key and cipher state variables
         */
        cipherState = (opmode == Cipher.WRAP_MODE)? 
                CipherState.WRAP : CipherState.UNWRAP;
        this.wrappingKey = wrappingKey;
        // The reset comes before the spec is read, so any field the spec does not supply gets the
        // default rather than a value from an earlier init.
        keyType = DEFAULT_KEY_TYPE;
        keyLabel = null;
        keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
        optionalDataBlockCount = 0;
        optionalDataBlocks = new TR31OptionalDataBlock[optionalDataBlockCount];
        optionalData = null;
        optionalDataLength = 0;

        final CCAAlgorithmParameterSpec  ccaSpec =
                (CCAAlgorithmParameterSpec) params;

        /*
         * Update Key Type, Key Usage and optional data blocks with values from
         * the AlgorithmParameterSpec.
         */
        if (null != ccaSpec)
        {
            final byte  hwType = ccaSpec.getHwType();
            // The spec's hardware type is mapped to a key type, with the current default passed as
            // the second argument; if the result is CKDS, unwrap later stores the key under
            // keyLabel.
            keyType = SymmetricKeyConstants.KeyType.fromHwType(hwType, keyType);
            keyLabel = ccaSpec.getLabel();
            keyUsage = ccaSpec.getKeyUsage();
            // A spec without a usage falls back to OP_CIPHER, so keyUsage is non-null after every
            // init, which wrap and unwrap need because they call equals on it.
            if (null == keyUsage)
                keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
    
            final TR31OptionalDataBlock[]  userBlocks =
                    ccaSpec.getTR31OptionalDataBlocks();
            if (null != userBlocks)
            {
                optionalDataBlockCount = userBlocks.length;
    
                /*
                 * Reject any OptDataId that is not two characters long.
                 */
                final StringBuilder  bdr = new StringBuilder();
                int badIdCnt = 0;
                // Every block's ID is checked before any block is accepted, and all bad IDs go
                // into one message. A null ID counts as length 0 and is rejected. For example, IDs
                // "AB", "X", null make indices 1 and 2 bad and badIdCnt 2; each bad entry is the
                // ID, entry 46 and its index, with entry 96 placed between entries.
                for (int ix = 0; ix < optionalDataBlockCount; ix += 1)
                {
                    final String  optDataID = userBlocks[ix].getOptDataID();
                    int idLen = 0;
                    if (null != optDataID)
                        idLen = optDataID.length();
                    if (2 == idLen)
                        continue;
    
                    if (0 < badIdCnt)
                        bdr.append(strings[96]);
                    bdr.append(optDataID);
                    bdr.append(strings[46]);
                    bdr.append(ix);
                    bdr.append("");
                    badIdCnt += 1;
                }
                if (0 < badIdCnt)
                {
                    final String  opDataIdStr = bdr.toString();
                    InvalidParameterException  e = null;
                    // Entry 75 starts the message when more than one ID is bad and entry 83 when
                    // exactly one is; this code runs only when badIdCnt is at least 1, so e is
                    // always set before it is thrown.
                    if (1 < badIdCnt)
                        e = new InvalidParameterException(strings[75] 
                            + opDataIdStr);
                    else if (1 == badIdCnt)
                        e = new InvalidParameterException(strings[83] 
                                + opDataIdStr);
    
                    if (debug != null)
                    {
                        debug.exception(Debug.TYPE_PUBLIC, debugSource, 
                                strings[59], e);
                        debug.exit(Debug.TYPE_FINE, debugSource, strings[59]);
                    }
                    throw e;
                }
                // The caller's array is held by reference; buildOptionalData reads its IDs and
                // data at wrap time, not at init time.
                optionalDataBlocks = userBlocks;
            }
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[59]);
    }

    /**
     * Converts AlgorithmParameters into a CCAAlgorithmParameterSpec and delegates to the spec
     * overload; null params delegate with a null spec, which means the defaults.
     */
    @Override
    protected void engineInit(final int opmode,
            final Key wrappingKey, final AlgorithmParameters params,
            final java.security.SecureRandom sr) throws InvalidKeyException,
            InvalidAlgorithmParameterException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource, strings[31], new Object[] {
                    opmode, wrappingKey, params, sr });

        AlgorithmParameterSpec  specs = null;
        if (null != params)
        {
            try
            {
                // Parameters that cannot yield that spec class are rejected with
                // InvalidAlgorithmParameterException, with the original exception attached as its
                // cause.
                specs = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
            }
            catch (InvalidParameterSpecException e)
            {
                InvalidAlgorithmParameterException  ex =
                        new InvalidAlgorithmParameterException(strings[108],
                            e);
                if (null != debug)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, 
                            strings[31], ex);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[31]);
                }
                throw ex;
            }
        }

        /*
         * Call engineInit(int, Key, AlgorithmParameterSpec, SecureRandom) to
         * use the AlgorithmParameterSpec to set up the cipher state.
         */
        engineInit(opmode, wrappingKey, specs, sr);

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[31]);
    }

    /**
     * Checks the key, its format and the cipher state. It then picks the payload and the exported
     * length, builds the optional data and a four-element rule array, calls CSNBT31XJ, copies the
     * returned key block and turns a nonzero return code into JCECCARuntimeException.
     */
    @Override
    protected byte[] engineWrap(final Key keyToExport)
        throws InvalidKeyException
    {
        byte[] payload = null;

        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[115], keyToExport);
            // The encoder is created here so the traces before and after the native call can
            // base64-encode each buffer.
            encoder = new BASE64Encoder();
        }

        if (keyToExport == null)
        {
            NullPointerException  e =
                new NullPointerException(strings[88]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[115], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[115]);
            }
            throw e;
        }

        /*
         * Reject keys of the unsupported format.
         */
        if (keyToExport.getFormat().equals(strings[9]))
        {
            InvalidKeyException  e =
                new InvalidKeyException(strings[55]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[115], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[115]);
            }
            throw e;
        }

        // Wrapping requires an earlier init in WRAP_MODE; a cipher that was never initialized also
        // fails here, because cipherState starts as UNINITIALIZED.
        if (cipherState != CipherState.WRAP) {
            IllegalStateException  e =
                new IllegalStateException(strings[18]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[115], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[115]);
            }
            throw e;
        }

        /*
         * Ensure that payload token is the correct type.
         */
        int exportedKeyLength = 0;
        // A DES key is exported with length 16 and a DESede key with length 32. A key whose format
        // matches entry 26 is sent as label bytes formatted with entry 109 instead of its token;
        // the KEK is converted the same way below.
        if (keyToExport instanceof DESKey) {
            final DESKey desKey = (DESKey) keyToExport;
            exportedKeyLength = SINGLE_KEY_LENGTH;
            if (desKey.getFormat().equalsIgnoreCase(strings[26]))
            {
                final String  labelStr = desKey.getLabelString();
                final String  keyLabel = String.format(strings[109], labelStr);
                final byte[]  keyLabelBytes = CharsetConstants.toBytes(keyLabel);
                payload = keyLabelBytes;
            }
            else
                payload = desKey.getToken();
        }
        else if (keyToExport instanceof DESedeKey) {
            final DESedeKey desKey = (DESedeKey) keyToExport;
            exportedKeyLength = DOUBLE_KEY_LENGTH;
            if (desKey.getFormat().equalsIgnoreCase(strings[26]))
            {
                final String  labelStr = desKey.getLabelString();
                final String  keyLabel = String.format(strings[109], labelStr);
                final byte[]  keyLabelBytes = CharsetConstants.toBytes(keyLabel);
                payload = keyLabelBytes;
            }
            else
                payload = desKey.getToken();
        }
        else {
            InvalidKeyException  e =
                new InvalidKeyException(strings[76]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[115], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[115]);
            }
            throw e;
        }

        /*
         * Build the optional data when there are optional data blocks.
         */
        if (0 < optionalDataBlockCount)
            buildOptionalData();
        else
        	optionalData = new byte[0];

        // This holder is created after the optional data step, so it carries the length
        // buildOptionalData just computed, or 0 when there were no blocks.
        final hikmNativeInteger  optionalDataLengthHolder = 
                new hikmNativeInteger(optionalDataLength);
        // Return and reason codes start at 0 and are filled in by the native call; they are
        // checked only after the key block has been copied.
        final hikmNativeInteger  returnCodeHolder = new hikmNativeInteger(0);
        final hikmNativeInteger  reasonCodeHolder = new hikmNativeInteger(0);
        
        // No exit data is supplied: a zero-length buffer with a length of 0.
        byte[]              exitData = new byte[0];
        hikmNativeInteger   exitDataLengthHolder = new hikmNativeInteger(0);

        /*
         * Set wrappingRuleCount by counting items in the comma-separated
         * variable-sized wrapping rule structure.
         */
        int wrappingRuleCount = 0;
        // The rule array is built by joining elements while counting them, and the count, not the
        // byte length, goes to the native length holder. For OP_CIPHER the elements are 15, 6, 104
        // and 78, making 4; for OP_EXPORTER they are 15, 7, 32 and 78, making 4; for any other
        // usage they are 15, 7, 16 and 78, making 4.
        final StringBuilder  bdr = new StringBuilder();
        bdr.append(strings[15]);
        wrappingRuleCount += 1;

        // OP_CIPHER and OP_DATA share one pair of elements; every other usage gets entry 7 plus
        // either the exporter element or entry 16.
        if (keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_CIPHER) 
                || keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_DATA))
        {
            bdr.append(strings[6]);
            wrappingRuleCount += 1;
            bdr.append(strings[104]);
            wrappingRuleCount += 1;
        }
        else
        {
            bdr.append(strings[7]);
            wrappingRuleCount += 1;
            if (keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_EXPORTER))
            {
                bdr.append(strings[32]);
                wrappingRuleCount += 1;
            }
            else
            {
                bdr.append(strings[16]);
                wrappingRuleCount += 1;
            }
        }
        bdr.append(strings[78]);
        wrappingRuleCount += 1;
        final String  rule = bdr.toString();
        final byte[]  wrappingRule = CharsetConstants.toBytes(rule);
        final hikmNativeInteger  wrappingRuleArrayLengthHolder =
                new hikmNativeInteger(wrappingRuleCount);

        // The header value is the same fixed entry for every wrap, whatever the key or the usage.
        final byte[]  headerValue = CharsetConstants.toBytes(strings[54]);
        final hikmNativeInteger  exportedKeyLengthHolder =
                new hikmNativeInteger(exportedKeyLength);

        /*
         * Set export key token length and value.
         */
        byte[] keyTokenValue = payload;
        // The token length comes from the payload chosen above, so a label-form key passes the
        // byte length of its formatted label.
        hikmNativeInteger keyTokenValueLengthHolder =
                new hikmNativeInteger(keyTokenValue.length);

        /*
         * No data is passed for this input.
         */
        byte[] unwrapKekId = new byte[0];
        // No identifier is passed for an unwrap KEK; the buffer and its length are both empty.
        hikmNativeInteger unwrapKekLengthHolder = new hikmNativeInteger(
                unwrapKekId.length);

        // This cast cannot fail after either init, because both overloads reject any KEK that is
        // not a DESedeKey.
        DESedeKey DESedeKeyKEK = (DESedeKey) wrappingKey;
        byte[] keyTokenKEK;
        if (DESedeKeyKEK.getFormat().equalsIgnoreCase(strings[26]))
        {
            final String  labelStr = DESedeKeyKEK.getLabelString();
            final String  keyLabel = String.format(strings[109], labelStr);
            final byte[]  keyLabelBytes = CharsetConstants.toBytes(keyLabel);
            keyTokenKEK = keyLabelBytes;
        }
        else
            keyTokenKEK = DESedeKeyKEK.getToken();
        
        hikmNativeInteger wrappingKeyTokenLengthHolder = 
             new hikmNativeInteger(keyTokenKEK.length);

        // 9992 bytes matches engineGetOutputSize in wrap state; the length holder starts at that
        // capacity and the native call replaces it with the number of bytes used.
        final byte[]        keyBlock = new byte[9992];
        hikmNativeInteger   keyBlockLengthHolder =
                new hikmNativeInteger(keyBlock.length);

        // Traces every input parameter before the call, with buffers base64-encoded; om stands in
        // the trace for the empty unwrap KEK identifier.
        if (debug != null) {
            final String  rl = encoder.encodeBuffer(wrappingRule);
            final String  hv = encoder.encodeBuffer(headerValue);
            final String  p = encoder.encodeBuffer(payload);
            final String  om = strings[106];
            final String  kt = encoder.encodeBuffer(keyTokenKEK);
            final String  op;
            if (null != optionalData && 0 < optionalData.length)
                op = encoder.encodeBuffer(optionalData);
            else
                op = strings[106];

            final StringBuilder  sb = new StringBuilder();
            sb.append(strings[64]);
            sb.append(returnCodeHolder.getValue());
            sb.append(strings[36]);
            sb.append(reasonCodeHolder.getValue());

            sb.append(strings[44]);
            sb.append(wrappingRuleArrayLengthHolder.getValue());
            sb.append(strings[95]);
            sb.append(rl);
            sb.append(strings[5]);
            sb.append(hv);
            sb.append(strings[8]);
            sb.append(exportedKeyLengthHolder.getValue());
            sb.append(strings[92]);
            sb.append(keyTokenValueLengthHolder.getValue());
            sb.append(strings[89]);
            sb.append(p);
            sb.append(strings[112]);
            sb.append(unwrapKekLengthHolder.getValue());
            sb.append(strings[113]);
            sb.append(om);

            sb.append(strings[85]);
            sb.append(wrappingKeyTokenLengthHolder.getValue());

            sb.append(strings[82]);
            sb.append(kt);

            sb.append(strings[77]);
            sb.append(optionalDataLengthHolder.getValue());
            sb.append(strings[47]);
            sb.append(op);

            sb.append(strings[53]);
            sb.append(keyBlockLengthHolder.getValue());
            sb.append("\n");
            
            debug.text(Debug.TYPE_FINEST, debugSource, strings[115], sb.toString());
        }

        try {
            // The argument order is fixed by the CSNBT31XJ binding, with each length holder placed
            // just before the buffer it describes.
            nativeLibrary.CSNBT31XJ(returnCodeHolder, reasonCodeHolder,
                            exitDataLengthHolder,
                            exitData,
                            wrappingRuleArrayLengthHolder, 
                            wrappingRule,
                            headerValue,
                            exportedKeyLengthHolder,
                            keyTokenValueLengthHolder, 
                            keyTokenValue,
                            unwrapKekLengthHolder, 
                            unwrapKekId,
                            wrappingKeyTokenLengthHolder, 
                            keyTokenKEK, 
                            optionalDataLengthHolder, 
                            optionalData, 
                            keyBlockLengthHolder,
                            keyBlock 
                            );
        } catch (Exception e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[115], e);

            // Any exception from the native layer is rethrown as an unchecked RuntimeException
            // whose message ends with the cause's text; the cause itself is not chained.
            throw new RuntimeException(strings[56] + e);
        }
        if (debug != null)
            debug.text(
                    Debug.TYPE_FINE, 
                    debugSource,
                    strings[115],
                    new StringBuilder().append(strings[80]).append(returnCodeHolder.getValue())
                            .append(strings[81]).append(reasonCodeHolder.getValue())
                            .toString());

        // copy the returned bytes
        int resultLength = keyBlockLengthHolder.getValue();
        // The result is sized from the returned length and copied from the fixed buffer, so the
        // caller gets only the bytes used; for example, a reported length of 112 gives a 112-byte
        // array and the rest of the 9992-byte buffer is dropped.
        byte[] result = new byte[resultLength];
        for(int idx = 0; idx < resultLength; idx += 1) {
            result[idx] = keyBlock[idx];
        }

        if(null != debug) {
            String oop = strings[106];
            if(0 < exitDataLengthHolder.getValue()) {
                oop = encoder.encodeBuffer(exitData);
            }
            String wop = strings[106];
            if(0 < resultLength) {
                wop = encoder.encodeBuffer(result);
            }
            final StringBuilder  bldr = new StringBuilder();
            bldr.append(strings[60]);
            bldr.append(returnCodeHolder.getValue());
            bldr.append(strings[71]);
            bldr.append(reasonCodeHolder.getValue());
            bldr.append(strings[74]);
            bldr.append(exitDataLengthHolder.getValue());
            bldr.append(strings[61]);
            bldr.append(oop);
            bldr.append(strings[105]);
            bldr.append(resultLength);
            bldr.append(strings[10]);
            bldr.append(wop);
            bldr.append("\n");
            
            debug.text(Debug.TYPE_FINEST, debugSource, strings[115], 
                    bldr.toString());
        }

        // A nonzero return code becomes a JCECCARuntimeException that carries both codes, and the
        // copied result is not returned.
        if (returnCodeHolder.getValue() != 0) 
        {
            RuntimeException  e =
                    new JCECCARuntimeException(1, strings[14],
                        new StringBuilder(strings[23])
                                .append(returnCodeHolder.getValue()).append(strings[3])
                                .append(reasonCodeHolder.getValue()).toString(),
                        returnCodeHolder.getValue(), reasonCodeHolder.getValue());
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[115], e);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[115]);
            }
            throw e;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[115], result);

        return result;

    }

    /**
     * Checks the input, the algorithm name, the key type and the state. It then builds a rule
     * array from the key usage, calls CSNBT31IJ into a 64-byte token buffer, creates a DESKey or
     * DESedeKey from that buffer and, for the CKDS key type, stores the key under keyLabel.
     */
    @Override
    protected Key engineUnwrap(final byte[] wrappedKeyIn, 
            final String algorithm,
            final int wrappedKeyType) throws InvalidKeyException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[48], 
                    new Object[] { wrappedKeyIn, algorithm, wrappedKeyType });            
            encoder = new BASE64Encoder();
        }

        // The checks run in a fixed order (null, empty, algorithm name, key type, state), and each
        // one throws before any native work starts.
        if (wrappedKeyIn == null)
        {
            NullPointerException  e =
                new NullPointerException(strings[27]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[48], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[48]);
            }
            throw e;
        }

        if (0 == wrappedKeyIn.length)
        {
            InvalidKeyException  e =
                new InvalidKeyException(strings[68]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[48], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[48]);
            }
            throw e;
        }

        /*
         * Check the algorithm name against the supported names.
         */
        if (! strings[103].equalsIgnoreCase(algorithm)
            && ! strings[66].equalsIgnoreCase(algorithm)
            && ! strings[70].equalsIgnoreCase(algorithm)
            && ! strings[24].equalsIgnoreCase(algorithm)) 
        {
            // Four names are accepted regardless of case; entry 103 later selects a DESKey result,
            // and the other three select a DESedeKey.
            InvalidKeyException  e =
                new InvalidKeyException(strings[107]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[48], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[48]);
            }
            throw e;
        }

        /*
         * Wrapped key type must be Cipher.SECRET_KEY.
         */
        if (wrappedKeyType != Cipher.SECRET_KEY) 
        {
            InvalidKeyException  e =
                new InvalidKeyException(strings[99]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[48], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[48]);
            }
            throw e;
        }

        /*
         * Cipher state must be "unwrap".
         */
        if (cipherState != CipherState.UNWRAP) {
            // Unwrapping requires an earlier init in UNWRAP_MODE; a cipher initialized for wrap,
            // or never initialized, fails here.
            IllegalStateException  e =
                new IllegalStateException(strings[87]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[48], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[48]);
            }
            throw e;
        }

        /*
         * 
         * Initialize native variables
         * 
         */
        hikmNativeInteger returnCodeHolder = new hikmNativeInteger(0);
        hikmNativeInteger reasonCodeHolder = new hikmNativeInteger(0);

        byte[] exitData = new byte[0];
        hikmNativeInteger exitDataLengthHolder = new hikmNativeInteger(
                0);

        /*
         * Set inRuleArrayCount by counting rule elements in the comma-separated
         * syntax.
         */
        int inRuleArrayCount = 0;
        // The rule always starts with entry 67; OP_EXPORTER adds entry 21 and OP_IMPORTER adds
        // entry 111, making 2 elements, while OP_CIPHER or OP_DATA leave a count of 1.
        StringBuilder bdr = new StringBuilder();
        bdr.append(strings[67]);
        inRuleArrayCount += 1;

        if (keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_EXPORTER)) {
            bdr.append(strings[21]);
            inRuleArrayCount += 1;
        } else if (keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_IMPORTER)){
            bdr.append(strings[111]);
            inRuleArrayCount += 1;
        }
        String rule = bdr.toString();
        byte[] wrappingRuleArray = CharsetConstants.toBytes(rule);
        hikmNativeInteger wrappingRuleArrayLengthHolder =
                new hikmNativeInteger(inRuleArrayCount);

        /*
         * Set wrapped key and wrapped key length variables.
         */
        byte[] wrappedKey = wrappedKeyIn;
        // The caller's array is passed as it is, with its full length as the wrapped key length.
        hikmNativeInteger wrappedKeyLengthHolder =
                new hikmNativeInteger(wrappedKey.length);

        /*
         * Set the key-encrypting key token.
         */
        DESedeKey DESedeKeyKEK = (DESedeKey) wrappingKey;
        // The KEK is converted exactly as in wrap: label-form keys become formatted label bytes,
        // and other keys give their token.
        byte[] keyTokenKEK;
        if (DESedeKeyKEK.getFormat().equalsIgnoreCase(strings[26]))
        {
            final String  labelStr = DESedeKeyKEK.getLabelString();
            final String  keyLabel = String.format(strings[109], labelStr);
            final byte[]  keyLabelBytes = CharsetConstants.toBytes(keyLabel);
            keyTokenKEK = keyLabelBytes;
        }
        else
            keyTokenKEK = DESedeKeyKEK.getToken();
        hikmNativeInteger wrappingKeyTokenLengthHolder = new hikmNativeInteger(
                keyTokenKEK.length);

        // No wrap KEK identifier is passed; the buffer and its length are both empty.
        byte[] wrapKekId = new byte[0];
        hikmNativeInteger wrapKekLengthHolder = new hikmNativeInteger(
                wrapKekId.length);

        // 64 bytes matches what engineGetOutputSize reports in unwrap state; the holder starts at
        // that capacity.
        byte[] outDecryptedKeyToken = new byte[64];
        hikmNativeInteger decryptedKeyTokenLengthHolder = new hikmNativeInteger(
                outDecryptedKeyToken.length);

        // These three output holders start at 0 and are only written to the trace after the call;
        // nothing else reads them.
        hikmNativeInteger optionalBlockCountHolder = new hikmNativeInteger(
                0);
        hikmNativeInteger cvSourceHolder = new hikmNativeInteger(
                0);
        hikmNativeInteger protectionMethodHolder = new hikmNativeInteger(
                0);

        // Traces the inputs before the call; ot shows the output buffer while it is still all
        // zero.
        if (debug != null) {
            final String  rl = encoder.encodeBuffer(wrappingRuleArray);
            final String  kt = encoder.encodeBuffer(keyTokenKEK);
            final String  op = strings[106];
            final String  p = encoder.encodeBuffer(wrappedKeyIn);
            final String  ot = encoder.encodeBuffer(outDecryptedKeyToken);

            final StringBuilder  bldr = new StringBuilder();

            bldr.append(strings[98]);
            bldr.append(returnCodeHolder.getValue());
            bldr.append(strings[36]);
            bldr.append(reasonCodeHolder.getValue());

            bldr.append(strings[44]);
            bldr.append(wrappingRuleArrayLengthHolder.getValue());
            bldr.append(strings[95]);
            bldr.append(rl);
            
            bldr.append(strings[53]);
            bldr.append(wrappedKeyLengthHolder.getValue());
            bldr.append(strings[52]);
            bldr.append(p);
            
            bldr.append(strings[112]);
            bldr.append(wrappingKeyTokenLengthHolder.getValue());
            bldr.append(strings[13]);
            bldr.append(kt);

            bldr.append(strings[85]);
            bldr.append(wrapKekLengthHolder.getValue());
            bldr.append(strings[100]);
            bldr.append(op);

            bldr.append(strings[0]);
            bldr.append(decryptedKeyTokenLengthHolder.getValue());
            bldr.append(strings[38]);
            bldr.append(ot);
            bldr.append("\n");

            debug.text(Debug.TYPE_FINEST, debugSource, strings[48], bldr.toString());
        }

        try {
            nativeLibrary.CSNBT31IJ(
            		returnCodeHolder, 
            		reasonCodeHolder,
                    exitDataLengthHolder, 
                    exitData, 
                    wrappingRuleArrayLengthHolder,
                    wrappingRuleArray, 
                    wrappedKeyLengthHolder, 
                    wrappedKey, 
                    wrappingKeyTokenLengthHolder, 
                    keyTokenKEK, 
                    wrapKekLengthHolder,
                    wrapKekId, 
                    decryptedKeyTokenLengthHolder, 
                    outDecryptedKeyToken,
                    optionalBlockCountHolder,
                    cvSourceHolder,
                    protectionMethodHolder
            );
        } catch (Exception e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[48], e);

            // As in wrap, a native exception becomes a RuntimeException with the cause's text
            // appended to the message.
            throw new RuntimeException(strings[79] + e);
        }
        if (debug != null)
            debug.text(
                    Debug.TYPE_FINE,
                    debugSource,
                    strings[48],
                    new StringBuilder().append(strings[73]).append(returnCodeHolder.getValue())
                            .append(strings[81]).append(reasonCodeHolder.getValue())
                            .toString());

        if (debug != null) {
            String  oop = strings[106];

            int dkl = exitDataLengthHolder.getValue();
            if(0 < dkl) {
                oop = encoder.encodeBuffer(exitData);
            }
            
            int wol = decryptedKeyTokenLengthHolder.getValue();
            String  wop = strings[106];

            if(0 < wol) {
                wop = encoder.encodeBuffer(outDecryptedKeyToken);
            }
            
            final StringBuilder  bldr = new StringBuilder();
            bldr.append(strings[41]);
            bldr.append(returnCodeHolder.getValue());
            bldr.append(strings[71]);
            bldr.append(reasonCodeHolder.getValue());

            bldr.append(strings[74]);
            bldr.append(exitDataLengthHolder.getValue());
            bldr.append(strings[61]);
            bldr.append(oop);
            
            bldr.append(strings[86]);
            bldr.append(decryptedKeyTokenLengthHolder.getValue());
            bldr.append(strings[90]);
            bldr.append(wop);

            bldr.append(strings[97]);
            bldr.append(optionalBlockCountHolder.getValue());
            bldr.append(strings[101]);
            bldr.append(cvSourceHolder.getValue());
            bldr.append(strings[28]);
            bldr.append(protectionMethodHolder.getValue());
            bldr.append("\n");

            debug.text(Debug.TYPE_FINEST, debugSource, strings[48], bldr.toString());
        }
        
        /*
         * When return code is non-zero, throw JCECCARuntimeException.
         */
        if (returnCodeHolder.getValue() != 0) {
            // A nonzero return code stops the method before any key object is created, and both
            // codes go into the exception.
            RuntimeException  e =
                new JCECCARuntimeException(1, strings[33],
                new StringBuilder(strings[37]).append(returnCodeHolder.getValue()).append(strings[3])
                        .append(reasonCodeHolder.getValue()).toString(),
                 returnCodeHolder.getValue(), reasonCodeHolder.getValue());
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[48], e);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[48]);
            }
            throw e;
        }

        // Both key classes are built from the whole 64-byte token buffer, with entry 19 as the
        // first constructor argument.
        SecretKey unwrappedKey = null;
        if (strings[103].equalsIgnoreCase(algorithm)) {
            try {
                unwrappedKey = new DESKey(strings[19],
                        outDecryptedKeyToken);

                // With the CKDS key type from the spec, the new key is stored under keyLabel and
                // replaced by a key built from the returned CKDS entry.
                if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
                    unwrappedKey = DESKey.fromCkdsEntry(
                        SymmetricKeyUtils.storeInCkds(unwrappedKey, keyLabel));
                }
            } finally {
                // The finally block zeroes the token buffer whether construction and CKDS storage
                // succeed or throw.
                Arrays.fill(outDecryptedKeyToken, (byte) 0);
            }

        } else {
            try {
                unwrappedKey = new DESedeKey(strings[19], outDecryptedKeyToken);

                if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
                    unwrappedKey = DESedeKey.fromCkdsEntry(
                        SymmetricKeyUtils.storeInCkds(unwrappedKey, keyLabel));
                }
            } finally {
                // Same zeroing for the DESede path, whether the constructor or the CKDS storage
                // throws.
                Arrays.fill(outDecryptedKeyToken, (byte) 0);
            }
        }
        
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[48], unwrappedKey);

        return unwrappedKey;
    }

    /**
     * Checks, in order: mode, null key, key format, spec class, no-CV KEK flag, key usage and, for
     * unwrap only, a CLEAR key type; each failure throws at once, so later checks assume the
     * earlier ones passed.
     */
    private void validateInitParams(final int opmode,
        final Key wrappingKey, final AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugSource, strings[91]);

        // Encrypt and decrypt are refused outright; any other mode that is neither wrap nor unwrap
        // gets an InvalidParameterException whose message ends with the mode number, for example
        // 7.
        if (opmode == Cipher.ENCRYPT_MODE 
            || opmode == Cipher.DECRYPT_MODE) 
        {
            UnsupportedOperationException  e =
                new UnsupportedOperationException(strings[40]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[91], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
            }
            throw e;
        } 
        else if (opmode != Cipher.WRAP_MODE 
                && opmode != Cipher.UNWRAP_MODE) 
        {
            IllegalArgumentException  e =
                new InvalidParameterException(strings[49] + opmode);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[91], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
            }
            throw e;
        }

        /*
         * Wrapping key must not be null.
         */
        if (wrappingKey == null) 
        {
            // The null test must come before the format test below, which calls getFormat on the
            // key.
            NullPointerException  e =
                new NullPointerException(strings[62]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[91], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
            }
            throw e;
        }

        /*
         * Reject wrapping keys of the unsupported format.
         */
        if (wrappingKey.getFormat().equals(strings[9])) 
        {
            // The same format (entry 9) is refused for the key to export in engineWrap.
            InvalidKeyException  e =
                new InvalidKeyException(strings[30]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[91], e);
                debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
            }
            throw e;
        }

        /*
         * Reject an AlgorithmParameterSpec that is not a
         * CCAAlgorithmParameterSpec.
         */
        if (null != params)
        {
            // Any spec other than CCAAlgorithmParameterSpec is refused here, so engineInit can
            // cast params without a type check.
            if (! (params instanceof CCAAlgorithmParameterSpec)) 
            {
                InvalidAlgorithmParameterException  e =
                    new InvalidAlgorithmParameterException(strings[42]);
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, 
                            strings[91], e);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
                }
                throw e;
            }

            /*
             * Prohibit no_cv_keks.
             */
            final CCAAlgorithmParameterSpec  ccaSpec = 
                    (CCAAlgorithmParameterSpec) params;
            // A spec that asks for a no-CV KEK is refused in both wrap and unwrap mode.
            if (ccaSpec.getNoCvKEK())
            {
                IllegalArgumentException  e =
                        new InvalidParameterException(strings[84]);
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, 
                            strings[91], e);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
                }
                throw e;
            }

            /*
             * Ensure input key usage is valid
             */
            final SymmetricKeyConstants.KeyUsage  keyUsage = ccaSpec.getKeyUsage();
            // A null usage is allowed because engineInit replaces it with OP_CIPHER; a non-null
            // usage must be in the allowed set.
            if (keyUsage != null
                    && !SymmetricKeyConstants.KeyUsage.getAllowedUsages().contains(keyUsage))
            {
                IllegalArgumentException  e =
                        new InvalidParameterException(strings[94]);
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, 
                            strings[91], e);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
                }
                throw e;
            }

            /*
             * Prohibit the CLEAR key type when unwrapping.
             */
            if (opmode == Cipher.UNWRAP_MODE 
                    && SymmetricKeyConstants.KeyType.fromHwType(ccaSpec.getHwType(), null) 
                        == SymmetricKeyConstants.KeyType.CLEAR) 
            {
                // fromHwType is called with null as the fallback, so only a hardware type that
                // maps to CLEAR matches; the CLEAR type is still accepted for wrap.
                InvalidAlgorithmParameterException  e =
                    new InvalidAlgorithmParameterException(strings[2]);
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, 
                            strings[91], e);
                    debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
                }
                throw e;
            }
        }
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[91]);
    }

    /**
     * Calls CSNBT31OJ once for each stored block, in array order. The same output buffer, capacity
     * holder, used-length holder and block-count holder are passed to every call, so each call
     * sees them as the previous call left them. Only after all blocks succeed is the used prefix
     * copied into optionalData and optionalDataLength.
     */
    private void buildOptionalData()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[72]);
            encoder = new BASE64Encoder();
        }

        // The capacity of 9992 bytes equals the wrap key block buffer; the capacity holder below
        // is set to this length.
        final byte[] optionalDataOutput = new byte[9992];
        hikmNativeInteger wrappingRuleParamLen = new hikmNativeInteger(0);
        byte[] wrappingRuleParam = new byte[0];
        byte[] exitData = new byte[0];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger optionalDataOutputLen = new hikmNativeInteger(optionalDataOutput.length);
        hikmNativeInteger optionalBlockCount = new hikmNativeInteger(0);
        // The used-length holder starts at 0 before the first block and is not reset between
        // blocks; its value after the last call sets the result length.
        hikmNativeInteger optionalDataOutLen = new hikmNativeInteger(0);
        
        int optionalDataBlockIx = 0;
        
        while (optionalDataBlockIx < optionalDataBlockCount)
        {
            // Return and reason codes are fresh for each block, so a code from one block cannot be
            // mistaken for another's.
            hikmNativeInteger    returnCodeHolder =
                    new hikmNativeInteger(0);
            hikmNativeInteger    reasonCodeHolder =
                    new hikmNativeInteger(0);

            // The ID and data are converted for each block when it is used; IDs were already
            // checked to be two characters at init.
            byte[] optDataIdBytes = 
                    CharsetConstants.toBytes(optionalDataBlocks[optionalDataBlockIx].getOptDataID());

            byte[] optDataBytes = CharsetConstants.toBytes(optionalDataBlocks[optionalDataBlockIx]
                            .getOptData());

            hikmNativeInteger optDataLengthHolder = new hikmNativeInteger(
                    optDataBytes.length);

            /*
             * Log the call to CSNBT31OJ
             */
            if (debug != null)
            {
                final String  ontIn;
                if (null != wrappingRuleParam)
                    ontIn = encoder.encodeBuffer(wrappingRuleParam);
                else
                    ontIn = strings[106];
                String sOptionalDataOut = strings[106];
                // The trace shows only the used prefix of the output buffer, according to the
                // current used-length value.
                int optionalDataOutputLength = optionalDataOutLen.getValue();
                if (0 < optionalDataOutputLength)
                {
                    final byte[]  optionalDataOutPrint =
                            new byte[optionalDataOutputLength];
                    for (int inx =0; inx < optionalDataOutputLength; ++inx)
                        optionalDataOutPrint[inx] = optionalDataOutput[inx];
                    sOptionalDataOut = encoder.encodeBuffer(optionalDataOutPrint);
                }
                final String  idIn;
                if (null != optDataIdBytes)
                    idIn = encoder.encodeBuffer(optDataIdBytes);
                else
                    idIn = strings[106];
                final String  odIn;
                if (null != optDataBytes)
                    odIn = encoder.encodeBuffer(optDataBytes);
                else
                    odIn = strings[106];

                final StringBuilder  bd = new StringBuilder();
                
                bd.append(strings[43]);
                bd.append(returnCodeHolder.getValue());

                bd.append(strings[36]);
                bd.append(reasonCodeHolder.getValue());

                bd.append(strings[44]);
                bd.append(wrappingRuleParamLen.getValue());
                bd.append(strings[95]);
                bd.append(ontIn);

                bd.append(strings[102]);
                bd.append(optionalDataOutputLen.getValue());
                bd.append(strings[25]);
                bd.append(optionalBlockCount.getValue());

                bd.append(strings[1]);
                bd.append(optionalDataOutLen.getValue());
                bd.append(strings[39]);
                bd.append(sOptionalDataOut);

                bd.append(strings[50]);
                bd.append(idIn);
                bd.append(strings[20]);
                bd.append(optDataLengthHolder.getValue());
                bd.append(strings[4]);
                bd.append(odIn);
                bd.append("\n");
                
                debug.text(Debug.TYPE_FINEST, debugSource, strings[72], bd.toString());
            }
            
            try {
                nativeLibrary.CSNBT31OJ(
                        returnCodeHolder,
                        reasonCodeHolder,
                        exitDataLength,
                        exitData,
                        wrappingRuleParamLen,
                        wrappingRuleParam, 
                        optionalDataOutputLen, 
                        optionalDataOutLen,
                        optionalDataOutput, 
                        optionalBlockCount,
                        optDataIdBytes, 
                        optDataLengthHolder, 
                        optDataBytes
                    );
            }
            catch(Exception e)
            {
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, debugSource, strings[72],
                            new StringBuilder().append(strings[51]).append(optionalDataBlockIx)
                                    .toString());
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[72], e);
                }

                // The failing block's index is written to the trace but not added to the exception
                // message.
                throw new RuntimeException(strings[45] + e);
            }

            if (debug != null) {
                debug.text(
                        Debug.TYPE_FINE,
                        debugSource,
                        strings[72],
                        new StringBuilder().append(strings[29])
                                .append(returnCodeHolder.getValue())
                                .append(strings[81]).append(reasonCodeHolder.getValue()).toString());
            }

            if(null != debug) {
                String oop = strings[106];
                int dkl = optionalDataOutLen.getValue();
                if(0 < dkl) {
                    byte[] optionalDataOutPrint = new byte[dkl];
                    for(int ix = 0; ix < dkl; ix += 1) {
                        optionalDataOutPrint[ix] = optionalDataOutput[ix];
                    }
                    oop = encoder.encodeBuffer(optionalDataOutPrint);
                }
                final StringBuilder  bldr = new StringBuilder();
                bldr.append(strings[110]);
                bldr.append(returnCodeHolder.getValue());
                bldr.append(strings[36]);
                bldr.append(reasonCodeHolder.getValue());

                bldr.append(strings[102]);
                bldr.append(optionalDataOutputLen.getValue());
                bldr.append(strings[25]);
                bldr.append(optionalBlockCount.getValue());

                bldr.append(strings[1]);
                bldr.append(optionalDataOutLen.getValue());
                bldr.append(strings[39]);
                bldr.append(oop);
                bldr.append("\n");

                debug.text(Debug.TYPE_FINEST, debugSource, strings[72], bldr.toString());
            }
            
            // A nonzero code raises an exception whose message names the failing block's index
            // after entry 65; earlier blocks' output is dropped, because optionalData is assigned
            // only after the loop.
            if (returnCodeHolder.getValue() != 0) {
                RuntimeException  e =
                    new JCECCARuntimeException(1, strings[58],
                    new StringBuilder(strings[93]).append(returnCodeHolder.getValue())
                            .append(strings[3]).append(reasonCodeHolder.getValue())
                            .append(strings[65])
                            .append(optionalDataBlockIx).toString(),
                     returnCodeHolder.getValue(), reasonCodeHolder.getValue());
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[72], e);
                    debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[72]);
                }
                throw e;
            }

            optionalDataBlockIx += 1;
        }

        // The final used length sets both optionalDataLength and the size of the copy; for
        // example, a last reported length of 40 makes optionalData 40 bytes long.
        optionalDataLength = optionalDataOutLen.getValue();
        optionalData = new byte[optionalDataLength];
        for (int ix = 0; ix < optionalDataLength; ix += 1)
            optionalData[ix] = optionalDataOutput[ix];
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugSource, strings[72]);
    }
}
