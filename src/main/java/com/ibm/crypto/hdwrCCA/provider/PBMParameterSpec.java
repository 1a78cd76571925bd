package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter specification for password-based MAC (PBM).
 */
public class PBMParameterSpec implements AlgorithmParameterSpec {
	
	//////////////////////////////////////////////////
    //
    //	INSTANCE DATA MEMBERS
    //
    //////////////////////////////////////////////////

    private byte[] salt;
    private AlgorithmId owf;
    private int iterationCount;
    private AlgorithmId mac;

    //////////////////////////////////////////////////
    //
    //	Static string table.
    //
    //////////////////////////////////////////////////

    //
    //		Debug output
    private static Debug debug;
    private static String debugSource;

    //
    //			String table
    //
    private static final String [] stringTable;
    static {
        // The string table is stored encoded in two packed strings. Each packed string holds
        // length-prefixed segments; every segment is XOR-decoded with a per-part seed and a
        // position-dependent key.
        String [] strings = new String[13];
        java.util.Arrays.fill( strings, "" );
        int count = 0;
        String [] packedParts = { "", "" };
        char [] firstLengths = { '\u0011', '0' };
        int [] seeds = { 35, 50 };

        for ( int part=0; part<packedParts.length; part++ )
        {
            String packed = packedParts[part];
            if ( packed.isEmpty() )
                continue;
            int length = packed.length();
            int segmentLength = firstLengths[part];
            int index = -1;
            while (true)
            {
                index++;
                char [] workString = packed.substring( index, index + segmentLength ).toCharArray();
                int i = 0;
                do
                {
                    int key;
                    switch (i%7)
                    {
                    case 0:
                            key = 30;
                            break;

                    case 1:
                            key = 181;
                            break;

                    case 2:
                            key = 67;
                            break;

                    case 3:
                            key = 219;
                            break;

                    case 4:
                            key = 179;
                            break;

                    case 5:
                            key = 53;
                            break;

                    default:
                            key = 152;
                            break;
                    }
                    workString[i] = (char) (workString[i] ^ (seeds[part] ^ key));
                    i++;
                } while ( i < workString.length );

                strings[count++] = new String (workString).intern();
                index += segmentLength;
                if ( index >= length ) break;
                segmentLength = packed.charAt( index );
            }
        }
        stringTable = strings;
        
        // initialize static vars
        debug = Debug.getInstance(stringTable[4]);
        debugSource = stringTable[11];
    }

    //////////////////////////////////////////////////
    //
    //	CONSTRUCTORS
    //
    //////////////////////////////////////////////////

    /*
     * Creates a parameter specification for password-based MAC using the
     * specified salt, iteration count, MAC algorithm, and the OWF algorithm.
     *
     * @param salt the salt. The content of salt is cloned to protect against subsequent modification.
     * @param owf the OWF algorithm. The parameter must be specified, and it is not cloned.
     * @param iterationCount the iteration count. The parameter must be &gt;= 0.
     * @param mac the MAC algorithm. The parameter must be specified, and it is not cloned.
     * @exception IllegalArgumentException if <code>salt</code> is <code>null</code> or
     * <code>iterationCount</code> is negative, or if the specified OWF or MAC algorithm
     * is <code>null</code>.
     *
     */
    public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac)
    {                
        if (debug != null) {
            Object[] fmt = { salt, owf, new Integer(iterationCount), mac };
            debug.entry(Debug.TYPE_PUBLIC, debugSource, stringTable[10], fmt);
        }	//fi

        //trap unacceptable parameters
        if (salt == null)
        {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, stringTable[10], stringTable[5]);
            throw new IllegalArgumentException(stringTable[2]);
        }	//fi
        if (owf == null)
        {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, stringTable[10], stringTable[1]);
            throw new IllegalArgumentException(stringTable[6]);
        }	//fi
        if (iterationCount < 0)
        {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, stringTable[10], stringTable[9]);
            throw new IllegalArgumentException(stringTable[9]);
        }	//fi
        if (mac == null)
        {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, stringTable[10], stringTable[0]);
            throw new IllegalArgumentException(stringTable[0]);
        }	//fi

        //assign members
        this.salt = salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;

        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugSource, stringTable[10], stringTable[5]);
    }

    //////////////////////////////////////////////////
    //
    //	ACCESSORS
    //
    //////////////////////////////////////////////////

    /**
     * Returns the salt.
     *
     * @return the salt.
     */
    public byte[] getSalt()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, stringTable[12]);
            debug.exit(Debug.TYPE_PUBLIC, debugSource, stringTable[12], salt.clone());
        }	//fi

        return salt.clone();
    }

    /**
     * Returns the OWF algorithm.
     *
     * @return the OWF algorithm. This method does not clone <code>owf</code>
     * before returning it.
     */
    public AlgorithmId getOwf()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, stringTable[7]);
            debug.exit(Debug.TYPE_PUBLIC, debugSource, stringTable[7], owf);
        }	//fi

        return owf;
    }

    /**
     * Returns the iteration count.
     *
     * @return the iteration count
     */
    public int getIterationCount()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, stringTable[8]);
            debug.exit(Debug.TYPE_PUBLIC, debugSource, stringTable[8], iterationCount);
        }	//fi

        return iterationCount;
    }

    /**
     * Returns the MAC algorithm.
     *
     * @return the MAC algorithm. This method does not clone <code>mac</code>
     * before returning it.
     */
    public AlgorithmId getMac()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, stringTable[3]);
            debug.exit(Debug.TYPE_PUBLIC, debugSource, stringTable[3], mac);
        }	//fi

        return mac;
    }
    
    private static IllegalArgumentException wrapException(IllegalArgumentException e)
    {
    	return e;
    }
}
