package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class represents the generic mechanism-independent token header:
 * the 0x60 tag, the encoded length, the mechanism oid and the
 * mechanism token.
 */
public class TokenHeader {

    private static final byte ZERO = 0;
    private static final byte GSS_TOKEN_TAG = 0x60;
    private static final int INITIAL_TOKEN_BUFFER = 8192;

    private Oid mechanism = null;
    private byte[] mechToken = null;
    private int mechTokenLen = 0;

    private int encodedLength = 0;

    private Debug debug = new Debug();

    private static final String strings[];

    static {
        String[] table = new String[22];
        table[0] = decode("");
        table[1] = decode("");
        table[2] = decode("");
        table[3] = decode("");
        table[4] = decode("");
        table[5] = decode("");
        table[6] = decode("");
        table[7] = decode("");
        table[8] = decode("");
        table[9] = decode("");
        table[10] = decode("");
        table[11] = decode("");
        table[12] = decode("");
        table[13] = decode("");
        table[14] = decode("");
        table[15] = decode("");
        table[16] = decode("");
        table[17] = decode("");
        table[18] = decode("");
        table[19] = decode("");
        table[20] = decode("");
        table[21] = decode("");
        strings = table;
    }

    /**
     * Constructor.
     * It parses the input buffer and constructs a header token.
     * buf[0] should contain the token tag.
     * @param buf an array of bytes
     * @exception GSSException containing major minor status
     *            GSSException.FAILURE: buf==null
     *            GSSException.DEFECTIVE_TOKEN: invalid data
     */
    public TokenHeader(byte[] buf) throws GSSException {
	if (buf == null) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[ 19 ]);
	}
	ByteArrayInputStream inStr = new ByteArrayInputStream(buf);
	parseToken(inStr, false);
    }

    /**
     * Constructor.
     * It parses asn.1 encoding. If readTokenFlag is true, read the mechToken.
     * If false, the mechToken is not read.
     * @param buf an array of bytes containing the header token
     * @param readTokenFlag to indicate whether read the MechToken or not.
     * @exception GSSException if any one of the following happens
     *            GSSException.FAILURE: buf==null
     *            GSSException.DEFECTIVE_TOKEN: invalid data
     */
    public TokenHeader(byte[] buf, boolean readTokenFlag) throws GSSException{
	if (buf == null) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[ 21 ]);
	}
	ByteArrayInputStream is = new ByteArrayInputStream(buf);
	parseToken(is, readTokenFlag);
    }

    /**
     * Constructor. It will parse the raw bytes of an input stream.
     * @param inStream an InputStream containing the header token.
     * @exception GSSException containing the major minor status
     *            GSSException.DEFECTIVE_TOKEN: if the stream is null,
     *            the data is invalid or an exception occurs on read.
     */
    public TokenHeader(InputStream inStream) throws GSSException {
	parseToken(inStream, false);
    }

    /**
     * Constructor. It will parse the raw bytes of an input stream.
     * inStream should contain the asn.1 encoding.
     * @param inStream the inputstream data
     * @param readTokenFlag indicates whether the MechToken should be read.
     * @exception GSSException if any one of the following happens
     *            GSSException.DEFECTIVE_TOKEN: inStream==null or invalid data
     */
    public TokenHeader(InputStream inStream, boolean readTokenFlag)
             				throws GSSException{
	parseToken(inStream, readTokenFlag);
    }

    private void parseToken(InputStream inStream, boolean readTokenFlag)
                        throws GSSException {
        try {
            parseHeader(inStream);
            if (readTokenFlag) {
                readMechToken(inStream);
            }
            return;
        } catch (GSSException e) {
       	    throw e;
        }
    }

    /**
     * Constructor taking a mech Oid and a raw bytearray input
     * @param mechOid used in the underlying mechanism.
     * @param rawBuf is the raw token data.
     */
    public TokenHeader(Oid mechOid, byte[] rawBuf) throws GSSException {
	this.mechanism = mechOid;
	this.mechToken = rawBuf;
    }

    /**
     * Generate the raw data in asn.1 format and write it into the stream out.
     * @param out the outputstream where the encoding will be written.
     * @exception GSSException containing the major minor status.
     *            GSSException.FAILURE: if out is null or an exception
     *            occurs on write.
     */
    public void asn1Encode(OutputStream out) throws GSSException {
        try {
	    if (out == null) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[ 12 ]);
	    }
        } catch (Exception e) {
            throw e;
        }

        byte[] outBuffer;
        if ((outBuffer = asn1Encode()) != null) {
            try {
                encodedLength = outBuffer.length;
                out.write(outBuffer);
                out.flush();
            } catch(Exception e){
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[ 11 ],
                                                new String[] {e.toString()});
            }
        }
    }

    /**
     * Generate the raw data in asn.1 format.
     * @return a byte array containing the ASN.1 encoding for this token.
     * @exception GSSException containing the major minor status
     *            GSSException.FAILURE: underlying mechanism problem.
     */
    public byte[] asn1Encode() throws GSSException {

        try {
	    if (mechanism == null) {
	      throw new GSSException(GSSException.FAILURE,
                                                    0,
                                                    strings[ 15 ]);
	    }
        } catch (Exception e) {
            throw e;
        }

	try {
            if (mechToken == null) {
		throw new GSSException(GSSException.FAILURE,
                                                    0,
                                                    strings[ 16 ]);
            }
        } catch (Exception e) {
            throw e;
	}

        try {
            byte[] mechOidData = mechanism.getDER();
            debug.out(6, strings[ 13 ]);
            debug.out(6, mechOidData);

	    debug.out(6, strings[ 18 ]);
	    debug.out(6, mechToken);
            byte[] out =
                new byte[mechToken.length + mechOidData.length];

	    System.arraycopy(mechOidData, 0, out, 0, mechOidData.length);
            System.arraycopy(mechToken, 0, out, mechOidData.length,
			     mechToken.length);
            DerOutputStream temp = new DerOutputStream();
            temp.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, ZERO),
                       out);
            byte[] result = temp.toByteArray();
            debug.out(6, strings[ 14 ]);
            debug.out(6, result);
            encodedLength = result.length;
	    return result;
        } catch (Exception e){
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[ 17 ],
                                            new String[] {e.toString()});
	    return null;
 	}
   }

    /**
     * Get the mechanism oid.
     * @return mechanism oid.
     */
    public Oid getMechanism() {
	return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }

    /**
     * Get the mechanism token data.
     * @return mechanism token data.
     */
    public byte[] getMechToken() {
	return mechToken;
    }

    /**
     * Compute size of complete DER-encoding of this token header.
     */
    static int computeTotalLength(Oid mechOid, int tokenLen)
                                                throws GSSException {
        byte[] buf = mechOid.getDER();
        int inLen = buf.length;
        inLen += tokenLen;
        int hdrLen = 1;         // 0x60 GSS_TOKEN_TAG
        int lenSize = derLengthSize(inLen);
        hdrLen += inLen + lenSize;
        return hdrLen;
    }

    private static int derLengthSize(int val) {
        if(val < 0x80)
            return 1;
        else if (val < 0x100)
            return 2;
        else if(val < 0x10000)
            return 3;
        else if (val < 0x1000000)
            return 4;
        else
            return 5;
    }

    private void parseHeader(InputStream in)
		 throws GSSException {
        try {
            if (in == null) {
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                strings[  6 ]);
	    }
        } catch (GSSException e) {
            throw e;
        }

        try {
            int dataSize;
	    byte tag = (byte) in.read();
            try {
	        if (tag != GSS_TOKEN_TAG) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                    0,
                                                    strings[  2 ],
                                                    new String[] {
                                                        Byte.toString(tag)
                                                   });
                }
	    } catch (GSSException e) {
                throw e;
            }

	    int len = readEncodedLength(in); // may throw GSSException

	    debug.out(10, strings[  3 ] + len);
            DerValue value = new DerValue(in);
            byte[] oidData = value.toByteArray();

	    mechanism = new Oid(oidData);
            debug.out(10,
                      strings[  7 ] + mechanism);

            dataSize = len - oidData.length;
            if (len < 0 || dataSize < 0) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                strings[  4 ],
                                                new String[] {
                                                    Integer.toString(len)
                                                });
            }
	    mechTokenLen = dataSize;
            debug.out(10, strings[ 5 ] + mechTokenLen);
        } catch (GSSException e){
            throw e;
        } catch (Exception e){
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                            0,
                                            strings[  4 ],
                                            new String[] {e.toString()});
        }
    }

    private void readMechToken(InputStream in) throws GSSException {
	int numRead = -1;
	mechToken = new byte[Math.min(mechTokenLen, INITIAL_TOKEN_BUFFER)];
        try {
            int total = 0;
            int n = 0;
            while (total < mechTokenLen) {
                if (total == mechToken.length) {
                    mechToken = Arrays.copyOf(mechToken,
                        (int) Math.min((long) mechTokenLen, 2L * total));
                }
                n = in.read(mechToken, total, mechToken.length - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
            numRead = (n < 0 && total == 0) ? -1 : total;
        } catch (Exception ex){
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                            0,
                                            strings[  8 ],
                                            new String[] {ex.toString()});
        }

        try {
            if (numRead != mechTokenLen) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                strings[  9 ],
                                                new Integer[] {
                                                    new Integer(mechTokenLen),
                                                    new Integer(numRead)
                                               });
            }
        } catch (Exception e) {
            throw e;
        }
        debug.out(6, strings[ 10 ]);
        debug.out(6, mechToken);
   }

    /**
     * Read the encoded length from the input stream.
     * @param in the input stream
     * @exception GSSException if there is a problem decoding
     *            	with the encoded length.
     */
    private int readEncodedLength(InputStream in) throws GSSException {
        try {
	    return decodeLength(in.read(), in);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                            0,
                                            strings[ 20 ],
                                            new String[] {e.toString()});
	    return -1;
        }
    }

    private int decodeLength(int firstByte, InputStream in)
                     throws GSSException {

        int valLen = -1;
        int value = -1;

	if ((firstByte & 0x80) == 0) {
	    // definite short 0x00-0x7f
	    value = firstByte;
	  } else {
	    // definite long 0x81-0xfe
	    // look at last 7 bits
	    valLen = firstByte & 0x7f;
            try {
                if (valLen == 0) {
                    // malformed indefinite length (0x80)
                    return -1;
                }
                if ((valLen < 0) || (valLen > 4)) {
                    // malformed, too big or too little
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                    0,
                                                    strings[  0 ],
                                                    new Integer[] {
                                                        new Integer(valLen)
                                                    });
                }
            } catch (Exception e) {
                throw e;
            }
            try { // get size (range 1-4)
                value = 0;
                while (valLen > 0) {
                    value <<= 8;
                    value += 0xff & in.read(); // + next byte
                    valLen--;
                }
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                strings[  1 ],
                                                new String[] {e.toString()});
            }
        }
        return value;
    }

    /**
     * Returns the length of the last encoding, or 0 if not encoded yet.
     */
    public int getEncodedLength() {
        return encodedLength;
    }

    // Table entries are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
