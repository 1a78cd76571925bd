package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey
extends X509Key
implements java.security.interfaces.DSAPublicKey, Serializable
{
	private BigInteger y;
	private byte[] token;
	private int id;
	
	// Serialization version.
	static final long serialVersionUID = 3427401475246011291L;
	
	// Utility Stuff.
	private static Debug debug;	
	private static String className;
	static int number = 0;
	private static final String[] strings;
	
	static {
	    String[] decoded = new String[15];
	    java.util.Arrays.fill(decoded, "");
	    int count = 0;
	    String packed = "";
	    int packedLength = packed.length();
	    int chunkLength = 12;
	    int position = -1;
	    int seed = 159;
	    boolean secondPart = false;

	    // Decode the packed string table in two parts, each with its own seed.
	    while (true)
	    {
	        position++;
	        if (!packed.isEmpty())
	        {
	        char[] ac = packed.substring(position, position + chunkLength).toCharArray();
	        int k = 0;
	        do
	        {
	            int mask;
	            switch (k % 7)
	            {
	                case 0:
	                    mask = 29;
	                    break;
	                case 1:
	                    mask = 188;
	                    break;
	                case 2:
	                    mask = 249;
	                    break;
	                case 3:
	                    mask = 232;
	                    break;
	                case 4:
	                    mask = 97;
	                    break;
	                case 5:
	                    mask = 165;
	                    break;
	                default:
	                    mask = 34;
	                    break;
	            }
	            ac[k] = (char) (ac[k] ^ (seed ^ mask));
	            k++;
	        }
	        while (k < ac.length);

	        decoded[count++] = new String(ac).intern();
	        }

	        if ((position += chunkLength) < packedLength)
	        {
	            chunkLength = packed.charAt(position);
	            continue;
	        }

	        if (secondPart)
	            break;

	        packed = "";
	        packedLength = packed.length();
	        chunkLength = 26;
	        position = -1;
	        seed = 37;
	        secondPart = true;
	    }

	    strings = decoded;
	    number = 0;
	    debug = Debug.getInstance(strings[7]);
	    className = strings[3];
	}
	
	// Methods.
    /**
     * Constructs a Digital Signature Algorithm (DSA) public key object
     * from a DSA public key and Digital Signature Algorithm parameters.
     *
     * @param y DSA public key.
     *
     * @param p Digital Signature Algorithm parameter p.
     *
     * @param q Digital Signature Algorithm parameter q.
     *
     * @param g Digital Signature Algorithm parameter g.
     *
     * @exception InvalidKeyException If provided values are not proper
     * Digital Signature Algorithm parameters.
     */
    public DSAPublicKey( BigInteger y, BigInteger p, BigInteger q, BigInteger g ) throws InvalidKeyException 
    {
        if( debug != null )
        	debug.entry(Debug.TYPE_PUBLIC, className, strings[0], new Object[] { y, p, q, g } );
    
        this.y = y;
         
        algid = new AlgIdDSA(p, q, g);        
        
        KeyPairUtils keyPairUtils = new KeyPairUtils( );

        try
        {
            key = (new DerValue((byte)2, y.toByteArray())).toByteArray();
            encode();
        }
        catch( IOException exception )
        {
        	if( debug != null )
        		debug.exception(Debug.TYPE_PUBLIC, className, strings[0], exception );
        	
        	throw new InvalidKeyException( strings[5] + exception.getMessage() );
        }
        
        // Check the parameters.
        try
        {
            DSAParams params = getParams();
            DSAParameterSpec spec = new DSAParameterSpec(params.getP(),params.getQ(),params.getG());
            keyPairUtils.checkKeyParameters(p.bitLength(), null, null, null, spec );             
        }
        catch( InvalidParameterException exception )
        {
        	if( debug != null )
        		debug.exception(Debug.TYPE_PUBLIC, className, strings[0], exception );

        	throw new InvalidKeyException(strings[6]);
        }
        
        // Build the key token and save it.
        token = keyPairUtils.createPublicKeyToken( this );
        
           
        if( debug != null)
        	debug.exit(Debug.TYPE_PUBLIC, className, strings[0] );
    }

    /**
     * Constructs a Digital Signature Algorithm (DSA) public key object
     * from DER encoded public key and Digital Signature Algorithm parameters.
     *
     * @param encodedKey The DER encoded DSA public key.
     *
     * @exception InvalidKeyException If provided values are not proper
     * Digital Signature parameters.
     */
    public DSAPublicKey( byte[] encodedKey ) throws InvalidKeyException 
    {
        if( debug != null )
        	debug.entry(Debug.TYPE_PUBLIC, className, strings[0], encodedKey );
    
        
        KeyPairUtils keyPairUtils = new KeyPairUtils( );
        
        id = number++;
        
        decode(encodedKey);
         
        // Check the parameters.
        try
        {
            keyPairUtils.checkKeyParameters( getParams().getP().bitLength(), null, null, null, (DSAParameterSpec)(getParams()) );
        }
        catch( InvalidParameterException exception )
        {
        	if( debug != null )
        		debug.exception(Debug.TYPE_PUBLIC, className, strings[0], exception );
        	
        	throw new InvalidKeyException( strings[6] );
        }
        
        // Build the key token and save it.
        token = keyPairUtils.createPublicKeyToken( this );
        
           
        if( debug != null)
        	debug.exit(Debug.TYPE_PUBLIC, className, strings[0] );
    }

    /**
     * Returns the Digital Signature Algorithm public key value y.
     *
     * @return the Digital Signature Algorithm public key value y.
     */
    public BigInteger getY() 
    {
        if( debug != null )
        {
        	debug.entry(Debug.TYPE_PUBLIC, className, strings[2] );
        	debug.exit(Debug.TYPE_PUBLIC, className, strings[2], y );
        }
       
        return( y );
    }
    
    /**
     * Returns the token for this key.
     */
    public byte[] getToken()
    {
        if( debug != null )
        {
        	debug.entry(Debug.TYPE_PUBLIC, className, strings[8] );
        	debug.exit(Debug.TYPE_PUBLIC, className, strings[8], token );
        }
        return( token );
    }
   
    /**
     * Returns the parameters (p, q, g) for this Digital Signature Algorithm
     * public key.
     *
     * @return the parameters (p, q, g) for this Digital Signature Algorithm
     * public key.
     */
    public DSAParams getParams( )
    {
        AlgorithmParameters algParams;
        
        if( debug != null )
        	debug.entry(Debug.TYPE_PUBLIC, className, strings[11] );
    
        try
        {
            if( algid instanceof DSAParams )
            {
                if( debug != null )
                	debug.exit(Debug.TYPE_PUBLIC, className, strings[11], algid );
                
            	return( (DSAParams)algid );
            }

            algParams = algid.getAlgParameters();
            
            if( algParams == null )
            {
                if( debug != null )
                	debug.exit(Debug.TYPE_PUBLIC, className, strings[11], null );
                return null;
            }

            DSAParameterSpec spec = algParams.getParameterSpec( DSAParameterSpec.class );
            
            if( debug != null )
            	debug.exit(Debug.TYPE_PUBLIC, className, strings[11], spec );                
            
            return spec;
        }
        catch( InvalidParameterSpecException exception )
        {
        	if( debug != null )
        	{
        		debug.exception(Debug.TYPE_PUBLIC, className, strings[11], exception );
        		debug.exit(Debug.TYPE_PUBLIC, className, strings[11], null);        		
        	}

            return( null );
        }
    }

    /**
     * Parses the bits of the Digital Signature Algorithm public key value y.
     */
    protected void parseKeyBits() throws InvalidKeyException
    {
        if( debug != null )
        	debug.entry(Debug.TYPE_PUBLIC, className, strings[12] );
    
        try
        {
            DerInputStream encodedKey = new DerInputStream( key );
            y = encodedKey.getInteger();
        }
        catch( IOException exception )
        {
            if( debug != null )
            	debug.exception(Debug.TYPE_PUBLIC, className, strings[12], exception );
            
            throw new InvalidKeyException(strings[14] + exception.getMessage());
        }
        
        if( debug != null )
        	debug.exit(Debug.TYPE_PUBLIC, className, strings[12] );
    }
	
	/**
	 * Returns a String containing the DSA public key value.
	 */
	public String toString()
	{
		String[] keys;
		String result = new String();

        if (debug != null)
        {
        	debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
        	debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
        }

		// Check whether either provider is installed.
		keys = new String[2];
		keys[0] = strings[9];
		keys[1] = strings[10];

		for( int i = 0; i < 2; i++ )
			if( Security.getProvider(keys[i]) != null )
				return( result + strings[13] + y.toString() + "\n" );
		   
 		// Append the key value
		result = result + strings[4] +  y.toString()+"\n";

		return result;
	}
    
}
