package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.SecureRandomSpi;

/**
 * <p>
 * Defines a secure random bit generator backed by the hardware random
 * number generator.
 * 
 */
public final class SecureRandomGSK extends SecureRandomSpi {
    /**
     * serialVersionUID is a required field, in order to serialize and
     * deserialize in binary format.
     */
    static final long serialVersionUID = 3710442104357176287L;

    private hikmNativeInteger returnCode = new hikmNativeInteger(0);
    private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    private HIKM hikm;

    private static final String[] messages;
    private static String className;
    private static Debug debug;

    static {
        /* XOR key, applied by character position modulo 7 */
        int[] enc = {126, 193, 243, 171, 47, 82, 249};
        /* set up the array to hold translated strings */
        String[] tempArray = new String[19];
        java.util.Arrays.fill(tempArray, "");
        int i = 0;
        /* Encoded blocks; every piece is followed by the length of the next one */
        String[] blocks = {"", ""};
        int[] firstChunks = {16, 9};
        int[] seeds = {240, 216};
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
        /* Initialize Debug */
        debug = Debug.getInstance(messages[17]);
        className = messages[6];
    }

    /**
     * Constructs a secure random and instantiates the hardware interface.
     */
    public SecureRandomGSK() {
        String method = messages[3];
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, className, method);
        try {

            /* Instantiate the hardware interface. */
            hikm = new HIKM();

            if (debug != null)
                debug.exit(Debug.TYPE_FINE, className, method);
        } catch (JCECCARuntimeException cre) {
            throw cre;
        }
    }

    /**
     * Constructs a secure random. The given seed bytes are only traced.
     */
    public SecureRandomGSK(byte[] seed) {
        String method = messages[3];
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, className, method, seed);
        try {
            hikm = new HIKM();
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, className, method);
            }
        } catch (JCECCARuntimeException cre) {
            throw cre;
        }
    }

    /**
     * Seeding is not supported by this implementation; the seed is ignored
     * and only traced.
     */
    @Override
    public synchronized void engineSetSeed(byte[] seed) {
        String method = messages[9];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, method, seed);
            debug.text(Debug.TYPE_PUBLIC, className, method, messages[13]);
            debug.exit(Debug.TYPE_FINE, className, method);
        }
    }

    /**
     * Generates a user-desired amount of random bytes.
     * 
     * @param bytes
     *            - the array to be filled in with random bytes.
     */
    @Override
    public synchronized void engineNextBytes(byte[] bytes)
            throws InternalError, RuntimeException {
        /* Entry */
        String method = messages[11];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, method, bytes);
        }

        HIKM hikm = new HIKM();
        hikmNativeInteger length;

        /* Set bytes to be bytes length */
        length = new hikmNativeInteger(bytes.length);

        /* Output debug of hikmInvoker variables */
        if (debug != null) {
            StringBuilder sb = new StringBuilder();
            String preRANDOM = sb.append(messages[7]).append(returnCode.getValue())
                                 .append(messages[5]).append(reasonCode.getValue())
                                 .append(messages[0]).append(length.getValue())
                                 .append(messages[10]).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, className, method, preRANDOM);
        }

        /* Call the native code */
        hikm.RANDOMGSK(returnCode, reasonCode, length, bytes);

        /* Trace the return and reason codes */
        if (debug != null) {
            debug.text(Debug.TYPE_FINE, className, method, messages[12] +
                                                          returnCode.getValue() +
                                                          messages[1] +
                                                          reasonCode.getValue());
        }

        /* Output debug of hikmInvoker variables */
        if (debug != null) {
            StringBuilder sb = new StringBuilder();
            String postRANDOM = sb.append(messages[18]).append(returnCode.getValue())
                                  .append(messages[5]).append(reasonCode.getValue())
                                  .append(messages[0]).append(length.getValue())
                                  .append(messages[10]).append("\n").toString();
            debug.text(Debug.TYPE_FINEST, className, method, postRANDOM);
        }

        /* Handle Failure RC */
        if (returnCode.getValue() != 0) {
            String msg = messages[14] + returnCode.getValue() + messages[16] +
                         reasonCode.getValue();
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, method, msg);
            }
            throw new JCECCARuntimeException(1, messages[2], msg,
                returnCode.getValue(), reasonCode.getValue());
        }

        /* Exit method */
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, method, bytes.length);
        }
    }

    /**
     * Generates a user desired number of seed bytes. Unsupported operation.
     * 
     * @param numBytes
     *            - the number of bytes.
     * 
     * @throws UnsupportedOperationException
     *             always
     */
    @Override
    public byte[] engineGenerateSeed(int numBytes)
            throws UnsupportedOperationException {
        String method = messages[8];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, method,
                new Integer(numBytes));
            debug.text(Debug.TYPE_PUBLIC, className, method, messages[4]);
            debug.exit(Debug.TYPE_FINE, className, method);
        }

        throw new UnsupportedOperationException(messages[15]);
    }

}
