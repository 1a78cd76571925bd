package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.spec.AlgorithmParameterSpec;

/**
* Parameter spec for an RSA key that will be generated on
* the CCA hardware.
*/
public class RSAKeyParameterSpec extends
        Object implements
        AlgorithmParameterSpec {

    private RSAKeyHWAttributes keyAttributes = null;
    private int keySize;
    private byte[] token = null;
    private boolean is4096Supported = false;
    private int maxKeySize = 2048;

    static private final Debug debug;
    static private final String CLASSNAME;
    private static final String[] STRINGS;

    // Decode the packed table of messages and names.
    static {
        String[] decoded = new String[15];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0016';
        int key = 120;
        int pos = -1;
        boolean secondBlock = false;
        while (true) {
            if (!packed.isEmpty()) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 218;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    case 4:
                        mask = 201;
                        break;
                    case 5:
                        mask = 208;
                        break;
                    default:
                        mask = 212;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\u000e';
            key = 172;
            pos = -1;
            secondBlock = true;
        }
        STRINGS = decoded;
        debug = Debug.getInstance(STRINGS[12]);
        CLASSNAME = STRINGS[9];
    }

    /**
     * Constructor without an external token
     * @param keySize RSA key size in bits
     * @param keyType Type of key to generate.  Possible values: 0, 1, 2
     */
    public RSAKeyParameterSpec(int keySize, byte keyType)
            throws IllegalArgumentException {

        String methodName = STRINGS[3];

        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, CLASSNAME, methodName, new Integer(keySize),
                        new Byte(keyType));
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        // Verify key type parameter.
        try {
            switch (keyType) {
                case 0: // fall through
                case 1: // fall through
                case 2:
                    break;
                default:
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[6]);
                    }
                    throw new IllegalArgumentException(
                            STRINGS[10]);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        try {
            // Check for support of 4096-bit keys.
            is4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
            if (true == is4096Supported) {
                maxKeySize = 4096;
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex);// does not return
        }

        // Verify key size parameter.
        try {
            if (keySize < 512 || keySize > maxKeySize) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[5] + maxKeySize + "");
                }
                throw new IllegalArgumentException(
                    STRINGS[5] + maxKeySize +
                    "");
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        this.keyAttributes = new RSAKeyHWAttributes(keyType, (byte) 4);
        this.keySize = keySize;
        token = null;
        try {
            if (debug != null) {
                String retStr = new String(HardwareCapabilities.getICSFlevel() +
                        STRINGS[0] + is4096Supported);
                debug.exit(Debug.TYPE_PUBLIC, CLASSNAME, methodName, retStr);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }
    }

    /**
     * Constructor without an external token
     * @param keySize RSA key size in bits
     * @param keyType Type of key to generate.  Possible values: 0, 1, 2
     * @param keyFormat Format of key to generate.  Possible values: 3, 4
     */
    public RSAKeyParameterSpec(int keySize, byte keyType, byte keyFormat)
            throws IllegalArgumentException {

        String methodName = STRINGS[3];

        try {
            if (debug != null) {
                Object[] args = new Object[3];

                args[0] = new Integer(keySize);
                args[1] = new Byte(keyType);
                args[2] = new Byte(keyFormat);
                debug.entry(Debug.TYPE_PUBLIC, CLASSNAME, methodName, args
                        );
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        // Verify key type parameter.
        try {
            switch (keyType) {
                case 0: // fall through
                case 1: // fall through
                case 2:
                    break;
                default:
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[6]);
                    }
                    throw new IllegalArgumentException(
                            STRINGS[10]);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        // Verify key format parameter.
        try {
            switch (keyFormat) {
                case 3: // fall through
                case 4:
                    break;
                default:
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[14]);
                    }
                    throw new IllegalArgumentException(
                            STRINGS[8]);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        try {
            // Check for support of 4096-bit keys.
            is4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
            if (true == is4096Supported) {
                maxKeySize = 4096;
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex);// does not return
        }

        // Verify key size parameter.
        try {
            if (keySize < 512 || keySize > maxKeySize) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[5] + maxKeySize + "");
                }
                throw new IllegalArgumentException(
                    STRINGS[5] + maxKeySize +
                    "");
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        this.keyAttributes = new RSAKeyHWAttributes(keyType, keyFormat);
        this.keySize = keySize;
        token = null;
        try {
            if (debug != null) {
                String retStr = new String(HardwareCapabilities.getICSFlevel() +
                        STRINGS[0] + is4096Supported);
                debug.exit(Debug.TYPE_PUBLIC, CLASSNAME, methodName, retStr);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }
    }


    /**
     * Constructor with an external label
     * @param keySize RSA key size in bits
     * @param keyType Type of key to generate.  Possible values: 0, 1, 2
     * @param keyFormat Format of key to generate.  Possible values: 3, 4
     * @param token External token label
     */
    public RSAKeyParameterSpec(int keySize, byte keyType, byte keyFormat, String token)
            throws IllegalArgumentException {
        this(keySize, keyType, keyFormat, token.getBytes(CharsetConstants.CHARSET));

    }

    /**
     * Constructor with an external token
     * @param keySize RSA key size in bits
     * @param keyType Type of key to generate.  Possible values: 0, 1, 2
     * @param keyFormat Format of key to generate.  Possible values: 3, 4
     * @param token External token
     */
    @Deprecated
    public RSAKeyParameterSpec(int keySize, byte keyType, byte keyFormat, byte[] token)
            throws IllegalArgumentException {

        String methodName = STRINGS[3];

        try {
            if (debug != null) {
                Object[] args = new Object[4];

                args[0] = new Integer(keySize);
                args[1] = new Byte(keyType);
                args[2] = new Byte(keyFormat);
                args[3] = token;
                debug.entry(Debug.TYPE_PUBLIC, CLASSNAME, methodName, args
                        );
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        // Verify key type parameter.
        try {
            switch (keyType) {
                case 0: // fall through
                case 1: // fall through
                case 2:
                    break;
                default:
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[6]);
                    }
                    throw new IllegalArgumentException(
                            STRINGS[10]);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        // Verify key format parameter.
        try {
            switch (keyFormat) {
                case 3: // fall through
                case 4:
                    break;
                default:
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[14]);
                    }
                    throw new IllegalArgumentException(
                            STRINGS[8]);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        // Verify token parameter.
        try {
            if (token != null && token.length > 64) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[4]);
                }
                throw new IllegalArgumentException(STRINGS[7]);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        try {
            // Check for support of 4096-bit keys.
            is4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
            if (true == is4096Supported) {
                maxKeySize = 4096;
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex);// does not return
        }

        // Verify key size parameter.
        try {
            if (keySize < 512 || keySize > maxKeySize) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, CLASSNAME, methodName, STRINGS[5] + maxKeySize + "");
                }
                throw new IllegalArgumentException(
                    STRINGS[5] + maxKeySize +
                    "");
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }

        this.keyAttributes = new RSAKeyHWAttributes(keyType, keyFormat);
        this.keySize = keySize;
        this.token = (token != null) ? token.clone() : null;
        try {
            if (debug != null) {
                String retStr = new String(HardwareCapabilities.getICSFlevel() +
                        STRINGS[0] + is4096Supported);
                debug.exit(Debug.TYPE_PUBLIC, CLASSNAME, methodName, retStr);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }
    }

    /**
     * Return the key attributes
     */
    public RSAKeyHWAttributes getAttributes() {

        String methodName = STRINGS[1];

        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, CLASSNAME, methodName);
                debug.exit(Debug.TYPE_PUBLIC, CLASSNAME, methodName, keyAttributes);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }
        return keyAttributes;
    }

    /**
     * Return the key size
     */
    public int getKeySize() {

        String methodName = STRINGS[11];

        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, CLASSNAME, methodName);
                debug.exit(Debug.TYPE_PUBLIC, CLASSNAME, methodName, keySize);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }
        return keySize;
    }

    /**
     * Return the token
     */
    public byte[] getToken() {

        byte[] tokenCopy = null;

        String methodName = STRINGS[2];

        if (token != null) {
            tokenCopy = token.clone();
        }
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, CLASSNAME, methodName);
                debug.exit(Debug.TYPE_PUBLIC, CLASSNAME, methodName, tokenCopy);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }
        return tokenCopy;
    }

    public String getLabelString() {

        String label = null;

        String methodName = STRINGS[13];

        if (token != null) {
            label = new String(token, CharsetConstants.CHARSET);
        }
        try {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, CLASSNAME, methodName, label);
            }
        } catch (IllegalArgumentException ex) {
            throw passException(ex); // does not return
        }
        return label;
    }

    private static IllegalArgumentException passException(IllegalArgumentException e) {
        return e;
    }
}
