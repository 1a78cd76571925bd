package com.ibm.crypto.hdwrCCA.provider;

/**
 * <p>
 * Optional data block from the TR-31 wrapped key token.
 * 
 */
public class TR31OptionalDataBlock {
    /**
     * The optional data identifier.
     */
    private String optDataId = null;

    /**
     * The optional data as a string.
     */
    private String optData = null;

    /**
     * Decoded string constants.
     */
    private static final String[] messages;

    static {
    /* XOR key, applied by character position modulo 7 */
    int[] enc = {20, 212, 113, 163, 193, 79, 44};
    /* set up the array to hold translated strings */
    String[] tempArray = new String[4];
    java.util.Arrays.fill(tempArray, "");
    int i = 0;
    /* Encoded blocks; every piece is followed by the length of the next one */
    String[] blocks = {"", ""};
    int[] firstChunks = {11, 4};
    int[] seeds = {103, 14};
    for (int block = 0; block < blocks.length; block++) {
        String temp = blocks[block];
        if (temp.isEmpty()) continue;
        int chunk = firstChunks[block];
        int p = -1;
        while (true) {
            /* Translate next group of chars */
            p++;
            char[] inChar = temp.substring(p, p + chunk).toCharArray();
            int outLen = 0;
            do {
                inChar[outLen] = (char) (inChar[outLen] ^ (seeds[block] ^ enc[outLen % 7]));
                outLen++;
            } while (outLen < inChar.length);
            tempArray[i++] = (new String(inChar)).intern();
            p += chunk;
            if (p >= temp.length()) {
                break;
            }
            chunk = temp.charAt(p);
        }
    }
    messages = tempArray;

    }

    /**
     * <p>
     * Creates a new <code>TR31OptionalDataBlock</code> with the specified
     * optional data identifier and optional data string.
     * 
     * @param optDataId
     *            The optional data identifier.
     * 
     * @param optData
     *            The optional data string.
     */
    public TR31OptionalDataBlock(String optDataId, String optData) {
        this.optDataId = optDataId;
        this.optData = optData;
    }

    /**
     * <p>
     * Returns the optional data identifier of the optional data block.
     * 
     * @return The optional data identifier.
     */
    public String getOptDataID() {
        return optDataId;
    }

    /**
     * <p>
     * Returns the optional data string of the optional data block.
     * 
     * @return The optional data string.
     */
    public String getOptData() {
        return optData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * <p>
     * Returns a string representation of this <code>TR31OptionalDataBlock</code>
     * object, indented to indicate the object is being nested within another
     * object.
     * 
     * @param indentation
     *            Indent the string representation.
     * @return The string representation of this
     *         <code>TR31OptionalDataBlock</code>.
     */
    public String toString(int indentation) {
        String indent = messages[2];
        String newline = "\n";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indentation; i++)
            sb.append(indent);
        String prefix = sb.toString();
        sb = new StringBuilder();
        sb.append(prefix).append(messages[1]).append(newline);
        sb.append(prefix).append(indent).append(messages[0])
            .append(optDataId).append(newline);
        sb.append(prefix).append(indent).append(messages[3])
            .append(optData);

        return sb.toString();
    }
}
