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

public final class ECParameters extends AlgorithmParametersSpi {
    private static Debug debug;
    private static String debugTag;
    private EllipticCurve curve;
    private ECPoint generator;
    private BigInteger order;
    private int cofactor;
    private static final String[] strings;

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26]);
            }
            try {
                // Look up the OID of a named curve matching these parameters
                final EllipticCurve curve = this.curve;
                final ECPoint generator = this.generator;
                final BigInteger order = this.order;
                final int cofactor = this.cofactor;
                final ECParameterSpec espec = new ECParameterSpec(curve, generator, order, cofactor);
                final ObjectIdentifier lookupOid = ECNamedCurve.lookupOid(espec);
                if (lookupOid != null) {
                    final byte[] encodeOid = ECNamedCurve.encodeOid(lookupOid);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ECParameters.strings[12]);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26], encodeOid);
                    }
                    return encodeOid;
                }
                if (ECParameters.debug != null) {
                    ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ECParameters.strings[10]);
                }
                // Otherwise encode the explicit curve parameters
                final ECField field = this.curve.getField();
                final DerOutputStream derOutputStream = new DerOutputStream();
                try {
                    derOutputStream.putInteger(1);
                    if (!(field instanceof ECFieldFp)) {
                        final IOException ex3 = new IOException(ECParameters.strings[24]);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ex3);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26]);
                        }
                        throw ex3;
                    }
                    final ECFieldFp ecFieldFp = (ECFieldFp)field;
                    derOutputStream.putDerValue(encodeField(ecFieldFp));
                    derOutputStream.putDerValue(encodeCurve(this.curve));
                    derOutputStream.putOctetString(encodePoint(this.generator, this.curve));
                    derOutputStream.putInteger(this.order);
                    derOutputStream.putInteger(this.cofactor);
                    final byte[] byteArray = new DerValue((byte)48, derOutputStream.toByteArray()).toByteArray();
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26], byteArray);
                    }
                    return byteArray;
                }
                catch (IOException ex4) {
                    final IOException ex5 = new IOException(ECParameters.strings[17] + ex4.getMessage(), ex4);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ex4);
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ex5);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26]);
                    }
                    throw ex5;
                }
            }
            catch (IOException ex6) {
                throw ex6;
            }
        }
        catch (IOException ex) {
            throw wrapException(ex);
        }
    }

    @Override
    protected byte[] engineGetEncoded(final String s) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26], s);
                ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[26], ECParameters.strings[48] + s + ECParameters.strings[13]);
            }
            try {
                final byte[] engineGetEncoded = this.engineGetEncoded();
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[26], engineGetEncoded);
                }
                return engineGetEncoded;
            }
            catch (IOException ex) {
                throw ex;
            }
        }
        catch (IOException ex2) {
            throw wrapException(ex2);
        }
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> clazz) throws InvalidParameterSpecException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[37], clazz);
            }
            try {
                if (clazz == null) {
                    NullPointerException ex = new NullPointerException(ECParameters.strings[6]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[37], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[37]);
                    }
                    throw ex;
                }
                if (clazz.isAssignableFrom(ECParameterSpec.class)) {
                    final ECParameterSpec ecParameterSpec = new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[37], ecParameterSpec);
                    }
                    return clazz.cast(ecParameterSpec);
                }
                final InvalidParameterSpecException ex2 = new InvalidParameterSpecException(ECParameters.strings[53]);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[37], ex2);
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[37]);
                }
                throw ex2;
            }
            catch (InvalidParameterSpecException ex3) {
                throw ex3;
            }
        }
        catch (InvalidParameterSpecException ex4) {
            throw wrapException(ex4);
        }
    }

    @Override
    protected void engineInit(final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2], algorithmParameterSpec);
            }
            try {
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
                    ecParameterSpec = ECNamedCurve.getSpecForName(name);
                    if (ecParameterSpec == null) {
                        final InvalidParameterSpecException ex2 = new InvalidParameterSpecException(ECParameters.strings[21] + name);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex2);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                        }
                        throw ex2;
                    }
                }
                this.curve = ecParameterSpec.getCurve();
                this.generator = ecParameterSpec.getGenerator();
                this.order = ecParameterSpec.getOrder();
                this.cofactor = ecParameterSpec.getCofactor();
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                }
            }
            catch (InvalidParameterSpecException ex3) {
                throw ex3;
            }
        }
        catch (InvalidParameterSpecException ex4) {
            throw wrapException(ex4);
        }
    }

    @Override
    protected void engineInit(final byte[] array) throws IOException {
        try {
            ECParameterSpec curveSpec = null;
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2], array);
            }
            try {
                if (array == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[35]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                    }
                    throw ex;
                }
                try {
                    final DerValue derValue = new DerInputStream(array).getDerValue();
                    if (derValue.getTag() != 48) {
                        if (derValue.getTag() != 6) {
                            final IOException ex2 = new IOException(ECParameters.strings[40]);
                            if (ECParameters.debug != null) {
                                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex2);
                                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                            }
                            throw ex2;
                        }
                        curveSpec = ECNamedCurve.getSpecForName(derValue.getOID().toString());
                        if (curveSpec == null) {
                            final IOException ex3 = new IOException(ECParameters.strings[53]);
                            if (ECParameters.debug != null) {
                                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex3);
                                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                            }
                            throw ex3;
                        }
                    }
                    else {
                        final DerInputStream data = derValue.getData();
                        data.getInteger();
                        final ECFieldFp ecFieldFp = decodeField(data.getDerValue());
                        final EllipticCurve ellipticCurve = decodeCurve(data.getDerValue(), ecFieldFp);
                        final ECPoint point = decodePoint(data.getOctetString(), ellipticCurve);
                        final BigInteger bigInteger = data.getBigInteger();
                        int intValue2 = 0;
                        boolean b = false;
                        if (data.available() != 0) {
                            b = true;
                            intValue2 = data.getInteger().intValue();
                        }
                        if (b) {
                            curveSpec = new ECParameterSpec(ellipticCurve, point, bigInteger, intValue2);
                        }
                        else {
                            curveSpec = new ECParameterSpec(ellipticCurve, point, bigInteger, 0);
                        }
                    }
                }
                catch (IOException ex) {
                    final IOException ex7 = new IOException(ECParameters.strings[44], ex);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex);
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ex7);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                    }
                    throw ex7;
                }
                this.curve = curveSpec.getCurve();
                this.generator = curveSpec.getGenerator();
                this.order = curveSpec.getOrder();
                this.cofactor = curveSpec.getCofactor();
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                }
            }
            catch (IOException ex4) {
                throw ex4;
            }
        }
        catch (IOException ex5) {
            throw wrapException(ex5);
        }
    }

    @Override
    protected void engineInit(final byte[] array, final String s) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2], array, s);
                ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[2], ECParameters.strings[50] + s + ECParameters.strings[13]);
            }
            try {
                this.engineInit(array);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[2]);
                }
            }
            catch (IOException ex) {
                throw ex;
            }
        }
        catch (IOException ex2) {
            throw wrapException(ex2);
        }
    }

    @Override
    protected String engineToString() {
        try {
            String s = "\n";
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[11]);
            }
            final String string = ECParameters.strings[25] + this.curve.getA() + ECParameters.strings[5] + this.curve.getB() + ECParameters.strings[33] + this.curve.getField().getFieldSize() + ECParameters.strings[42] + ECPointMath.pointToString(this.generator) + ECParameters.strings[1] + this.order.toString() + ECParameters.strings[43] + this.cofactor + s;
            if (ECParameters.debug != null) {
                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[11], string);
            }
            return string;
        }
        catch (NullPointerException ex) {
            throw wrapException(ex);
        }
    }

    static byte[] encodePoint(final ECPoint ecPoint, final EllipticCurve ellipticCurve) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[22], ecPoint, ellipticCurve);
            }
            try {
                if (ecPoint == null || ellipticCurve == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[3]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[22], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[22]);
                    }
                    throw ex;
                }
                final int n = ellipticCurve.getField().getFieldSize() + 7 >> 3;
                final byte[] stripLeadingZeros = stripLeadingZeros(ecPoint.getAffineX().toByteArray());
                final byte[] stripLeadingZeros2 = stripLeadingZeros(ecPoint.getAffineY().toByteArray());
                if (stripLeadingZeros.length > n || stripLeadingZeros2.length > n) {
                    final IOException ex2 = new IOException(ECParameters.strings[36]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[22], ex2);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[22]);
                    }
                    throw ex2;
                }
                final byte[] array = new byte[1 + (n << 1)];
                array[0] = 4;
                System.arraycopy(stripLeadingZeros, 0, array, n - stripLeadingZeros.length + 1, stripLeadingZeros.length);
                System.arraycopy(stripLeadingZeros2, 0, array, array.length - stripLeadingZeros2.length, stripLeadingZeros2.length);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[22], array);
                }
                return array;
            }
            catch (IOException ex3) {
                throw ex3;
            }
        }
        catch (IOException ex4) {
            throw wrapException(ex4);
        }
    }

    static ECPoint decodePoint(final byte[] array, final EllipticCurve ellipticCurve) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41], array, ellipticCurve);
            }
            try {
                if (array == null || ellipticCurve == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[46]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[41], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41]);
                    }
                    throw ex;
                }
                if (array.length == 0 || array[0] != 4) {
                    final IOException ex2 = new IOException(ECParameters.strings[34]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[41], ex2);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41]);
                    }
                    throw ex2;
                }
                final int n = ellipticCurve.getField().getFieldSize() + 7 >> 3;
                if (array.length != n * 2 + 1) {
                    final IOException ex3 = new IOException(ECParameters.strings[31]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[41], ex3);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41]);
                    }
                    throw ex3;
                }
                final byte[] dest = new byte[n];
                final byte[] dest2 = new byte[n];
                System.arraycopy(array, 1, dest, 0, n);
                System.arraycopy(array, n + 1, dest2, 0, n);
                final ECPoint ecPoint = new ECPoint(new BigInteger(1, dest), new BigInteger(1, dest2));
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[41], ecPoint);
                }
                return ecPoint;
            }
            catch (IOException ex4) {
                throw ex4;
            }
        }
        catch (IOException ex5) {
            throw wrapException(ex5);
        }
    }

    private static byte[] stripLeadingZeros(final byte[] array) {
        try {
            int i = 0;
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[51], array);
            }
            try {
                if (array == null) {
                    if (ECParameters.debug != null) {
                        ECParameters.debug.text(8192L, ECParameters.debugTag, ECParameters.strings[51], ECParameters.strings[15]);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[51], null);
                    }
                    return null;
                }
                while (i < array.length - 1) {
                    if (array[i] != 0) {
                        break;
                    }
                    ++i;
                }
                if (i == 0) {
                    if (ECParameters.debug != null) {
                        ECParameters.debug.text(8192L, ECParameters.debugTag, ECParameters.strings[51], ECParameters.strings[19]);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[51], array);
                    }
                    return array;
                }
                final byte[] array2 = new byte[array.length - i];
                System.arraycopy(array, i, array2, 0, array2.length);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[51], array2);
                }
                return array2;
            }
            catch (NullPointerException ex2) {
                throw ex2;
            }
        }
        catch (NullPointerException ex) {
            throw wrapException(ex);
        }
    }

    private static DerValue encodeCurve(final EllipticCurve ellipticCurve) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[29], ellipticCurve);
            }
            try {
                if (ellipticCurve == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[38]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[29], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[29]);
                    }
                    throw ex;
                }
                final byte[] stripLeadingZeros = stripLeadingZeros(ellipticCurve.getA().toByteArray());
                final byte[] stripLeadingZeros2 = stripLeadingZeros(ellipticCurve.getB().toByteArray());
                final byte[] seed = ellipticCurve.getSeed();
                final DerOutputStream derOutputStream = new DerOutputStream();
                try {
                    derOutputStream.putOctetString(stripLeadingZeros);
                    derOutputStream.putOctetString(stripLeadingZeros2);
                    if (seed != null) {
                        derOutputStream.putBitString(seed);
                    }
                }
                catch (IOException ex2) {
                    throw ex2;
                }
                final DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[29], derValue);
                }
                return derValue;
            }
            catch (IOException ex3) {
                final IOException ex4 = new IOException(ECParameters.strings[16] + ex3.getMessage(), ex3);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[29], ex3);
                    ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[29], ex4);
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[29]);
                }
                throw ex4;
            }
        }
        catch (IOException ex5) {
            throw wrapException(ex5);
        }
    }

    private static EllipticCurve decodeCurve(final DerValue derValue, final ECField field) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39], derValue, field);
            }
            try {
                if (derValue == null || field == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[52]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[39], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39]);
                    }
                    throw ex;
                }
                try {
                    if (derValue.getTag() != 48) {
                        final IOException ex2 = new IOException(ECParameters.strings[20]);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[39], ex2);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39]);
                        }
                        throw ex2;
                    }
                    final DerInputStream data = derValue.getData();
                    final BigInteger bigInteger = new BigInteger(1, data.getOctetString());
                    final BigInteger bigInteger2 = new BigInteger(1, data.getOctetString());
                    byte[] bitString = null;
                    if (data.available() != 0) {
                        bitString = data.getBitString();
                    }
                    EllipticCurve ellipticCurve;
                    if (bitString == null) {
                        ellipticCurve = new EllipticCurve(field, bigInteger, bigInteger2);
                    }
                    else {
                        ellipticCurve = new EllipticCurve(field, bigInteger, bigInteger2, bitString);
                    }
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39], ellipticCurve);
                    }
                    return ellipticCurve;
                }
                catch (IOException ex3) {
                    final IOException ex4 = new IOException(ECParameters.strings[14] + ex3.getMessage(), ex3);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[39], ex3);
                        ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[39], ex4);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[39]);
                    }
                    throw ex4;
                }
            }
            catch (IOException ex5) {
                throw ex5;
            }
        }
        catch (IOException ex6) {
            throw wrapException(ex6);
        }
    }

    private static DerValue encodeField(final ECFieldFp ecFieldFp) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[45], ecFieldFp);
            }
            try {
                if (ecFieldFp == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[18]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[45], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[45]);
                    }
                    throw ex;
                }
                final ObjectIdentifier objectIdentifier = new ObjectIdentifier(new int[0]);
                final BigInteger p = ecFieldFp.getP();
                final DerOutputStream derOutputStream = new DerOutputStream();
                try {
                    derOutputStream.putOID(objectIdentifier);
                    derOutputStream.putInteger(p);
                }
                catch (IOException ex2) {
                    throw ex2;
                }
                final DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
                if (ECParameters.debug != null) {
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[45], derValue);
                }
                return derValue;
            }
            catch (IOException ex3) {
                final IOException ex4 = new IOException(ECParameters.strings[47] + ex3.getMessage(), ex3);
                if (ECParameters.debug != null) {
                    ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[45], ex3);
                    ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[45], ex4);
                    ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[45]);
                }
                throw ex4;
            }
        }
        catch (IOException ex5) {
            throw wrapException(ex5);
        }
    }

    private static ECFieldFp decodeField(final DerValue derValue) throws IOException {
        try {
            if (ECParameters.debug != null) {
                ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4], derValue);
            }
            try {
                if (derValue == null) {
                    final NullPointerException ex = new NullPointerException(ECParameters.strings[8]);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[4], ex);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4]);
                    }
                    throw ex;
                }
                final ObjectIdentifier objectIdentifier = new ObjectIdentifier(new int[0]);
                try {
                    if (derValue.getTag() != 48) {
                        final IOException ex2 = new IOException(ECParameters.strings[20]);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[4], ex2);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4]);
                        }
                        throw ex2;
                    }
                    final DerInputStream data = derValue.getData();
                    if (!data.getOID().equals(objectIdentifier)) {
                        final IOException ex3 = new IOException(ECParameters.strings[28]);
                        if (ECParameters.debug != null) {
                            ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[4], ex3);
                            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4]);
                        }
                        throw ex3;
                    }
                    final ECFieldFp ecFieldFp = new ECFieldFp(data.getInteger());
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4], ecFieldFp);
                    }
                    return ecFieldFp;
                }
                catch (IOException ex4) {
                    final IOException ex5 = new IOException(ECParameters.strings[27] + ex4.getMessage(), ex4);
                    if (ECParameters.debug != null) {
                        ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[4], ex4);
                        ECParameters.debug.exception(8192L, ECParameters.debugTag, ECParameters.strings[4], ex5);
                        ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[4]);
                    }
                    throw ex5;
                }
            }
            catch (IOException ex6) {
                throw ex6;
            }
        }
        catch (IOException ex7) {
            throw wrapException(ex7);
        }
    }

    static AlgorithmParameters toAlgorithmParameters(final ECParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        if (ECParameters.debug != null) {
            ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[30], algorithmParameterSpec);
        }
        AlgorithmParameters instance = null;
        try {
            instance = AlgorithmParameters.getInstance(ECParameters.strings[9], ECParameters.strings[23]);
            instance.init(algorithmParameterSpec);
        }
        catch (NoSuchAlgorithmException ex) {
            final RuntimeException ex2 = new RuntimeException(ECParameters.strings[49], ex);
            if (ECParameters.debug != null) {
                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[30], ex);
                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[30], ex2);
                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[30]);
            }
            throw ex2;
        }
        catch (NoSuchProviderException ex3) {
            final RuntimeException ex4 = new RuntimeException(ECParameters.strings[54], ex3);
            if (ECParameters.debug != null) {
                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[30], ex3);
                ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.debugTag, ECParameters.strings[30], ex4);
                ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[30]);
            }
            throw ex4;
        }
        if (ECParameters.debug != null) {
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.debugTag, ECParameters.strings[30], instance);
        }
        return instance;
    }

    private static <T extends Exception> T wrapException(final T ex) {
        return ex;
    }

    static {
        // Decodes the string table used for messages and trace names
        final String[] table = new String[55];
        java.util.Arrays.fill(table, "");
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char segmentLength = 'J';
        int position = -1;
        int key = 19;
        boolean lastPart = false;
        while (true) {
            if (!encoded.isEmpty()) {
            final char[] chars = encoded.substring(++position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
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
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            }
            if ((position += segmentLength) < length) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            length = encoded.length();
            segmentLength = '%';
            position = -1;
            key = 255;
            lastPart = true;
        }
        strings = table;
        ECParameters.debug = Debug.getInstance(ECParameters.strings[32]);
        ECParameters.debugTag = ECParameters.strings[7];
    }
}
