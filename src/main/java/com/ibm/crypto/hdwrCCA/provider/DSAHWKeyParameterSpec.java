/*
 * Holds the settings for generating a DSA key in hardware: a key size, optional DSA domain
 * parameters (p, q, g), an optional label of at most 64 bytes, and a DSAKeyHWAttributes built from
 * the key type and the fixed byte 3. Size-only constructors require a size from 512 to 1024 in
 * steps of 64, while parameter constructors take the size from the bit length of p. Each
 * constructor accepts only key type 0, and label arrays are copied both when stored and when
 * returned. Tracing goes through a static Debug object, and each trace call is skipped when that
 * object is null. The static initializer sets up that object, the source class name and the
 * message table.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec {
    /**
     * Built by every constructor from the checked key type, which is always 0, and the byte 3.
     * getAttributes returns this same object, so callers share it.
     */
    private DSAKeyHWAttributes attributes = null;
    /**
     * Either the caller's checked size or p.bitLength(); for example, a p whose highest set bit is
     * 2^1023 gives 1024.
     */
    private int keySize;
    /**
     * Null when a size-only constructor is used, so getDSAParamSpec can return null.
     */
    private DSAParameterSpec dsaParamSpec;
    /**
     * Either null or a private copy holding at most 64 bytes.
     */
    private byte[] label = null;
    
    static final long serialVersionUID = 8846210499809506552L;
    
    /**
     * Assigned only in the static initializer; while it is null, every entry, text and exit trace
     * is skipped.
     */
    private static Debug debug;
    private static String sourceClass;
    
    /**
     * Fifteen entries filled by the static initializer and used as trace text, exception messages,
     * the source class name and the Debug lookup name.
     */
    private static final String[] strings;
    
    /**
     * Size-only form with no label. For example, 768 passes because 768 % 64 == 0, 800 fails
     * because 800 % 64 == 32, and 1088 fails the upper bound.
     */
    public DSAHWKeyParameterSpec(int keySize, byte keyType) throws InvalidParameterException, IllegalArgumentException {
    	if (debug != null) {
            Object[] os = {Integer.valueOf(keySize), Byte.valueOf(keyType)};
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[14], os);
        }
    	
    	try
        {
	        if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
	            if (debug != null) {
	            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[13]);
	            }
	            throw(new InvalidParameterException(strings[9]));
	            
	        }
	        // The size is checked first, so a call that has both a bad size and a bad key type
	        // reports the size error.
	        if (keyType != 0) {
	            if (debug != null) {
	            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[10]);
	            }
	            throw(new IllegalArgumentException(strings[2]));
	        }
	        
	        attributes = new DSAKeyHWAttributes(keyType, (byte)3);
	        this.keySize = keySize;
	        this.label = null;
	        this.dsaParamSpec = null;
	        
	        if (debug != null) {
	            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[14]);
	        }
        }
        catch (InvalidParameterException e)
        {
        	throw(e);
        }
    }
    
    /**
     * Encodes the label with CharsetConstants.CHARSET and delegates with key type 0. The 64-byte
     * limit therefore applies to the encoded bytes, not to the character count.
     */
    public DSAHWKeyParameterSpec(int keySize, String label) throws InvalidParameterException, IllegalArgumentException {
        this(keySize, (byte) 0, label.getBytes(CharsetConstants.CHARSET));
    }
    
    /**
     * Checks run in this order: size, then key type, then label length. A null label is allowed
     * and stored as null.
     */
    public DSAHWKeyParameterSpec(int keySize, byte keyType, byte[] label) throws InvalidParameterException, IllegalArgumentException {
        
    	if (debug != null) {
            Object[] os = {Integer.valueOf(keySize), Byte.valueOf(keyType), label};
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[14], os);
        }
    	
    	try
        {
	        if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
	            if (debug != null) {
	            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[1]);
	            }
	            throw(new InvalidParameterException(strings[9]));
	            
	        }
	        if (keyType != 0) {
	            if (debug != null) {
	            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[10]);
	            }
	            throw(new IllegalArgumentException(strings[2]));
	        }
	        // A label of exactly 64 bytes is accepted, while 65 bytes is rejected. An empty array
	        // passes and is stored as an empty copy.
	        if (label!=null && label.length>64) {
	            if (debug != null) {
	            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[12]);
	            }
	            throw(new IllegalArgumentException(strings[0]));
	        }
	        
	        attributes = new DSAKeyHWAttributes(keyType, (byte)3);
	        this.keySize = keySize;
	        // Copying means later changes to the caller's array do not alter this spec.
	        this.label = (label == null) ? null : label.clone();
	        this.dsaParamSpec = null;
	        
	        if (debug != null) {
	            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[14]);
	        }
        }
        catch (InvalidParameterException e)
        {
        	throw(e);
        }
        
    }
    
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, String label) throws IllegalArgumentException {
        this(p, q, g, (byte) 0, label.getBytes(CharsetConstants.CHARSET));
    }
    
    /**
     * Explicit-parameter form: unlike the size-only constructors, it applies no 512–1024 or
     * multiple-of-64 check to the size.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte keyType, byte[] label) throws IllegalArgumentException {
        
    	if (debug != null) {
            Object[] os = {p,q,g,Byte.valueOf(keyType),label};
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[14], os);
        }
    	
    	if (keyType != 0) {
            if (debug != null) {
            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[10]);
            }
            throw(new IllegalArgumentException(strings[2]));
        }
        if (label!=null && label.length>64) {
            if (debug != null) {
            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[12]);
            }
            throw(new IllegalArgumentException(strings[0]));
        }
        
        attributes = new DSAKeyHWAttributes(keyType, (byte) 3);
        dsaParamSpec = new DSAParameterSpec(p, q, g);
        // The size comes from p alone; q and g do not affect it.
        this.keySize = p.bitLength();
        this.label = (label == null) ? null : label.clone();
        
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[14]);
        }
    }
    
    /**
     * Same as the labelled form but always stores a null label. Only the key type is validated.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte keyType) throws IllegalArgumentException {
        
    	if (debug != null) {
            Object[] os = {p,q,g,Byte.valueOf(keyType)};
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[14], os);
        }
    	
    	if (keyType != 0) {
            if (debug != null) {
            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[2]);
            }
            throw(new IllegalArgumentException(strings[2]));
        }

        attributes = new DSAKeyHWAttributes(keyType, (byte) 3);
        dsaParamSpec = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = null;
        
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[14]);
        }
    }
    
    /**
     * The key type is fixed at 0 here, so only the label length is checked.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] label) throws IllegalArgumentException {
        
    	if (debug != null) {
            Object[] os = {p,q,g,label};
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[14], os);
        }
    	
    	if (label!=null && label.length>64) {
            if (debug != null) {
            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[12]);
            }
            throw(new IllegalArgumentException(strings[0]));
        }
        
        attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
        dsaParamSpec = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = (label == null) ? null : label.clone();
        
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[14]);
        }
        
    }

    /**
     * No argument checks run; the attributes use key type 0, and the size comes from p.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g) throws IllegalArgumentException {
        
    	if (debug != null) {
            Object[] os = {p,q,g};
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[14], os);
        }
        
        attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
        dsaParamSpec = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = null;
        
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[14]);
        }
        
    }
    
    public DSAHWKeyParameterSpec(DSAParameterSpec dsaParamSpec, String label) throws IllegalArgumentException {
        this(dsaParamSpec, (byte) 0, label.getBytes(CharsetConstants.CHARSET));
    }
    
    /**
     * The caller's DSAParameterSpec object is stored as given rather than rebuilt, and the size is
     * read from its p.
     */
    public DSAHWKeyParameterSpec(DSAParameterSpec dsaParamSpec, byte keyType, byte[] label) throws IllegalArgumentException {
        
    	if (debug != null) {
            Object[] os = {dsaParamSpec, Byte.valueOf(keyType), label};
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[14], os);
        }
    	
    	if (keyType != 0) {
            if (debug != null) {
            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[2]);
            }
            throw(new IllegalArgumentException(strings[2]));
        }
        if (label!=null && label.length>64) {
            if (debug != null) {
            	debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[14], strings[12]);
            }
            throw(new IllegalArgumentException(strings[0]));
        }
        
        attributes = new DSAKeyHWAttributes(keyType, (byte) 3);
        this.dsaParamSpec = dsaParamSpec;
        this.keySize = dsaParamSpec.getP().bitLength();
        this.label = (label == null) ? null : label.clone();
        
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[14]);
        }
    }
    
    /**
     * Returns the shared attributes object, not a copy.
     */
    public DSAKeyHWAttributes getAttributes() {
    	
    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[5]);
    	}
    	    	
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[5], attributes);
    	}
    	
    	return(attributes);
    }
    
    public int getKeySize() {
    	
    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[11]);
    	}
    	
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[11], keySize);
    	}
    	
    	return(this.keySize);
    }
    
    public DSAParameterSpec getDSAParamSpec() {
    	
    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[6]);
    	}
    	
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[6], dsaParamSpec);
    	}
    	
    	return(this.dsaParamSpec);
    }
    
    /**
     * Returns a fresh copy each time, so callers cannot change the stored label; returns null when
     * no label was given.
     */
    public byte[] getLabel() {
    	
    	byte[] returnValue = null;
    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[4]);
    	}
    	
    	if (this.label!=null) {
    		returnValue = this.label.clone();
    	}
    	
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[4], returnValue);
    	}
    	
    	return(returnValue);
    }
    
    /**
     * Decodes with the same charset the String-label constructors use to encode, and returns null
     * when no label is stored.
     */
    public String getLabelString() {
    	
    	String returnValue = null;
    	
    	if (this.label!=null) {
    		returnValue = new String(this.label, CharsetConstants.CHARSET);
    	}
    	
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[7], returnValue);
    	}
    	
    	return(returnValue);
    }
    
    static {
        // The table is pre-filled with empty strings so that any slot the loop does not reach is
        // never null.
        String[] decodedStrings = new String[15];
        java.util.Arrays.fill(decodedStrings, "");
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The length of the first chunk is this character's numeric value; the lengths of later
        // chunks are read from the text itself.
        char chunkLength = '+';
        int position = -1;
        int key = 61;
        boolean secondPart = false;

        // The encoded text is a series of length-prefixed chunks; every character of a chunk
        // is xored with the part's key and a repeating seven-value mask.
        while (true) {
        	// Moves past the length character so that the substring starts at the chunk's first
        	// data character.
        	position++;
        	if (encoded.isEmpty()) break;
        	char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
        	int idx = 0;
        	do {
        		int mask;
        		switch (idx % 7)
        		{
        		case 0:
        			mask=168;
        			break;
        		case 1:
        			mask=31;
        			break;
        		case 2:
        			mask=42;
        			break;
        		case 3:
        			mask=37;
        			break;
        		case 4:
        			mask=107;
        			break;
        		case 5:
        			mask=228;
        			break;
        		default:
        			mask=10;
        			break;
        		}
        		// Each character is xored with the part's key combined with one of seven masks,
        		// chosen by the character's index modulo 7; the mask cycle restarts for each
        		// chunk.
        		chars[idx] = (char)(chars[idx] ^ (key ^ mask));
        		idx++;
        	} while (idx < chars.length);
        	// Interning lets equal strings share a single instance.
        	decodedStrings[count++] = new String(chars).intern();

        	// After a chunk, the next character, if there is one, gives the length of the
        	// following chunk.
        	position += chunkLength;
        	if (position < encodedLength) {
        		chunkLength = encoded.charAt(position);
        		continue;
        	}
        	// Stopping here after the second part keeps count within the 15 slots filled by the
        	// two parts.
        	if (secondPart) {
        		break;
        	}
        	// Switches to the second part, which uses key 32 and a first chunk length of 'A', and
        	// resets position so that the increment at the top of the loop starts it at 0.
        	encoded = "";
        	encodedLength = encoded.length();
        	chunkLength = 'A';
        	position = -1;
        	key = 32;
        	secondPart = true;
        }

        // The table must be published before the next two lines, because both of them read from
        // it.
        strings = decodedStrings;
        // Debug.getInstance decides whether tracing is on; when it returns null, all trace calls
        // in this class are skipped.
        debug = Debug.getInstance(strings[8]);
        sourceClass = strings[3];
    }
}
