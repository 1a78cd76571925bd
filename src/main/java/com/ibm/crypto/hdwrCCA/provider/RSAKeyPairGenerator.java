package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

final public class RSAKeyPairGenerator extends KeyPairGenerator
{
	private static Debug debug = null;
	private static String debugClassName = null;

	private int keySize = 1024;
	java.security.SecureRandom random = null;
	private RSAKeyHWAttributes attributes = null;
	private byte[] labelBytes;
	
	//rng4096Supported=true : handle key sizes up to 4096 bits
	//rng4096Supported=false : handle key sizes up to 2048 bits (default)
	private boolean rng4096Supported = false;
	
	// Key size bounds
	private int maxKeySize = 2048;

	static private final String[] messages;

	public RSAKeyPairGenerator()
	{
		super(messages[3]);
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[1]);
		try
		{
			rng4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
			if(true == rng4096Supported)
			{
				maxKeySize = 4096;
			}
		}
		catch(InvalidParameterException rngEx)
		{
			throw rngEx;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[1],
				HardwareCapabilities.getICSFlevel() + messages[9] + rng4096Supported);

	}

	@Override
	public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
		throws InvalidAlgorithmParameterException, InvalidParameterException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[10], params, random);

		// Should be an RSAKeyParameterSpec (a null spec is rejected here too)
		if (!(params instanceof RSAKeyParameterSpec))
		{
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[10], messages[2]);
			throw new InvalidAlgorithmParameterException(messages[12]);
		}
		// Cast to an RSAKeyParameter
		RSAKeyParameterSpec spec = (RSAKeyParameterSpec) params;

		// Extract the desired key size
		int keySize = spec.getKeySize();
		
		//keysize lower than specification
		if(keySize < 512)
		{
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[10], messages[6]);
			throw new InvalidParameterException(messages[6]);
		}
		//keysize greater than maximum
		if (keySize > maxKeySize)
		{
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[10], messages[5] + maxKeySize);
			throw new IllegalArgumentException(messages[5] + maxKeySize);
		}
		
		// Ensure keySize is a multiple of 8
		if ((keySize % 8) != 0)
		{
			throw new InvalidAlgorithmParameterException(messages[8]);
		}

		// Keep the desired key attributes and size once they pass
		attributes = spec.getAttributes();
		this.keySize = keySize;

		String labelString = spec.getLabelString();
		if (labelString != null)
		{
			labelBytes = labelString.getBytes(CharsetConstants.CHARSET);
		}
		else
		{
			labelBytes = null;
		}

		this.random = random;

		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[10]);
	}

	@Override
	public void initialize(int keySize, java.security.SecureRandom random) throws InvalidParameterException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[10], new Integer(keySize), random);
		
		// Ensure minimum key size
		if (keySize < 512)
		{
			throw new InvalidParameterException(messages[6]);
		}

		// Ensure not bigger than maxKeySize
		if (keySize > maxKeySize) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[10], messages[5] + maxKeySize);
			throw new InvalidParameterException(messages[0] + maxKeySize);
		}

		// Ensure keySize is a multiple of 8
		if ((keySize % 8) != 0)
		{
			throw new InvalidParameterException(messages[8]);
		}

		attributes = new RSAKeyHWAttributes((byte) 2, (byte) 4);

		// Use the default key attributes
		this.keySize = keySize;
		labelBytes = null;

		this.random = random;

		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[10]);
	}

	@Override
	public KeyPair generateKeyPair()
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[7]);
		KeyPairUtils engine = new KeyPairUtils();
		if (random == null)
			random = new java.security.SecureRandom();
		if (attributes == null)
			attributes = new RSAKeyHWAttributes((byte) 2, (byte) 4);
		engine.configure(keySize, random, attributes, labelBytes);
		KeyPair result = engine.buildKeyPair(engine.generate(engine.createKeyToken((Key) null)));
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[7], result);
		return result;
	}

	// XOR-decodes one stored string segment
	private static String decode(String encoded, int key)
	{
		int[] mask = { 221, 5, 64, 52, 164, 206, 229 };
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
		}
		return new String(chars).intern();
	}

	static
	{
		// Messages are stored encoded in two blocks; each block is a run of
		// segments, every segment after the first prefixed by its length
		String[] decoded = new String[13];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String[] blocks = { "", "" };
		char[] firstLengths = { '7', '\t' };
		int[] keys = { 55, 240 };
		for (int block = 0; block < blocks.length; block++)
		{
			String data = blocks[block];
			if (data.isEmpty())
				continue;
			int length = data.length();
			char segmentLength = firstLengths[block];
			int pos = -1;
			while (true)
			{
				pos++;
				decoded[count++] = decode(data.substring(pos, pos + segmentLength), keys[block]);
				pos += segmentLength;
				if (pos >= length)
					break;
				segmentLength = data.charAt(pos);
			}
		}
		messages = decoded;

		debug = Debug.getInstance(messages[11]);
		debugClassName = messages[4];
	}
}
