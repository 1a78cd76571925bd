package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements the parameter set used by PasswordBased Encryption
 * scheme 2 (PBES2).
 *
 * @see javax.crypto.spec.PBEParameterSpec
 * <pre>
 * PBES2-params ::= SEQUENCE {
 *    keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
 *    encryptionScheme AlgorithmIdentifier {{PBES2-Encs}}}
 *
 * PBES2-KDFs ALGORITHM-IDENTIFIER ::=
 *    {{PBKDF2-params IDENTIFIED BY id-PBKDF2}, ...}
 *
 * PBES2-Encs ALGORITHM-IDENTIFIER ::= {...}
 *
 * PBKDF2-params ::= SEQUENCE {
 *    salt CHOICE {
 *       specified OCTET STRING,
 *       otherSource AlgorithmIdentifier {{PBKDF2-SaltSources}}},
 *    iterationCount INTEGER (1..MAX),
 *    keyLength INTEGER (1..MAX) OPTIONAL,
 *    prf AlgorithmIdentifier {{PBKDF2-PRFs}} }
 *
 * AlgorithmIdentifier  ::=  SEQUENCE {
 *    algorithm OBJECT IDENTIFIER,
 *    parameters ANY DEFINED BY algorithm OPTIONAL }
 * </pre>
 */
abstract class PBES2Parameters extends AlgorithmParametersSpi {

    /**
     * Parameters without a preset algorithm name.
     */
    public static final class General extends PBES2Parameters {
        private static final String[] localStrings;

        // Unpack the length-prefixed, XOR-masked string table.
        static {
            String[] decoded = new String[2];
            java.util.Arrays.fill(decoded, "");
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            char chunkLength = '\u0007';
            int offset = -1;
            while (true) {
                if (packed.isEmpty())
                    break;
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 83;
                            break;
                        case 1:
                            mask = 130;
                            break;
                        case 2:
                            mask = 30;
                            break;
                        case 3:
                            mask = 132;
                            break;
                        case 4:
                            mask = 229;
                            break;
                        case 5:
                            mask = 213;
                            break;
                        default:
                            mask = 30;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (21 ^ mask));
                    pos++;
                } while (pos < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((offset += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(offset);
                } else {
                    break;
                }
            }
            localStrings = decoded;
        }

        public General() throws NoSuchAlgorithmException {
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag + localStrings[1],
                        localStrings[0]);
        }
    }

    /**
     * Parameters for the HmacSHA1AndAES_128 algorithm.
     */
    public static final class HmacSHA1AndAES_128 extends PBES2Parameters {
        private static final String[] localStrings;

        // Unpack the length-prefixed, XOR-masked string table.
        static {
            String[] decoded = new String[3];
            java.util.Arrays.fill(decoded, "");
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            char chunkLength = '\u0013';
            int offset = -1;
            while (true) {
                if (packed.isEmpty())
                    break;
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 55;
                            break;
                        case 1:
                            mask = 222;
                            break;
                        case 2:
                            mask = 168;
                            break;
                        case 3:
                            mask = 81;
                            break;
                        case 4:
                            mask = 86;
                            break;
                        case 5:
                            mask = 248;
                            break;
                        default:
                            mask = 123;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (67 ^ mask));
                    pos++;
                } while (pos < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((offset += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(offset);
                } else {
                    break;
                }
            }
            localStrings = decoded;
        }

        public HmacSHA1AndAES_128() throws NoSuchAlgorithmException {
            super(localStrings[2]);
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag + localStrings[0],
                        localStrings[1]);
        }
    }

    private static final String[] strings;

    // Unpack the two length-prefixed, XOR-masked string tables.
    static {
        String[] decoded = new String[31];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = 'F';
        int offset = -1;
        int key = 23;
        boolean lastBlock = false;
        while (true) {
            offset++;
            if (!packed.isEmpty()) {
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 241;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 212;
                        break;
                    case 4:
                        mask = 182;
                        break;
                    case 5:
                        mask = 13;
                        break;
                    default:
                        mask = 226;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            }
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
            } else if (!lastBlock) {
                packed = "";
                packedLength = packed.length();
                chunkLength = '\b';
                offset = -1;
                key = 114;
                lastBlock = true;
            } else {
                break;
            }
        }
        strings = decoded;
    }

    private static Debug debug = Debug.getInstance(strings[16]);
    private static String debugTag = strings[6];

    private static final int[] pbkdf2OidBytes = {};
    private static final int[] pbes2OidBytes = {};
    private static final int[] hmacSha1OidBytes = {};
    private static final int[] aes128OidBytes = {};
    private static final int[] hmacSha224OidBytes = {};
    private static final int[] hmacSha256OidBytes = {};
    private static final int[] hmacSha384OidBytes = {};
    private static final int[] hmacSha512OidBytes = {};

    private static ObjectIdentifier pbkdf2Oid = null;
    private static ObjectIdentifier pbes2Oid = null;
    private static ObjectIdentifier hmacSha1Oid = null;
    private static ObjectIdentifier aes128Oid = null;
    private static ObjectIdentifier hmacSha224Oid = null;
    private static ObjectIdentifier hmacSha256Oid = null;
    private static ObjectIdentifier aes256Oid = null;
    private static ObjectIdentifier aesCbcIvOid = null;
    static {
        try {
            pbkdf2Oid = new ObjectIdentifier(pbkdf2OidBytes);
            pbes2Oid = new ObjectIdentifier(pbes2OidBytes);
            hmacSha1Oid = new ObjectIdentifier(hmacSha1OidBytes);
            aes128Oid = new ObjectIdentifier(aes128OidBytes);
            hmacSha224Oid = new ObjectIdentifier(hmacSha224OidBytes);
            hmacSha256Oid = new ObjectIdentifier(hmacSha256OidBytes);
            aes256Oid = new ObjectIdentifier(hmacSha384OidBytes);
            aesCbcIvOid = new ObjectIdentifier(hmacSha512OidBytes);
        } catch (IOException ioe) {
            ; // Ignored; the OIDs stay null
        }
    }

    private String algorithm = null;
    private byte[] salt = null;
    private int iterationCount = 0;
    private AlgorithmParameterSpec paramSpec = null;
    private ObjectIdentifier prfOid = hmacSha1Oid;
    private ObjectIdentifier encSchemeOid = null;
    private int keyLength = -1;

    /**
     * Default constructor.
     */
    PBES2Parameters() {
        super();
    }

    /**
     * Constructor with PBES2 algorithm name.
     * 
     * @param algo
     *            Type algorithm name
     */
    protected PBES2Parameters(String algo) throws NoSuchAlgorithmException {
        super();
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[10], algo);

        algorithm = algo;

        int separatorPos;

        if (algo.startsWith(strings[14]) &&
                (separatorPos = algo.indexOf(strings[21], 8)) > 0) {
            String keyDeriv;
            String encScheme = algo.substring(separatorPos + 3);

            int pos = encScheme.indexOf(strings[11]);
            if (pos > 0) {
                keyLength = Integer.parseInt(encScheme.substring(0, pos));
                encScheme = encScheme.substring(pos + 3);
            }
            else {
                pos = encScheme.indexOf('_');
                if (pos > 0) {
                    if (encScheme.indexOf('/', pos + 1) > 0)
                        keyLength = Integer.parseInt(
                                encScheme.substring(pos + 1, encScheme.indexOf('/', pos + 1)));
                    else
                        keyLength = Integer.parseInt(encScheme.substring(pos + 1));
                    encScheme = encScheme.substring(0, pos);
                }
            }

            keyDeriv = algo.substring(7, separatorPos);

            if (keyDeriv.equals(strings[22])) {
                prfOid = hmacSha1Oid;
            }
            else if (keyDeriv.equals(strings[19])) {
                prfOid = aes128Oid;
            }
            else if (keyDeriv.equals(strings[27])) {
                prfOid = hmacSha224Oid;
            }
            else if (keyDeriv.equals(strings[8])) {
                prfOid = hmacSha256Oid;
            }
            else if (keyDeriv.equals(strings[30])) {
                prfOid = aes256Oid;
            }
            else {
                NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                        strings[18] + keyDeriv);
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, debugTag, strings[10],
                            strings[18] + keyDeriv);
                    debug.exception(Debug.TYPE_FINE, debugTag, strings[10], e);
                }
                throw e;
            }

            if (encScheme.equals(strings[24])) {
                switch (keyLength) {
                    case 128:
                        encSchemeOid = aesCbcIvOid;
                        break;
                    default:
                        NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                                strings[4] + keyLength + strings[5] + encScheme);
                        if (debug != null) {
                            debug.text(Debug.TYPE_FINE, debugTag, strings[10],
                                    strings[4] + keyLength + strings[5] + encScheme);
                            debug.exception(Debug.TYPE_FINE, debugTag, strings[10], e);
                        }
                        throw e;
                }
            }
            else {
                NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                        strings[4] + encScheme);
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, debugTag, strings[10],
                            strings[4] + encScheme);
                    debug.exception(Debug.TYPE_FINE, debugTag, strings[10], e);
                }
                throw e;
            }

            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag, strings[10]);

            return;
        }

        NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                strings[18] + algo);
        if (debug != null) {
            debug.text(Debug.TYPE_FINE, debugTag, strings[10],
                    strings[18] + algo);
            debug.exception(Debug.TYPE_FINE, debugTag, strings[10], e);
        }
        throw e;
    }

    /**
     * Initializes the parameters from a specified algorithm parameter
     * specification.
     *
     * @param paramSpec
     *            the specification to be used in creating the parameters. The
     *            accepted parameter specifications are:
     *            <UL>
     *            <LI>{@link javax.crypto.spec.PBEParameterSpec} </UL>
     *
     * @exception InvalidParameterSpecException
     *                if an inappropriate parameter specification is used.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[15],
                    paramSpec);

        if (!(paramSpec instanceof PBEParameterSpec)) {
            InvalidParameterSpecException e = new InvalidParameterSpecException(
                    strings[13]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[15],
                        strings[13]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[15],
                        e);
            }
            throw e;
        }

        salt = ((PBEParameterSpec) paramSpec).getSalt().clone();
        iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
        this.paramSpec = ((PBEParameterSpec) paramSpec).getParameterSpec();

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[15]);
    }

    /**
     * This method imports the specified parameters and decodes them according
     * to ASN.1
     *
     * @param params
     *            byte array of parameters encoded according to ASN.1.
     *
     * @exception IOException
     *                on decoding errors
     */
    @Override
    protected void engineInit(byte[] params) throws IOException {
        DerValue rootSeq, temp;
        String keyDeriv, encScheme;

        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[15]);

        rootSeq = new DerValue(params);

        /*
         * PBES2-params ::= SEQUENCE {
         *    keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
         *    encryptionScheme AlgorithmIdentifier {{PBES2-Encs}}
         * }
         *
         */
        if (rootSeq.getTag() != DerValue.tag_Sequence) {
            IOException e = new IOException(strings[12]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[15],
                        strings[12]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[15], e);
            }
            throw e;
        }
        /*
         * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER,
         * parameters ANY DEFINED BY algorithm OPTIONAL}
         */
        if (!pbes2Oid.equals(rootSeq.getData().getOID())) {
            IOException e = new IOException(strings[0]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[15],
                        strings[0]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[15], e);
            }
            throw e;
        }

        if (rootSeq.getTag() != DerValue.tag_Sequence) {
            IOException e = new IOException(strings[12]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[15],
                        strings[12]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[15], e);
            }
            throw e;
        }

        temp = rootSeq.getData().getDerValue();
        if (temp.getTag() != DerValue.tag_Sequence) {
            IOException e = new IOException(strings[12]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[15],
                        strings[12]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[15], e);
            }
            throw e;
        }
        keyDeriv = parsePbkdf2(temp.getData().getDerValue());

        if (temp.getTag() != DerValue.tag_Sequence) {
        	IOException e = new IOException(strings[12]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[15], strings[12]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[15], e);
            }
            throw e;
        }
        encScheme = parseEncryptionScheme(temp.getData().getDerValue());

        algorithm = strings[14] + keyDeriv + strings[21] + encScheme;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[15]);
    }


    private String parsePbkdf2(DerValue keyDerivationFunc) throws IOException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[29]);

        String name = null;

        /*
         * Parse the ASN.1 PBKDF2-params
         *
         * PBKDF2-params ::= SEQUENCE {
         *   salt             CHOICE {
         *     specified         OCTET STRING,
         *     otherSource        Algorithm Identifier {{PBKDF2-SaltSources}} },
         *   iterationCount   INTEGER (1..MAX),
         *   keyLength        INTEGER (1..MAX)      OPTIONAL,
         *   prf              Algorithm Identifier {{ PBKDF2-PRFs}} }
         *
         */
        if (!pbkdf2Oid.equals(keyDerivationFunc.getData().getOID())) {
            IOException e = new IOException(strings[9]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[29], strings[9]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[29], e);
            }
            throw e;
        }

        DerValue pbkdf2Params;
        if (keyDerivationFunc.getTag() != DerValue.tag_Sequence) {
            IOException e = new IOException(strings[12]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[29],
                        strings[12]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[29], e);
            }
            throw e;
        }

        pbkdf2Params = keyDerivationFunc.getData().getDerValue();
        if (pbkdf2Params.getTag() != DerValue.tag_Sequence) {
            IOException e = new IOException(strings[12]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[29],
                        strings[12]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[29], e);
            }
            throw e;
        }

        DerValue param = pbkdf2Params.getData().getDerValue();

        // Get salt, by parsing the choice.
        if (param.getTag() == DerValue.tag_OctetString) {
            salt = param.getOctetString();
        }
        else {
            IOException e = new IOException(strings[28]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[29],
                        strings[28]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[29], e);
            }
            throw e;
        }
        iterationCount = pbkdf2Params.getData().getInteger().intValue();
        param = pbkdf2Params.getData().getDerValue();
        if (param.getTag() == DerValue.tag_Integer) {
            keyLength = param.getInteger().intValue() * 8;
            param = pbkdf2Params.getData().getDerValue();
        }

        if (param.getTag() == DerValue.tag_Sequence) {
            prfOid = param.getData().getOID();
            if (hmacSha1Oid.equals(prfOid)) {
                name = strings[22];
            }
            else if (aes128Oid.equals(prfOid)) {
                name = strings[19];
            }
            else if (hmacSha224Oid.equals(prfOid)) {
                name = strings[27];
            }
            else if (hmacSha256Oid.equals(prfOid)) {
                name = strings[8];
            }
            else if (aes256Oid.equals(prfOid)) {
                name = strings[30];
            }
            else {
                IOException e = new IOException(strings[1]);
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, debugTag, strings[29],
                            strings[1]);
                    debug.exception(Debug.TYPE_FINE, debugTag, strings[29],
                            e);
                }
                throw e;
            }

            // Parameters, must be NULL
            if (param.getData().available() != 0 &&
                    param.getData().getDerValue().getTag() != DerValue.tag_Null) {
                IOException e = new IOException(strings[23]);
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, debugTag, strings[29],
                            strings[23]);
                    debug.exception(Debug.TYPE_FINE, debugTag, strings[29],
                            e);
                }
                throw e;
            }
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[29], name);
        return name;
    }

    private String parseEncryptionScheme(DerValue encryptionScheme) throws IOException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[25]);

        String name = null;

        encSchemeOid = encryptionScheme.getData().getOID();
        if (aesCbcIvOid.equals(encSchemeOid)) {
            name = strings[26];
            paramSpec = new IvParameterSpec(encryptionScheme.getData().getOctetString());
            keyLength = 128;
        }
        else {
            IOException e = new IOException(strings[17]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[25],
                        strings[17]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[25], e);
            }
            throw e;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[25], name);

        return name;
    }

    /**
     * This method imports the specified parameters and decodes them according
     * to ASN.1.
     *
     * @param params
     *            byte array of parameters encoded according to ASN.1.
     *
     * @param type
     *            name of encoding scheme. Not used in this implementation.
     *
     * @exception IOException
     *                on decoding errors
     */
    @Override
    protected void engineInit(byte[] params, String type) throws IOException {
        engineInit(params);
    }

    /**
     * This method returns the specified parameters in a PBEParamterSpec object.
     *
     * @param paramSpec
     *            the specification to be used in returning the parameters. The
     *            accepted parameter specifications are:
     *            <UL>
     *            <LI>{@link javax.crypto.spec.PBEParameterSpec} </UL>
     *
     * @return The algorithm parameters
     *
     * @exception InvalidParameterSpecException
     *                if an inappropriate parameter specification is used.
     */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
            Class<T> paramSpec) throws InvalidParameterSpecException {
        if (PBEParameterSpec.class.isAssignableFrom(paramSpec))
            return paramSpec.cast(new PBEParameterSpec(salt, iterationCount,
                    this.paramSpec));

        InvalidParameterSpecException e = new InvalidParameterSpecException(
                strings[13]);

        if (debug != null) {
            debug.text(Debug.TYPE_FINE, debugTag, strings[7], strings[13]);
            debug.exception(Debug.TYPE_FINE, debugTag, strings[7], e);
        }
        throw e;
    }

    /**
     * This method returns the encoded parameters in ASN.1.
     *
     * @return The ASN.1 encoded parameters
     *
     * @exception IOException
     *                on encoding errors
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, strings[3]);

        /*
         * PBES2-params ::= SEQUENCE {
         *    keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
         *    encryptionScheme AlgorithmIdentifier {{PBES2-Encs}}
         * }
         *
         */
        DerOutputStream dOut = new DerOutputStream();
        DerOutputStream bOut = new DerOutputStream();
        bOut.putOID(pbes2Oid);

        /*
         * keyDerivationFunc ::= SEQUENCE { pbkdf2Oid, pbkdf2Params }
         *
         * The pbkdf2 parameters are structured as follows:
         *
         * PBKDF2-params ::= SEQUENCE {
         *   salt             CHOICE {
         *     specified         OCTET STRING,
         *     otherSource        Algorithm Identifier {{PBKDF2-SaltSources}} },
         *   iterationCount   INTEGER (1..MAX),
         *   keyLength        INTEGER (1..MAX)      OPTIONAL,
         *   prf              Algorithm Identifier {{ PBKDF2-PRFs}} }
         */
        DerOutputStream tmpdOut = new DerOutputStream();
        DerOutputStream outBytes = new DerOutputStream();
        DerOutputStream tmpOut = new DerOutputStream();

        // put the PBKDF2 Oid
        tmpdOut.putOID(pbkdf2Oid);

        // Write the parameters in their respective areas
        tmpOut.putOctetString(salt);
        tmpOut.putInteger(iterationCount);
        tmpOut.putInteger(keyLength / 8);

        DerOutputStream tmp1Out = new DerOutputStream();
        tmp1Out.putOID(prfOid);
        tmp1Out.putNull();
        tmpOut.write(DerValue.tag_Sequence, tmp1Out);

        tmpdOut.write(DerValue.tag_Sequence, tmpOut);

        outBytes.write(DerValue.tag_Sequence, tmpdOut);

        tmpdOut = new DerOutputStream();
        tmpdOut.putOID(encSchemeOid);

        if (paramSpec != null && paramSpec instanceof IvParameterSpec) {
            tmpdOut.putOctetString(((IvParameterSpec) paramSpec).getIV());
        }
        else {
            IOException e = new IOException(strings[2]);
            if (debug != null) {
                debug.text(Debug.TYPE_FINE, debugTag, strings[7],
                        strings[2]);
                debug.exception(Debug.TYPE_FINE, debugTag, strings[7], e);
            }
            throw e;
        }

        outBytes.write(DerValue.tag_Sequence, tmpdOut);

        bOut.write(DerValue.tag_Sequence, outBytes);

        dOut.write(DerValue.tag_Sequence, bOut);

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[3]);

        return dOut.toByteArray();
    }

    /**
     * This method returns the encoded parameters in ASN.1. The encoding
     * scheme name is ignored.
     *
     * @param type
     *            name of encoding scheme.
     *
     * @exception IOException
     *                on encoding errors
     */
    @Override
    protected byte[] engineGetEncoded(String type) throws IOException {
        return engineGetEncoded();
    }

    /**
     * This method returns a readable string of the parameters.
     *
     * @return The parameters in a readable string.
     */
    @Override
    protected String engineToString() {
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, strings[20], algorithm);
        return algorithm;
    }
}
