/*
 * Wraps a DSA private key that is held as a hardware key token so that it can be passed around as
 * a PKCS#8 private key. The token lives in keyToken and is also wrapped as a DER octet string in
 * the inherited key field. encode() and decode()/parseKeyBits() convert that field to and from the
 * PKCS#8 form. External tokens (key type 2) are first imported through KeyPairUtils, and the
 * caller's bytes are kept so they can be zeroed later. Once destroy() has zeroed the tokens, the
 * accessors that test isDestroyed() throw IllegalStateException.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

public final class DSAPrivateHWKey extends PrivateKeyInfo implements Serializable {

	/**
	 * Set only by destroy() and never reset, so a destroyed key stays unusable.
	 */
	private boolean hasBeenDestroyed = false;
	
	/**
	 * Token used by every later operation; for external keys it holds the result of the import,
	 * not the caller's bytes.
	 */
	private byte[] keyToken;
	/**
	 * Set only when the key type is 2 and null otherwise; destroy() zeroes it together with
	 * keyToken.
	 */
	private byte[] externalKeyToken = null;

	/**
	 * Holds only the type and usage copied from the caller's attributes, so later changes to the
	 * caller's object do not reach this key.
	 */
	private DSAKeyHWAttributes attribs = null;

	static final long serialVersionUID = -8860382468882882467L;

	/**
	 * Null when Debug.getInstance gives no tracer; every trace call below is guarded for that
	 * case.
	 */
	private static Debug debug;
	private static String className;
	
	/**
	 * extraAttribs must be non-null because its type is read before anything else; p, q and g
	 * become the algorithm identifier.
	 */
	public DSAPrivateHWKey(byte[] encodedToken, BigInteger p, BigInteger q, BigInteger g, DSAKeyHWAttributes extraAttribs) throws InvalidKeyException {
		if(extraAttribs.getKeyType() == 2)
		{
			//External key. Import it first.
			KeyPairUtils keyPairUtils = new KeyPairUtils();
			// Kept as a separate copy, so zeroing in destroy() does not touch the caller's array.
			externalKeyToken = encodedToken.clone();
			keyToken = keyPairUtils.importExternalToken(encodedToken, KeyPairUtils.KeyPairAlgorithm.DSA);
		}
		else
			keyToken = encodedToken.clone();
			
		
		attribs = new DSAKeyHWAttributes(extraAttribs.getKeyType(), extraAttribs.getKeyUsage());
        algid = new AlgIdDSA(p, q, g);
        try
        {
            DerOutputStream tmp = new DerOutputStream();
            // Wraps the bytes passed in as tag 4 (OCTET STRING) inside a sequence; parseKeyBits
            // reads this same layout back.
            tmp.putSequence(new DerValue[] { new DerValue((byte) 4, encodedToken) });
            key = tmp.toByteArray();
            
    		// encode() builds the PKCS#8 encoding from algid and key, so both fields must be set
    		// before this call.
    		this.encode();
        } catch (IOException e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[25], e);
			// A DER encoding failure is reported as InvalidKeyException, with the original message
			// appended to a fixed prefix.
			throw new InvalidKeyException(DSAPrivateHWKey.strings[17] + e.getMessage());
        }
        
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[25]);

	}

	/**
	 * Make a DSA key from its DER encoding (PKCS #8).
	 */
	public DSAPrivateHWKey(byte[] encoded) throws InvalidKeyException {

		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[25], encoded);

		try {
			// decode() parses the PKCS#8 structure and, as the comment on parseKeyBits says, calls
			// it to fill keyToken from the key field.
			decode(encoded);

		} catch (IOException e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[25], e);
			throw new InvalidKeyException(e.getMessage());
		}
		// DSA keys take one set of attributes only
		attribs = new DSAKeyHWAttributes((byte) 0, (byte) 3);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[25]);
	}

	public DSAParams getParams()
	{
	    if (debug != null) 
	    	debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[26]);
		if(true == this.isDestroyed())
		{
			IllegalStateException ise = new IllegalStateException(DSAPrivateHWKey.strings[14]);
			if (debug != null) 
				debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[26], ise);
			throw ise;
		}

		try
		{
			// When the algorithm identifier already implements DSAParams it is returned as it is,
			// with no conversion.
			if (algid instanceof DSAParams) 
			{
				if (debug != null) 
					debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[11], (DSAParams) algid);
				return (DSAParams) algid;
			}

			// Otherwise the parameters are rebuilt through the standard AlgorithmParameters API; a
			// missing parameter set gives null.
			AlgorithmParameters algParams = algid.getAlgParameters();
			if (algParams == null) 
			{
				if (debug != null) 
					debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[26], (DSAParams) null);
				return null;
			}

			DSAParameterSpec retVal = algParams.getParameterSpec(DSAParameterSpec.class);
			if (debug != null) 
				debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[26], retVal);
			return retVal;
		} 
		catch (InvalidParameterSpecException e) 
		{
			if (debug != null) 
			{
				debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[26],	e);
				debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[26], (DSAParams) null);
			}
			// A failed conversion to DSAParameterSpec is reported as null, not thrown.
			return null;
		} 
	}
	
	/**
	 * Always throws, even on a destroyed key; the private value X is never returned by this class.
	 */
	public BigInteger getX() throws UnsupportedOperationException
	{
        if (debug != null) 
        {
        	debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[1]);
        	debug.text(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[1], DSAPrivateHWKey.strings[4]);	
        }
        
    	throw new UnsupportedOperationException(DSAPrivateHWKey.strings[7]);
	}

	public byte[] getEncoded() {
	    if (debug != null) 
	    	debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[3]);
	    if(true == this.isDestroyed())
	    {
	    	IllegalStateException ise = new IllegalStateException(DSAPrivateHWKey.strings[14]);
	    	if (debug != null) 
	    		debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[3], ise);
	    	throw ise;
	    }
		// Returns the hardware token itself, not the PKCS#8 bytes that encode() produced.
		byte[] retVal = getToken();

		if (debug != null) 
	    	debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[3], retVal);
	    
		return retVal;
	}
	
	public byte[] getToken()
	{	
		if (debug != null) 
	    	debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[5]);
	    if(true == this.isDestroyed())
	    {
	    	IllegalStateException ise = new IllegalStateException(DSAPrivateHWKey.strings[14]);
	    	if (debug != null) 
	    		debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[5], ise);
	    	throw ise;
	    }
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[5], keyToken);
		
		// Callers get the same array that destroy() later overwrites with zeros.
		return keyToken;
	}

	public byte getType()
	{	
		if (debug != null) 
	    	debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[21]);
	    if(true == this.isDestroyed())
	    {
	    	IllegalStateException ise = new IllegalStateException(DSAPrivateHWKey.strings[14]);
	    	if (debug != null) 
	    		debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[21], ise);
	    	throw ise;
	    }
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[21], attribs.getKeyType());
		
		return attribs.getKeyType();
	}

	/**
	 * Parse the key. Called by PKCS8Key/PrivateKeyInfo.decode
	 */
	protected void parseKeyBits() throws IOException {
		
		if (debug != null) 
			debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[23]);
	    if(true == this.isDestroyed())
	    {
	    	IllegalStateException ise = new IllegalStateException(DSAPrivateHWKey.strings[14]);
	    	if (debug != null) 
	    		debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[23], ise);
	    	throw ise;
	    }     
	    try {
			// key holds the sequence built in the first constructor; getData() gives its contents,
			// whose first item must be the octet string.
			DerValue val = new DerValue(key);
	     	keyToken = val.getData().getOctetString();
			// Any bytes left after the octet string make the encoding invalid.
			if (val.getData().available() != 0) 
			{
				if (debug != null) 
					debug.text(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[23], DSAPrivateHWKey.strings[8]);	
				throw new IOException(DSAPrivateHWKey.strings[8]);
			}
		} 
	    catch (Exception e) 
	    {
			if (debug != null) 
				debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[22], e);
			throw new IOException(e.getMessage());
		}
	    
	    if (debug != null) 
	    	debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[23]);
	}

	public void deletePKDSEntry() throws InvalidKeyException {
		if (debug != null) 
	    	debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[18]);
	    if(true == this.isDestroyed())
	    {
	    	IllegalStateException ise = new IllegalStateException(DSAPrivateHWKey.strings[14]);
	    	if (debug != null) 
	    		debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[18], ise);
	    	throw ise;
	    }     
	    // Only tokens of key type 0 may be deleted; getType() repeats the destroyed check.
	    if(getType() != 0)
	    {
	    	InvalidKeyException e = new InvalidKeyException(DSAPrivateHWKey.strings[10]);
	    	if (debug != null) 
	    	{
	    		debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[18], e);
	    		debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[18]);
	    	}
	    	
	    	throw e;
	    }
	    byte[] token = getToken();
	    // Tokens longer than 64 bytes are rejected with an unchecked exception before any delete
	    // call is made.
	    if(token.length >64)
    	{
	    	RuntimeException e = new RuntimeException(DSAPrivateHWKey.strings[19]);
	    	
	    	if (debug != null) 
	    	{
	    		debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[18], e);
	    		debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[18]);
	    	}
	    	
	    	throw e;
    	}
	    // The token is passed to KeyPairUtils as it is; this object keeps its token and is not
	    // marked destroyed.
	    KeyPairUtils.deletePKDSEntry(token);
	    
		if (debug != null) 
			debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[18]);
	}
	
	/**
	 * Returns a string which contains the properties used to represent
	 * a DSA private key.
	 */
	@SuppressWarnings("deprecation")
	public String toString() {
	    if (debug != null) 
	    	debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[20]);
	    if(true == this.isDestroyed())
	    {
	    	IllegalStateException ise = new IllegalStateException(DSAPrivateHWKey.strings[14]);
	    	if (debug != null) 
	    		debug.exception(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[20], ise);
	    	throw ise;
	    }
	    
	    // Built before the provider check because both return paths use the same Base64 text.
	    String tokenStr = (new BASE64Encoder()).encodeBuffer(keyToken);
	    
	    // The prefix strings[24] is used only when neither of the two named providers is
	    // registered; if either one is present, strings[16] is used.
	    if(Security.getProvider(DSAPrivateHWKey.strings[6]) == null
	    		&& Security.getProvider(DSAPrivateHWKey.strings[12]) == null)
	    {
	    	if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[20]);
		    return DSAPrivateHWKey.strings[24] + tokenStr + "\n";
	    }

	    if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[20]);
	    
	    return DSAPrivateHWKey.strings[16] + tokenStr + "\n";
	}
	
    public void destroy()  throws DestroyFailedException
    {
		if (debug != null) 
	    	debug.entry(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[2]);
	    // The null checks let destroy() run twice without failing; each run ends with the flag
	    // set.
	    if(null != keyToken)
	    {
	    	for(int i = 0; i < keyToken.length; i++)
	    	{
	    		keyToken[i] = 0;
	    	}
	    	keyToken = null;
	    	if (debug != null)
		    	debug.text(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[2], DSAPrivateHWKey.strings[13]);
	    }
	    if(null != externalKeyToken)
	    {
	    	for(int i = 0; i < externalKeyToken.length; i++)
	    	{
	    		externalKeyToken[i] = 0;
	    	}
	    	externalKeyToken = null;
	    	if (debug != null)
		    	debug.text(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[2], DSAPrivateHWKey.strings[15]);
	    }
	    if (debug != null) 
	    	debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[2]);
	    // The flag is set only after both arrays have been cleared and dropped.
	    hasBeenDestroyed = true;
    }
    
    public boolean isDestroyed()
    {
        if (debug != null) 
        	debug.exit(Debug.TYPE_PUBLIC, className, DSAPrivateHWKey.strings[2], "" + hasBeenDestroyed);
    	return hasBeenDestroyed;
    }
    
    /**
     * Built once by the static block below; its entries serve as exception messages, trace method
     * names, the tracer name and the class name.
     */
    private static final String[] strings;
    // Decodes the string table: each segment is XOR-ed with a per-part key and a 7-entry table
    static {
        String[] s = new String[27];
        // Pre-filled so that any entry the loop does not write is an empty string rather than
        // null.
        java.util.Arrays.fill(s, "");
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first segment length comes from this literal; each later length is read from the
        // data character just before its segment.
        int segmentLength = '/';
        int key = 224;
        boolean secondPart = false;
        int pos = -1;

        while (true)
        {
            pos++;
            if (!data.isEmpty())
            {
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            int k = 0;
            do
            {
                int c;
                // Picks one of seven constants by position within the segment; it is combined with
                // the key of the current pass.
                switch (k % 7)
                {
                case 0:
                    c = 66;
                    break;

                case 1:
                    c = 115;
                    break;

                case 2:
                    c = 114;
                    break;

                case 3:
                    c = 167;
                    break;

                case 4:
                    c = 143;
                    break;

                case 5:
                    c = 23;
                    break;

                default:
                    c = 55;
                    break;
                }
                // XOR with (key ^ c); applying the same XOR a second time gives back the stored
                // character.
                chars[k] = (char)(chars[k] ^ (key ^ c));
                k++;
            } while (k < chars.length);

            s[count++] = (new String(chars)).intern();
            }
            // Moves past the segment to the character that holds the next segment's length.
            pos += segmentLength;
            if (pos < dataLength)
            {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            // Sets up the second pass with a starting length of 15 and key 24; when the second
            // pass runs out of data, the loop ends.
            data = "";
            dataLength = data.length();
            segmentLength = 15;
            pos = -1;
            key = 24;
            secondPart = true;
        }

        strings = s;
        // Done after the table is complete, because the tracer name and class name are entries of
        // it.
        debug = Debug.getInstance(s[9]);
        className = s[0];
    }
}
