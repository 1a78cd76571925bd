/*
 * Holds the key type and key usage bytes for a DSA hardware key and rejects any other pairing at
 * construction. A static initializer fills a shared string table that supplies the debug component
 * name, the class name used in trace output, method labels and exception messages. Every public
 * method writes entry and exit trace records only when a debug instance was obtained.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

public final class DSAKeyHWAttributes
    implements KeyHWAttributes
{
    byte keyType;
    byte keyUsage;
    static final long serialVersionUID = 8846210499809506552L;
    private static Debug debug = null;
    private static String className = null;
    private static final String[] decodedStrings;
    
    /**
     * Only keyType 0 with keyUsage 3 passes: for example (0, 3) is stored, while (1, 3) throws on
     * the type check before usage is ever examined. The fields start at 0, so the stored values
     * are set only after both checks pass.
     */
    public DSAKeyHWAttributes(final byte keyType, final byte keyUsage) throws InvalidParameterException {
        this.keyType = 0;
        this.keyUsage = 0;
        if (DSAKeyHWAttributes.debug != null) {
            DSAKeyHWAttributes.debug.entry(Debug.TYPE_PUBLIC, DSAKeyHWAttributes.className, DSAKeyHWAttributes.decodedStrings[4], new Byte(keyType), new Byte(keyUsage));
        }
        if (keyType != 0) {
            if (DSAKeyHWAttributes.debug != null) {
                DSAKeyHWAttributes.debug.text(Debug.TYPE_PUBLIC, DSAKeyHWAttributes.className, DSAKeyHWAttributes.decodedStrings[4], DSAKeyHWAttributes.decodedStrings[3]);
            }
            throw new InvalidParameterException(DSAKeyHWAttributes.decodedStrings[3]);
        }
        if (keyUsage != 3) {
            if (DSAKeyHWAttributes.debug != null) {
                DSAKeyHWAttributes.debug.text(Debug.TYPE_PUBLIC, DSAKeyHWAttributes.className, DSAKeyHWAttributes.decodedStrings[4], DSAKeyHWAttributes.decodedStrings[0]);
            }
            throw new InvalidParameterException(DSAKeyHWAttributes.decodedStrings[0]);
        }
        this.keyType = keyType;
        this.keyUsage = keyUsage;
        if (DSAKeyHWAttributes.debug != null) {
            DSAKeyHWAttributes.debug.exit(Debug.TYPE_PUBLIC, DSAKeyHWAttributes.className, DSAKeyHWAttributes.decodedStrings[4]);
        }
    }
    
    @Override
    public byte getKeyType() {
        // Tracing is skipped entirely when no debug instance exists, so the getter then just
        // returns the field.
        if (DSAKeyHWAttributes.debug != null) {
            DSAKeyHWAttributes.debug.entry(Debug.TYPE_PUBLIC, DSAKeyHWAttributes.className, DSAKeyHWAttributes.decodedStrings[5]);
            DSAKeyHWAttributes.debug.exit(Debug.TYPE_PUBLIC, DSAKeyHWAttributes.className, DSAKeyHWAttributes.decodedStrings[5], this.keyType);
        }
        return this.keyType;
    }
    
    @Override
    public byte getKeyUsage() {
        if (DSAKeyHWAttributes.debug != null) {
            DSAKeyHWAttributes.debug.entry(Debug.TYPE_PUBLIC, DSAKeyHWAttributes.className, DSAKeyHWAttributes.decodedStrings[2]);
            DSAKeyHWAttributes.debug.exit(Debug.TYPE_PUBLIC, DSAKeyHWAttributes.className, DSAKeyHWAttributes.decodedStrings[2], this.keyUsage);
        }
        return this.keyUsage;
    }
    
    static {
        // Decodes length-prefixed, XOR-masked string chunks from two encoded blocks
        final String[] strings = new String[7];
        // Prefilling with empty strings keeps any table slot that no chunk reaches non-null for
        // later lookups.
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String s = "";
        int length = s.length();
        // The first chunk's length is given here, and pos starts at -1 so the pre-increment below
        // lands on index 0.
        int n = 62;
        int pos = -1;
        int mask = 19;
        boolean secondBlock = false;
        while (true) {
            ++pos;
            if (s.isEmpty()) break;
            final char[] array = s.substring(pos, pos + n).toCharArray();
            int n4 = 0;
            do {
                int n5;
                // The key byte cycles through seven values by character index and is combined with
                // the block's mask before each character is XORed.
                switch (n4 % 7) {
                    case 0:
                        n5 = 229;
                        break;
                    case 1:
                        n5 = 60;
                        break;
                    case 2:
                        n5 = 95;
                        break;
                    case 3:
                        n5 = 30;
                        break;
                    case 4:
                        n5 = 18;
                        break;
                    case 5:
                        n5 = 40;
                        break;
                    default:
                        n5 = 197;
                        break;
                }
                array[n4] = (char) (array[n4] ^ (mask ^ n5));
                ++n4;
            } while (n4 < array.length);
            strings[count++] = new String(array).intern();
            pos += n;
            // The character right after a chunk holds the next chunk's length, and the next
            // pre-increment steps past it.
            if (pos < length) {
                n = s.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // After the first block ends, decoding restarts on a second block with its own first
            // length and mask, and the loop stops once that block is exhausted.
            s = "";
            length = s.length();
            n = 10;
            pos = -1;
            mask = 143;
            secondBlock = true;
        }
        decodedStrings = strings;
        // These lookups must follow the assignment of the table, since both read decoded entries.
        DSAKeyHWAttributes.debug = Debug.getInstance(DSAKeyHWAttributes.decodedStrings[1]);
        DSAKeyHWAttributes.className = DSAKeyHWAttributes.decodedStrings[6];
    }
}
