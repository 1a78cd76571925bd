/*
 * Validates and holds the key bytes for a three-part DES key spec. Every constructor passes to the
 * four-argument one, which rejects null or empty keys and any algorithm name other than three
 * table entries, then copies bytes starting at offset. For table entry 1 it needs and copies
 * exactly 24 bytes; for the other two names it copies everything from offset to the end. The
 * accepted names and the exception messages come from decodedStrings, which the static initializer
 * fills once, before any constructor can run.
 */
package com.ibm.crypto.hdwrCCA.provider;
import javax.crypto.spec.DESKeySpec;

public class DESedeKeySpec implements java.security.spec.KeySpec {
	/**
	 * Private copy owned by this spec: 24 bytes for entry 1, otherwise key.length - offset bytes.
	 */
	private byte[] key;
	private String algorithm;
	public static final int DES_EDE_KEY_LEN = 24;

	/**
	 * Seven entries, read by index for the default algorithm name, the other two accepted names
	 * and the exception messages.
	 */
	private static final String[] decodedStrings;
	// Decodes the string table: each encoded string is split into blocks whose
	// length is given by the character before them (the first length is fixed),
	// and every block is XOR-ed with the string's mask and a 7-entry key.
	static {
		final String[] result = new String[7];
		java.util.Arrays.fill(result, "");
		int resultIndex = 0;
		String encodedString = "";
		int encodedStringLength = encodedString.length();
		char currentBlockLength = 14;
		int blockStartIndex = -1;
		int mask = 159;
		boolean secondString = false;
		while (true) {
			blockStartIndex++;
			if (encodedString.isEmpty()) break;
			final String currentBlock = encodedString.substring(blockStartIndex,
					blockStartIndex + currentBlockLength);
			final char[] decodedChars = currentBlock.toCharArray();
			int blockCharCount = 0;
			do {
				int keyValue;
				switch (blockCharCount % 7) {
					case 0 :
						keyValue = 4;
						break;
					case 1 :
						keyValue = 155;
						break;
					case 2 :
						keyValue = 204;
						break;
					case 3 :
						keyValue = 174;
						break;
					case 4 :
						keyValue = 128;
						break;
					case 5 :
						keyValue = 81;
						break;
					default :
						keyValue = 61;
						break;
				}
				decodedChars[blockCharCount] = (char) (decodedChars[blockCharCount] ^ (mask ^ keyValue));
				blockCharCount++;
			} while (blockCharCount < decodedChars.length);
			final String decodedString = new String(decodedChars).intern();
			result[resultIndex++] = decodedString;
			blockStartIndex += currentBlockLength;
			if (blockStartIndex < encodedStringLength) {
				currentBlockLength = encodedString.charAt(blockStartIndex);
				continue;
			}
			if (secondString)
				break;
			encodedString = "";
			encodedStringLength = encodedString.length();
			currentBlockLength = 9;
			blockStartIndex = -1;
			mask = 220;
			secondString = true;
		}
		decodedStrings = result;
	}

	public DESedeKeySpec(byte[] key) throws java.security.InvalidKeyException {
		// The default algorithm is entry 1, the only one held to a fixed 24-byte length.
		this(key, 0, decodedStrings[1]);
	}

	public DESedeKeySpec(byte[] key, String algorithm)
			throws java.security.InvalidKeyException {
		this(key, 0, algorithm);
	}

	public DESedeKeySpec(byte[] key, int offset)
			throws java.security.InvalidKeyException {
		this(key, offset, decodedStrings[1]);
	}

	public DESedeKeySpec(byte[] key, int offset, String algorithm)
			throws java.security.InvalidKeyException {
		if (key == null)
			throw new java.security.InvalidKeyException(decodedStrings[3]);

		if (key.length == 0)
			throw new java.security.InvalidKeyException(decodedStrings[2]);

		// The name is checked before the length, so an unknown name is reported even when the key
		// is also too short; a null algorithm fails all three equals calls and is rejected here.
		if (((decodedStrings[1]).equals(algorithm))
				|| ((decodedStrings[6]).equals(algorithm))
				|| ((decodedStrings[5]).equals(algorithm))) {
			this.algorithm = algorithm;
		} else
			throw new java.security.InvalidKeyException(decodedStrings[4]);

		// A 32-byte key at offset 10 leaves 22 bytes, fewer than 24, and is rejected; at offset 8
		// it leaves 24, and bytes 8 to 31 are copied.
		if (((decodedStrings[1]).equals(this.algorithm))
				&& ((key.length - offset) < DES_EDE_KEY_LEN))
			throw new java.security.InvalidKeyException(decodedStrings[0]);

		if ((decodedStrings[1]).equals(this.algorithm)) {
			this.key = new byte[DES_EDE_KEY_LEN];
			System.arraycopy(key, offset, this.key, 0, DES_EDE_KEY_LEN);
		} else {
			this.key = new byte[key.length - offset];
			System.arraycopy(key, offset, this.key, 0, (key.length - offset));
		}
	}

	public byte[] getKey() {
		// Returns a clone, so callers cannot change the stored bytes.
		return key.clone();
	}

	public String getType() {
		return algorithm;
	}

	public static boolean isParityAdjusted(byte[] key, int offset)
			throws java.security.InvalidKeyException {
		// Requires at least 24 bytes after offset: the three 8-byte DES blocks checked below.
		if ((key.length - offset) < DES_EDE_KEY_LEN)
			throw new java.security.InvalidKeyException(decodedStrings[0]);
		// Checks the blocks at offset, offset+8 and offset+16 in order and stops at the first
		// block whose parity is not adjusted.
		if ((DESKeySpec.isParityAdjusted(key, offset))
				&& (DESKeySpec.isParityAdjusted(key, offset + 8))
				&& (DESKeySpec.isParityAdjusted(key, offset + 16)))
			return true;
		else
			return false;
	}
}
