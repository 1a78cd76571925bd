package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

/**
 * Encapsulates an elliptic curve domain parameter set and the key's usage.
 */
public class ECHWKeyParameterSpec implements AlgorithmParameterSpec {
    private static Debug debug;
    private static String debugName;

    private ECParameterSpec curveParams = null;
    private ECGenParameterSpec genParams = null;
    private int keySize;
    private String label = null;
    private ECHWKeyAttributes attributes = null;

    private static final int maxLabelLength = 64;

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param keySize [in] The key size and thus the associated elliptic curve.
     * @param dataClass [in] The data class.
     * @throws IllegalArgumentException if the keysize is not supported by
     *         {@link ECNamedCurve}, or the useage or the dataClass is not valid.
     */
    public ECHWKeyParameterSpec(int keySize, byte dataClass)
            throws IllegalArgumentException {
        this(keySize, dataClass, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param keySize [in] The key size and thus the associated elliptic curve.
     * @param dataClass [in] The data class.
     * @param usage [in] The key usage.
     * @throws IllegalArgumentException if the keysize is not supported by
     *         {@link ECNamedCurve}, or the useage or the dataClass is not valid.
     */
    public ECHWKeyParameterSpec(int keySize, byte dataClass, byte usage)
            throws IllegalArgumentException {
        this(keySize, dataClass, usage, null);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param keySize [in] The key size and thus the associated elliptic curve.
     * @param dataClass [in] The data class.
     * @param label [in] An optional label. The maximum length is 64.
     * @throws IllegalArgumentException if the keysize is not supported by
     *         {@link ECNamedCurve}, or the dataClass or the label is not valid.
     */
    public ECHWKeyParameterSpec(int keySize, byte dataClass, String label)
            throws IllegalArgumentException {
        this(keySize, dataClass, ECHWKeyAttributes.DEFAULT_USAGE, label);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param keySize [in] The key size and thus the associated elliptic curve.
     * @param dataClass [in] The data class.
     * @param usage [in] The key usage.
     * @param label [in] An optional label. The maximum length is 64.
     * @throws IllegalArgumentException if the keysize is not supported by
     *         {@link ECNamedCurve}, or the useage, the dataClass or the label
     *         is not valid.
     */
    public ECHWKeyParameterSpec(int keySize, byte dataClass, byte usage,
            String label) throws IllegalArgumentException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, encodedStrings[16],
                    new Object[] { Integer.valueOf(keySize),
                            Byte.valueOf(dataClass), Byte.valueOf(usage),
                            label });

        if (!ECNamedCurve.isSupportedKeySize(keySize)) {
            InvalidParameterException ex = new InvalidParameterException(
                    encodedStrings[12]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (dataClass != 0 && dataClass != 2) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[8]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (usage != 3 && usage != 4) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[15]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (label != null && label.length() > maxLabelLength) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[0]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        this.keySize = keySize;
        curveParams = ECNamedCurve.getSpecForKeySize(keySize);
        genParams = new ECGenParameterSpec(ECNamedCurve.getNameForKeySize(keySize));

        this.label = label;
        this.attributes = new ECHWKeyAttributes(dataClass, usage);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugName, encodedStrings[16]);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param spec [in] An ECParameterSpec or ECGenParameterSpec describing
     *        the elliptic curve.
     * @param dataClass [in] The data class.
     * @throws InvalidParameterSpecException if the curve is not supported by
     *         {@link ECNamedCurve} or the spec is not supported.
     * @throws IllegalArgumentException if the useage or the dataClass is not
     *         valid.
     */
    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T spec,
            byte dataClass) throws InvalidParameterSpecException,
            IllegalArgumentException {
        this(spec, dataClass, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param spec [in] An ECParameterSpec or ECGenParameterSpec describing
     *        the elliptic curve.
     * @param dataClass [in] The data class.
     * @param usage [in] The key usage.
     * @throws InvalidParameterSpecException if the curve is not supported by
     *         {@link ECNamedCurve} or the spec is not supported.
     * @throws IllegalArgumentException if the useage or the dataClass is not
     *         valid.
     */
    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T spec,
            byte dataClass, byte usage) throws InvalidParameterSpecException,
            IllegalArgumentException {
        this(spec, dataClass, usage, null);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param spec [in] An ECParameterSpec or ECGenParameterSpec describing
     *        the elliptic curve.
     * @param dataClass [in] The data class.
     * @param usage [in] The key usage.
     * @param label [in] An optional label. The maximum length is 64.
     * @throws InvalidParameterSpecException if the curve is not supported by
     *         {@link ECNamedCurve} or the spec is not supported.
     * @throws IllegalArgumentException if the useage, the dataClass or the
     *         label is not valid.
     */
    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T spec,
            byte dataClass, byte usage, String label)
            throws InvalidParameterSpecException, IllegalArgumentException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, encodedStrings[16],
                    new Object[] { spec, Byte.valueOf(dataClass),
                            Byte.valueOf(usage), label });

        if (spec instanceof ECParameterSpec) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], encodedStrings[3]);
            curveParams = (ECParameterSpec) spec;
            String name = ECNamedCurve.getNameForSpec(curveParams);
            if (name == null) {
                InvalidParameterSpecException ex = new InvalidParameterSpecException(
                        encodedStrings[14]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName,
                            encodedStrings[16], ex);
                    debug.exit(Debug.TYPE_PUBLIC, debugName,
                            encodedStrings[16]);
                }
                throw ex;
            }
            genParams = new ECGenParameterSpec(name);
        }

        else if (spec instanceof ECGenParameterSpec) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], encodedStrings[4]);
            genParams = (ECGenParameterSpec) spec;
            curveParams = ECNamedCurve.getSpecForName(genParams.getName());
            if (curveParams == null) {
                InvalidParameterSpecException ex = new InvalidParameterSpecException(
                        encodedStrings[14]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName,
                            encodedStrings[16], ex);
                    debug.exit(Debug.TYPE_PUBLIC, debugName,
                            encodedStrings[16]);
                }
                throw ex;
            }
        }

        else {
            InvalidParameterSpecException ex = new InvalidParameterSpecException(
                    encodedStrings[13]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (dataClass != 0 && dataClass != 2) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[8]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (usage != 3 && usage != 4) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[15]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (label != null && label.length() > maxLabelLength) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[0]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        this.keySize = curveParams.getCurve().getField().getFieldSize();

        this.label = label;
        this.attributes = new ECHWKeyAttributes(dataClass, usage);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugName, encodedStrings[16]);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param name [in] The curve name.
     * @param dataClass [in] The data class.
     * @throws IllegalArgumentException if the curve is not supported by
     *         {@link ECNamedCurve}, or the useage or the dataClass is not valid.
     */
    public ECHWKeyParameterSpec(String name, byte dataClass)
            throws IllegalArgumentException {
        this(name, dataClass, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param name [in] The curve name.
     * @param dataClass [in] The data class.
     * @param usage [in] The key usage.
     * @throws IllegalArgumentException if the curve is not supported by
     *         {@link ECNamedCurve}, or the useage or the dataClass is not valid.
     */
    public ECHWKeyParameterSpec(String name, byte dataClass, byte usage)
            throws IllegalArgumentException {
        this(name, dataClass, usage, null);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param name [in] The curve name.
     * @param dataClass [in] The data class.
     * @param usage [in] The key usage.
     * @param label [in] An optional label. The maximum length is 64.
     * @throws IllegalArgumentException if the curve is not supported by
     *         {@link ECNamedCurve}, or the useage, the dataClass or the label
     *         is not valid.
     */
    public ECHWKeyParameterSpec(String name, byte dataClass, byte usage,
            String label) throws IllegalArgumentException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, encodedStrings[16],
                    new Object[] { name, Byte.valueOf(dataClass),
                            Byte.valueOf(usage), label });

        if (name == null) {
            NullPointerException ex = new NullPointerException(encodedStrings[9]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (dataClass != 0 && dataClass != 2) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[8]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (usage != 3 && usage != 4) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[15]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (label != null && label.length() > maxLabelLength) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[0]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        curveParams = ECNamedCurve.getSpecForName(name);
        if (curveParams == null) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[2]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }
        this.keySize = curveParams.getCurve().getField().getFieldSize();
        genParams = new ECGenParameterSpec(name);

        this.label = label;
        this.attributes = new ECHWKeyAttributes(dataClass, usage);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugName, encodedStrings[16]);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param curve [in] The EC domain parameter a.k.a. curve.
     * @param dataClass [in] The data class.
     * @param order [in] The order of the curve.
     * @param cofactor [in] The cofactorof the curve.
     * @throws IllegalArgumentException if the curve is not supported by
     *         {@link ECNamedCurve}, or the useage or the dataClass is not valid.
     */
    public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint basePoint,
            BigInteger order, int cofactor, byte dataClass)
            throws IllegalArgumentException {        
        this(curve, basePoint, order, cofactor, dataClass, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param curve [in] The EC domain parameter a.k.a. curve.
     * @param dataClass [in] The data class.
     * @param usage [in] The key usage.
     * @param order [in] The order of the curve.
     * @param cofactor [in] The cofactorof the curve.
     * @throws IllegalArgumentException if the curve is not supported by
     *         {@link ECNamedCurve}, or the useage or the dataClass is not valid.
     */
    public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint basePoint,
            BigInteger order, int cofactor, byte dataClass, byte usage)
            throws IllegalArgumentException {
        this(curve, basePoint, order, cofactor, dataClass, usage, null);
    }

    /**
     * Constructs a new ECHWKeyParameterSpec object.
     * 
     * @param curve [in] The EC domain parameter a.k.a. curve.
     * @param dataClass [in] The data class.
     * @param usage [in] The key usage.
     * @param order [in] The order of the curve.
     * @param cofactor [in] The cofactorof the curve.
     * @param label [in] An optional label. The maximum length is 64.
     * @throws IllegalArgumentException if the curve is not supported by
     *         {@link ECNamedCurve}, or the useage, the dataClass or the label
     *         is not valid.
     */
    public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint basePoint,
            BigInteger order, int cofactor, byte dataClass, byte usage,
            String label) throws IllegalArgumentException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, encodedStrings[16],
                    new Object[] { curve, basePoint, order,
                            Integer.valueOf(cofactor), Byte.valueOf(dataClass),
                            Byte.valueOf(usage), label });

        if (dataClass != 0 && dataClass != 2) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[8]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (usage != 3 && usage != 4) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[15]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        if (label != null && label.length() > maxLabelLength) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[0]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        curveParams = new ECParameterSpec(curve, basePoint, order, cofactor);

        String name = ECNamedCurve.getNameForSpec(curveParams);
        if (name == null) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    encodedStrings[5]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }

        genParams = new ECGenParameterSpec(name);
        this.keySize = curveParams.getCurve().getField().getFieldSize();

        this.label = label;
        this.attributes = new ECHWKeyAttributes(dataClass, usage);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugName, encodedStrings[16]);
    }

    /**
     * Retrieves the key size (in bits) of the elliptic curve parameter set.
     * 
     * @return The key size of the encapsulated elliptic curve.
     */
    public int getKeySize() {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, debugName, encodedStrings[1]);
                debug.exit(Debug.TYPE_PUBLIC, debugName, encodedStrings[1],
                        keySize);
            }

            return keySize;

        } catch (InvalidParameterException ex) {
            throw ex;
        }
    }

    /**
     * Returns a parameter spec representing the parameters(curve) used by this
     * elliptic curve key.
     * 
     * @throws InvalidParameterSpecException if the requested parameter type is
     *         unsupported
     */
    @SuppressWarnings("unchecked")
    public <T extends AlgorithmParameterSpec> T getParameterSpec(Class<T> c)
            throws InvalidParameterSpecException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName,
                    encodedStrings[16], c);

        if (c.isAssignableFrom(ECParameterSpec.class)) {
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], c.cast(curveParams));
            return c.cast(curveParams);
        }

        else if (c.isAssignableFrom(ECGenParameterSpec.class)) {
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], c.cast(genParams));
            return c.cast(genParams);
        }

        else {
            InvalidParameterSpecException ex = new InvalidParameterSpecException(
                    encodedStrings[13]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugName,
                        encodedStrings[16]);
            }
            throw ex;
        }
    }

    /**
     * Returns the key attributes set to this algorithm parameter.
     * 
     * @return The attributes
     */
    public ECHWKeyAttributes getAttributes() {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, debugName, encodedStrings[7]);
                debug.exit(Debug.TYPE_PUBLIC, debugName, encodedStrings[7],
                        attributes);
            }
            return attributes;

        } catch (InvalidParameterException ex) {
            throw ex;
        }
    }

    /**
     * Returns the label set to this algorithm parameter.
     * 
     * @return the label.
     */
    public String getLabel() {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, debugName, encodedStrings[6]);
                debug.exit(Debug.TYPE_PUBLIC, debugName, encodedStrings[6], label);
            }

            return label;

        } catch (InvalidParameterException ex) {
            throw ex;
        }
    }

    private static final String[] encodedStrings;

    static {
        String[] decoded = new String[17];
        java.util.Arrays.fill(decoded, "");
        int count = unpack("", '*', 37, decoded, 0);
        unpack("", '\u0016', 52, decoded, count);
        encodedStrings = decoded;
        debug = Debug.getInstance(encodedStrings[10]);
        debugName = encodedStrings[11];
    }

    /**
     * Splits a packed block into chunks and decodes each into {@code out},
     * starting at {@code count}. The first chunk's length is given; every
     * later chunk is preceded by a char holding its length.
     */
    private static int unpack(String packed, int firstLength, int salt,
            String[] out, int count) {
        if (packed.isEmpty())
            return count;
        int length = firstLength;
        int pos = 0;
        while (true) {
            out[count++] = decode(packed.substring(pos, pos + length), salt);
            pos += length;
            if (pos >= packed.length())
                return count;
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static String decode(String chunk, int salt) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (salt ^ keyAt(index)));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    // Rotating XOR key with a period of seven.
    private static int keyAt(int index) {
        switch (index % 7) {
        case 0:
            return 172;
        case 1:
            return 151;
        case 2:
            return 207;
        case 3:
            return 231;
        case 4:
            return 173;
        case 5:
            return 178;
        default:
            return 69;
        }
    }
}
