package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

public final class RSAKeyHWAttributes implements KeyHWAttributes {



    public RSAKeyHWAttributes(byte keyType, byte keyUsage) throws InvalidParameterException {

		if (debug != null){
            debug.entry(  Debug.TYPE_PUBLIC,
                          className,
                          strings[12],
                          new Byte(keyType),
                          new Byte(keyUsage));

        }


        if (keyType != 0 &&
            keyType != 1 &&
            keyType != 2
              ) {

			if (debug != null){
	            debug.text(  Debug.TYPE_PUBLIC,
		                     className,
	                         strings[12],
	                         strings[9]);
			}
            throw new InvalidParameterException(strings[9]);
        }

        if ((keyUsage != 3) &&
            (keyUsage != 4)) {

			if (debug != null){
	            debug.text(  Debug.TYPE_PUBLIC,
		                     className,
	                         strings[12],
	                         strings[8]);
			}

            throw new InvalidParameterException(strings[8]);
        }


        this.keyType = keyType;
        this.keyUsage = keyUsage;

		if (debug != null) {
            debug.exit(  Debug.TYPE_PUBLIC,
						 className,
						 strings[12] );
        }
    } //RSAKeyHWAttributes

    /**
     * Gets the HW appliance's key type.
     **/
    @Override
    public byte getKeyType(){
        if (debug != null){
            debug.entry(  Debug.TYPE_PUBLIC,
                          className,
                          strings[13]
                          );
            debug.exit(   Debug.TYPE_PUBLIC,
                          className,
                          strings[13],
                          keyType);
        }

        return keyType;

    }

    /**
     * Gets the appliance's key usage.
     **/
    @Override
    public byte getKeyUsage(){

		if (debug != null) {

            debug.entry(   Debug.TYPE_PUBLIC,
						   className,
						   strings[7]);
            debug.exit(   Debug.TYPE_PUBLIC,
			               className,
			               strings[7],
			               keyUsage);


        }

        return keyUsage;

	}

    /**
     * Gets the key's information.
     **/
    @Override
    public String toString(){

        String keyTypeStr = null;
        String keyUsageStr = null;
        String prefix = strings[1];

        // get key type first
        if (keyType == 2) {
            keyTypeStr = prefix + strings[0];
        } else if (keyType == 0) {
            keyTypeStr = prefix + strings[5];
        } else if (keyType == 1) {
            keyTypeStr = prefix + strings[2];
        } else {
            keyTypeStr = prefix + strings[10];
        }

        // then key usage
        keyTypeStr = keyTypeStr + strings[11];

        if (keyUsage == 4) {
            keyUsageStr = keyTypeStr + strings[14];
        } else if (keyUsage == 3) {
            keyUsageStr = keyTypeStr + strings[6];
        } else {
            keyUsageStr = keyTypeStr + strings[15];
        }

        return keyUsageStr + "";
    }

    /**
     * The type of key.
     **/
    byte keyType = 0;

    /**
     * The key's usage.
     **/
    byte keyUsage = 0;

    /**
     * The base version identifier.
     **/
    static final long serialVersionUID = -3356106334989837048L;

    // *****************************************
    // trace
    private static Debug debug;
    private static String className;
    // *****************************************

    // XOR decode strings
    private static final String[] strings;

    static {
        String[] decoded = new String[16];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        // two packed segments; every entry after the first is prefixed by its length
        String[] segments = { "", "" };
        char[] firstLengths = { '\u0007', '\r' };
        int[] keys = { 82, 52 };
        int[] table = { 31, 177, 67, 51, 189, 9, 177 };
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
        debug = Debug.getInstance(strings[4]);
        className = strings[3];
    }

}
