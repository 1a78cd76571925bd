/*
 * Serves as a DSA key pair generator behind the standard KeyPairGeneratorSpi, handing the actual
 * key creation to KeyPairUtils. Either initialize method stores the key size, domain parameters,
 * hardware key attributes, optional label and random source in fields, and generateKeyPair reads
 * them later. When no domain parameters were given, generateParamSpec supplies them: fixed sets
 * for 512, 768 and 1024 bits, or freshly generated ones for any other size. Tracing goes through a
 * static Debug instance, with its strings taken from a table built once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi
{
    /**
     * Only used when no parameter spec is set, so a generator that was never initialized takes the
     * precomputed 512-bit parameters.
     */
    private int keySize = 512; /* default key size */
    /**
     * Hardware key attributes passed to KeyPairUtils; both initialize methods and generateKeyPair
     * fall back to new DSAKeyHWAttributes((byte)0, (byte)3).
     */
    private DSAKeyHWAttributes attributes = null;
    /**
     * Key label encoded with CharsetConstants.CHARSET, or null when no label string was given.
     */
    private byte[] labelBytes;
    java.security.SecureRandom random = null;
    private static Debug debug;
    private static String debugTag;
    /**
     * Domain parameters; once set, or filled in by generateParamSpec, they are reused by every
     * later generateKeyPair call until initialize(int, SecureRandom) clears them.
     */
    private DSAParameterSpec paramSpec;
    /**
     * Trace and message strings, indexed directly by the constructor, both initialize methods,
     * generateKeyPair and generateParamSpec.
     */
    private static final String stringTable[];

    /* Decodes the packed string table used for debug tracing and messages. */
    static {
        // Sixteen slots, each filled with "" first so an index that no segment reaches still holds
        // a usable string.
        String[] table = new String[16];
        java.util.Arrays.fill(table, "");
        int count = 0;
        String[] packedParts = { "", "" };
        // Each packed part is a chain of segments: the first segment's length comes from this
        // array, and every later segment is preceded by one char that holds its length.
        char[] firstLengths = { '!', 'D' };
        int[] keys = { 59, 8 };
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int end = packed.length();
            int length = firstLengths[part];
            int pos = 0;
            while (true) {
                if (packed.isEmpty()) break;
                // Segments are decoded with their part's key and stored in order across both
                // parts, so count runs on from the first part into the second.
                table[count++] = decode(packed.substring(pos, pos + length), keys[part]);
                pos += length;
                if (pos >= end)
                    break;
                // The char after a segment is read as the next segment's length and then skipped.
                length = packed.charAt(pos);
                pos++;
            }
        }
        stringTable = table;
        debug = Debug.getInstance(stringTable[3]);
        debugTag = stringTable[11];
    }

    private static String decode(String encoded, int key)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int mask;
            // The mask cycles through seven values by position, so index 8 uses the same mask as
            // index 1 (8 % 7 = 1).
            switch (index % 7) {
            case 0:
                mask = 199;
                break;
            case 1:
                mask = 69;
                break;
            case 2:
                mask = 66;
                break;
            case 3:
                mask = 94;
                break;
            case 4:
                mask = 255;
                break;
            case 5:
                mask = 241;
                break;
            default:
                mask = 18;
                break;
            }
            // Each char is XORed with the part key combined with the position mask, so one key
            // gives a different XOR value at each of the seven positions.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public DSAKeyPairGenerator()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[12]);
            debug.exit(Debug.TYPE_FINE, debugTag, stringTable[12]);
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec paramSpec, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidParameterException
    {
        if (debug != null) {
            Object[] args = { paramSpec, random};
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[6], args);
        }

        // A hardware spec carries the domain parameters, attributes, optional label and its own
        // key size.
        if (paramSpec instanceof  DSAHWKeyParameterSpec) {
            this.paramSpec =  ((DSAHWKeyParameterSpec)paramSpec).getDSAParamSpec();
            this.attributes = ((DSAHWKeyParameterSpec)paramSpec).getAttributes();
            String label;
            if ((label = ((DSAHWKeyParameterSpec)paramSpec).getLabelString()) != null)
              labelBytes = label.getBytes(CharsetConstants.CHARSET);
            else labelBytes = null;
            keySize = ((DSAHWKeyParameterSpec)paramSpec).getKeySize();
            // A key size must be a multiple of 64 from 512 to 1024: 576 passes, while 600 fails
            // because 600 % 64 is 24.
            if ((keySize < 512) || (keySize > 1024) || ((keySize % 64) != 0)) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[6], stringTable[14]);
                throw new InvalidParameterException(stringTable[2]);
            }
        } else if (paramSpec instanceof DSAParameterSpec ) {
            // A plain DSA spec leaves keySize unchanged; that does no harm because generateKeyPair
            // takes the size from the bit length of p.
            this.paramSpec = (DSAParameterSpec)paramSpec;
            this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
            labelBytes = null;
        } else {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[6], stringTable[9]);
            throw new InvalidAlgorithmParameterException(stringTable[13]);
        }

        // May be null; generateKeyPair then creates a new SecureRandom.
        this.random = random;
    }

    @Override
    public void initialize(int keySize, java.security.SecureRandom random) throws InvalidParameterException {
        if (debug != null) {
            Object[] args = { new Integer(keySize), random};
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[6], args);
        }

        // Same size rule as the hardware spec path, so 1088 (above 1024) and 500 (not a multiple
        // of 64) are both rejected.
        if ((keySize < 512) || (keySize > 1024) || ((keySize % 64) != 0)) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[6], stringTable[2]);
            throw new InvalidParameterException(stringTable[2]);
        }

        this.keySize = keySize;
        this.random = random;
        // Clearing the spec makes the next generateKeyPair call build parameters for the new size
        // through generateParamSpec.
        paramSpec = null;
        attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
        labelBytes = null;
    }

    @Override
    public KeyPair generateKeyPair() throws InternalError {

        KeyPairUtils keyPairUtils = new KeyPairUtils();

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[8]);
        }

        // Runs before the random null check below, so generateParamSpec works with whatever random
        // is stored at this point.
        if (paramSpec == null) {
            generateParamSpec();
        }
        if (attributes == null) {
            attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
        }
        if (random == null) {
             random = new java.security.SecureRandom();
        }

        //Generate key pair using miscellaneous parameters
        try {
            // The key size passed on is p's bit length, so a supplied spec decides the size
            // whatever keySize holds.
            keyPairUtils.configure(paramSpec.getP().bitLength(), random, attributes, labelBytes, paramSpec);
        } catch(InvalidParameterException e) {
            if (debug != null)
               debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[8], e);
            throw new InternalError(stringTable[0]);
        }

        // The calls run in a fixed order, and each one takes the result code returned by the step
        // before it.
        int rc = keyPairUtils.createKeyToken((Key)null);
        rc = keyPairUtils.generate(rc);
        KeyPair kp = keyPairUtils.buildKeyPair(rc);
        if(debug != null)
          debug.exit(Debug.TYPE_FINE, debugTag, stringTable[8], kp);
        return kp;
    }

    /**
     * Generates DSA params to be used for key pair generation.
     */
    private void generateParamSpec() {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[4]);

        AlgorithmParameterGenerator paramGen;
        AlgorithmParameters algParams;

        // For these three sizes fixed parameters are used and nothing new is generated.
        switch (keySize) {
        case 512:
            paramSpec = new DSAParameterSpec(
                DSAParameterGenerator.precomputedP,
                DSAParameterGenerator.precomputedQ,
                DSAParameterGenerator.precomputedG);
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag, stringTable[7]);
            return;
        case 768:
            paramSpec = new DSAParameterSpec(
                DSAParameterGenerator.precomputedP768,
                DSAParameterGenerator.precomputedQ768,
                DSAParameterGenerator.precomputedG768);
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag, stringTable[5]);
            return;
        case 1024:
            paramSpec = new DSAParameterSpec(
                DSAParameterGenerator.precomputedP1024,
                DSAParameterGenerator.precomputedQ1024,
                DSAParameterGenerator.precomputedG1024);
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag, stringTable[15]);
            return;
        }

        // Any other valid size, such as 576 or 960, gets new parameters from the parameter
        // generator registered under the name in stringTable[10].
        try {
            paramGen = AlgorithmParameterGenerator.getInstance(stringTable[10]);
        } catch(NoSuchAlgorithmException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[4], e);
            throw new Error();
        }
        // The new parameters are sized by keySize and drawn from the stored random.
        paramGen.init(keySize, random);

        algParams = paramGen.generateParameters();

        try {
            // The result is stored in paramSpec, so generateKeyPair and later calls reuse it
            // without generating again.
            paramSpec = algParams.getParameterSpec(DSAParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[4], e);
            throw new Error();
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, stringTable[1]);
    }
}
