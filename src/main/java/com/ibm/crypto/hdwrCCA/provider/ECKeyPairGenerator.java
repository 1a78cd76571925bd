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

    private int keySize;
    private ECHWKeyAttributes attributes;
    private String label;
    private SecureRandom random;
    private ECNamedCurve.CurveType curveType;
    private static Debug debug;
    private static String debugClass;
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
    public void initialize(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidAlgorithmParameterException
    {

		if (ECKeyPairGenerator.debug != null)
			debug.entry(Debug.TYPE_FINE, debugClass, strings[3], algorithmparameterspec, securerandom);

		
		if (algorithmparameterspec instanceof ECHWKeyParameterSpec)
		{
		    ECHWKeyParameterSpec echwkeyparameterspec = (ECHWKeyParameterSpec)algorithmparameterspec;
		    ECGenParameterSpec parmSpec;
		    
		    try
		    {
		    	parmSpec = echwkeyparameterspec.getParameterSpec(java.security.spec.ECGenParameterSpec.class);
		    }
		    catch (InvalidParameterSpecException ex)
			{
		        String s = strings[4];
			    InvalidAlgorithmParameterException ae = new InvalidAlgorithmParameterException(s, ex);

			    if (debug != null) {
			        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ex);
			        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ae);
			        debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
			    }
		
			    throw ae;
			}
		    
			curveType = ECNamedCurve.getCurveType(parmSpec.getName() );

			if (curveType == null) {
			    String s = strings[8];
			    InvalidAlgorithmParameterException ae2 = new InvalidAlgorithmParameterException(s);
		
			    if (debug != null) {
			        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ae2);
			        debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
			    }
		
			    throw ae2;
			}
		    
		    keySize = echwkeyparameterspec.getKeySize();
		    attributes = echwkeyparameterspec.getAttributes();
		    label = echwkeyparameterspec.getLabel();
		    
		    if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, debugClass, strings[3], (new StringBuilder()).append(strings[1]).append(keySize).append(strings[6]).append(label).toString());
		} else if (algorithmparameterspec instanceof ECParameterSpec)
		{
		    ECParameterSpec parmSpec = (ECParameterSpec)algorithmparameterspec;
		    String name = ECNamedCurve.getNameForSpec(parmSpec);
		    if (name == null) {
		        String s2 = strings[8];
		        InvalidAlgorithmParameterException ae4 = new InvalidAlgorithmParameterException(s2);

		        if (debug != null) {
		            debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ae4);
		            debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
		        }

		        throw ae4;
		    }
		    
		    curveType = ECNamedCurve.getCurveType(name);
		    if (curveType == null) {
		        String s3 = strings[8];
		        InvalidAlgorithmParameterException ae5 = new InvalidAlgorithmParameterException(s3);

		        if (debug != null) {
		            debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ae5);
		            debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
		        }

		        throw ae5;
		    }
		    
		    keySize = parmSpec.getCurve().getField().getFieldSize();
		    if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, debugClass, strings[3], (new StringBuilder()).append(strings[1]).append(keySize).toString());
		}
		else if (algorithmparameterspec instanceof ECGenParameterSpec)
		{
		    ECGenParameterSpec parmSpec = (ECGenParameterSpec)algorithmparameterspec;
		    curveType = ECNamedCurve.getCurveType(parmSpec.getName());
		    keySize = ECNamedCurve.getKeyLength(parmSpec.getName());
		    if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, debugClass, strings[3], (new StringBuilder()).append(strings[1]).append(keySize).toString());
		    if (curveType == null || keySize <= 0)
		    {
		        String s3 = strings[8];
		        InvalidAlgorithmParameterException ae5 = new InvalidAlgorithmParameterException(s3);

		        if (debug != null) {
		            debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ae5);
		            debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
		        }

		        throw ae5;
		    }
		} else
		{
		    String s1 = strings[4];
		    InvalidAlgorithmParameterException ae3 = new InvalidAlgorithmParameterException(s1);

		    if (debug != null) {
		        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ae3);
		        debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
		    }

		    throw ae3;
		}
		
		this.random = securerandom;
		
		if (debug != null)
		    debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
    }

    @Override
    public void initialize(int i, SecureRandom securerandom)
        throws InvalidParameterException
    {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClass, strings[3],new Integer(i), securerandom);
		
		String s = ECNamedCurve.getNameForKeySize(i);
		if (s == null)
		{
			String s2 = strings[7];
			InvalidParameterException ex2 = new InvalidParameterException(s2);

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[3], ex2);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
			}
		
			throw ex2;
		}

	    random = securerandom;
	    curveType = ECNamedCurve.getCurveType(s);
	    keySize = i;
		
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClass, strings[3]);
    }

    @Override
    public KeyPair generateKeyPair()
    {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClass, strings[2] );

		if (random == null)
		{
			random = new SecureRandom();
		}

		if (attributes == null)
		{
			attributes = new ECHWKeyAttributes((byte)2, ECHWKeyAttributes.DEFAULT_USAGE);
		}

		KeyPairUtils keypairutils = new KeyPairUtils();

		keypairutils.configure(curveType, keySize, random, attributes, label);

		KeyPair keypair = keypairutils.buildKeyPair(keypairutils.generate(keypairutils.createKeyToken(
		            (Key) null)));
		
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClass, strings[2], keypair );
		
		return keypair;
    }
    
    // Decodes the class's string table from two length-prefixed encoded blocks.
    static
    {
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
			pos += chunkLength;
			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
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
		debug = Debug.getInstance(decoded[5]);
		debugClass = decoded[0];
	}
}
