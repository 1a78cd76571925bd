/*
 * Holds a set of four parameters (salt, an owf AlgorithmId, an iteration count and a mac
 * AlgorithmId) behind the JCA AlgorithmParametersSpi interface. Values come in either from a
 * PBMParameterSpec or from DER bytes, and both engineInit paths end in validate. validate rejects
 * an empty salt, missing or unaccepted algorithms, and counts below one. engineGetEncoded writes
 * the same four-element SEQUENCE that the byte-array engineInit reads back, and
 * engineGetParameterSpec rebuilds a spec from the current fields. All messages and names are read
 * from the strings table that the static initializer builds once, and every trace call is skipped
 * when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi {
    /**
     * Stays null when tracing is off. Every method tests it before each trace call, so tracing
     * never changes which path the code takes.
     */
    private static Debug debug;
    private static String debugClassName;
    /**
     * Assigned only by engineInit, and validate requires it to be non-null and non-empty.
     */
    private byte[] salt;
    /**
     * Accepted only when its name matches one of three table entries, compared ignoring case.
     */
    private AlgorithmId owf;
    /**
     * Must be at least one after validation. A decoded INTEGER is narrowed to int with intValue
     * before this check.
     */
    private int iterationCount;
    /**
     * Accepted only when its name equals strings[25], ignoring case.
     */
    private AlgorithmId mac;
    /**
     * Messages and names indexed by position, filled in decode order by the static initializer.
     */
    private static final String[] strings;

    /**
     * Checks the fields in a fixed order: salt, owf presence, owf name, count, mac presence, mac
     * name. It throws at the first failure, so a spec with both an empty salt and a zero count
     * reports only the salt. The only normal return is the branch where the mac name matches.
     */
    private void validate() throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[12]);
        }

        if (this.salt == null || this.salt.length == 0) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[12], strings[29]);
            }
            throw new InvalidParameterSpecException(strings[29]);
        } else if (this.owf == null) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[12], strings[0]);
            }
            throw new InvalidParameterSpecException(strings[0]);
        } else {
            String owfName = this.owf.getName();
            // The owf name passes if it matches any of strings[20], strings[3] or strings[28]. The
            // nested if throws only when all three comparisons fail.
            if (!owfName.equalsIgnoreCase(strings[20]) && !owfName.equalsIgnoreCase(strings[3])) {
                if (!owfName.equalsIgnoreCase(strings[28])) {
                    if (debug != null) {
                        StringBuilder builder = new StringBuilder();
                        debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[12], builder.append(strings[17]).append(owfName).append(strings[23]).toString());
                    }
                    throw new InvalidParameterSpecException(strings[17] + owfName + strings[23]);
                }
            }
            // For example, a count of 0 or -5 fails here, and the message ends with that value.
            if (this.iterationCount < 1) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[12], strings[21] + this.iterationCount + "");
                }
                throw new InvalidParameterSpecException(strings[21] + this.iterationCount + "");
            } else if (this.mac == null) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[12], strings[11]);
                }
                throw new InvalidParameterSpecException(strings[11]);
            } else {
                String macName;
                // The name is assigned inside the condition so the same value can be put into the
                // error message below.
                if ((macName = this.mac.getName()).equalsIgnoreCase(strings[25])) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[12]);
                    }
                    return;
                } else if (debug != null) {
                    StringBuilder builder = new StringBuilder();
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[12], builder.append(strings[7]).append(macName).append(strings[23]).toString());
                }
                throw new InvalidParameterSpecException(strings[7] + macName + strings[23]);
            }
        }
    }

    /**
     * Accepts only a PBMParameterSpec. Any other spec type, including null, fails the instanceof
     * test and throws.
     */
    protected void engineInit(java.security.spec.AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[22], spec);
        }

        if (spec instanceof PBMParameterSpec) {
            // The salt array is cloned, so later changes to the caller's array do not reach this
            // object. The other three values are stored as the getters return them.
            this.salt = ((PBMParameterSpec) spec).getSalt().clone();
            this.owf = ((PBMParameterSpec) spec).getOwf();
            this.iterationCount = ((PBMParameterSpec) spec).getIterationCount();
            this.mac = ((PBMParameterSpec) spec).getMac();
            // Runs only after all four fields are assigned, so a failed validation leaves the
            // rejected values in this object.
            this.validate();
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[22]);
            }

            return;
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[22], strings[4]);
            }

            throw new InvalidParameterSpecException(strings[4]);
        }
    }

    /**
     * Parses a DER SEQUENCE of OCTET STRING salt, owf AlgorithmId, INTEGER count and mac
     * AlgorithmId, in that order, and then applies the same validation as the spec path.
     */
    protected void engineInit(byte[] encoded) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[22], encoded);
        }

        try {
            DerValue value = new DerValue(encoded);
            if (value.getTag() != DerValue.tag_Sequence) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[22], strings[14]);
                }

                throw new IOException(strings[14]);
            }

            // Rewinds the SEQUENCE contents so that the reads below start at the first element.
            value.getData().reset();
            // Each available() check before a read turns a short SEQUENCE into an IOException. For
            // example, a SEQUENCE holding only the salt passes this check but fails the one before
            // the owf is read.
            if (value.getData().available() == 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[22], strings[27]);
                }

                throw new IOException(strings[27]);
            }

            this.salt = value.getData().getOctetString();
            if (value.getData().available() == 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[22], strings[18]);
                }

                throw new IOException(strings[27]);
            }

            this.owf = AlgorithmId.parse(value.getData().getDerValue());
            if (value.getData().available() == 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[22], strings[1]);
                }

                throw new IOException(strings[27]);
            }

            this.iterationCount = value.getData().getInteger().intValue();
            if (value.getData().available() == 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[22], strings[32]);
                }

                throw new IOException(strings[27]);
            }

            this.mac = AlgorithmId.parse(value.getData().getDerValue());
            // Trailing data after the mac is rejected, so the SEQUENCE must hold exactly four
            // elements.
            if (value.getData().available() != 0) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[22], strings[13]);
                }

                throw new IOException(strings[13]);
            }

            // A validation failure is rethrown as an IOException because this engineInit may throw
            // only IOException.
            try {
                this.validate();
            } catch (InvalidParameterSpecException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[22], e);
                }

                throw new IOException(strings[6] + e);
            }
        } catch (NumberFormatException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[22], e);
            }

            throw new IOException(strings[26]);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[22]);
        }
    }

    /**
     * The format argument is ignored, and the bytes are always parsed as DER.
     */
    protected void engineInit(byte[] encoded, String format) throws IOException {
        this.engineInit(encoded);
    }

    protected java.security.spec.AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[5], specClass);
            }

            // Loads a class whose name comes from the table. specClass is accepted if it is that
            // class or a subtype of it.
            if (!Class.forName(strings[30]).isAssignableFrom(specClass)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[5], strings[4]);
                }

                throw new InvalidParameterSpecException(strings[4]);
            } else {
                // Built from the current fields, so the object must have been initialized first.
                PBMParameterSpec spec = new PBMParameterSpec(this.salt, this.owf, this.iterationCount, this.mac);
                if (debug != null) {
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[5], spec);
                }

                return spec;
            }
        } catch (ClassNotFoundException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[5], e);
            }

            // A failure to load the class is reported as an InvalidParameterSpecException with the
            // loader's message.
            throw new InvalidParameterSpecException(strings[9] + e.getMessage());
        }
    }

    /**
     * Writes the elements in the same order that engineInit(byte[]) reads them, then wraps them
     * with the SEQUENCE tag. It needs prior initialization because owf and mac are dereferenced.
     */
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream sequence = new DerOutputStream();
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[19]);
        }

        sequence.putOctetString(this.salt);
        this.owf.encode(sequence);
        sequence.putInteger(BigInteger.valueOf(this.iterationCount));
        this.mac.encode(sequence);
        out.write(DerValue.tag_Sequence, sequence);
        byte[] encoded = out.toByteArray();
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[19], encoded);
        }

        return encoded;
    }

    /**
     * The format argument is ignored, and the output is always the DER encoding.
     */
    protected byte[] engineGetEncoded(String format) throws IOException {
        return this.engineGetEncoded();
    }

    /**
     * Joins table labels with the Base64 form of the salt, the two algorithm identifiers' toString
     * output and the iteration count.
     */
    protected String engineToString() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[16]);
        }

        String result = strings[2];
        BASE64Encoder encoder = new BASE64Encoder();
        result = result + encoder.encodeBuffer(this.salt);
        result = result + "";
        result = result + strings[10] + this.owf.toString();
        result = result + "";
        result = result + strings[31] + this.iterationCount + "\n";
        result = result + strings[24] + this.mac.toString();
        result = result + "";
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[16], result);
        }

        return result;
    }

    // Decodes the string table: each entry is prefixed by its length, XORed with a key and a 7-step mask.
    static {
        // All 33 slots start as empty strings, so no table entry is ever null.
        String[] decoded = new String[33];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        // The first segment's length is fixed here. Every later segment takes its length from the
        // character just before it.
        int partLength = 17;
        int key = 197;
        int index = -1;
        boolean lastBlock = false;

        // Runs twice, once per encoded block. After the first block it sets up the second block's
        // key and length, and lastBlock ends the loop once the second block is done.
        while (true) {
            if (!encoded.isEmpty()) {
            index++;
            // The increment steps over the length character. For example, the first segment covers
            // characters 0 to 16, character 17 holds the next length, and the next segment starts
            // at 18.
            char[] chars = encoded.substring(index, index + partLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask is chosen by position modulo 7. For example, position 8 gives 8 % 7 =
                // 1, which selects mask 76.
                switch (pos % 7) {
                    case 0:
                        mask = 16;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 186;
                        break;
                    case 3:
                        mask = 103;
                        break;
                    case 4:
                        mask = 199;
                        break;
                    case 5:
                        mask = 203;
                        break;
                    default:
                        mask = 155;
                        break;
                }
                // Each character is XORed with the block's key combined with the position mask.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);

            // Decoded strings are interned and stored in consecutive slots, so each table index
            // depends on the order of the segments.
            decoded[count++] = new String(chars).intern();
            if ((index += partLength) < length) {
                partLength = encoded.charAt(index);
                continue;
            }
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            length = encoded.length();
            partLength = 21;
            key = 244;
            index = -1;
            lastBlock = true;
        }

        strings = decoded;
        // Set only after the table is complete, because both the debug component name and the
        // class name are read from it.
        debug = Debug.getInstance(strings[8]);
        debugClassName = strings[15];
    }
}
