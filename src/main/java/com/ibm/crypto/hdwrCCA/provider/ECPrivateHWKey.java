/*
 * Represents an EC private key whose secret is not held as a number but as token bytes: an
 * external key token, an internal key token, or a PKDS label. Three package-private constructors
 * build it from a PKCS#8 encoding (via ECKeyFactory), from a single token whose key type decides
 * whether it is imported through KeyPairUtils, or from an already paired external and internal
 * token. Each path stores its own copies of the token bytes and the key attributes, plus the curve
 * parameters. It then replaces the inherited key field with a DER SEQUENCE holding only the
 * internal token or label. Accessors return clones, and most of them throw IllegalStateException
 * once destroy has zeroed the token arrays.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

/*
 * EC private key backed by a hardware key token or a PKDS label.
 */
public final class ECPrivateHWKey extends PrivateKeyInfo
implements ECPrivateKey, ECKey, Serializable
{
	/**
	 * Set only by destroy and never cleared; nearly every accessor checks it through isDestroyed
	 * before touching the token fields.
	 */
	private boolean hasBeenDestroyed = false;

	/**
	 * Fixed so that serialized instances stay readable as long as the field layout is unchanged.
	 */
	static final long serialVersionUID = 3503623093811037403L;

	/**
	 * External key token
	 */
	private byte[] externalKeyToken = null;

	/**
	 * The internal key token or label
	 */
	private byte[] internalKeyTokenOrLabel = null;

	/**
	 * The parameter specifying the elliptic curve
	 */
	private ECParameterSpec parameterSpec = null;

	/**
	 * Key type and usage, held as a private copy so that later changes to the caller's attributes
	 * object cannot alter this key; type 2 selects the external-token paths and type 0 the label
	 * paths.
	 */
	private ECHWKeyAttributes keyAttributes = null;

	/**
	 * Filled in the static block, and may be null; every trace call below is guarded by a null
	 * check, so tracing costs nothing when it is off.
	 */
	private static Debug debug = null;

	/**
	 * Passed to every trace call as the class name, and taken from the message table.
	 */
	private static String className = null;


	/**
	 * Table of trace and exception texts, indexed by fixed positions throughout the class; it is
	 * built once in the static block.
	 */
	private static final String messages[];

	// Decode the message table: each chunk holds length-prefixed strings, the first length is given separately
	static{
		final int[] mask = {87, 191, 218, 59, 51, 202, 141};
		String[] chunks = {"", ""};
		int[] firstSizes = {40, 134};
		int[] chunkKeys = {185, 119};
		// The table has 42 slots, matching the highest index used in the class, which is 41.
		String[] decoded = new String[42];
		java.util.Arrays.fill(decoded, "");
		int cnt = 0;
		for (int chunk = 0; chunk < chunks.length; chunk++) {
			String data = chunks[chunk];
			// A chunk with no data adds no entries, and the counter does not advance for it.
			if (data.isEmpty()) {
				continue;
			}
			int pos = 0;
			// Only the first string in a chunk has its length given separately; each later length
			// is read from the chunk itself.
			int size = firstSizes[chunk];
			while (true) {
				// The current string is the next size characters starting at pos.
				char[] chars = data.substring(pos, pos + size).toCharArray();
				int i = 0;
				do {
					// Each character is XORed with the chunk's key combined with a mask entry; the
					// mask repeats every 7 positions, restarting for each string.
					chars[i] = (char) (chars[i] ^ (chunkKeys[chunk] ^ mask[i % 7]));
					i++;
				} while (i < chars.length);
				// Interning lets identical texts share one instance, and cnt fills the slots in
				// order across all chunks.
				decoded[cnt++] = new String(chars).intern();
				pos += size;
				if (pos >= data.length()) {
					break;
				}
				// The single character after a string holds the next string's length, so no string
				// can exceed 65535 characters.
				size = data.charAt(pos);
				pos++;
			}
		}
		messages = decoded;
		// The debug handle and the class name are read from the table, so these assignments must
		// come after the table is built.
		debug = Debug.getInstance(messages[8]);
		className = messages[16];
	}

	/**
	 * Builds the key from a PKCS#8 encoding of a software EC private key. The scalar is turned
	 * into hardware tokens through ECKeyFactory, and the scalar itself is not kept.
	 */
	ECPrivateHWKey(byte[] encoding) throws InvalidKeyException
	{
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[21], encoding);

		// A null encoding is rejected before decoding, with InvalidKeyException rather than
		// NullPointerException.
		if(encoding == null)
		{
			InvalidKeyException e = new InvalidKeyException(messages[30]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
				debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
			}
			throw e;
		}

		try{
			// The inherited decode parses the PKCS#8 wrapper and leaves the inner private-key
			// bytes in the key field read on the next line.
			decode(encoding); // Set the encoded key to key variable
			DerValue derKey = new DerInputStream(key).getDerValue();

			// The inner structure must be a DER SEQUENCE; any failure here is an IOException,
			// which is rewrapped as InvalidKeyException below.
			if (derKey.getTag() != DerValue.tag_Sequence) {
				IOException e = new IOException(messages[34]);
				if (debug != null){
					debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
					debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
				}
				throw e;
			}

			DerInputStream data = derKey.getData();
			// The first element is the structure's version number, and only 1 is accepted.
			if (data.getInteger().intValue() != 1) {
				IOException e = new IOException(messages[36]);
				if (debug != null){
					debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
					debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
				}
				throw e;
			}

			byte s[] = data.getOctetString();
			// The signum of 1 reads the octets as unsigned, so a leading byte such as 0xFF gives
			// 255 instead of a negative value.
			BigInteger sBigInt = new BigInteger(1, s);

			// Get the internal token that is stored with the key
			ECPrivateKeySpec keySpc = new ECPrivateKeySpec(sBigInt, parameterSpec);
			// The factory returns another ECPrivateHWKey that holds the tokens for this scalar;
			// its tokens, type and usage are copied into this object.
			ECKeyFactory keyFact = new ECKeyFactory();
			ECPrivateHWKey key = (ECPrivateHWKey)keyFact.engineGeneratePrivate(keySpc);
			externalKeyToken = key.getExternalKeyToken();
			internalKeyTokenOrLabel = key.getToken();

			// Get the existing key attributes for this key
			keyAttributes = new ECHWKeyAttributes(key.getType(), key.getUsage());

			// Set the modified encoding back to the key variable
			DerValue[] eVals = new DerValue[1];
			// Leaves the inherited key field holding SEQUENCE { OCTET STRING internalToken } in
			// place of the scalar. The local variable key shadows the field, which is why the
			// field is written as this.key.
			eVals[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
			DerOutputStream es = new DerOutputStream();
			es.putSequence(eVals);
			this.key = es.toByteArray();
			es.close();
		
		}catch(IOException e){
			// Both decoding failures and DER-writing failures arrive here, and are reported as
			// InvalidKeyException with the cause attached.
			InvalidKeyException ike = new InvalidKeyException(messages[39], e);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
				debug.exception(Debug.TYPE_PUBLIC, className, messages[21], ike);
				debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
			}
			throw ike;
		}catch (InvalidKeySpecException e){
			// Raised by the factory when it cannot generate a key from the spec.
			InvalidKeyException ike = new InvalidKeyException(messages[22], e);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
				debug.exception(Debug.TYPE_PUBLIC, className, messages[21], ike);
				debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
			}
			throw ike;
		}

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);

	}

    /**
     * Creates a key from a key token.
     * @param keyToken the key token
     * @param ps the elliptic curve parameters
     * @param keyAttributes attributes required for this key
     * @exception InvalidKeyException
     * @exception InvalidParameterSpecException
     */
    ECPrivateHWKey(byte keyToken[], ECParameterSpec ps, ECHWKeyAttributes keyAttributes)
    throws InvalidKeyException, InvalidParameterSpecException
    {
        // Builds the key from one token, and the key type in keyAttributes decides how that token
        // is read.
        if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[21], new Object[] {keyToken, ps, keyAttributes});

        // A null token is an InvalidKeyException, while null parameters or attributes below raise
        // NullPointerException.
        if(keyToken == null){
            InvalidKeyException e = new InvalidKeyException(messages[2]);
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
            }
            throw e;
        }

        if(ps == null || keyAttributes == null){
            NullPointerException e = new NullPointerException(messages[37]);
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
            }
            throw e;
        }

        /**
         * If an external keyToken is provided, import the key token. Otherwise,
         * keep the token as the internal token or label.
         */
        if(2 == keyAttributes.getKeyType()){
        	// Type 2: the token is an external token, so a copy is kept and KeyPairUtils imports
        	// it to get the internal token used afterwards.
        	if(debug != null)debug.text(Debug.TYPE_PUBLIC, className, messages[21], messages[11]);
            this.externalKeyToken = keyToken.clone();
            this.internalKeyTokenOrLabel = new KeyPairUtils().importExternalToken(externalKeyToken, KeyPairUtils.KeyPairAlgorithm.EC);
	    }else{
	    	// Any other type keeps the bytes unchanged as the internal token or label; no external
	    	// token is stored, so getExternalKeyToken returns null.
	    	if(debug != null)debug.text(Debug.TYPE_PUBLIC, className, messages[21], messages[12]);
            this.internalKeyTokenOrLabel = keyToken.clone();
        }

        this.parameterSpec = ps;
        // A new attributes object is created, so this key does not share the caller's instance.
        this.keyAttributes = new ECHWKeyAttributes(keyAttributes.getKeyType(), keyAttributes.getKeyUsage());
        // The algorithm identifier carries the EC OID together with the curve parameters converted
        // by ECParameters.
        this.algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(ps));

        // Mimic the EC key by replacing the s with internal key token
        try {
            DerValue[] eVals = new DerValue[1];
            // The same single-element SEQUENCE layout as the PKCS#8 constructor, so every
            // construction path leaves key in one form.
            eVals[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
            DerOutputStream es = new DerOutputStream();
            es.putSequence(eVals);
            key = es.toByteArray();
            es.close();
        } catch (IOException e) {
            // The DER error text is appended to the message as well as kept as the cause.
            InvalidKeyException ike = new InvalidKeyException(messages[9] + e.getMessage(), e);
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
            }
            throw ike;
        }

        if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
    }

    /**
     * Creates a key from an external key token and its internal key token or label.
     * @param externalToken the external key token
     * @param internalToken the internal key token or label
     * @param ps the elliptic curve parameters
     * @param keyAttributes attributes required for this key
     * @exception InvalidKeyException
     * @exception InvalidParameterSpecException
     */
    ECPrivateHWKey(byte externalToken[], byte internalToken[], ECParameterSpec ps, ECHWKeyAttributes keyAttributes)
    throws InvalidKeyException, InvalidParameterSpecException
    {
    	// Pairs an external token with an internal token or label that the caller already has, so
    	// no import step is needed.
    	if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[21], new Object[] {externalToken, internalToken, ps, keyAttributes});

        // Both tokens are required; either one being null is an InvalidKeyException.
        if(externalToken == null || internalToken == null){
            InvalidKeyException e = new InvalidKeyException(messages[38]);
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
            }
            throw e;
        }

        if(ps == null || keyAttributes == null){
            NullPointerException e = new NullPointerException(messages[37]);
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
            }
            throw e;
        }

        // Only type 2 is accepted here. Any other type is rejected, because this constructor
        // always stores an external token.
        if(2 == keyAttributes.getKeyType()){
            this.externalKeyToken = externalToken.clone();
            this.internalKeyTokenOrLabel = internalToken.clone();
        }else{
            InvalidKeyException e = new InvalidKeyException(messages[10]);
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
            }
            throw e;
        }

        this.parameterSpec = ps;
        this.keyAttributes = new ECHWKeyAttributes(keyAttributes.getKeyType(), keyAttributes.getKeyUsage());
        this.algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(ps));

        // Mimic the EC key by replacing the s with internal key token
        try {
            DerValue[] eVals = new DerValue[1];
            // The internal token, not the external one, goes into the encoded key field.
            eVals[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
            DerOutputStream es = new DerOutputStream();
            es.putSequence(eVals);
            key = es.toByteArray();
            es.close();
        } catch (IOException e) {
            InvalidKeyException ike = new InvalidKeyException(messages[9] + e.getMessage(), e);
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
                debug.exception(Debug.TYPE_PUBLIC, className, messages[21], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
            }
            throw ike;
        }

        if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[21]);
    }

	/**
	 * Reads the EC parameters from the algorithm identifier and stores them.
	 */
	protected void parseKeyBits() throws IOException 
	{
		if (debug != null){debug.entry(Debug.TYPE_PUBLIC, className, messages[14]);}

		// After destroy, the parameters are not reparsed, and the call fails with
		// IllegalStateException.
		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[14], e);}
			throw e;
		}

		try{
			AlgorithmParameters algParams = this.algid.getAlgParameters();
			// An algorithm identifier with no parameters cannot supply a curve; the missing curve
			// is reported as an IOException.
			if(algParams == null){
				IOException e = new IOException(messages[17]);
				if (debug != null){
					debug.exception(Debug.TYPE_PUBLIC, className, messages[14], e);
					debug.exit(Debug.TYPE_PUBLIC, className, messages[14]);
				}
				throw e; 
			}
			this.parameterSpec = algParams.getParameterSpec(ECParameterSpec.class); 

		}catch(Exception e){
			// Every failure, including the IOException thrown just above, is rewrapped once more
			// as an IOException with the original as its cause.
			IOException ioe = new IOException(e.getMessage(), e);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, messages[14], e);
				debug.exception(Debug.TYPE_PUBLIC, className, messages[14], ioe);
				debug.exit(Debug.TYPE_PUBLIC, className, messages[14]);
			}
			throw ioe;
		}
		if (debug != null){debug.exit(Debug.TYPE_PUBLIC, className, messages[14]);}
	}

	/**
	 * Get a copy of the internal token or label.
	 * @return the internal token in bytes, or null if there is none
	 */
	public byte[] getToken()
	{
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[26]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[26], e);}
			throw e;
		}

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[26], internalKeyTokenOrLabel);

		// A clone is returned so callers cannot change the stored bytes, and so zeroing by destroy
		// affects only this object's copy.
		return internalKeyTokenOrLabel != null? internalKeyTokenOrLabel.clone() : null;
	}

	/**
	 * Get the key label if the type of this key is a key label
	 * @return the key label
	 * @throws InvalidKeyException if the type of this key is NOT a key label 
	 */
	public String getLabelString() throws InvalidKeyException
	{
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[6]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[6], e);}
			throw e;
		}

		// Only type 0 keys hold a label; token keys are rejected here.
		if(getType() != 0){
			InvalidKeyException e = new InvalidKeyException(messages[5]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, messages[6], e);
				debug.exit(Debug.TYPE_PUBLIC, className, messages[6]);
			}
			throw e;
		}

		// The label bytes are decoded with the provider's fixed charset, not the platform default.
		String keyLabel = new String(internalKeyTokenOrLabel, CharsetConstants.CHARSET);
		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[6], keyLabel);

		return keyLabel;
	}

	/**
	 * Returns a copy of the external key token
	 * @return the external key token, or null if there is none
	 */
	public byte[] getExternalKeyToken()
	{
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[18]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[18], e);}
			throw e;
		}

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[18], externalKeyToken);

		// Returns null for keys built from a label or internal token alone, because only the
		// type-2 paths set this field.
		return externalKeyToken != null? externalKeyToken.clone(): null;
	}

	/**
	 * Gets the type of key this object is - either a label or a key token
	 * @return the type of key
	 */
	public byte getType()
	{
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[19]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			// The type is read from the attributes copy taken at construction, so it never changes
			// over the key's life.
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[18], e);}
			throw e;
		}

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[19], this.keyAttributes.getKeyType());

		return this.keyAttributes.getKeyType();
	}

	/**
	 * Get the usage of the key
	 * @return the key usage
	 */
	public byte getUsage()
	{
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[1]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[1], e);}
			throw e;
		}

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[1], this.keyAttributes.getKeyUsage());

		return this.keyAttributes.getKeyUsage();
	}

	@Override
	public BigInteger getS() {
		// The scalar is never stored in this object, only tokens, so this always throws, even on a
		// live key.
		UnsupportedOperationException e = new UnsupportedOperationException(messages[3]);
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[29]);
		if(debug != null)debug.exception(Debug.TYPE_PUBLIC, className, messages[29], e);
		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[29]);
		throw e;
	}

	@Override
	public ECParameterSpec getParams() {
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[33]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[33], e);}
			throw e;
		}

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[33], parameterSpec);  
		return parameterSpec;
	}

	@Override
	public synchronized byte[] getEncoded() {
		byte[] encoding = null;

		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[27]);
		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[27], e);}
			throw e;
		}
		// The encoding is the raw token rather than a PKCS#8 structure: the external token for
		// type 2, otherwise the internal token or label. It goes through the cloning getters, so
		// callers get a copy.
		if(this.keyAttributes.getKeyType() == 2){
			encoding = this.getExternalKeyToken();
		}else{
			encoding = this.getToken();
		}

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[27], encoding);  
		return encoding;
	}

	@Override
	public String getFormat() {

		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[25]);
		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[25], e);}
			throw e;
		}
		// The format name follows the same type split as getEncoded, so the two always describe
		// the same bytes.
		if(this.keyAttributes.getKeyType() == 2){
			if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[25], messages[31]);
			return messages[31]; 
		}
		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[25], messages[4]); 
		return messages[4];     
	}

	/**
	 * This should only be called if the key type is an external key token. 
	 * @return ECPrivateKey
	 * @throws InvalidKeyException
	 */
	public ECPrivateKey getSoftwareECPrivateKey() throws InvalidKeyException
	{
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[20]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[20], e);}
			throw e;
		}

		// Conversion to a software key is only possible when an external token is present, meaning
		// type 2; ECPrivateKeyConverter does the work.
		if(this.keyAttributes.getKeyType() == 2){
			ECPrivateKey key = ECPrivateKeyConverter.convert(this);
			if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[20], key);
			return key;
		}

		InvalidKeyException e = new InvalidKeyException(messages[40]);
		if (debug != null){
			debug.exception(Debug.TYPE_PUBLIC, className, messages[20], e);
			debug.exit(Debug.TYPE_PUBLIC, className, messages[20]);
		}
		throw e;
	}

	@Override
	public String toString(){
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[35]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[35], e);}
			throw e;
		}

		String eol = new String(messages[24]);
		// Shows only the internal token or label, Base64-encoded; the external token is never
		// printed.
		String encoded64 = new BASE64Encoder().encodeBuffer(internalKeyTokenOrLabel);

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[35]);

		return eol + messages[13] + encoded64 + "\n";
	}

	/**
	 * Deletes the PKDS entry named by this key's label.
	 * @throws InvalidKeyException if the type of this key is NOT a key label.
	 */
	public void deletePKDSEntry() throws InvalidKeyException
	{
		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[15]);

		if(true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(messages[32]);
			if (debug != null){debug.exception(Debug.TYPE_PUBLIC, className, messages[15], e);}
			throw e;
		}

		// Get the internal key blob. This internal key blob contains the entire internal key blob or the key label
		if(this.getType() == 0){
			byte[] label = this.getToken();
			// A label of up to 64 bytes is passed on, and one more byte fails; for example, 64
			// bytes deletes the entry and 65 throws RuntimeException.
			if(label.length <= 64){ 
				KeyPairUtils.deletePKDSEntry(label);
			}else{
				RuntimeException e = new RuntimeException(messages[0]);
				if (debug != null){
					debug.exception(Debug.TYPE_PUBLIC, className, messages[15], e);
					debug.exit(Debug.TYPE_PUBLIC, className, messages[15]);
				}
				throw e;
			}
		}else{
			InvalidKeyException e = new InvalidKeyException(messages[7]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, messages[15], e);
				debug.exit(Debug.TYPE_PUBLIC, className, messages[15]);
			}
			throw e;
		}

		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[15]);
	}

	@Override
	public boolean isDestroyed() {
		// Trace output is written as an exit record only, with the flag rendered as text.
		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[41], ""+hasBeenDestroyed);
		return hasBeenDestroyed;
	}

	@Override
	public void destroy() throws DestroyFailedException {

		if(debug != null)debug.entry(Debug.TYPE_PUBLIC, className, messages[41]);

		// The arrays are overwritten with zeros before the references are dropped, so the token
		// bytes do not linger in the arrays this object owned.
		if(null != this.internalKeyTokenOrLabel){
			for (int indexInternalKey=0; indexInternalKey< this.internalKeyTokenOrLabel.length; indexInternalKey++) {
				this.internalKeyTokenOrLabel[indexInternalKey] = 0;
			}
			this.internalKeyTokenOrLabel = null;
			if(debug != null)debug.text(Debug.TYPE_PUBLIC, className, messages[41], messages[28]);      
		}

		// The external token is cleared the same way; it is null for keys that never had one, and
		// is then skipped.
		if(null != this.externalKeyToken){
			for (int indexExternalKey=0; indexExternalKey < this.externalKeyToken.length; indexExternalKey++) {
				this.externalKeyToken[indexExternalKey] = 0;
			}
			this.externalKeyToken = null;
			if(debug != null)debug.text(Debug.TYPE_PUBLIC, className, messages[41], messages[23]);      
		}

		// The flag is set even when both arrays were already null, so calling destroy again is
		// harmless and still marks the key destroyed.
		this.hasBeenDestroyed = true;
		if(debug != null)debug.exit(Debug.TYPE_PUBLIC, className, messages[41]);
		return;
	}
}
