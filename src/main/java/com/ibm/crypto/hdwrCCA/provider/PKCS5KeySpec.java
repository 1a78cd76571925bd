package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5KeySpec  implements KeySpec {

    public PKCS5KeySpec(char[] password, String algorithm){
        // check arguments
		if (debug != null) {
			debug.entry(	Debug.TYPE_PUBLIC,
							className,
							strings[2] );
		}
		
		if ((password == null) || (password.length == 0 )){
            if (debug != null) {
	            debug.text(	Debug.TYPE_PUBLIC,
		            		className,
		            		strings[2],
		            		strings[3] );
            }
            throw new IllegalArgumentException(strings[3]);
        }
        // the password is copied before the algorithm is checked
        this.password = password.clone();
        if ((algorithm == null) || (algorithm.length() == 0 )){
            if (debug != null) {
	            debug.text(	Debug.TYPE_PUBLIC,
		          	  		className,
		          	  		strings[2],
		          	  		strings[4] );
            }
            throw new IllegalArgumentException(strings[4]);
        }

        // assign internal values
        this.algorithm = new String(algorithm);
        if (debug != null) debug.exit(	Debug.TYPE_PUBLIC,
            							className,
            							strings[2] );
    }

    public final char[] getPassword(){
		if (debug != null) {
			debug.entry(	Debug.TYPE_PUBLIC,
							className,
							strings[5] );

            debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
        }
        
        return password.clone();
    }

    public final String getAlgorithm(){

		if (debug != null) {
			debug.entry(	Debug.TYPE_PUBLIC,
							className,
							strings[5] );

            debug.exit(Debug.TYPE_PUBLIC, className, strings[5], new String(algorithm) );
        }

        return new String(algorithm);
    }

    @Override
    protected void finalize() {

		if (debug != null) {
			debug.entry(	Debug.TYPE_PUBLIC,
							className,
							strings[0] );

            debug.exit(	Debug.TYPE_PUBLIC, className, strings[0]);
        }

        	if (password != null) {
            		Arrays.fill(password,' ');
            		password=null;
        	}
        	
    }

    private char[] password;
    private String algorithm;

    // *****************************************
    // trace
    private static Debug debug;
    private static String className;
    // *****************************************

    // XOR decode strings
    private static final String[] strings;

    static {
        String[] decoded = new String[7];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        // two packed segments; every entry after the first is prefixed by its length
        String[] segments = { "", "" };
        char[] firstLengths = { '\b', '\u000b' };
        int[] keys = { 18, 176 };
        int[] table = { 204, 145, 63, 64, 171, 102, 180 };
        for (int segment = 0; segment < segments.length; segment++) {
            String packed = segments[segment];
            if (packed.isEmpty()) continue;
            int length = packed.length();
            int pos = 0;
            char partLength = firstLengths[segment];
            while (true) {
                char[] chars = packed.substring(pos, pos + partLength).toCharArray();
                int j = 0;
                do {
                    chars[j] ^= keys[segment] ^ table[j % 7];
                    j++;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += partLength;
                if (pos >= length) {
                    break;
                }
                partLength = packed.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
        debug = Debug.getInstance(strings[1]);
        className = strings[6];
    }
}
