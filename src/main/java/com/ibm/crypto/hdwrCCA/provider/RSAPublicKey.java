/*
 * Represents an RSA public key as an X.509 key whose key bits are a DER SEQUENCE of modulus and
 * public exponent, and also carries a hardware key token built from it. One constructor encodes
 * the two numbers into the key bits; the other takes an existing encoding, and parseKeyBits reads
 * the numbers back out of key bits. Both constructors then check the modulus bit length through
 * KeyPairUtils and only afterwards build the token from this key. Tracing goes through a static
 * debug handle set by the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable
{
    /**
     * Fixed serialization identifier; changing it makes previously serialized instances of this
     * class unreadable.
     */
    static final long serialVersionUID = 5424059953276639461L;
    private BigInteger modulus;
    private BigInteger publicExponent;
    /**
     * Hardware public key token produced by KeyPairUtils as the last step of each constructor.
     */
    private byte[] token;
    private static Debug debug;
    private static String className;
    private static final String[] strings;
    
    /**
     * Builds the key bits first, then validates the size, then creates the token. An IOException
     * while encoding becomes InvalidKeyException with its message appended, while a rejected bit
     * length becomes InternalError.
     */
    public RSAPublicKey(final BigInteger modulus, final BigInteger publicExponent) throws InvalidKeyException, InternalError {
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.entry(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[15], modulus, publicExponent);
        }
        final KeyPairUtils keyPairUtils = new KeyPairUtils();
        this.algid = new AlgIdRSA();
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        try {
            final DerValue[] values = new DerValue[2];
            // toByteArray gives two's-complement big-endian bytes, so a modulus of 255 becomes
            // 0x00 0xFF; the leading zero keeps the DER INTEGER positive.
            values[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
            values[1] = new DerValue(DerValue.tag_Integer, publicExponent.toByteArray());
            final DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putSequence(values);
            // The two-element SEQUENCE becomes the key bits, and encode runs only after both algid
            // and these bits are assigned.
            this.key = derOutputStream.toByteArray();
            this.encode();
        }
        catch (final IOException ex) {
            if (RSAPublicKey.debug != null) {
                RSAPublicKey.debug.exception(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[15], ex);
            }
            throw new InvalidKeyException(RSAPublicKey.strings[2] + ex.getMessage());
        }
        try {
            // Only the modulus bit length is checked; the other three parameters are passed as
            // null.
            keyPairUtils.checkKeyParameters(modulus.bitLength(), null, null, null);
        }
        catch (final InvalidParameterException ex) {
            if (RSAPublicKey.debug != null) {
                RSAPublicKey.debug.exception(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[15], ex);
            }
            throw new InternalError(RSAPublicKey.strings[13]);
        }
        // Token creation receives this, so it must come after the fields are set and the size
        // check has passed.
        this.token = keyPairUtils.createPublicKeyToken(this);
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.exit(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[15]);
        }
    }
    
    /**
     * Takes an existing encoding instead of the two numbers; decode must have populated the
     * modulus before the bit-length check reads it through getModulus.
     */
    public RSAPublicKey(final byte[] encoded) throws InvalidKeyException, InternalError {
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.entry(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[15], encoded);
        }
        final KeyPairUtils keyPairUtils = new KeyPairUtils();
        this.decode(encoded);
        try {
            keyPairUtils.checkKeyParameters(this.getModulus().bitLength(), null, null, null);
        }
        catch (final InvalidParameterException ex) {
            if (RSAPublicKey.debug != null) {
                RSAPublicKey.debug.exception(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[15], ex);
            }
            throw new InternalError(RSAPublicKey.strings[14]);
        }
        this.token = keyPairUtils.createPublicKeyToken(this);
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.exit(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[15]);
        }
    }
    
    @Override
    public BigInteger getModulus() {
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.entry(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[10]);
            RSAPublicKey.debug.exit(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[10], this.modulus);
        }
        return this.modulus;
    }
    
    @Override
    public BigInteger getPublicExponent() {
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.entry(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[11]);
            RSAPublicKey.debug.exit(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[11], this.publicExponent);
        }
        return this.publicExponent;
    }
    
    /**
     * Returns the stored token array itself rather than a copy, so callers share it with this key.
     */
    public byte[] getToken() {
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.entry(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[4]);
            RSAPublicKey.debug.exit(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[4], this.token);
        }
        return this.token;
    }
    
    @Override
    public String toString() {
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.entry(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[17]);
        }
        String providerName;
        // The first name is reported when either of two providers is registered; otherwise another
        // name from the table is used.
        if (Security.getProvider(RSAPublicKey.strings[16]) != null || Security.getProvider(RSAPublicKey.strings[7]) != null) {
            providerName = new String(RSAPublicKey.strings[16]);
        }
        else {
            providerName = new String(RSAPublicKey.strings[9]);
        }
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.exit(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[17]);
        }
        // The result is the provider name, two fixed table strings, the modulus in decimal, a
        // newline, another table string, the exponent in decimal, and a final newline.
        return providerName + RSAPublicKey.strings[8] + RSAPublicKey.strings[1] + this.modulus.toString() + "\n" + RSAPublicKey.strings[5] + this.publicExponent.toString() + "\n";
    }
    
    /**
     * Reads the key bits as a DER SEQUENCE, taking the first element as the modulus and the second
     * as the public exponent. Any exception while parsing or indexing is rethrown as
     * InvalidKeyException with the original message appended.
     */
    protected void parseKeyBits() throws InvalidKeyException {
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.entry(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[6]);
        }
        try {
            final DerInputStream derInputStream = new DerInputStream(this.key);
            final DerValue[] sequence = derInputStream.getSequence(2);
            this.modulus = sequence[0].getInteger();
            this.publicExponent = sequence[1].getInteger();
        }
        catch (final Exception ex) {
            if (RSAPublicKey.debug != null) {
                RSAPublicKey.debug.exception(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[6], ex);
            }
            throw new InvalidKeyException(RSAPublicKey.strings[12] + ex.getMessage());
        }
        if (RSAPublicKey.debug != null) {
            RSAPublicKey.debug.exit(Debug.TYPE_PUBLIC, RSAPublicKey.className, RSAPublicKey.strings[6]);
        }
    }

	// Decodes the class's string table.
	static {
		// Same chunk scheme as elsewhere: each chunk's length sits just before it. Characters are
		// XORed with key ^ mask, with mask picked from seven constants by index modulo 7, and the
		// results are interned into the table in order.
		String[] values = new String[18];
		java.util.Arrays.fill(values, "");
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkSize = ',';
		int offset = -1;
		int key = 61;
		boolean secondPart = false;
		while (true) {
			if (!data.isEmpty()) {
			offset += 1;
			char[] currChar = data.substring(offset, offset + chunkSize).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 101;
					break;
				case 1:
					mask = 172;
					break;
				case 2:
					mask = 90;
					break;
				case 3:
					mask = 145;
					break;
				case 4:
					mask = 74;
					break;
				case 5:
					mask = 189;
					break;
				default:
					mask = 202;
					break;
				}
				currChar[index] = (char) (currChar[index] ^ (key ^ mask));
				index += 1;
			} while (index < currChar.length);
			values[count] = new String(currChar).intern();
			count += 1;
			offset += chunkSize;
			if (offset < dataLength) {
				chunkSize = data.charAt(offset);
				continue;
			}
			}
			// The flag lets exactly one second run, with its own key and starting chunk size,
			// happen before the loop ends.
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkSize = '\t';
			offset = -1;
			key = 226;
			secondPart = true;
		}
		// Entry 3 names the debug instance and entry 0 is the class name passed to every trace
		// call.
		strings = values;
		debug = Debug.getInstance(strings[3]);
		className = strings[0];
	}
}
