package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements the parameter set used with password-based encryption,
 * which is defined in the PKCS #5 standard.
 */
final public class PBEParameters extends AlgorithmParametersSpi {

    /*
     * The salt.
     */
    private byte[] salt;

    /*
     * The iteration count.
     */
    private int iterationCount;

    /**
     * Debug name setup
     */
    private static Debug debug;
    private static String debugName;
    private final static String[] strings;
    static {
        // Decodes the string table from two encoded segments, each made of
        // length-prefixed parts masked with a segment key and a 7-step pattern.
        String[] strArray = new String[14];
        java.util.Arrays.fill(strArray, "");
        int count = 0;
        String temp = "";
        int l = "".length();
        int count2 = 9;
        int key = 161;
        boolean check = false;
        int i = -1;

        while (true) {
            i++;
            if (!temp.isEmpty()) {
            char[] chars = temp.substring(i, i + count2).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 186;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 255;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 165;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            strArray[count++] = new String(chars).intern();
            }

            if ((i += count2) < l) {
                count2 = temp.charAt(i);
                continue;
            }
            if (check) {
                break;
            }
            temp = "";
            l = "".length();
            count2 = 22;
            i = -1;
            key = 229;
            check = true;
        }
        strings = strArray;
        debug = Debug.getInstance(strings[0]);
        debugName = strings[7];
    }

    /*
     * Inits this algorithm parameters object using a password-based encryption
     * (PBE) parameter specification.
     * 
     * This is an abstract method in the super-class which needed to be
     * overridden here.
     * 
     * @param paramSpec the parameter specification.
     * 
     * @exception InvalidParameterSpecException if the given parameter
     * specification is inappropriate for the initialization of a password
     * encryption parameter set.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException {

        if (PBEParameters.debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[10], paramSpec);

        if (!(paramSpec instanceof PBEParameterSpec)) {
            if (PBEParameters.debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[10], strings[8]);
            throw new InvalidParameterSpecException(strings[8]);
        }
        salt = ((PBEParameterSpec) paramSpec).getSalt().clone();
        iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();

        if (PBEParameters.debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[10]);

    }

    /*
     * Inits this algorithm parameters object using the bytes in the given
     * encoded buffer. * This is an abstract method in the super-class which
     * needed to be overridden here.
     * 
     * @param params a byte[] giving the encoded params.
     * 
     * @exception IOException return value of methods called from this method.
     */
    @Override
    protected void engineInit(byte[] params) throws IOException {

        if (PBEParameters.debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[10], params);

        DerValue encoded;
        try {
            encoded = new DerValue(params);
            if (encoded.getTag() != DerValue.tag_Sequence)
                throw new IOException(strings[2]);

            encoded.getData().reset();
            salt = encoded.getData().getOctetString();
            iterationCount = encoded.getData().getInteger().intValue();

            if (encoded.getData().available() != 0) {
                if (PBEParameters.debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, strings[10], strings[4]);
                throw new IOException(strings[4]);
            }
        }
        catch (NumberFormatException e) {
            if (PBEParameters.debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[10], e);
            throw new IOException(strings[13]);
        }

        if (PBEParameters.debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[10]);

    }

    /*
     * Inits this algorithm parameters object using the bytes in the given
     * encoded buffer. *
     * 
     * This is an abstract method in the super-class which needed to be
     * overridden here.
     * 
     * @param params a byte[] giving the encoded params.
     * 
     * @param decMethod a String giving the decoding method. The only possible
     * value supported is ASN.1. Any other value is defaulted to ASN.1
     * 
     * @exception IOException return value of methods called from this method.
     */
    @Override
    protected void engineInit(byte[] params, String decMethod)
        throws IOException {

        if (PBEParameters.debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[10], params, decMethod);

        engineInit(params);

        if (PBEParameters.debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
    }

    /**
     * This method returns a (transparent) specification of this Password-Based
     * Encryption Parameters object.
     * 
     * @param paramSpec the specification class in which the parameters should
     * be returned
     * 
     * @return a specification of this Password-Based Encryption Parameters
     * object; it is always a PBEParameterSpec.
     * 
     * @exception InvalidParameterSpecException if the requested parameter
     * specification is inappropriate for this parameter set.
     */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException {

        if (PBEParameters.debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[12], paramSpec);

        try {
            Class specClass = Class.forName(strings[1]);
            if (specClass.isAssignableFrom(paramSpec)) {
                if (PBEParameters.debug != null)
                    debug.exit(Debug.TYPE_FINE, debugName, strings[12], new PBEParameterSpec(salt, iterationCount));
                return new PBEParameterSpec(salt, iterationCount);
            }
            else {
                if (PBEParameters.debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[8]);
                throw new InvalidParameterSpecException(strings[8]);
            }
        }
        catch (ClassNotFoundException e) {
            if (PBEParameters.debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[12], e);
            throw new InvalidParameterSpecException(strings[3]
                    + e.getMessage());
        }
    }

    /**
     * This method returns the parameters in ASN.1 DER encoded format.
     * 
     * @return a byte[] giving the parameters encoded using the ASN.1
     * representation.
     * 
     * @exception IOException return value of methods called from this method.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {

        DerOutputStream derOs;
        derOs = new DerOutputStream();

        DerOutputStream tmp;
        tmp = new DerOutputStream();

        if (PBEParameters.debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[11]);

        tmp.putOctetString(salt);
        tmp.putInteger(BigInteger.valueOf(iterationCount));

        derOs.write(DerValue.tag_Sequence, tmp);

        byte[] result = derOs.toByteArray();
        if (PBEParameters.debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[11], result);

        return result;

    }

    /**
     * This method returns the parameters in ASN.1 DER encoded format.
     * 
     * @param decodingMethod Decoding methods supported: ASN.1. Any other method
     * name is defaulted to ASN.1 without exception.
     * 
     * @return a byte[] giving the parameters encoded using the ASN.1
     * representation.
     * 
     * @exception IOException return value of methods called from this method.
     */
    @Override
    protected byte[] engineGetEncoded(String decodingMethod)
        throws IOException {

        if (PBEParameters.debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[11], decodingMethod);
        byte[] result = engineGetEncoded();
        if (PBEParameters.debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[11], result);

        return result;
    }

    /**
     * Returns a formatted string describing the parameters.
     * 
     * @return a formatted string describing the parameters.
     */
    @Override
    protected String engineToString() {

        if (PBEParameters.debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[6]);

        String saltString = strings[9];
        BASE64Encoder encoder = new BASE64Encoder();
        saltString += encoder.encodeBuffer(salt);
        saltString += "";
        if (PBEParameters.debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[6], saltString + strings[5] + BigInteger.valueOf(iterationCount).toString() + "\n");

        saltString += strings[5];
        saltString += BigInteger.valueOf(iterationCount).toString();
        saltString += "\n";
        return saltString;
    }

}
