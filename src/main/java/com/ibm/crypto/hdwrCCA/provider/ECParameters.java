/*
 * Converts elliptic-curve domain parameters over prime fields between JCA spec objects and their
 * ASN.1 DER form, as the service behind an AlgorithmParameters object. Either engineInit overload
 * fills the four instance fields (curve, generator, order, cofactor). engineGetEncoded,
 * engineGetParameterSpec and engineToString read those fields back, so an init must come first.
 * Encoding prefers a named-curve OID found through ECNamedCurve and otherwise writes an explicit
 * SEQUENCE built by the static field, curve and point helpers; decoding reverses this with the
 * matching decode helpers. Trace output goes through a shared Debug instance that is null when
 * tracing is off, and message texts and trace names come from a string table built once in the
 * static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

/**
 * Each instance holds one set of curve parameters; a later successful init replaces all four
 * fields together, while a failed init leaves the earlier set in place.
 */
public final class ECParameters extends AlgorithmParametersSpi {
    /**
     * Shared trace sink. Every use is guarded by a null check, so a null value turns all tracing
     * off and the class works the same either way.
     */
    private static Debug debug;
    /**
     * Tag passed with every trace call, taken from the string table during static initialization.
     */
    private static String debugTag;
    /**
     * Together with generator, order and cofactor this forms the current parameters. The fields
     * stay null or zero until an engineInit succeeds, and each init assigns all four in turn.
     */
    private EllipticCurve curve;
    private ECPoint generator;
    private BigInteger order;
    /**
     * Kept as an int and written as a DER INTEGER; on decode it is read back with intValue().
     */
    private int cofactor;
    /**
     * Message texts and trace names, read by fixed index throughout the class. The field is
     * assigned at the end of the static initializer, so nothing may read it before that point.
     */
    private static final String[] strings;

    /**
     * Returns a named-curve OID when ECNamedCurve recognises the current parameters. Otherwise it
     * returns an explicit SEQUENCE of version 1, prime field, curve, generator point, order and
     * cofactor. Only prime fields can be written in the explicit form.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26]);
            }
            try {
                // Look up the OID of a named curve matching these parameters
                final ECParameterSpec espec = new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor);
                // lookupOid yields null when no named curve matches, and that null is what sends
                // the method on to the explicit form below.
                final ObjectIdentifier oid = ECNamedCurve.lookupOid(espec);
                if (oid != null) {
                    // A known curve is returned at once in its named form, so the explicit
                    // SEQUENCE is never built for it.
                    final byte[] encoded = ECNamedCurve.encodeOid(oid);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ECParameters.strings[12]);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26], encoded);
                    }
                    return encoded;
                }
                if (ECParameters.debug != null) {
                    ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ECParameters.strings[10]);
                }
                // Otherwise encode the explicit curve parameters
                final ECField field = this.curve.getField();
                final DerOutputStream derOutputStream = new DerOutputStream();
                try {
                    // The version integer comes first. engineInit(byte[]) reads and discards it,
                    // so its value is not checked on decode.
                    derOutputStream.putInteger(1);
                    // Characteristic-two fields have no encoder here and are refused. Because this
                    // throw sits inside the try below, the caller receives it wrapped once more
                    // with a prefixed message.
                    if (!(field instanceof ECFieldFp)) {
                        final IOException ex = new IOException(ECParameters.strings[24]);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ex);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26]);
                        }
                        throw ex;
                    }
                    final ECFieldFp ecFieldFp = (ECFieldFp)field;
                    // The element order must match what engineInit(byte[]) reads back: field,
                    // curve, point octet string, order, then cofactor.
                    derOutputStream.putDerValue(encodeField(ecFieldFp));
                    derOutputStream.putDerValue(encodeCurve(this.curve));
                    // The generator is written in uncompressed form, for example 65 bytes for a
                    // 256-bit field.
                    derOutputStream.putOctetString(encodePoint(this.generator, this.curve));
                    derOutputStream.putInteger(this.order);
                    derOutputStream.putInteger(this.cofactor);
                    // The collected elements are wrapped in the outer SEQUENCE tag to form the
                    // complete encoding.
                    final byte[] encoded = new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray()).toByteArray();
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26], encoded);
                    }
                    return encoded;
                }
                catch (IOException e) {
                    // Every IOException from the explicit path, including the prime-field refusal
                    // above, is rethrown with a prefixed message and the original as its cause.
                    final IOException ex = new IOException(ECParameters.strings[17] + e.getMessage(), e);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], e);
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26]);
                    }
                    throw ex;
                }
            }
            catch (IOException e) {
                throw e;
            }
        }
        catch (IOException e) {
            // wrapException returns its argument unchanged, so the caller receives this same
            // exception object.
            throw wrapException(e);
        }
    }

    /**
     * The format name is only traced. Every format yields the same DER bytes as the no-argument
     * overload.
     */
    @Override
    protected byte[] engineGetEncoded(final String format) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26], format);
                ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ECParameters.strings[48] + format + ECParameters.strings[13]);
            }
            try {
                final byte[] encoded = this.engineGetEncoded();
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26], encoded);
                }
                return encoded;
            }
            catch (IOException e) {
                throw e;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns a new ECParameterSpec built from the current fields whenever the requested class can
     * hold an ECParameterSpec. Any other class gets InvalidParameterSpecException.
     */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> clazz) throws InvalidParameterSpecException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[37], clazz);
            }
            try {
                // A null class is rejected with NullPointerException before isAssignableFrom would
                // dereference it.
                if (clazz == null) {
                    NullPointerException ex = new NullPointerException(ECParameters.strings[6]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[37], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[37]);
                    }
                    throw ex;
                }
                // The direction matters here. The check asks whether an ECParameterSpec fits into
                // clazz, so ECParameterSpec and its supertypes such as AlgorithmParameterSpec
                // pass. Subclasses of ECParameterSpec, and unrelated types such as
                // ECGenParameterSpec, are refused.
                if (clazz.isAssignableFrom(ECParameterSpec.class)) {
                    // The ECParameterSpec constructor rejects a null curve, generator or order and
                    // a non-positive order or cofactor, so this needs a prior successful init.
                    final ECParameterSpec ecParameterSpec = new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[37], ecParameterSpec);
                    }
                    // clazz.cast performs the checked conversion to the type T that the caller
                    // asked for.
                    return clazz.cast(ecParameterSpec);
                }
                final InvalidParameterSpecException ex = new InvalidParameterSpecException(ECParameters.strings[53]);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[37], ex);
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[37]);
                }
                throw ex;
            }
            catch (InvalidParameterSpecException e) {
                throw e;
            }
        }
        catch (InvalidParameterSpecException e) {
            throw wrapException(e);
        }
    }

    /**
     * Accepts either explicit parameters or a curve name. Names are resolved through
     * ECNamedCurve.getSpecForName, and an unknown name raises InvalidParameterSpecException with
     * the name appended to the message.
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2], algorithmParameterSpec);
            }
            try {
                // Any other spec type fails here, and so does null, because instanceof is false
                // for null.
                if (!(algorithmParameterSpec instanceof ECParameterSpec) && !(algorithmParameterSpec instanceof ECGenParameterSpec)) {
                    final InvalidParameterSpecException ex = new InvalidParameterSpecException(ECParameters.strings[53]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ECParameters.strings[0]);
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                    }
                    throw ex;
                }
                ECParameterSpec ecParameterSpec = null;
                if (algorithmParameterSpec instanceof ECParameterSpec) {
                    ecParameterSpec = (ECParameterSpec)algorithmParameterSpec;
                }
                else {
                    final String name = ((ECGenParameterSpec)algorithmParameterSpec).getName();
                    // getSpecForName yields null for a name it does not know, which the check
                    // below turns into an exception.
                    ecParameterSpec = ECNamedCurve.getSpecForName(name);
                    if (ecParameterSpec == null) {
                        final InvalidParameterSpecException ex = new InvalidParameterSpecException(ECParameters.strings[21] + name);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                        }
                        throw ex;
                    }
                }
                // The fields are assigned only once a spec is in hand, so every failing path above
                // leaves the previous parameters untouched.
                this.curve = ecParameterSpec.getCurve();
                this.generator = ecParameterSpec.getGenerator();
                this.order = ecParameterSpec.getOrder();
                this.cofactor = ecParameterSpec.getCofactor();
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                }
            }
            catch (InvalidParameterSpecException e) {
                throw e;
            }
        }
        catch (InvalidParameterSpecException e) {
            throw wrapException(e);
        }
    }

    /**
     * Decodes either form that engineGetEncoded writes: a bare OBJECT IDENTIFIER naming a curve,
     * or an explicit SEQUENCE of field, curve, point, order and optional cofactor.
     */
    @Override
    protected void engineInit(final byte[] params) throws IOException {
        try {
            // Stays null until one of the two branches below sets it. Each branch either sets it
            // or throws, so it is non-null when the fields are assigned.
            ECParameterSpec curveSpec = null;
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2], params);
            }
            try {
                // Null input fails with NullPointerException. That exception is outside the
                // IOException handling below and is passed on unwrapped.
                if (params == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[35]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                    }
                    throw ex;
                }
                try {
                    final DerValue derValue = new DerInputStream(params).getDerValue();
                    // Anything that is neither a SEQUENCE nor tag 6, the ASN.1 OBJECT IDENTIFIER
                    // tag, is a format error.
                    if (derValue.getTag() != DerValue.tag_Sequence) {
                        if (derValue.getTag() != 6) {
                            final IOException ex = new IOException(ECParameters.strings[40]);
                            if (ECParameters.debug != null) {
                                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex);
                                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                            }
                            throw ex;
                        }
                        // The OID's string form is passed to the same lookup that the spec
                        // overload uses for curve names. A null result means the curve is not
                        // known.
                        curveSpec = ECNamedCurve.getSpecForName(derValue.getOID().toString());
                        if (curveSpec == null) {
                            final IOException ex = new IOException(ECParameters.strings[53]);
                            if (ECParameters.debug != null) {
                                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex);
                                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                            }
                            throw ex;
                        }
                    }
                    else {
                        final DerInputStream data = derValue.getData();
                        // Reads the version integer only to move past it; its value is not
                        // checked.
                        data.getInteger();
                        // Each helper consumes the next element in the order engineGetEncoded
                        // writes them. The field comes first because curve decoding needs it, and
                        // point decoding needs the curve for its coordinate length.
                        final ECFieldFp ecFieldFp = decodeField(data.getDerValue());
                        final EllipticCurve ellipticCurve = decodeCurve(data.getDerValue(), ecFieldFp);
                        final ECPoint point = decodePoint(data.getOctetString(), ellipticCurve);
                        final BigInteger order = data.getBigInteger();
                        int cofactor = 0;
                        boolean hasCofactor = false;
                        // The cofactor is optional in the encoding and is read only when bytes
                        // remain in the SEQUENCE.
                        if (data.available() != 0) {
                            hasCofactor = true;
                            cofactor = data.getInteger().intValue();
                        }
                        if (hasCofactor) {
                            curveSpec = new ECParameterSpec(ellipticCurve, point, order, cofactor);
                        }
                        else {
                            curveSpec = new ECParameterSpec(ellipticCurve, point, order, 0);
                        }
                    }
                }
                catch (IOException e) {
                    // Any IOException raised while parsing is rethrown with a general message and
                    // the original as its cause. This includes the tag error and the unknown-OID
                    // error just above.
                    final IOException ex = new IOException(ECParameters.strings[44], e);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], e);
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                    }
                    throw ex;
                }
                // State changes only after a complete parse, so a failed decode keeps the earlier
                // parameters.
                this.curve = curveSpec.getCurve();
                this.generator = curveSpec.getGenerator();
                this.order = curveSpec.getOrder();
                this.cofactor = curveSpec.getCofactor();
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                }
            }
            catch (IOException e) {
                throw e;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * The format is traced and otherwise ignored; decoding is exactly that of engineInit(byte[]).
     */
    @Override
    protected void engineInit(final byte[] params, final String format) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2], params, format);
                ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ECParameters.strings[50] + format + ECParameters.strings[13]);
            }
            try {
                this.engineInit(params);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                }
            }
            catch (IOException e) {
                throw e;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Builds a readable summary of A, B, the field size in bits, the generator, the order and the
     * cofactor, ending with a newline. Before an init the fields are null, and the resulting
     * NullPointerException passes through wrapException unchanged.
     */
    @Override
    protected String engineToString() {
        try {
            String s = "\n";
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[11]);
            }
            // The generator is formatted by ECPointMath.pointToString; the other values use their
            // default string forms.
            final String result = ECParameters.strings[25] + this.curve.getA() + ECParameters.strings[5] + this.curve.getB() + ECParameters.strings[33] + this.curve.getField().getFieldSize() + ECParameters.strings[42] + ECPointMath.pointToString(this.generator) + ECParameters.strings[1] + this.order.toString() + ECParameters.strings[43] + this.cofactor + s;
            if (ECParameters.debug != null) {
                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[11], result);
            }
            return result;
        }
        catch (NullPointerException e) {
            throw wrapException(e);
        }
    }

    /**
     * Writes a point in the uncompressed SEC 1 form: byte 4, then X and Y, each left-padded with
     * zeros to the field's byte length. decodePoint reads the same layout back.
     */
    static byte[] encodePoint(final ECPoint ecPoint, final EllipticCurve ellipticCurve) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[22], ecPoint, ellipticCurve);
            }
            try {
                // Null inputs are rejected before the field size is looked up.
                if (ecPoint == null || ellipticCurve == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[3]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[22], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[22]);
                    }
                    throw ex;
                }
                // Bytes per coordinate, with bits rounded up: a 256-bit field gives (256+7)>>3 =
                // 32, and a 521-bit field gives 66.
                final int n = ellipticCurve.getField().getFieldSize() + 7 >> 3;
                // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set,
                // giving for example 33 bytes for a 32-byte X. Stripping that byte lets such a
                // coordinate fit in n bytes.
                final byte[] x = stripLeadingZeros(ecPoint.getAffineX().toByteArray());
                final byte[] y = stripLeadingZeros(ecPoint.getAffineY().toByteArray());
                // A coordinate that needs more than n bytes cannot belong to this field, so it is
                // refused rather than truncated.
                if (x.length > n || y.length > n) {
                    final IOException ex = new IOException(ECParameters.strings[36]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[22], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[22]);
                    }
                    throw ex;
                }
                // The output is 1 + 2n bytes, for example 65 when n = 32. Java zero-fills the
                // array, which supplies the padding.
                final byte[] encoded = new byte[1 + (n << 1)];
                encoded[0] = 4;
                // X ends at index n, so a shorter X starts later. For n = 32 and a 31-byte X it
                // starts at index 2, and index 1 stays zero.
                System.arraycopy(x, 0, encoded, n - x.length + 1, x.length);
                // Y is right-aligned to the end of the array, inside indices n+1 to 2n.
                System.arraycopy(y, 0, encoded, encoded.length - y.length, y.length);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[22], encoded);
                }
                return encoded;
            }
            catch (IOException e) {
                throw e;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Reverses encodePoint. It accepts only the uncompressed form at the exact length for the
     * curve's field size and reads both coordinates as unsigned big-endian integers. The curve is
     * used only for that field size.
     */
    static ECPoint decodePoint(final byte[] encoded, final EllipticCurve ellipticCurve) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41], encoded, ellipticCurve);
            }
            try {
                if (encoded == null || ellipticCurve == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[46]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[41], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41]);
                    }
                    throw ex;
                }
                // Empty input, or a first byte other than 4 (such as a compressed form), is a
                // format error.
                if (encoded.length == 0 || encoded[0] != 4) {
                    final IOException ex = new IOException(ECParameters.strings[34]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[41], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41]);
                    }
                    throw ex;
                }
                final int n = ellipticCurve.getField().getFieldSize() + 7 >> 3;
                // The length must match exactly, for example 65 bytes for a 256-bit field.
                if (encoded.length != n * 2 + 1) {
                    final IOException ex = new IOException(ECParameters.strings[31]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[41], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41]);
                    }
                    throw ex;
                }
                final byte[] x = new byte[n];
                final byte[] y = new byte[n];
                System.arraycopy(encoded, 1, x, 0, n);
                System.arraycopy(encoded, n + 1, y, 0, n);
                // Signum 1 keeps a coordinate positive even when its top bit is set.
                final ECPoint ecPoint = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41], ecPoint);
                }
                return ecPoint;
            }
            catch (IOException e) {
                throw e;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Removes leading zero bytes but always keeps at least the last byte. For example, {0,0,5}
     * becomes {5} and {0} stays {0}. Null input returns null.
     */
    private static byte[] stripLeadingZeros(final byte[] array) {
        try {
            int i = 0;
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[51], array);
            }
            try {
                if (array == null) {
                    if (ECParameters.debug != null) {
                        ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[51], ECParameters.strings[15]);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[51], null);
                    }
                    return null;
                }
                // The loop stops at length-1, so an all-zero array keeps its final byte and zero
                // still encodes as one byte.
                while (i < array.length - 1) {
                    if (array[i] != 0) {
                        break;
                    }
                    ++i;
                }
                // When there are no leading zeros, the same array is returned rather than a copy.
                if (i == 0) {
                    if (ECParameters.debug != null) {
                        ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[51], ECParameters.strings[19]);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[51], array);
                    }
                    return array;
                }
                final byte[] stripped = new byte[array.length - i];
                System.arraycopy(array, i, stripped, 0, stripped.length);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[51], stripped);
                }
                return stripped;
            }
            catch (NullPointerException e) {
                throw e;
            }
        }
        catch (NullPointerException e) {
            throw wrapException(e);
        }
    }

    /**
     * Builds SEQUENCE { a OCTET STRING, b OCTET STRING, optional seed BIT STRING } from the curve
     * coefficients. The coefficients are stripped of sign bytes so that decodeCurve can read them
     * back as unsigned values.
     */
    private static DerValue encodeCurve(final EllipticCurve ellipticCurve) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[29], ellipticCurve);
            }
            try {
                if (ellipticCurve == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[38]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[29], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[29]);
                    }
                    throw ex;
                }
                // A coefficient of 0 becomes the one-byte string {0}, which decodeCurve reads back
                // as 0.
                final byte[] a = stripLeadingZeros(ellipticCurve.getA().toByteArray());
                final byte[] b = stripLeadingZeros(ellipticCurve.getB().toByteArray());
                final byte[] seed = ellipticCurve.getSeed();
                final DerOutputStream derOutputStream = new DerOutputStream();
                try {
                    derOutputStream.putOctetString(a);
                    derOutputStream.putOctetString(b);
                    // The seed is written only when the curve has one. decodeCurve treats any
                    // element that follows b as that seed.
                    if (seed != null) {
                        derOutputStream.putBitString(seed);
                    }
                }
                catch (IOException e) {
                    throw e;
                }
                final DerValue derValue = new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray());
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[29], derValue);
                }
                return derValue;
            }
            catch (IOException e) {
                // Failures are rethrown with a prefixed message, keeping the original as the
                // cause.
                final IOException ex = new IOException(ECParameters.strings[16] + e.getMessage(), e);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[29], e);
                    ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[29], ex);
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[29]);
                }
                throw ex;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Reads the SEQUENCE written by encodeCurve and rebuilds the curve over the given field. The
     * seed is taken only if a further element follows a and b.
     */
    private static EllipticCurve decodeCurve(final DerValue derValue, final ECField field) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39], derValue, field);
            }
            try {
                if (derValue == null || field == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[52]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[39], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39]);
                    }
                    throw ex;
                }
                try {
                    // Anything other than a SEQUENCE is a format error, which the handler below
                    // wraps again.
                    if (derValue.getTag() != DerValue.tag_Sequence) {
                        final IOException ex = new IOException(ECParameters.strings[20]);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[39], ex);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39]);
                        }
                        throw ex;
                    }
                    final DerInputStream data = derValue.getData();
                    // Signum 1 reads the coefficient as unsigned, matching the stripped bytes that
                    // encodeCurve writes.
                    final BigInteger a = new BigInteger(1, data.getOctetString());
                    final BigInteger b = new BigInteger(1, data.getOctetString());
                    byte[] bitString = null;
                    if (data.available() != 0) {
                        bitString = data.getBitString();
                    }
                    EllipticCurve ellipticCurve;
                    // Both EllipticCurve constructors check that a and b lie in the field and
                    // throw IllegalArgumentException otherwise. That exception is not an
                    // IOException, so it passes the handlers here unwrapped.
                    if (bitString == null) {
                        ellipticCurve = new EllipticCurve(field, a, b);
                    }
                    else {
                        ellipticCurve = new EllipticCurve(field, a, b, bitString);
                    }
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39], ellipticCurve);
                    }
                    return ellipticCurve;
                }
                catch (IOException e) {
                    final IOException ex = new IOException(ECParameters.strings[14] + e.getMessage(), e);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[39], e);
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[39], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39]);
                    }
                    throw ex;
                }
            }
            catch (IOException e) {
                throw e;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Writes the prime field as SEQUENCE { OID, p }. The OID is built from an empty component
     * array, and decodeField requires exactly that OID, so the two methods must stay paired.
     */
    private static DerValue encodeField(final ECFieldFp ecFieldFp) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[45], ecFieldFp);
            }
            try {
                if (ecFieldFp == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[18]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[45], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[45]);
                    }
                    throw ex;
                }
                // The same construction appears in decodeField; changing one without the other
                // breaks the round trip.
                final ObjectIdentifier objectIdentifier = new ObjectIdentifier(new int[0]);
                final BigInteger p = ecFieldFp.getP();
                final DerOutputStream derOutputStream = new DerOutputStream();
                try {
                    derOutputStream.putOID(objectIdentifier);
                    derOutputStream.putInteger(p);
                }
                catch (IOException e) {
                    throw e;
                }
                final DerValue derValue = new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray());
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[45], derValue);
                }
                return derValue;
            }
            catch (IOException e) {
                final IOException ex = new IOException(ECParameters.strings[47] + e.getMessage(), e);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[45], e);
                    ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[45], ex);
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[45]);
                }
                throw ex;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Reads SEQUENCE { OID, p }, requires the OID to equal the one that encodeField writes, and
     * returns the prime field with modulus p.
     */
    private static ECFieldFp decodeField(final DerValue derValue) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4], derValue);
            }
            try {
                if (derValue == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[8]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[4], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4]);
                    }
                    throw ex;
                }
                final ObjectIdentifier objectIdentifier = new ObjectIdentifier(new int[0]);
                try {
                    if (derValue.getTag() != DerValue.tag_Sequence) {
                        final IOException ex = new IOException(ECParameters.strings[20]);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[4], ex);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4]);
                        }
                        throw ex;
                    }
                    final DerInputStream data = derValue.getData();
                    // A different OID, such as one for another field type, is refused.
                    if (!data.getOID().equals(objectIdentifier)) {
                        final IOException ex = new IOException(ECParameters.strings[28]);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[4], ex);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4]);
                        }
                        throw ex;
                    }
                    // ECFieldFp throws IllegalArgumentException for a non-positive p. That
                    // exception is not an IOException and is not wrapped here.
                    final ECFieldFp ecFieldFp = new ECFieldFp(data.getInteger());
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4], ecFieldFp);
                    }
                    return ecFieldFp;
                }
                catch (IOException e) {
                    final IOException ex = new IOException(ECParameters.strings[27] + e.getMessage(), e);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[4], e);
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[4], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4]);
                    }
                    throw ex;
                }
            }
            catch (IOException e) {
                throw e;
            }
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Creates an AlgorithmParameters object for the algorithm and provider names held in the
     * string table and initializes it with the given spec. A missing algorithm or provider becomes
     * an unchecked RuntimeException that keeps the cause, while InvalidParameterSpecException from
     * init propagates as declared.
     */
    static AlgorithmParameters toAlgorithmParameters(final ECParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        if (ECParameters.debug != null) {
            ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[30], algorithmParameterSpec);
        }
        AlgorithmParameters params = null;
        try {
            params = AlgorithmParameters.getInstance(ECParameters.strings[9], ECParameters.strings[23]);
            params.init(algorithmParameterSpec);
        }
        catch (NoSuchAlgorithmException e) {
            final RuntimeException ex = new RuntimeException(ECParameters.strings[49], e);
            if (ECParameters.debug != null) {
                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[30], e);
                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[30], ex);
                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[30]);
            }
            throw ex;
        }
        catch (NoSuchProviderException e) {
            final RuntimeException ex = new RuntimeException(ECParameters.strings[54], e);
            if (ECParameters.debug != null) {
                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[30], e);
                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[30], ex);
                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[30]);
            }
            throw ex;
        }
        if (ECParameters.debug != null) {
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[30], params);
        }
        return params;
    }

    /**
     * Identity helper. Each catch site throws what this returns, which is the same exception
     * object, so exception types and stack traces are unchanged.
     */
    private static <T extends Exception> T wrapException(final T ex) {
        return ex;
    }

    static {
        // Decodes the string table used for messages and trace names
        final String[] table = new String[55];
        // Every slot starts as an empty string, so a slot that no segment fills reads as empty
        // rather than null.
        java.util.Arrays.fill(table, "");
        // Index of the next slot to fill; decoded segments fill the slots in order.
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        // Length of the segment about to be read. Each later length comes from the character just
        // before its segment.
        char segmentLength = 'J';
        // Starts at -1 because the pre-increment in the substring call moves it onto the first
        // segment character.
        int position = -1;
        // Combined with a per-position mask to recover each character of the current part.
        int key = 19;
        // Set when the loop switches to the second encoded part, so the loop ends once that part
        // is used up.
        boolean lastPart = false;
        while (true) {
            if (!encoded.isEmpty()) {
            // The pre-increment skips the length character before the segment, or moves from -1 to
            // 0 at the start. The substring then takes segmentLength characters.
            final char[] chars = encoded.substring(++position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The masks repeat every seven characters, chosen by the character's index within
                // the segment.
                switch (index % 7) {
                    case 0:
                        mask = 30;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 220;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 64;
                        break;
                    default:
                        mask = 206;
                        break;
                }
                // Each character is XORed with key ^ mask. Applying the same XOR again would give
                // back the input.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning makes equal decoded strings share one instance.
            table[count++] = new String(chars).intern();
            }
            // position now points at the next length character, if there is one, and that
            // character sets the next segment's length.
            if ((position += segmentLength) < length) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // The second part has its own initial length and key, and position resets the same way
            // as at the start.
            encoded = "";
            length = encoded.length();
            segmentLength = '%';
            position = -1;
            key = 255;
            lastPart = true;
        }
        // The table is published only after decoding, so the Debug lookup below can read from it.
        strings = table;
        // The Debug instance is looked up by a name from the table. Every trace call in the class
        // tolerates a null result.
        ECParameters.debug = Debug.getInstance(ECParameters.strings[32]);
        ECParameters.debugTag = ECParameters.strings[7];
    }
}
