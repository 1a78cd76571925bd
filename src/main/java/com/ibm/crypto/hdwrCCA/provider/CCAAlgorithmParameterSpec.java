package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;

/**
 * Algorithm parameters for the CCA hardware provider: key size, hardware
 * type, key token label, token wrapping mode, OAEP parameters, TR31 optional
 * data blocks, key usage and key encrypting key.
 */
public class CCAAlgorithmParameterSpec
    implements AlgorithmParameterSpec {

    /** hardware type */
    public static final byte CKDS = (byte) 0;

    /** hardware type */
    public static final byte PROTECTED = (byte) 1;

    /** hardware type */
    public static final byte CLEAR = (byte) 2;

    /** token wrapping mode. */
    public static final byte WRAPPING_MODE_DEFAULT = (byte) 10;

    /** token wrapping mode */
    public static final byte WRAPPING_MODE_ECB = (byte) 11;

    /** token wrapping mode */
    public static final byte WRAPPING_MODE_CBC = (byte) 12;

     // ******************************************************************
    // Data
    // ******************************************************************

    /** tracing */
    private static Debug debug = null;

    private static String debugSource = null;

    /** key size */
    private int keySize = 0;

    /** hardware CCA type */
    private byte hwType = PROTECTED;

    /** key token label */
    private String label = null;

    /** tokenWrappingMode */
    private byte tokenWrappingMode = WRAPPING_MODE_DEFAULT;

    private boolean noCvKEK = false;

    /**
    * TR31 optional data blocks.
    * @see TR31OptionalDataBlock
    */
    TR31OptionalDataBlock[] tr31OptionalDataBlocks = null;

    /** key usage */
    private SymmetricKeyConstants.KeyUsage keyUsage = null;

    /** Key encrypting key */
    private SecretKey key2KeyEncryptingKey = null;

    private static final String[] lookupStrings;
    static {
        String[] strTab = new String[37];
        java.util.Arrays.fill(strTab, "");
        int count = 0;
        String encoded = "";
        int encodedLen = ""
                .length();
        char chunkLen = '\u0014';
        int pos = -1;
        decode:
        while (true) {
            int key = 108;
            pos++;
            if (encoded.isEmpty()) break;
            String chunk = encoded.substring(pos, pos + chunkLen);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int idx = 0;
                // xor each character with the key and a rotating 7-value mask
                do {
                    int mask;
                    switch (idx % 7) {
                        case 0:
                            mask = 220;
                            break;
                        case 1:
                            mask = 181;
                            break;
                        case 2:
                            mask = 136;
                            break;
                        case 3:
                            mask = 151;
                            break;
                        case 4:
                            mask = 251;
                            break;
                        case 5:
                            mask = 18;
                            break;
                        default:
                            mask = 53;
                            break;
                    }
                    chars[idx] = (char) (chars[idx] ^ (key ^ mask));
                    idx++;
                } while (idx < chars.length);
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        strTab[count++] = decoded;
                        if ((pos += chunkLen) < encodedLen) {
                            chunkLen = encoded.charAt(pos);
                            break;
                        }
                        break decode;
                    default:
                        strTab[count++] = decoded;
                        if ((pos += chunkLen) < encodedLen) {
                            chunkLen = encoded.charAt(pos);
                            continue decode;
                        }
                        encoded = "";
                        encodedLen = ""
                                .length();
                        chunkLen = '\u0004';
                        pos = -1;
                        break;
                }
                key = 214;
                pos++;
                if (encoded.isEmpty()) break decode;
                chunk = encoded.substring(pos, pos + chunkLen);
                stage = 0;
            }
        }
        lookupStrings = strTab;
        debug = Debug.getInstance(lookupStrings[22]);
        debugSource = lookupStrings[24];
    }

    ////////////////////////////////////////////////////////////////////////
    // Constructors ////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    public CCAAlgorithmParameterSpec() {
        noCvKEK = false;
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31]);
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31]);
        }
    }

    public CCAAlgorithmParameterSpec(int keySize) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,
                    debugSource, lookupStrings[31],
                    new Integer(keySize));
        }

        setKeySize(keySize);
        noCvKEK = false;

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31]);
        }

    } // CCAAlgorithmParameterSpec(int keySize)

    public CCAAlgorithmParameterSpec(byte hwType) {

        if (debug != null) {
            String hwTypeName = hwTypeName(hwType);
            debug.entry(Debug.TYPE_PUBLIC,
                        debugSource, lookupStrings[31],
                        hwType + lookupStrings[26] + hwTypeName);
        }

        setHwType(hwType);
        noCvKEK = false;
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31]);
        }

    } // CCAAlgorithmParameterSpec(byte hwType)

    public CCAAlgorithmParameterSpec(int keySize, byte hwType) {

        if (debug != null) {
            String hwTypeName = hwTypeName(hwType);
            debug.entry(Debug.TYPE_PUBLIC,
                        debugSource, lookupStrings[31],
                        Integer.valueOf(keySize),
                        hwType + lookupStrings[26] + hwTypeName);
        }

        setKeySize(keySize);
        setHwType(hwType);
        noCvKEK = false;

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31]);
        }

    } // CCAAlgorithmParameterSpec(int keySize, byte hwType)

    public CCAAlgorithmParameterSpec(int keySize, byte hwType, String label) {

        if (debug != null) {
            String hwTypeName = hwTypeName(hwType);
            debug.entry(Debug.TYPE_PUBLIC,
                        debugSource, lookupStrings[31],
                        new Object[] {
                            Integer.valueOf(keySize),
                            hwType + lookupStrings[26] + hwTypeName,
                            label });
        }

        setKeySize(keySize);
        setHwType(hwType);
        setLabel(label);
        noCvKEK = false;

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31]);
        }

    } // CCAAlgorithmParameterSpec(int keySize, byte hwType, String label)

    public CCAAlgorithmParameterSpec(byte hwType, String label) {

        if (debug != null) {
            String hwTypeName = hwTypeName(hwType);
            debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31],
                    hwType + lookupStrings[26] + hwTypeName,
                    label);
        }

        setHwType(hwType);
        setLabel(label);
        noCvKEK = false;

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31]);
        }

    } // CCAAlgorithmParameterSpec(byte hwType, String label)

    public CCAAlgorithmParameterSpec(
        int keySize,
        byte hwType,
        String label,
        byte tokenWrappingMode
    ) {

        if (debug != null) {
            String hwTypeName = hwTypeName(hwType);
            String tokenWrappingModeName = wrappingModeName(tokenWrappingMode);
            debug.entry(Debug.TYPE_PUBLIC,
                        debugSource, lookupStrings[31],
                        new Object[] {
                            Integer.valueOf(keySize),
                            (hwType + lookupStrings[26] + hwTypeName),
                            label,
                            (tokenWrappingMode + lookupStrings[26]
                                + tokenWrappingModeName)
                        });
        }

        setKeySize(keySize);
        setLabel(label);
        setHwType(hwType);
        setTokenWrappingMode(tokenWrappingMode);
        noCvKEK = false;

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[31]);
        }

    } // CCAAlgorithmParameterSpec(int keySize, byte hwType, String label, byte tokenWrappingMode)

    ////////////////////////////////////////////////////////////////////////
    // Methods /////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    /**
     * Get the key size
     *
     * @return key size
     */
    public int getKeySize() {
          if (debug != null) {
              debug.exit(Debug.TYPE_PUBLIC, debugSource,
                      lookupStrings[18], this.keySize);
          }

        return this.keySize;

    } // getKeySize()

    /**
     * Set the key size
     *
     * @param newSize int the new key size
     */
    public void setKeySize(int newSize) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,
                        debugSource, lookupStrings[14],
                        Integer.valueOf(newSize));
        }

        this.keySize = newSize;

    } // setKeySize(int newSize)

    /**
     * Get the hardware CCA type
     *
     * @return hw type
     */
    public byte getHwType() {

        if (debug != null) {
            String hwTypeName = hwTypeName(hwType);
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[21],
                       (hwType + lookupStrings[26] + hwTypeName));
        }

        return this.hwType;

    } // getHwType()

    /**
     * Set the hardware CCA type
     *
     * @param newType The new hw type.
     */
    public void setHwType(byte newType) {

        if (debug != null) {
            String hwTypeName = hwTypeName(newType);
            debug.entry(Debug.TYPE_PUBLIC,
                        debugSource, lookupStrings[9],
                        (newType + lookupStrings[26] + hwTypeName));
        }

        if ((newType != PROTECTED)
            && (newType != CKDS)
            && (newType != CLEAR)) {

            InvalidParameterException ipe =
                new InvalidParameterException(lookupStrings[15]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,
                                debugSource, lookupStrings[9], ipe);
            }
            throw ipe;
        }

        this.hwType = newType;

    } // setHwType(byte newType)

    private static final String hwTypeName(byte hwType) {

        switch(hwType) {

        case CKDS:
            return lookupStrings[35];

        case PROTECTED:
            return lookupStrings[25];

        case CLEAR:
            return lookupStrings[27];

        default:
            return lookupStrings[16];
        }

    } // hwTypeName(byte)

    /**
     * Get the key token label
     *
     * @return key token label
     */
    public String getLabel() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC,
                       debugSource, lookupStrings[7],
                       label);
        }
        return this.label;

    } // getLabel()

    /**
     * Set the key token label.
     * It can not be longer than 64 characters
     * if not null.
     *
     * @param newLabel The new token label.
     */
    public void setLabel(String newLabel) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,
                        debugSource, lookupStrings[13],
                        newLabel);
        }

        if(  (null != newLabel )
             && !"".equals(newLabel)
             && newLabel.length() > 64 ) {
            InvalidParameterException ipe =
                new InvalidParameterException
                (lookupStrings[23]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,
                                debugSource,
                                lookupStrings[13], ipe);
            }
            throw ipe;
        }

        this.label = newLabel;

    } // setLabel(String newLabel)

    /**
     * Get the token wrapping mode.
     *
     * @return the current token wrapping mode.
     */
    public byte getTokenWrappingMode() {

        if (debug != null) {
            String tokenWrappingModeName =
                wrappingModeName(tokenWrappingMode);
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[2],
                       tokenWrappingMode + lookupStrings[26]
                       +tokenWrappingModeName);
        }

        return tokenWrappingMode;

    } // getTokenWrappingMode()

    /**
     * Set the token wrapping mode.
     *
     * @param newMode The new mode.
     */
    public void setTokenWrappingMode(byte newMode)
    throws InvalidParameterException {

        if (debug != null) {
            String tokenWrappingModeName =
                wrappingModeName(newMode);
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[32],
                        newMode + lookupStrings[26]
                        + tokenWrappingModeName);
        }

        if ((WRAPPING_MODE_DEFAULT == newMode)) {
            this.tokenWrappingMode = newMode;
        } else {
            if (WRAPPING_MODE_CBC == newMode) {
                this.tokenWrappingMode = newMode;
            } else {
                if (WRAPPING_MODE_ECB == newMode) {
                    this.tokenWrappingMode = newMode;
                } else {
                        InvalidParameterException ipe =
                            new InvalidParameterException
                            (lookupStrings[8]);
                        if (debug != null) {
                            debug.exception(Debug.TYPE_PUBLIC,
                                            debugSource,
                                            lookupStrings[32],
                                            ipe);
                        }
                   throw ipe;
                }
            }
        }

    } // setTokenWrappingMode(byte newMode)

    private static final String wrappingModeName(byte tokenWrappingMode) {

        switch (tokenWrappingMode) {

        case WRAPPING_MODE_DEFAULT:
            return lookupStrings[20];

        case WRAPPING_MODE_CBC:
            return lookupStrings[34];

        case WRAPPING_MODE_ECB:
            return lookupStrings[17];

        default:
            return lookupStrings[16];
        }

    } // wrappingModeName(byte tokenWrappingMode)

    /**
     * Set the OAEPParameterSpec object.
     */
    public void setOAEPParameterSpec(
        OAEPParameterSpec oaepParameterSpec
    ) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[36],
                        oaepParameterSpec);
        }

        this.oaepParameterSpec = oaepParameterSpec;

    } // setOAEPParameterSpec(OAEPParameterSpec oaepParameterSpec)

    /**
     * Get the OAEPParameterSpec object.
     */
    public OAEPParameterSpec getOAEPParameterSpec(

    ) {

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[0],
                       oaepParameterSpec);
        }

        return oaepParameterSpec;

    } // getOAEPParameterSpec()

    private OAEPParameterSpec oaepParameterSpec = null;

    public void setNoCvKEK(boolean flag) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[3],
                        Boolean.valueOf(flag));
        }
        this.noCvKEK = flag;
    }

    public boolean getNoCvKEK() {

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[1],
                       noCvKEK);
        }
        return this.noCvKEK;
    }

    // for TR31 blocks
    public void setTR31OptionalDataBlocks(TR31OptionalDataBlock[] newBlocks) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[28],
                        newBlocks);
        }

        int tmpLen = (null == newBlocks) ? 0 : newBlocks.length;

        tr31OptionalDataBlocks =
            new TR31OptionalDataBlock[tmpLen];

        for (int ii = 0; ii < tmpLen; ii++) {
            tr31OptionalDataBlocks[ii]
                = new TR31OptionalDataBlock(newBlocks[ii].getOptDataID(),
                                            newBlocks[ii].getOptData());
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[28]);
        }
        return;
    }

    public void setTR31OptionalDataBlock(TR31OptionalDataBlock newBlocks) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[4],
                        newBlocks);
        }


        int tmpLen = (null == newBlocks) ? 0 : 1;

        tr31OptionalDataBlocks =
            new TR31OptionalDataBlock[tmpLen];

        if (null != newBlocks) {
            tr31OptionalDataBlocks[0]
                = new TR31OptionalDataBlock(newBlocks.getOptDataID(),
                                            newBlocks.getOptData());
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[4]);
        }
        return;
    }

    public TR31OptionalDataBlock[] getTR31OptionalDataBlocks(){

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[29]);
        }

        TR31OptionalDataBlock[] newBlocks;
        int tmpLen = (null == this.tr31OptionalDataBlocks) ? 0 : this.tr31OptionalDataBlocks.length;
        newBlocks = new TR31OptionalDataBlock[tmpLen];

        for (int ii = 0; ii < tmpLen; ii++) {
            newBlocks[ii]
                = new TR31OptionalDataBlock(this.tr31OptionalDataBlocks[ii].getOptDataID(),
                                            this.tr31OptionalDataBlocks[ii].getOptData());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[29], newBlocks);
        }
        return newBlocks;
    }


    public void setKeyUsage(SymmetricKeyConstants.KeyUsage keyUsg) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[10],
                        keyUsg);
        }
        this.keyUsage = keyUsg;
    }

    public SymmetricKeyConstants.KeyUsage getKeyUsage() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[33],
                       keyUsage);
        }
        return this.keyUsage;
    }


    public void setKey2KeyEncryptingKey(SecretKey key2KeyEncryptingKey) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[6],
                        key2KeyEncryptingKey);
        }
        validateKey(key2KeyEncryptingKey);
        this.key2KeyEncryptingKey = key2KeyEncryptingKey;
    }

    public SecretKey getKey2KeyEncryptingKey() {

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource,
                       lookupStrings[11],
                       key2KeyEncryptingKey);
        }
        return key2KeyEncryptingKey;
    }

    private static final void validateKey(SecretKey key) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource,
                        lookupStrings[12],
                        key);
        }
        if (   (null != key)
             && !(key instanceof DESedeKey)
             && !(key instanceof AESKey)
             ) {
            InvalidParameterException ipe =
                new InvalidParameterException(lookupStrings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                lookupStrings[12], ipe);
                debug.exit(Debug.TYPE_PUBLIC, debugSource,
                                lookupStrings[12]);
            }
            throw ipe;
        }

        if (   (null != key)
             && (lookupStrings[19].equals(key.getFormat()))
             ) {
            InvalidParameterException ipe =
                new InvalidParameterException(lookupStrings[5]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                lookupStrings[12], ipe);
                debug.exit(Debug.TYPE_PUBLIC, debugSource,
                                lookupStrings[12]);
            }
            throw ipe;
        }
        if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugSource,
                                lookupStrings[12]);
            }

        return;

    } // validateKey(SecretKey key)
} // CCAAlgorithmParameterSpec
