/*
 * Generates elliptic-curve key pairs as a KeyPairGeneratorSpi. An initialize call stores a curve
 * type, key size and random source in instance fields. An ECHWKeyParameterSpec also supplies key
 * attributes and a label. generateKeyPair later reads those fields. Without any initialize call,
 * the constructor's defaults apply: size 256 with the NISTPRIME curve type. Exception messages,
 * debug text and the debug channel name come from a string table that the static initializer
 * fills.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ECKeyPairGenerator extends KeyPairGeneratorSpi
{

    /**
     * Key length passed to KeyPairUtils. Depending on the initialize path, it comes from the
     * hardware spec, the curve's field size, the named curve's length or the caller's size.
     */
    private int keySize;
    /**
     * Stays null unless an ECHWKeyParameterSpec supplied it. generateKeyPair then creates a
     * default and keeps it in this field.
     */
    private ECHWKeyAttributes attributes;
    private String label;
    /**
     * May stay null. generateKeyPair then creates a SecureRandom and keeps it for later calls.
     */
    private SecureRandom random;
    private ECNamedCurve.CurveType curveType;
    private static Debug debug;
    private static String debugClass;
    /**
     * Index 3 is the tag passed to debug calls from both initialize methods, and index 2 is the
     * tag from generateKeyPair.
     */
    private static final String[] strings;

    public ECKeyPairGenerator()
    {
        keySize = 256;
        attributes = null;
        label = null;
        curveType = ECNamedCurve.CurveType.NISTPRIME;
        random = null;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {

		if (ECKeyPairGenerator.debug != null)
			debug.entry(Debug.TYPE_FINE, debugClass, strings[3], params, random);

		
		// Each branch sets curveType and keySize itself. Only this branch sets attributes and
		// label, so values from an earlier hardware spec stay in place when another spec type is
		// used.
		if (params instanceof ECHWKeyParameterSpec)
		{
		    ECHWKeyParameterSpec hwSpec = (ECHWKeyParameterSpec)params;
		    ECGenParameterSpec parmSpec;
		    
		    try
		    {
		    	// The hardware spec must be able to expose its curve as an ECGenParameterSpec. On
		    	// failure, the cause is kept inside the rethrown exception.
		    	parmSpec = hwSpec.getParameterSpec(java.security.spec.ECGenParameterSpec.class);
		    }
		    catch (InvalidParameterSpecException ex)
			{
			    InvalidAlgorithmParameterException ae = new InvalidAlgorithmParameterException(strings[4], ex);

			    if (debug != null) {
			        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ex);
			        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ae);
			        debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
			    }
		
			    throw ae;
			}
		    
			curveType = ECNamedCurve.getCurveType(parmSpec.getName() );

			if (curveType == null) {
			    InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[8]);
		
			    if (debug != null) {
			        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], e);
			        debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
			    }
		
			    throw e;
			}
		    
		    // Key size comes from the hardware spec itself, not from the curve name.
		    keySize = hwSpec.getKeySize();
		    attributes = hwSpec.getAttributes();
		    label = hwSpec.getLabel();
		    
		    if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, debugClass, strings[3], (new StringBuilder()).append(strings[1]).append(keySize).append(strings[6]).append(label).toString());
		} else if (params instanceof ECParameterSpec)
		{
		    ECParameterSpec parmSpec = (ECParameterSpec)params;
		    // An explicit parameter set is accepted only if ECNamedCurve maps it back to a curve
		    // name.
		    String name = ECNamedCurve.getNameForSpec(parmSpec);
		    if (name == null) {
		        InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[8]);

		        if (debug != null) {
		            debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], e);
		            debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
		        }

		        throw e;
		    }
		    
		    curveType = ECNamedCurve.getCurveType(name);
		    if (curveType == null) {
		        InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[8]);

		        if (debug != null) {
		            debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], e);
		            debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
		        }

		        throw e;
		    }
		    
		    // Key size is the field size in bits. For example, a 256-bit prime field gives 256.
		    keySize = parmSpec.getCurve().getField().getFieldSize();
		    if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, debugClass, strings[3], (new StringBuilder()).append(strings[1]).append(keySize).toString());
		}
		else if (params instanceof ECGenParameterSpec)
		{
		    ECGenParameterSpec parmSpec = (ECGenParameterSpec)params;
		    curveType = ECNamedCurve.getCurveType(parmSpec.getName());
		    keySize = ECNamedCurve.getKeyLength(parmSpec.getName());
		    if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, debugClass, strings[3], (new StringBuilder()).append(strings[1]).append(keySize).toString());
		    // A null curve type or a length of zero or below rejects the name. The debug text with
		    // the size is written before this check.
		    if (curveType == null || keySize <= 0)
		    {
		        InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[8]);

		        if (debug != null) {
		            debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], e);
		            debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
		        }

		        throw e;
		    }
		} else
		{
		    InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[4]);

		    if (debug != null) {
		        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], e);
		        debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
		    }

		    throw e;
		}
		
		// The random source is stored only after every check passes, so a rejected spec leaves the
		// previous one in place.
		this.random = random;
		
		if (debug != null)
		    debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
    }

    @Override
    public void initialize(int keySize, SecureRandom random)
        throws InvalidParameterException
    {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClass, strings[3],new Integer(keySize), random);
		
		// A size is accepted only if it maps to a curve name. That name then decides the curve
		// type.
		String name = ECNamedCurve.getNameForKeySize(keySize);
		if (name == null)
		{
			InvalidParameterException e = new InvalidParameterException(strings[7]);

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], e);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
			}
		
			throw e;
		}

	    this.random = random;
	    curveType = ECNamedCurve.getCurveType(name);
	    // attributes and label are not touched here, so values from an earlier hardware spec stay
	    // in effect.
	    this.keySize = keySize;
		
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
    }

    @Override
    public KeyPair generateKeyPair()
    {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClass, strings[2] );

		// Defaults created here are written back to the fields, so later calls reuse the same
		// random source and attributes.
		if (random == null)
		{
			random = new SecureRandom();
		}

		if (attributes == null)
		{
			attributes = new ECHWKeyAttributes((byte)2, ECHWKeyAttributes.DEFAULT_USAGE);
		}

		// A fresh helper is configured on each call. createKeyToken with a null key feeds
		// generate, and generate's result feeds buildKeyPair, so the three calls must run in that
		// order.
		KeyPairUtils keyPairUtils = new KeyPairUtils();

		keyPairUtils.configure(curveType, keySize, random, attributes, label);

		KeyPair keyPair = keyPairUtils.buildKeyPair(keyPairUtils.generate(keyPairUtils.createKeyToken(
		            (Key) null)));
		
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClass, strings[2], keyPair );
		
		return keyPair;
    }
    
    // Decodes the class's string table from two length-prefixed encoded blocks.
    static
    {
		// All nine slots start as empty strings, so any index that decoding does not reach reads
		// as empty rather than null.
		String[] decoded = new String[9];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '2';
		int pos = -1;
		int key = 165;
		boolean secondBlock = false;
		while (true)
		{
			pos++;
			if (!data.isEmpty())
			{
			// Each character is XORed with the block key combined with a mask that cycles over
			// seven values by character position.
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int i = 0;
			do
			{
				int mask = i % 7 == 0 ? 70 : i % 7 == 1 ? 88 : i % 7 == 2 ? 65 : i % 7 == 3 ? 141 : i % 7 == 4 ? 172 : i % 7 == 5 ? 166 : 184;
				chars[i] = (char)(chars[i] ^ (key ^ mask));
				i++;
			} while (i < chars.length);
			decoded[count++] = new String(chars).intern();
			}
			// After a chunk, pos lands on the character that holds the next chunk's length, and
			// the increment at the loop top steps past it.
			pos += chunkLength;
			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
			// At the end of the first block, the loop restarts on the second block with its own
			// first length and key. The end of the second block ends decoding.
			if (secondBlock)
				break;
			data = "";
			dataLength = data.length();
			chunkLength = '\'';
			pos = -1;
			key = 130;
			secondBlock = true;
		}
		strings = decoded;
		// The debug channel is looked up only after decoding, because its name is one of the
		// decoded strings.
		debug = Debug.getInstance(decoded[5]);
		debugClass = decoded[0];
	}
}
