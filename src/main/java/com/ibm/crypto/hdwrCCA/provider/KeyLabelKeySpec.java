/*
 * Holds a hardware key label as a KeySpec, keeping an upper-cased string and a fixed-template byte
 * form built from it. The constructor validates and converts the label. The getters return what
 * the constructor stored. A static initializer fills the string table that supplies the trace and
 * exception messages, the byte template and the Debug lookup names, so it must finish before any
 * constructor or getter runs.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.spec.KeySpec;

public class KeyLabelKeySpec
  implements KeySpec
{
  private String label;
  private byte[] labelBytes;
  private static Debug debug;

  private static String debugTag;

  /**
   * A null label throws NullPointerException, not the declared IllegalArgumentException. The
   * length limit counts chars, so 64 passes and 65 is rejected.
   */
  public KeyLabelKeySpec(String keyLabel)
    throws IllegalArgumentException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugTag, 
        strings[5], keyLabel);
    }
    if (keyLabel == null)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, 
          strings[5], 
          strings[7]);
        debug.exit(Debug.TYPE_PUBLIC, debugTag, 
          strings[5]);
      }
      throw new NullPointerException(strings[7]);
    }
    if (keyLabel.length() > 64)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, 
          strings[5], 
          strings[2]);
        debug.exit(Debug.TYPE_PUBLIC, debugTag, 
          strings[5]);
      }
      throw new IllegalArgumentException(strings[2]);
    }

    // The ROOT locale keeps the case mapping the same whatever the default locale is.
    this.label = keyLabel.toUpperCase(java.util.Locale.ROOT);
    // Start from the padded template and overlay the upper-cased label
    this.labelBytes = 
      strings[6].getBytes(CharsetConstants.CHARSET);
    // Bytes past the upper-cased label's length keep the template's bytes.
    byte[] upperBytes = 
      this.label.getBytes(CharsetConstants.CHARSET);
    System.arraycopy(upperBytes, 0, this.labelBytes, 0, 
      upperBytes.length);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, debugTag, 
        strings[5]);
  }

  public String getLabel()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[0]);
      debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[0], this.label);
    }
    return this.label;
  }

  /**
   * Returns the array held by this spec, not a copy.
   */
  public byte[] getLabelBytes()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[1]);
      debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[1], this.labelBytes);
    }
    return this.labelBytes;
  }

  /**
   * Returns the same value as getLabel.
   */
  public String getLabelString() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[3]);
      debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[3], this.label);
    }
    return this.label;
  }
    private static final String[] strings;

    // Decodes the packed string table: each chunk is prefixed by its length
    // and XOR-masked with a per-part key and a 7-entry rotating mask.
    static
    {
        String[] decoded = new String[9];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first part starts with chunk length 8 and key 209. The pos++ at the top of the loop
        // skips each length prefix before its chunk is read.
        char chunkLength = '\b';
        int pos = -1;
        int key = 209;
        boolean secondPart = false;
        while (true)
        {
            pos++;
            if (!packed.isEmpty())
            {
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                case 0:
                    mask = 169;
                    break;
                case 1:
                    mask = 220;
                    break;
                case 2:
                    mask = 168;
                    break;
                case 3:
                    mask = 33;
                    break;
                case 4:
                    mask = 119;
                    break;
                case 5:
                    mask = 234;
                    break;
                default:
                    mask = 134;
                    break;
                }
                // Each char is XORed with key ^ mask. For example, index 8 in the first part gives
                // 8 % 7 = 1, so the mask is 220 and the char is XORed with 209 ^ 220 = 13.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            }
            // When chars remain, the char at pos gives the next chunk's length.
            if ((pos += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            // Switches to the second part with chunk length 23 and key 10. The secondPart flag
            // ends the loop after that part.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0017';
            pos = -1;
            key = 10;
            secondPart = true;
        }
        strings = decoded;
        // This must follow the assignment to strings, because the Debug lookup name and the tag
        // both come from the table.
        debug = Debug.getInstance(strings[8]);
        debugTag = strings[4];
    }
}
