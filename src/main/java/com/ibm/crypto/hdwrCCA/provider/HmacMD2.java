/*
 * Computes an HMAC over MD2 as a JCE MAC engine, holding one MessageDigest that is looked up from
 * one of two providers when the object is built. engineInit turns the secret key into 16-byte
 * inner and outer pads. The update methods stream data into the digest, which is preceded by the
 * inner pad. engineDoFinal hashes the outer pad with the inner result. The ipadPending flag is
 * shared state across the methods: it makes sure each message is prefixed by the inner pad exactly
 * once, so engineInit must run before data is fed.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

// **********************************************************************
//
// Implementation of HmacMD2
//
// **********************************************************************
public final class HmacMD2 extends MacSpi implements Cloneable {
	
	// Instance variables
	private MessageDigest	digest;
	/**
	 * Padded key XORed with 0x36, sized to one MD2 block; it is all zeros until engineInit runs.
	 */
	private byte[]			ipad;
	/**
	 * Padded key XORed with 0x5c, used only for the outer hash in engineDoFinal.
	 */
	private byte[]			opad;
	/**
	 * True while the current message has not yet had ipad fed into the digest; the pad is pushed
	 * lazily by the first update or by engineDoFinal.
	 */
	private boolean			ipadPending		= true;
	
	// Fixed size block lengths in bytes
	private static final int BLOCK_LENGTH = 0x10;
	/**
	 * MD2 works on 16-byte blocks and yields 16-byte digests, so the block, key and digest sizes
	 * all match.
	 */
	private static final int KEY_LENGTH   = 0x10;
	
	// Debug tracing
	private static Debug   debug;
	private static String  debugName;
	
	// Constructor
	
	public HmacMD2() {
		
		if (debug != null)
			debug.entry(
						Debug.TYPE_FINE, debugName, strings[0xd]);
		
		try {
			
			// Uses the provider at strings[9] when it is registered, otherwise falls back to
			// strings[0xc]; both lookups ask for the same algorithm name.
			if (java.security.Security.getProvider(strings[9]) == null)
				digest = 
					MessageDigest.getInstance(
												strings[5], strings[0xc]);
			else
				digest = 
					MessageDigest.getInstance(
												strings[5], strings[9]);
		}
		catch (final NoSuchAlgorithmException e) {
			
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugName,
								strings[0xd], e);
			
			// Lookup failures are rethrown unchecked with only the message, so no object exists
			// without a digest.
			throw new RuntimeException(e.getMessage());
		}
		catch (final NoSuchProviderException e) {
			
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugName,
								strings[0xd], e);
			
			throw new RuntimeException(e.getMessage());
		}
		
		ipad = new byte[BLOCK_LENGTH];
		opad = new byte[BLOCK_LENGTH];
		
		IBMJCECCA.ensureInitialized();
		
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugName, strings[0xd]);
	}
	
	// Methods
	
	@Override
	protected int engineGetMacLength() {
		
		if (debug != null) {
			
			debug.entry(
						Debug.TYPE_FINE, debugName, strings[8]);
			debug.exit(
						Debug.TYPE_FINE, debugName, strings[8], digest
						.getDigestLength());
		}
		
		// The MAC is the outer digest output, so its length is the digest length.
		return digest.getDigestLength();
	}
	
	@Override
	protected void engineInit(
								final Key key,
								final AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		
		InvalidKeyException exception;
		
		if (debug != null)
			debug.entry(
						Debug.TYPE_FINE, debugName, strings[10], key,
						params);
		
		if (key == null) {
			
			exception = new InvalidKeyException(strings[0xe]);
			if (debug != null) {
				
				debug.exception(
								Debug.TYPE_PUBLIC, debugName, strings[10],
								exception);
				debug.exit(
							Debug.TYPE_PUBLIC, debugName, strings[10]);
			}
			
			throw exception;
		}
		
		if (!(key instanceof SecretKey)) {
			
			exception = new InvalidKeyException(strings[6]);
			if (debug != null) {
				
				debug.exception(
								Debug.TYPE_PUBLIC, debugName, strings[10],
								exception);
				debug.exit(
							Debug.TYPE_PUBLIC, debugName, strings[10]);
			}
			
			throw exception;
		}
		
		// The key format is compared with strings[0] ignoring case; only keys that pass this check
		// are read through getEncoded.
		if (!key.getFormat().equalsIgnoreCase(strings[0])) {
			
			exception = new InvalidKeyException(strings[0xb]);
			if (debug != null) {
				
				debug.exception(
								Debug.TYPE_PUBLIC, debugName, strings[10],
								exception);
				debug.exit(
							Debug.TYPE_PUBLIC, debugName, strings[10]);
			}
			
			throw exception;
		}
		
		byte[] keyBytes = key.getEncoded();
		if (keyBytes == null || keyBytes.length == 0) {
			
			if (debug != null) {
				
				debug.text(
							Debug.TYPE_PUBLIC, debugName, strings[10],
							strings[0x10]);
			}
			
			throw new InvalidKeyException(strings[0x10]);
		}
		
		// Clears any partly hashed data and sets ipadPending again before the pads are replaced.
		engineReset();
		// Keys longer than a block are hashed first; e.g. a 20-byte key becomes a 16-byte digest,
		// which then takes the equal-length branch below.
		if (keyBytes.length > BLOCK_LENGTH)
			keyBytes = digest.digest(keyBytes);
		
		byte[] paddedKey;
		// A shorter key is copied into a fresh 16-byte buffer; e.g. 5 key bytes fill indexes 0 to
		// 4, and the loop sets 5 to 15 to zero.
		if (keyBytes.length == BLOCK_LENGTH)
			paddedKey = keyBytes;
		else {
			
			paddedKey = new byte[KEY_LENGTH];
			System.arraycopy(keyBytes, 0, paddedKey, 0, keyBytes.length);
			
			for (int i = keyBytes.length; i < KEY_LENGTH; i++)
				paddedKey[i] = 0;
		}
		
		for (int i = 0; i < BLOCK_LENGTH; i++) {
			
			ipad[i] = (byte) (paddedKey[i] ^ 0x36);
			opad[i] = (byte) (paddedKey[i] ^ 0x5c);
		}
		
		// Clear the key material
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] = 0;
		
		// The buffers differ only when a padded copy was made, so this clears that copy without
		// touching keyBytes twice.
		if (paddedKey != keyBytes) {
			
			for (int i = 0; i < paddedKey.length; i++)
				paddedKey[i] = 0;
		}
		
		keyBytes = null;
		paddedKey = null;
		
		if (debug != null)
			debug.exit(
						Debug.TYPE_FINE, debugName, strings[10]);
	}
	
	@Override
	protected void engineUpdate(final byte input) {
		
		if (debug != null)
			debug.entry(
						Debug.TYPE_FINE, debugName, strings[2],
						new Byte(input));
		
		// The first byte of a message is preceded by ipad, which starts the inner hash H(ipad ||
		// message).
		if (ipadPending) {
			
			digest.update(ipad);
			ipadPending = false;
		}
		
		digest.update(input);
		
		if (debug != null)
			debug.exit(
						Debug.TYPE_FINE, debugName, strings[2]);
	}
	
	@Override
	protected void engineUpdate(
								final byte[] input,
								final int offset,
								final int length) {
		
		if (debug != null) {
			
			Object[] p =
			{input, new Integer(offset), new Integer(length)};
			
			debug.entry(
						Debug.TYPE_FINE, debugName, strings[2]);
		}
		
		// The same lazy inner-pad step as the single-byte update, so mixed calls still feed ipad
		// only once.
		if (ipadPending) {
			
			digest.update(ipad);
			ipadPending = false;
		}
		
		digest.update(input, offset, length);
		
		if (debug != null)
			debug.exit(
						Debug.TYPE_FINE, debugName, strings[2]);
	}
	
	@Override
	protected byte[] engineDoFinal() {
		
		if (debug != null)
			debug.entry(
						Debug.TYPE_FINE, debugName, strings[4]);
		
		// With no data fed, ipad is still hashed, so an empty message gives H(opad || H(ipad));
		// otherwise the flag is re-armed for the next message.
		if (ipadPending)
			digest.update(ipad);
		else
			ipadPending = true;
		
		// digest() also resets the digest, so opad starts a fresh hash, and after the second
		// digest() the engine is ready for a new message.
		final byte[] innerDigest = digest.digest();
		digest.update(opad);
		final byte[] returnValue = digest.digest(innerDigest);
		
		if (debug != null)
			debug.exit(
						Debug.TYPE_FINE, debugName, strings[4],
						returnValue);
		
		return returnValue;
	}
	
	@Override
	protected void engineReset() {
		
		if (debug != null)
			debug.entry(
						Debug.TYPE_FINE, debugName, strings[7]);
		
		// Drops buffered input but keeps ipad and opad, so the same key can be reused without
		// calling engineInit again.
		digest.reset();
		ipadPending = true;
		
		if (debug != null)
			debug.exit(
						Debug.TYPE_FINE, debugName, strings[7]);
	}
	
	@Override
	public Object clone() {
		
		Object returnValue = null;
		
		if (debug != null)
			debug.entry(
						Debug.TYPE_FINE, debugName, strings[1]);
		
		try {
			
			// The digest and pads are copied so that the clone and the original can hash
			// separately from the same point.
			returnValue = super.clone();
			
			final HmacMD2 copy = (HmacMD2) returnValue;
			copy.digest = (MessageDigest) digest.clone();
			copy.ipad = ipad.clone();
			copy.opad = opad.clone();
			copy.ipadPending = ipadPending;
			
			return returnValue;
		}
		
		catch (final CloneNotSupportedException e) {
			
			// The failure is swallowed. The result is null if super.clone failed, or the partly
			// filled copy if the digest clone failed.
			if (debug != null)
				debug.exit(Debug.TYPE_FINE, debugName, strings[1],
							returnValue);
			
			return returnValue;
		}
	}
	
	private static final String[]	strings;
	
	// Decodes the string table
	static {
		
		// Every slot starts as an empty string so that no table entry is null.
		final String[] Strings = new String[0x11];
		java.util.Arrays.fill(Strings, "");
		int idx = 0;
		int flags = -1;
		int offset = -1;
		int key = 23;
		String string = "";
		
		int len = string.length();
		
		char partLength = (char)3;
		char xorStart;
		
		// Each part is XORed char by char with key ^ a seven-entry rotating value. The char after
		// a part gives the next part's length. When the first source runs out, decoding switches
		// to a second source with key 147 and flags 0, and it stops when that source ends.
		if (!string.isEmpty()) {
		offset++;
		String currentString = string.substring(offset, offset + partLength);
		
		String temp;
		
		decode:
		while (true) {
			
			final char[] charArray = currentString.toCharArray();
			final int arrayLength = charArray.length;
			int i = 0;
			
			// Every part is decoded at least once, even a single character
			do {
				
				switch (i % 7) {
				
				case 0:
					xorStart = '\"';
					break;
				
				case 1:
					xorStart = 'K';
					break;
				
				case 2:
					xorStart = '\365';
					break;
				
				case 3:
					xorStart = '\264';
					break;
				
				case 4:
					xorStart = '\253';
					break;
				
				case 5:
					xorStart = 'X';
					break;
				
				default:
					xorStart = 'O';
					break;
				}
				
				charArray[i] = (char) (charArray[i] ^ (key ^ xorStart));
				i++;
			}
			while (i < arrayLength);
			
			temp = new String(charArray).intern();
			
			switch (flags) {
			
			case 0:
				Strings[idx++] = temp;
				if ((offset += partLength) < len) {
					partLength = string.charAt(offset);
					break;
				}
				
				break decode;
			
			default:
				Strings[idx++] = temp;
				
				if ((offset += partLength) < len) {
					partLength = string.charAt(offset);
					break;
				}
				
				string = "";
				len = string.length();
				
				partLength = '\t';
				offset = -1;
				key = 147;
				flags = 0;
				break;
			}
			
			offset++;
			if (string.isEmpty())
				break;
			currentString = string.substring(offset, offset + partLength);
		}
		}
		
		strings = Strings;
		
		// The tracer is keyed by entry 15, and entry 3 labels every trace call in this class.
		debug = Debug.getInstance(Strings[15]);
		debugName = Strings[3];
		
	}
}
