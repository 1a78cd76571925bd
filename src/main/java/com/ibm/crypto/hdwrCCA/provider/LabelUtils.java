package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Utility class for generating, validating and padding 64 byte CCA key
 * labels.
 */
public final class LabelUtils
{
    private static final String[] strings;
    static {
        // Decode the string table from two packed, XOR-masked parts
        String[] decoded = new String[19];
        Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 12;
        int pos = -1;
        int key = 215;
        boolean secondPart = false;
        while (true) {
            pos++;
            if (!packed.isEmpty()) {
            String chunk = packed.substring(pos, pos + chunkLength);
            decoded[count++] = decode(chunk, key);
            }
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = 11;
            pos = -1;
            key = 129;
            secondPart = true;
        }
        strings = decoded;
    }

    private static String decode(String chunk, int key)
    {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 225;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 67;
                    break;
                case 4:
                    mask = 159;
                    break;
                case 5:
                    mask = 219;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    private static final BASE64Encoder encoder;
    private static final Debug debug;
    private static final String logTag;

    static {
        debug = Debug.getInstance(LabelUtils.strings[10]);
        logTag = LabelUtils.strings[12]; 
        encoder = (debug != null) ? new BASE64Encoder() : null;
    }

    /**
     * Helper method used where a CCA key label is needed, but where the user
     * is not required to provide a value themselves.
     * 
     * @return A {@link String} representation of the label with space padding
     *         to ensure that the label will be exactly 64 bytes in length.
     */
    protected static String generateLabel()
    {
        if ( debug != null ) {
            debug.entry(Debug.TYPE_PUBLIC, logTag, 
                    LabelUtils.strings[0]);
        }
        /*
         * Build the label from a fixed prefix and a random number
         */
        byte[] bytes = new byte[64];
        byte[] randBytes = new byte[24];
        SecureRandom random;
        try {
            random = SecureRandom.getInstance(LabelUtils.strings[7], LabelUtils.strings[5]);
        } catch (NoSuchAlgorithmException | NoSuchProviderException nsae) {
            // Fall back to the default SecureRandom
            if ( debug != null ) {
                debug.exception(Debug.TYPE_PUBLIC, logTag, 
                        LabelUtils.strings[0], nsae);
            }
            random = new SecureRandom();
        }
        random.nextBytes(randBytes);

        BigInteger bigInteger = new BigInteger(1, randBytes);
        String digits = bigInteger.toString();
        byte[] labelBytes = digits.getBytes(CharsetConstants.SPACE_PAD);

        int len = digits.length();
        if (len > 62)
            len = 62;
        Arrays.fill(bytes, (byte) 0x20);
        System.arraycopy(labelBytes, 0, bytes, 0, len);
        
        // Prepend with IBM4758
        bytes[0] = 'I';
        bytes[1] = 'B';
        bytes[2] = 'M';
        bytes[3] = '4';
        bytes[4] = '7';
        bytes[5] = '5';
        bytes[6] = '8';
        // Insert '.' every 9 bytes, or a space if it falls on the last digit
        for (int i = 8; i < len; i += 9) {
            if (i == len - 1) {
                bytes[i] = 0x20;
            } else {
                bytes[i] = '.';
            }
        }
        if ( debug != null ) {
            debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[0],
                    bytes);
        }
        return new String(bytes, CharsetConstants.SPACE_PAD);
    }
    
    /**
     * Validate a CCACipher label byte array for validity based on the
     * character set padding used in the source label string that was used to
     * create the byte conversion.
     * 
     * @return a <tt>boolean</tt> indicating whether <tt>label</tt> is a valid CCA
     *         key label or not.
     */
    protected static boolean isValidLabel(final byte[] label, Charset padType)
    {
        if ( debug != null ) {
            // Log the label value in encoded form
            debug.entry(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                    LabelUtils.strings[17] + padType.displayName() + 
                    LabelUtils.strings[4] + (label == null ? null : encoder.encodeBuffer(label)));
        }
        
        // If label buffer is null, then return false
        if (label == null) {
            if ( debug != null ) {
                debug.text(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                        LabelUtils.strings[14]);
                debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                        false);
            }
            return false;
        }

        // If label length is not 64 bytes, then invalid.
        if (label.length != 64) {
            if ( debug != null ) {
                debug.text(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                       LabelUtils.strings[11] + label.length + 
                       LabelUtils.strings[1]); 

                debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                        false);
            }
            return false;
        }
        
        // The label is valid if its first byte is above the padding byte
        // of its charset
        if (padType.equals(CharsetConstants.AT_PAD)
                && ((label[0] & 0xff) > 64)) {
            
            if ( debug != null ) {
                debug.text(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                        LabelUtils.strings[18] + padType.displayName() + "");  
                debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                        true);
            }
            
            return true;

        } else if (padType.equals(CharsetConstants.SPACE_PAD)
                && ((label[0] & 0xff) > 32)
                && ((label[0] & 0xff) != 255)) {

            if ( debug != null ) {
                debug.text(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                        LabelUtils.strings[18] + padType.displayName() + "");  
                debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                        true);
            }
            
            return true;
        }

        if ( debug != null ) {
            debug.text(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                    LabelUtils.strings[6] + padType.displayName() + 
                    LabelUtils.strings[13]); 

            debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[8], 
                    false);
        }
        return false;
    }
    
    /**
     * Pad a label byte array to a length of 64.
     * 
     * @param label the label byte array to pad
     * @param cs the {@link Charset} to use for padding rules
     * @return a new byte array with padding of label
     */
    protected static byte[] padLabel(final byte[] label, Charset cs)
    {
        if ( debug != null ) {
            debug.entry(Debug.TYPE_PUBLIC, logTag, 
                    LabelUtils.strings[2], label);
        }

        if (label.length == 64) { // No padding required... but still copy!
            byte[] retBuf = label.clone();

            if ( debug != null ) {
                debug.text(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[2], 
                        LabelUtils.strings[16]); 
    
                debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[2], 
                        label);
            }  
            return retBuf;
        }
        
        if (label.length < 64) { // Padding required

            byte[] padded = new byte[64];

            if (cs.equals(CharsetConstants.AT_PAD))
                Arrays.fill(padded, (byte) 64);
            else if (cs.equals(CharsetConstants.SPACE_PAD))
                Arrays.fill(padded, (byte) 32);
            else {
                RuntimeException re = new RuntimeException(
                        LabelUtils.strings[9]);
                if ( debug != null ) {
                    debug.exception(Debug.TYPE_PUBLIC, logTag, 
                            LabelUtils.strings[2], re);

                    debug.exit(Debug.TYPE_PUBLIC, logTag, 
                        LabelUtils.strings[2]);
                }
                throw re;
            }

            System.arraycopy(label, 0, padded, 0, label.length);
            if ( debug != null ) {
                debug.text(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[2], 
                        LabelUtils.strings[3]); 
    
                debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[2], 
                        padded);
            }  
            return padded;
        }

        // Label is longer than 64 bytes
        RuntimeException re = new RuntimeException(LabelUtils.strings[15]);
        if ( debug != null ) {
            debug.exception(Debug.TYPE_PUBLIC, logTag, 
                    LabelUtils.strings[2], re);
            debug.exit(Debug.TYPE_PUBLIC, logTag, LabelUtils.strings[2]);
        }
        throw re;
    }
}
