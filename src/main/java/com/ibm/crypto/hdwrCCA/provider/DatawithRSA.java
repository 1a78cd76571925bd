/*
 * Implements a signature service that keeps every byte passed to the update methods in a growing
 * in-memory buffer, then signs or verifies that whole buffer in one call to Crypto with the RSA
 * algorithm. engineInitSign picks a private key token from a hardware key, a sensitive PKCS#11 key
 * or another RSA private key rebuilt as a hardware key, and engineInitVerify does the same for a
 * public token. Each successful init and each successful sign, and every verify that returns, sets
 * bufferLength to zero, so a signature covers only the data added since then. engineSign retries
 * once with a token imported from the external key token when Crypto reports return code 8 with
 * reason code 48. Messages, trace names and the crypto option come from a string table built in
 * the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final
class DatawithRSA
    extends java.security.SignatureSpi {

    /**
     * Shared trace object; every use in this class is guarded by a null check, so with no instance
     * the methods run without tracing.
     */
    private static Debug debug;
    private static String debugName;
    /**
     * Number of valid bytes at the front of buffer; only these bytes are passed to Crypto.
     */
    private int    bufferLength = 0;
    /**
     * Grows as needed but never shrinks, so its capacity carries over from one operation to the
     * next.
     */
    private byte[] buffer = new byte[256];
    private byte[] token;
    /**
     * Only a RSAPrivateHWKey supplies this; every other signing key sets it to null, which rules
     * out the import retry in engineSign.
     */
    private byte[] externalKeyToken;
    /**
     * Set by the retry in engineSign and then used for every later sign until the next successful
     * engineInitSign clears it.
     */
    private byte[] importedToken;
    /**
     * Used only by engineInitVerify and engineVerify; engineInitSign leaves it unchanged.
     */
    private byte[] publicToken;
    /**
     * Passed unchanged to every sign and verify call made by this class.
     */
    private String cryptoOption;
    /**
     * Also the spare room added each time the buffer grows.
     */
    private static final int INITIAL_BUFFER_SIZE = 256;

    public
    DatawithRSA()
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        super();
        // Read once per instance from the string table.
        cryptoOption = strings[25];
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[2]);
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[2]);
    }


    // Sets the specified parameter to the specified value.
    protected
    void engineSetParameter(java.lang.String param,
                            java.lang.Object value)
        throws UnsupportedOperationException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[24], param, value);
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[24], strings[15]);
        }
        // Always throws; the trace calls above are the only other effect.
        throw new UnsupportedOperationException();
    }


    // Gets the value of the specified algorithm parameter.
    protected
    java.lang.Object engineGetParameter(java.lang.String param)
        throws UnsupportedOperationException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[6], param);
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[6], strings[0]);
        }
        throw new UnsupportedOperationException();
    }


    // Initializes this object for signing.
    protected
    void engineInitSign(java.security.PrivateKey key)
        throws java.security.InvalidKeyException
    {
        try {
            if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[14], key);

            // Copies both tokens from the hardware key; resetting bufferLength drops data left
            // from an unfinished earlier operation.
            if (key instanceof RSAPrivateHWKey) {
                token = ((RSAPrivateHWKey) key).getToken();
                externalKeyToken = ((RSAPrivateHWKey) key).getExternalKeyToken();
                importedToken = null;
                bufferLength = 0;
            }

            else if ((key instanceof PKCS11RSAPrivateKey) && 
                     Boolean.TRUE.equals(((PKCS11RSAPrivateKey)key).getSensitive())) {
                // A sensitive PKCS#11 key is used through its key token from PKCS11KeyAccess, and
                // the key is rejected when canUseKey returns false.
                if (! PKCS11KeyAccess.canUseKey((PKCS11RSAPrivateKey)key)) {
                    InvalidKeyException ike = 
                        new InvalidKeyException(strings[19]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC , debugName, strings[14], ike);
                        debug.exit(Debug.TYPE_FINE , debugName, strings[14]);
                    }
                    throw ike;
                }
                else {
                    java.lang.String pkcs11Token =
                        PKCS11KeyAccess.getKeyToken((PKCS11RSAPrivateKey)key);
                    if (pkcs11Token == null) {
                        InvalidKeyException ike = 
                            new InvalidKeyException(strings[17]);
                        if (debug != null) {
                            debug.exception(Debug.TYPE_PUBLIC , debugName, strings[14], ike);
                            debug.exit(Debug.TYPE_FINE , debugName, strings[14]);
                        }
                        throw ike;
                    }
                    else {
                        // ISO-8859-1 maps each char from 0 to 255 to one byte of the same value,
                        // so the string token becomes bytes one to one.
                        token = pkcs11Token.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); 
                        externalKeyToken = null;
                        importedToken = null;
                        bufferLength = 0;
                    }
                }
            }
            else if (key instanceof java.security.interfaces.RSAPrivateKey) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugName, strings[14], strings[18]);
                }
                try {
                    // Any other RSA private key is rebuilt as a RSAPrivateHWKey from its encoding;
                    // any exception becomes an InvalidKeyException that keeps the cause.
                    token = new RSAPrivateHWKey(key.getEncoded()).getToken();
                    externalKeyToken = null;
                    importedToken = null;
                    bufferLength = 0;
                }
                catch (java.lang.Exception e) {
                    InvalidKeyException ike = new InvalidKeyException(e.getMessage(), e);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[14], e);
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[14], ike);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[14]);
                    }
                    throw ike;
                }
            }
            else {
                // The message includes the key's string form.
                InvalidKeyException ike = new InvalidKeyException(strings[16] + key);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC , debugName, strings[14], ike);
                    debug.exit(Debug.TYPE_FINE , debugName, strings[14]);
                }
                throw ike;
            }
            
            if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[14]);
        }
        catch (java.lang.Exception e) {
            throw e;
        }
    }


    // Initializes this object for verification.
    protected
    void engineInitVerify(java.security.PublicKey key) throws InvalidKeyException
    {
        try {
            if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[4], key);

            // The provider's own public key supplies its token directly; other RSA public keys are
            // rebuilt through it from their encoding.
            if (key instanceof RSAPublicKey) {
                publicToken = ((RSAPublicKey)key).getToken();
                bufferLength = 0;
            }
            else if (key instanceof java.security.interfaces.RSAPublicKey) {
                publicToken = new RSAPublicKey(key.getEncoded()).getToken();
                bufferLength = 0;
            }
            else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugName, strings[4],strings[1] + key + strings[7]);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[4]);
                }
                // On this path publicToken and bufferLength keep their values from any earlier
                // init.
                throw new InvalidKeyException(strings[12] + key);
            }
            if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[4]);
        }
        catch (java.security.InvalidKeyException e) {
            throw e;
        }
    }


    // Updates the signature with a single byte.
    protected
    void engineUpdate(byte b) throws java.security.SignatureException
    {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[10], new Byte(b));

        // Grows when storing the byte would fill the last slot: with capacity 256 and bufferLength
        // 255 the new array holds 255 + 256 = 511, and the byte goes to index 255.
        if (buffer.length == bufferLength + 1) {
            byte[] tmpBuffer = new byte[bufferLength + INITIAL_BUFFER_SIZE];
            System.arraycopy(buffer, 0, tmpBuffer, 0, bufferLength);
            buffer = tmpBuffer;
        }

        buffer[bufferLength]= b;
        ++bufferLength;
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
    }


    // Updates the signature with an array of bytes, at a specified
    // offset.
    protected
    void engineUpdate(byte[] b, int off, int len)
        throws java.security.SignatureException
    {
        if (debug != null) {
            java.lang.Object obj[] = new java.lang.Object[3];
            obj[0] = b;
            obj[1] = new Integer(off);
            obj[2] = new Integer(len);
            debug.entry(Debug.TYPE_FINE, debugName, strings[10], obj);
        }

        // Grows when the new data would reach or pass capacity: capacity 256, bufferLength 200 and
        // len 100 give 300 >= 256, so the new array holds 200 + 100 + 256 = 556; only the valid
        // prefix is copied.
        if (buffer.length <= bufferLength + len) {
            byte[] tmpBuffer = new byte[bufferLength + len + INITIAL_BUFFER_SIZE];
            System.arraycopy(buffer, 0, tmpBuffer, 0, bufferLength);
            buffer = tmpBuffer;
        }

        // System.arraycopy throws IndexOutOfBoundsException when off and len fall outside b,
        // leaving bufferLength unchanged.
        System.arraycopy(b, off, buffer, bufferLength, len);
        bufferLength += len;
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
    }


    //Returns the signature bytes of all the data updated.
    protected
    byte[] engineSign()
        throws java.security.SignatureException
    {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[23]);
        // While tracing, every buffered byte is printed to standard error as a signed decimal
        // value.
        if (debug != null) {
                java.lang.System.err.print(strings[3]);
                for (int i=0; i<bufferLength; i++) {
                    java.lang.System.err.print(buffer[i] + " ");
                }
        }

        // RSA signing of buffer bytes.
        byte[] signature = null;
        // A new Crypto object is made for each signature.
        Crypto crypto = new Crypto();

        try {
            // Once a retry has produced an imported token, it is used directly and token is
            // skipped.
            if (importedToken != null) {
                signature = crypto.sign(importedToken,
                                           buffer,
                                           0,
                                           bufferLength,
                                           Crypto.Algorithm.RSA,
                                           false,
					   cryptoOption);
            }
            else {
                signature = crypto.sign(token,
                                           buffer,
                                           0,
                                           bufferLength,
                                           Crypto.Algorithm.RSA,
                                           false,
					   cryptoOption);
            }
        }
        catch (JCECCARuntimeException e) {
            // Only this return and reason code pair, with an external token present and a token
            // longer than 64 bytes, leads to importing; every other error is rethrown as it
            // stands.
            if ((e.getReturnCode() == 8) 
                && (e.getReasonCode() == 48)
                && (externalKeyToken != null) 
                && (token.length > 64)) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[23], e);
                    debug.text(Debug.TYPE_FINE, debugName, strings[23], strings[11]);
                    debug.text(Debug.TYPE_FINE, debugName, strings[23], strings[5]);
                }
                // The imported token is kept in the field so later signatures skip the failing
                // call; if the import or the second sign throws, the exception propagates and
                // bufferLength is not reset.
                importedToken = new KeyPairUtils().importExternalToken(externalKeyToken, 
                                                                            KeyPairUtils.KeyPairAlgorithm.RSA);

                signature = crypto.sign(importedToken,
                                           buffer,
                                           0,
                                           bufferLength,
                                           Crypto.Algorithm.RSA,
                                           false,
					   cryptoOption);
            }
            else {
                throw e;
            }
        }

        // Only the count is reset; old bytes stay in the array until overwritten.
        bufferLength = 0;
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[23], signature);
        return signature;
    }
    

    // Verifies the passed-in signature.
    protected
    boolean engineVerify(byte[] sig)
        throws java.security.SignatureException
    {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[21], sig);

        if (debug != null) {
                // Builds the traced text by appending each buffered byte and a space after the
                // prefix.
                java.lang.String buff = new java.lang.String(strings[8]);
                for (int i=0; i<bufferLength; i++) {
                    buff = buff + buffer[i] + " ";
                }
                debug.text(Debug.TYPE_PUBLIC,
                           debugName, 
                           strings[21], 
                           buff);
        }

        // RSA verification of the signature over the buffer bytes.
        Crypto crypto = new Crypto();
        // Verifies the whole buffer against the entire sig array; an exception from Crypto
        // propagates before bufferLength is reset.
        boolean verified = 
            crypto.verify(publicToken, 
                           buffer, 
                           0, 
                           bufferLength,
                           sig,
                           0,
                           sig.length,
                           Crypto.Algorithm.RSA,
                           false,
			   cryptoOption);
        // Reset whether or not the signature matched.
        bufferLength = 0;
        
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC,
                       debugName, 
		       strings[21], 
                       strings[22] + publicToken.toString());
            debug.text(Debug.TYPE_PUBLIC,
                       debugName, 
                       strings[21], 
                       strings[13] + publicToken.length);
            debug.exit(Debug.TYPE_FINE, debugName, strings[21], verified);
        }

        return verified;
    }

    /**
     * Indexed by constant positions throughout the class for messages, trace method names,
     * cryptoOption and the debug name.
     */
    private static final String strings[];

    // Decodes the packed string table: each chunk is XOR-decoded with a key
    // and a 7-entry table, and is followed by the length of the next chunk.
    static {
        // All 26 slots start as empty strings, so an entry the decoder never fills is an empty
        // string rather than null.
        String[] tmpS = new String[26];
        java.util.Arrays.fill(tmpS, "");
        int countS = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk; after each chunk, the char that follows it gives the next
        // chunk's length.
        int chunkLength = 45;
        int position = -1;
        int key = 245;
        boolean secondPart = false;

        while (true) {
            // position starts at -1, so the first chunk begins at index 0; with length 45 the
            // chunk covers indexes 0 to 44, the length char is at 45 and the next chunk starts at
            // 46.
            ++position;
            if (!packed.isEmpty()) {
            char[] tmpC = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                // Each char is XORed with key combined with one of seven constants chosen by index
                // mod 7, so indexes 0, 7 and 14 use the same constant.
                tmpC[index] ^= (key ^ (
                                       ((index % 7)==0) ? 0x1a :
                                       ((index % 7)==1) ? 0x4c :
                                       ((index % 7)==2) ? 0x66 :
                                       ((index % 7)==3) ? 0x9 :
                                       ((index % 7)==4) ? 0xf7 :
                                       ((index % 7)==5) ? 0xb8 : 0x2c));
                index++;
            } while (index < tmpC.length);
            // Interning lets equal decoded strings share one instance; countS fills the table in
            // chunk order.
            tmpS[countS++] = new String(tmpC).intern();
            }

            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // Two packed sources are read in turn, the second with its own first chunk length and
            // key; the loop ends once the second is used up.
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 18;
            position = -1;
            key = 192;
        }
        strings = tmpS;
        // debugName, taken from the table, names this class in every trace call.
        debug = Debug.getInstance(tmpS[9]);
        debugName = tmpS[20];
    }
}
