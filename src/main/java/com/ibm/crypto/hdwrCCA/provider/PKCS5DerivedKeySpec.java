package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec
        implements KeySpec {

    private char[] password;
    private byte[] salt;
    private int iterationCount;
    private int keyLength;
    private String algorithm;
    private static Debug debug;
    private static String sourceClass;
    private static final String[] strings;

    public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength, String algorithm) {
        if (debug != null) {
            Object[] objects = new Object[5];
            objects[0] = password;
            objects[1] = salt;
            objects[2] = new Integer(iterationCount);
            objects[3] = new Integer(keyLength);
            objects[4] = algorithm;
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[15], objects);
        }
        if (password == null || password.length == 0) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[0]);
            }
            throw new IllegalArgumentException(strings[0]);
        }
        this.password = password.clone();
        if (algorithm == null || algorithm.length() == 0) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[2]);
            }
            throw new IllegalArgumentException(strings[2]);
        }
        this.algorithm = new String(algorithm);
        if (salt == null) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[9]);
            }
            throw new IllegalArgumentException(strings[9]);
        }
        if (this.algorithm.equals(strings[11]) || this.algorithm.equals(strings[5]) || this.algorithm.equals(strings[16])) {
            if (salt.length != 8) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[10]);
                }
                throw new IllegalArgumentException(strings[10]);
            }
        } else if (salt.length < 8) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[17]);
            }
            throw new IllegalArgumentException(strings[17]);
        }
        this.salt = salt.clone();
        if (iterationCount < 1) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[19]);
            }
            throw new IllegalArgumentException(strings[19]);
        }
        this.iterationCount = iterationCount;
        if ((keyLength > 16) && (this.algorithm.equals(strings[11]) || this.algorithm.equals(strings[5]))) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[12] + keyLength + strings[1] + this.algorithm + "");
            }
            StringBuilder builder = new StringBuilder();
            throw new IllegalArgumentException(builder.append(strings[12]).append(keyLength).append(strings[1]).append(this.algorithm).append("").toString());
        }
        if ((keyLength > 20) && (this.algorithm.equals(strings[16]))) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[12] + keyLength + strings[1] + this.algorithm + "");
            }
            StringBuilder builder = new StringBuilder();
            throw new IllegalArgumentException(builder.append(strings[12]).append(keyLength).append(strings[1]).append(this.algorithm).append("").toString());
        }
        if (keyLength > 29) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[15], strings[12] + keyLength + strings[1] + this.algorithm + "");
            }
            StringBuilder builder = new StringBuilder();
            throw new IllegalArgumentException(builder.append(strings[12]).append(keyLength).append(strings[1]).append(this.algorithm).append("").toString());
        }
        this.keyLength = keyLength;
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[15]);
        }
    }

    public final char[] getPassword() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[14]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[14], this.password.clone());
        }
        return this.password.clone();
    }

    public final byte[] getSalt() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[4]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[4], this.salt.clone());
        }
        return this.salt.clone();
    }

    public final int getIterationCount() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[4]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[4], this.iterationCount);
        }
        return this.iterationCount;
    }

    public final int getKeyLength() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[8]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[8], this.keyLength);
        }
        return this.keyLength;
    }

    public final String getAlgorithm() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[18]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[18], (String) null);
        }
        return null;
    }

    public final String getEncryptionFunction() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[13]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[13], new String(this.algorithm));
        }
        return new String(this.algorithm);
    }

    @Override
    protected void finalize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, strings[6]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, strings[6]);
        }
        // Wipe the password copy before it is released
        if (this.password != null) {
            Arrays.fill(this.password, ' ');
            this.password = null;
        }
    }

    // Decodes the string table from two length-prefixed encoded blocks
    static {
        String[] decoded = new String[20];
        java.util.Arrays.fill(decoded, "");
        int index = 0;
        String string = "";

        int n = ""
                .length();

        char type = '\u000e';
        int seed = 248;
        boolean secondBlock = false;

        int index1 = -1;
        for (; ; ) {
            if (!string.isEmpty()) {
            index1++;
            String decodedString = string.substring(index1, index1 + type);

            char[] charArray = decodedString.toCharArray();
            int startIndex = 0;
            do {
                int key;
                switch (startIndex % 7) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 92;
                        break;
                    case 3:
                        key = 112;
                        break;
                    case 4:
                        key = 247;
                        break;
                    case 5:
                        key = 222;
                        break;
                    default:
                        key = 145;
                        break;
                }
                charArray[startIndex] = (char) (charArray[startIndex] ^ (seed ^ key));
                startIndex++;
            } while (startIndex < charArray.length);
            String value = new String(charArray).intern();

            decoded[index++] = value;
            index1 += type;
            if (index1 < n) {
                type = string.charAt(index1);
                continue;
            }
            }
            if (secondBlock) {
                break;
            }
            string = "";
            n = ""
                    .length();
            type = '\f';
            index1 = -1;
            seed = 178;
            secondBlock = true;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[3]);
        sourceClass = strings[7];
    }
}
