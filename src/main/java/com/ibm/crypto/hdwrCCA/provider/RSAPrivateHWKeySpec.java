/*
 * Wraps a hardware key token with an RSAKeyHWAttributes pair (key type and format) so it can be
 * passed around as a KeySpec. Both constructors copy the token and replace out-of-range settings
 * with defaults, type 2 and format 4. As a result the attributes always hold a type of 0, 1 or 2
 * and a format of 3 or 4. getToken hands out copies, while getAttributes returns the stored
 * object. All tracing goes through the static debug handle that the static initializer sets up.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.spec.KeySpec;

public class RSAPrivateHWKeySpec implements KeySpec
{
    /**
     * Private copy of the caller's token bytes; neither the constructors nor getToken let outside
     * code hold this array.
     */
    private byte[] token;
    private RSAKeyHWAttributes attributes;
    private static Debug debug;
    private static String className;
    private static final String[] strings;
    
    /**
     * Format is fixed at 4 here, and an unknown keyType falls back to 2, so keyType 7 yields
     * attributes (2, 4) while keyType 1 yields (1, 4). A null token throws NullPointerException at
     * the clone.
     */
    public RSAPrivateHWKeySpec(final byte[] token, final byte keyType) {
        this.attributes = null;
        if (RSAPrivateHWKeySpec.debug != null) {
            RSAPrivateHWKeySpec.debug.entry(Debug.TYPE_PUBLIC, RSAPrivateHWKeySpec.className, RSAPrivateHWKeySpec.strings[2], token, new Byte(keyType));
        }
        // Cloning means later writes to the caller's array leave this spec unchanged.
        this.token = token.clone();
        if (keyType == 0 || keyType == 1 || keyType == 2) {
            this.attributes = new RSAKeyHWAttributes(keyType, (byte)4);
        }
        else {
            this.attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
        }
        if (RSAPrivateHWKeySpec.debug != null) {
            RSAPrivateHWKeySpec.debug.exit(Debug.TYPE_PUBLIC, RSAPrivateHWKeySpec.className, RSAPrivateHWKeySpec.strings[2]);
        }
    }
    
    /**
     * Type and format are checked independently, so keyType 1 with format 9 gives (1, 4) and
     * keyType 5 with format 3 gives (2, 3).
     */
    public RSAPrivateHWKeySpec(final byte[] token, final byte keyType, final byte format) {
        this.attributes = null;
        if (RSAPrivateHWKeySpec.debug != null) {
            final Object[] args = { token, new Byte(keyType), new Byte(format) };
            RSAPrivateHWKeySpec.debug.entry(Debug.TYPE_PUBLIC, RSAPrivateHWKeySpec.className, RSAPrivateHWKeySpec.strings[2], args);
        }
        // These start as the caller's values and are replaced only when out of range.
        byte checkedType = keyType;
        byte checkedFormat = format;
        this.token = token.clone();
        if (keyType != 0 && keyType != 1 && keyType != 2) {
            checkedType = 2;
        }
        if (format != 3 && format != 4) {
            checkedFormat = 4;
        }
        this.attributes = new RSAKeyHWAttributes(checkedType, checkedFormat);
        if (RSAPrivateHWKeySpec.debug != null) {
            RSAPrivateHWKeySpec.debug.exit(Debug.TYPE_PUBLIC, RSAPrivateHWKeySpec.className, RSAPrivateHWKeySpec.strings[2]);
        }
    }
    
    /**
     * Each call returns a fresh clone, so changing the result never affects this spec; the trace
     * also logs its own clone rather than the field.
     */
    public byte[] getToken() {
        if (RSAPrivateHWKeySpec.debug != null) {
            RSAPrivateHWKeySpec.debug.exit(Debug.TYPE_PUBLIC, RSAPrivateHWKeySpec.className, RSAPrivateHWKeySpec.strings[0]);
            RSAPrivateHWKeySpec.debug.exit(Debug.TYPE_PUBLIC, RSAPrivateHWKeySpec.className, RSAPrivateHWKeySpec.strings[0], this.token.clone());
        }
        return this.token.clone();
    }
    
    /**
     * Returns the stored attributes object itself, not a copy, so every caller sees the same
     * instance.
     */
    public RSAKeyHWAttributes getAttributes() {
        if (RSAPrivateHWKeySpec.debug != null) {
            RSAPrivateHWKeySpec.debug.exit(Debug.TYPE_PUBLIC, RSAPrivateHWKeySpec.className, RSAPrivateHWKeySpec.strings[4]);
            RSAPrivateHWKeySpec.debug.exit(Debug.TYPE_PUBLIC, RSAPrivateHWKeySpec.className, RSAPrivateHWKeySpec.strings[4], this.attributes);
        }
        return this.attributes;
    }
    
    // Decodes the class's string table.
    static {
        // The data is read as length-prefixed chunks. Offset starts at -1 so the first increment
        // lands on 0. Each chunk's characters are XORed with key ^ mask, where mask cycles through
        // seven constants by position. After offset += chunkSize, the character at offset gives
        // the next chunk length, and the following increment skips past it.
        String[] values = new String[5];
        java.util.Arrays.fill(values, "");
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkSize = '\b';
        int offset = -1;
        int key = 67;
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
                    mask = 5;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 67;
                    break;
                case 4:
                    mask = 145;
                    break;
                case 5:
                    mask = 165;
                    break;
                default:
                    mask = 233;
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
            // A second run over another data string uses its own key and starting chunk size; the
            // flag stops the loop once that run ends.
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkSize = '3';
            offset = -1;
            key = 189;
            secondPart = true;
        }
        // Entry 1 names the debug instance and entry 3 is the class name used in traces; every
        // traced method checks debug for null first, so tracing stays off when getInstance yields
        // null.
        strings = values;
        RSAPrivateHWKeySpec.debug = Debug.getInstance(strings[1]);
        RSAPrivateHWKeySpec.className = strings[3];
    }
}
