/*
 * Supplies random bytes to the Java security framework by asking cryptographic hardware, through
 * an HIKM object, for them in fixed-size blocks. At class load a static block fills a string table
 * that supplies the debug component name, the class name, the rule array text and all log and
 * error messages. engineNextBytes picks the block size from HardwareCapabilities, calls CSNBRNGLJ
 * or CSNBRNGJ once per block, and stitches the blocks into a scratch buffer before copying out the
 * requested length. The return code, reason code and exit data objects are instance fields reused
 * by every call. engineGenerateSeed always throws.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.security.SecureRandomSpi;

/**
 * SecureRandom SPI that obtains its random bytes from the IBM Common
 * Cryptographic Architecture hardware through HIKM.
 */
public final class SecureRandom extends SecureRandomSpi
{
    // serial version token
    static final long serialVersionUID = 3710442104357176287L;
    
    // clazz debug
    private static Debug debug;
    /**
     * Class name passed to every debug entry, exit and text call.
     */
    private static String className;
    
    // return codes
    private hikmNativeInteger returnCode =
        new hikmNativeInteger(0);
                                                                        
    /**
     * Reason code filled in by the hardware call; read for logs and for the exception raised on
     * failure.
     */
    private hikmNativeInteger reasonCode = 
        new hikmNativeInteger(0);                                      
                                                         
    /**
     * Four-byte exit data buffer passed to every hardware call and logged as base64 before and
     * after it.
     */
    private byte[] exitData = 
        new byte[4];                                    
                                                        
    private hikmNativeInteger exitDataLength = 
        new hikmNativeInteger(0);                                 

    /**
     * Rule array bytes, set once in the constructor and passed unchanged to both hardware calls.
     */
    byte[] ruleArray = null;

    private HIKM hikm;    
    
    /**
     * Scratch buffer rebuilt on each engineNextBytes call, sized to whole blocks so each block
     * copy fits.
     */
    private byte[] temp;

    // string table, stored obfuscated and decoded once at class load
    private static final String[] STRINGS;

    static {
        // Slots that no chunk fills stay as empty strings rather than null.
        String[] decoded = new String[34];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        count = decodeStrings("", ',', 1, decoded, count);
        count = decodeStrings("", '\u0012', 240, decoded, count);
        STRINGS = decoded;
        // Debug.getInstance may give null, so every logging call in this class is guarded by a
        // null check.
        debug = Debug.getInstance(STRINGS[17]);
        className = STRINGS[2];
    }

    /**
     * Decodes the length-prefixed chunks of a packed string into {@code out},
     * starting at index {@code count}; returns the next free index.
     */
    private static int decodeStrings(String packed, int chunkLength, int mask, String[] out, int count)
    {
        if (packed.isEmpty()) return count;
        // Starts at -1 so the first pos++ lands on index 0; later increments skip the length
        // character that precedes each following chunk.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int key;
                // The key cycles through seven values by character position within the chunk, and
                // each character is XORed with mask ^ key.
                switch (j % 7) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 177;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 41;
                        break;
                    case 4:
                        key = 253;
                        break;
                    case 5:
                        key = 151;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (mask ^ key));
                j++;
            } while (j < chars.length);
            // Each decoded chunk is interned and stored at the next free slot, so successive calls
            // append after one another.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= packed.length()) {
                return count;
            }
            // The character just after a chunk gives the length of the next chunk.
            chunkLength = packed.charAt(pos);
        }
    }

    public SecureRandom()
    {            
        if(debug != null) 
            debug.entry(Debug.TYPE_FINE, className, STRINGS[5]);
        
        try {
            // The HIKM object and rule array are built once here and reused by every
            // engineNextBytes call.
            hikm = new HIKM();
            ruleArray = CharsetConstants.toBytes(STRINGS[18]);
            if(debug != null) debug.exit(Debug.TYPE_FINE, className, STRINGS[5]);
        } catch(IllegalArgumentException t) { throw wrapRuntime(t); }
    }
    
    public SecureRandom(byte[] seed)
    {
        // Delegates to the no-argument constructor.
        this();
    }
    
    @Override
    public synchronized void engineSetSeed(byte[] seed)
    {
    	try {
	        // Only writes debug trace; no field of this object is changed.
	        if(debug != null) {
	            debug.entry(Debug.TYPE_FINE, className, STRINGS[23], seed);
	            debug.text(Debug.TYPE_PUBLIC, className, STRINGS[23], STRINGS[1]);
	            debug.exit(Debug.TYPE_FINE, className, STRINGS[23]);
	        }
    	} catch(IllegalArgumentException t) { throw wrapRuntime(t); }
    }
    
    @Override
    public synchronized void engineNextBytes(byte[] randomBytes) 
    	throws InternalError, RuntimeException
    {
        if(debug != null) {
            {
                debug.entry(Debug.TYPE_FINE, className, STRINGS[30], 
                            (randomBytes == null) 
                            ? (Object)STRINGS[15] 
                                : randomBytes.length, randomBytes);
            }
        }
        
        // sanity checks
        if(randomBytes == null)
        {
            // A null array fails here, before any hardware call.
            throw new InternalError(STRINGS[14]);
        }
        
        // number of bytes requested from the hardware per call
        boolean is4096RNGLSupported = HardwareCapabilities.getIs4096RNGLSupported();
        // Block size is the number of bytes asked of the hardware per call: 8192 when the RNGL
        // call is supported, otherwise 8.
        int blockLength;
        if (is4096RNGLSupported) {
        	blockLength = 8192;
        } else {
        	blockLength = 8;
        }
        // Ceiling division: with blockLength 8 and 20 requested bytes, 20/8 = 2, remainder 4 > 0
        // gives 3 blocks and a 24-byte temp.
        int numBlocks = randomBytes.length / blockLength;
        if (randomBytes.length % blockLength > 0) numBlocks++;

    	temp = new byte[numBlocks*blockLength];
    	byte[] nextArray = new byte[blockLength];
        // Bytes still to be fetched; only the RNGL path decrements it.
        int unoffered_len = randomBytes.length;
        hikmNativeInteger length;

        for (int i=0; i<numBlocks; i++) {
        	if (is4096RNGLSupported) {
        		try {
        			if (unoffered_len >= blockLength) {
        				length = new hikmNativeInteger(blockLength);
        			} else {
        				// Final partial block: with 10000 bytes requested and blockLength 8192,
        				// the first call takes 8192, leaving 1808, so this call uses a new
        				// 1808-byte array and length 1808.
        				nextArray = new byte[unoffered_len];
        				length =  new hikmNativeInteger(unoffered_len);
        			}
	                // The codes logged here are those left by the previous hardware call, since
	                // the fields are reused.
	                if(null != debug) {            	
	                	BASE64Encoder encoder = new BASE64Encoder();
	                	String errorDataStr = "\n" + encoder.encodeBuffer(exitData);
	                	String ruleArrayStr = "\n" + encoder.encodeBuffer(ruleArray);

	                	String debugStr =
	                		STRINGS[27] + returnCode.getValue() +
	                		STRINGS[6] + reasonCode.getValue() +
	                		STRINGS[31] + exitDataLength.getValue() +
	                		STRINGS[33] + errorDataStr +
	                		STRINGS[20] +
	                		STRINGS[25] + ruleArrayStr +
	                		STRINGS[16] + length.getValue() + "\n";

	                    debug.text(Debug.TYPE_FINEST, className, STRINGS[30], 
	                            debugStr);
	                }

	                try {
	        			// Fills nextArray with length bytes and sets returnCode and reasonCode;
	        			// the length object is read again after the call.
	        			hikm.CSNBRNGLJ (
	        					returnCode,
	        					reasonCode,
	        					exitDataLength,
	        					exitData,
	        					new hikmNativeInteger(1),
	        					ruleArray,
	        					new hikmNativeInteger(0),
	        					new byte[0],
	        					length,
	        					nextArray);

	        		    if(debug != null) 
	        		        debug.text(Debug.TYPE_FINE, className, STRINGS[30], 
	        		                    STRINGS[26] + returnCode.getValue() +
	        		                    STRINGS[19] + reasonCode.getValue());

	               	} catch(IllegalArgumentException t) { throw wrapRuntime(t); }

		            if(null != debug) {            
		            	BASE64Encoder encoder = new BASE64Encoder();

		            	String errorDataStr = "\n" + encoder.encodeBuffer(exitData);

		                String debugStr =
		                 STRINGS[24] + returnCode.getValue() +
		                 STRINGS[6] + reasonCode.getValue() +
		                 STRINGS[31] + exitDataLength.getValue() +
		                 STRINGS[33] + errorDataStr +
		                 STRINGS[16] + length.getValue() + "\n";

		                debug.text(Debug.TYPE_FINEST, className, STRINGS[30], 
		                        debugStr);
		            }

	        		// Subtracts the value the length object holds after the call.
	        		unoffered_len = unoffered_len - length.getValue();
        		} catch(IllegalArgumentException t) {
        			if(debug != null)
        				debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[30], t);
        			throw new RuntimeException(STRINGS[3] + t);
        		}

	    		// check for error condition
	    		if(returnCode.getValue() != 0)
	    		{
	    		    // A nonzero return code stops the loop with a JCECCARuntimeException carrying
	    		    // both codes; bytes already fetched are not copied out.
	    		    if(debug != null) 
	    		        debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], 
	    		                    STRINGS[21] + returnCode.getValue() + 
	    		                    STRINGS[29] + reasonCode.getValue());

	    		    throw new JCECCARuntimeException(
	    		                1,
	    		                STRINGS[8],
	    		                STRINGS[21] + returnCode.getValue() +
	    		                STRINGS[29] + reasonCode.getValue(),
	    		                returnCode.getValue(),
	    		                reasonCode.getValue());         
	    		}

        	} else {
        		try {
		            if(null != debug) {            
		            	BASE64Encoder encoder = new BASE64Encoder();
		            	String errorDataStr = "\n" + encoder.encodeBuffer(exitData);
		            	String ruleArrayStr = "\n" + encoder.encodeBuffer(ruleArray);

		            	String debugStr =
		            		STRINGS[12] + returnCode.getValue() +
		            		STRINGS[6] + reasonCode.getValue() +
		            		STRINGS[31] + exitDataLength.getValue() +
		            		STRINGS[33] + errorDataStr +
		            		STRINGS[9] + ruleArrayStr + "\n";

		                debug.text(Debug.TYPE_FINEST, className, STRINGS[30], 
		                        debugStr);
		            }
		            
	                try {
		                // This call takes no length; nextArray stays at blockLength (8) bytes on
		                // this path.
		                hikm.CSNBRNGJ (
		                                returnCode,
		                                reasonCode,
		                                exitDataLength,
		                                exitData,
		                                ruleArray,
		                                nextArray);

		                if(debug != null) 
		                    debug.text(Debug.TYPE_FINE, className, STRINGS[30], 
		                                STRINGS[10] + returnCode.getValue() +
		                                STRINGS[19] + reasonCode.getValue());
		
		           	} catch(IllegalArgumentException t) { throw wrapRuntime(t); }    
		
		            if(null != debug) {            
		            	BASE64Encoder encoder = new BASE64Encoder();
		
		            	String errorDataStr = "\n" + encoder.encodeBuffer(exitData);
		
			                String debugStr =
			                 STRINGS[7] + returnCode.getValue() +
			                 STRINGS[6] + reasonCode.getValue() +
			                 STRINGS[31] + exitDataLength.getValue() +
			                 STRINGS[33] + errorDataStr + "\n";

			                debug.text(Debug.TYPE_FINEST, className, STRINGS[30], 
			                        debugStr);
			            }
        		} catch(IllegalArgumentException t) {
        			if(debug != null)
        				debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[30], t);
        			throw new RuntimeException(STRINGS[11] + t);
        		}

	    		// check for error condition
	    		if(returnCode.getValue() != 0)
	    		{
	    		    // Same failure handling as the RNGL path, with this call's own message
	    		    // strings.
	    		    if(debug != null) 
	    		        debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30], 
	    		                    STRINGS[0] + returnCode.getValue() + 
	    		                    STRINGS[29] + reasonCode.getValue());

	    		    throw new JCECCARuntimeException(
	    		                1,
	    		                STRINGS[4],
	    		                STRINGS[0] + returnCode.getValue() +
	    		                STRINGS[29] + reasonCode.getValue(),
	    		                returnCode.getValue(),
	    		                reasonCode.getValue());         
	    		}
        	}

    		// nextArray.length equals blockLength except for the RNGL final partial block, so each
    		// block lands at offset i*blockLength without overlap.
    		System.arraycopy(nextArray, 0 , temp , i*blockLength, nextArray.length);
        }

        try {
            // Copies only the requested length; on the 8-byte path the extra bytes of the last
            // block (4 of 24 in the example) stay in temp.
            System.arraycopy(temp , 0 , randomBytes , 0, randomBytes.length);
        } catch(IllegalArgumentException t) { throw wrapRuntime(t); }

        // exit log
        if(debug != null) 
        {
            // Exit trace records how many bytes were returned.
            debug.exit(Debug.TYPE_FINE, className, STRINGS[30], 
                        randomBytes.length);
        }
    }

	@Override
	public byte[] engineGenerateSeed(int numBytes) throws UnsupportedOperationException{
        if(debug != null) {
            {
                debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[32], 
                		new Integer(numBytes));
                debug.text(Debug.TYPE_PUBLIC, className, STRINGS[32], 
                        STRINGS[28]);
                }
        }
        
		// Thrown on every call, whether or not debugging is on.
		throw new UnsupportedOperationException(STRINGS[13]);
	}

	private static RuntimeException wrapRuntime(RuntimeException e)
	{
		// Returns its argument unchanged, so throw wrapRuntime(t) rethrows the original exception.
		return e;
	}
}
