/*
 * Implements a signature engine where the hash is computed by a software MessageDigest and the RSA
 * step is done by Crypto using key tokens. The constructor picks the digest from the first of
 * three providers it finds. engineInitSign or engineInitVerify stores a token and resets the
 * digest. engineUpdate feeds data into that digest. engineSign or engineVerify then finishes the
 * digest and passes it, with hashName, to Crypto. Because the token fields are per-instance state
 * shared by these steps, an init call must come before sign or verify.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

public final class MD5withRSA
        extends SignatureSpi
{
    /**
     * Filled once by the static block; messages, provider and algorithm names and debug labels are
     * all looked up here by index.
     */
    private static final String[] strings;
    /**
     * Token of the signing key; set by engineInitSign from whichever key type it was given.
     */
    private byte[] privateKeyToken;
    /**
     * Set only for RSAPrivateHWKey keys; engineSign builds importedToken from it on retry, and the
     * other key routes null it so no retry can happen.
     */
    private byte[] externalKeyToken;
    /**
     * Once engineSign sets it, it is used for every later sign until engineInitSign clears it to
     * null.
     */
    private byte[] importedToken;
    private byte[] publicKeyToken;
    /**
     * Reset on each successful init; engineSign and engineVerify finish it with digest(), which
     * also resets it for the next message.
     */
    private MessageDigest digest;
    private String hashName;
    /**
     * Tracing happens only when Debug.getInstance returned non-null, and every debug call below
     * checks for null first.
     */
    private static Debug debug;
    private static String debugPrefix;
    
    static
    {
        // Decodes the length-prefixed, XOR-masked string table (two blobs with different keys)
        String[] array = new String[27];
        java.util.Arrays.fill(array, "");
        // count is the next free slot in array; pos starts at -1 because each pass increments it
        // before reading a chunk.
        int count = 0;
        String s = "";
        int blobLength = s.length();
        // Gives the first chunk's length; each later length is read from the char just before that
        // chunk, and the pos++ at the top of the loop steps past it.
        char chunkLength = '\030';
        int key = 101;
        int pos = -1;
        boolean secondBlob = false;
        for (;;)
        {
            pos++;
            if (!s.isEmpty())
            {
            char[] chars = s.substring(pos, pos + chunkLength).toCharArray();
            int idx = 0;
            do
            {
                int mask;
                // The mask repeats every 7 positions, and each char is XORed with key ^ mask; e.g.
                // position 9 gives idx % 7 = 2, mask 230, and with key 101 the char is XORed with
                // 131.
                switch (idx % 7)
                {
                    case 0: 
                        mask = 31;
                        break;
                    case 1: 
                        mask = 31;
                        break;
                    case 2: 
                        mask = 230;
                        break;
                    case 3: 
                        mask = 60;
                        break;
                    case 4: 
                        mask = 95;
                        break;
                    case 5: 
                        mask = 196;
                        break;
                    default: 
                        mask = 38;
                        break;
                }
                chars[idx] = ((char)(chars[idx] ^ (key ^ mask)));
                idx++;
            } while (idx < chars.length);
            // Interning makes equal decoded entries share one String instance.
            array[count++] = new String(chars).intern();
            }
            // If more of the blob remains, the char at the new pos is the length of the next
            // chunk.
            if ((pos += chunkLength) < blobLength)
            {
                chunkLength = s.charAt(pos);
                continue;
            }
            // The loop ends after the second blob; on the first pass through here it switches to
            // the second blob, whose first chunk length is 3 and whose key is 26.
            if (secondBlob) {
                break;
            }
            secondBlob = true;
            s = "";
            blobLength = s.length();
            chunkLength = '\003';
            key = 26;
            pos = -1;
        }
        strings = array;
        debug = Debug.getInstance(array[21]);
        debugPrefix = array[5];
    }
    
    public MD5withRSA()
        throws RuntimeException
    {
        // Passed to Crypto with every digest, so sign and verify name the same hash.
        this.hashName = strings[14];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[3]);
        }
        try
        {
            // Providers are tried in this order: strings[7] if registered, then strings[12]; the
            // last choice is not checked first, so its absence surfaces as
            // NoSuchProviderException.
            if (Security.getProvider(strings[7]) != null) {
                this.digest = MessageDigest.getInstance(strings[25], strings[7]);
            } else if (Security.getProvider(strings[12]) != null) {
                this.digest = MessageDigest.getInstance(strings[25], strings[12]);
            } else {
                this.digest = MessageDigest.getInstance(strings[25], strings[17]);
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugPrefix, strings[3], e);
            }
            throw new RuntimeException(e.getMessage());
        }
        catch (NoSuchProviderException e)
        {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugPrefix, strings[3], e);
            }
            throw new RuntimeException(e.getMessage());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugPrefix, strings[3]);
        }
    }
    
    /**
     * Parameters cannot be set; every call throws UnsupportedOperationException.
     */
    protected void engineSetParameter(String param, Object value)
        throws UnsupportedOperationException
    {
        if (debug != null)
        {
            Object[] params = { param, value };
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[11], params);
            debug.text(Debug.TYPE_PUBLIC, debugPrefix, strings[11], strings[18]);
        }
        throw new UnsupportedOperationException(strings[18]);
    }
    
    /**
     * Always throws UnsupportedOperationException, so no parameter can be read.
     */
    protected Object engineGetParameter(String param)
        throws UnsupportedOperationException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[13], param);
            debug.text(Debug.TYPE_PUBLIC, debugPrefix, strings[13], strings[2]);
        }
        throw new UnsupportedOperationException(strings[4]);
    }
    
    /**
     * Turns the key into a token by one of three routes, checked in order: an RSAPrivateHWKey
     * gives its own token and external token; a PKCS11RSAPrivateKey whose sensitive flag is TRUE
     * goes through PKCS11KeyAccess; any other RSAPrivateKey is re-encoded into a new
     * RSAPrivateHWKey. Each route that succeeds clears importedToken and resets the digest, which
     * drops any data hashed before init.
     */
    protected void engineInitSign(PrivateKey key)
        throws InvalidKeyException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[22], key);
        }
        if ((key instanceof RSAPrivateHWKey))
        {
            this.privateKeyToken = ((RSAPrivateHWKey)key).getToken();
            this.externalKeyToken = ((RSAPrivateHWKey)key).getExternalKeyToken();
            this.importedToken = null;
            this.digest.reset();
        }
        else
        {
            // A PKCS11 key whose sensitive flag is FALSE or null falls through to the later
            // instanceof checks.
            boolean usePkcs11Key = false;
            if ((key instanceof PKCS11RSAPrivateKey))
            {
                usePkcs11Key = Boolean.TRUE.equals(((PKCS11RSAPrivateKey)key).getSensitive());
            }
            if (usePkcs11Key == true)
            {
                // A sensitive key must pass canUseKey and then yield a non-null token; each of the
                // two failures throws InvalidKeyException with its own message.
                usePkcs11Key = PKCS11KeyAccess.canUseKey((PKCS11RSAPrivateKey)key);
                if (usePkcs11Key == true)
                {
                    String pkcs11Token = PKCS11KeyAccess.getKeyToken((PKCS11RSAPrivateKey)key);
                    if (pkcs11Token != null)
                    {
                        // ISO-8859-1 maps each char below 256 to the byte of the same value, so
                        // the token's chars become bytes one for one.
                        this.privateKeyToken = pkcs11Token.getBytes(StandardCharsets.ISO_8859_1);
                        this.externalKeyToken = null;
                        this.importedToken = null;
                        this.digest.reset();
                    }
                    else
                    {
                        InvalidKeyException ike = new InvalidKeyException(strings[6]);
                        if (debug != null)
                        {
                            debug.exception(Debug.TYPE_PUBLIC, debugPrefix, strings[22], ike);
                            debug.exit(Debug.TYPE_FINE, debugPrefix, strings[22]);
                        }
                        throw ike;
                    }
                }
                else
                {
                    InvalidKeyException ike = new InvalidKeyException(strings[1]);
                    if (debug != null)
                    {
                        debug.exception(Debug.TYPE_PUBLIC, debugPrefix, strings[22], ike);
                        debug.exit(Debug.TYPE_FINE, debugPrefix, strings[22]);
                    }
                    throw ike;
                }
            }
            else if ((key instanceof RSAPrivateKey))
            {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugPrefix, strings[22], strings[20]);
                }
                try
                {
                    // Any exception from the conversion is wrapped in InvalidKeyException, keeping
                    // the cause.
                    this.privateKeyToken = new RSAPrivateHWKey(key.getEncoded()).getToken();
                    this.externalKeyToken = null;
                    this.importedToken = null;
                    this.digest.reset();
                }
                catch (Exception e)
                {
                    InvalidKeyException ike = new InvalidKeyException(e.getMessage(), e);
                    if (debug != null)
                    {
                        debug.exception(Debug.TYPE_PUBLIC, debugPrefix, strings[22], e);
                        debug.exception(Debug.TYPE_PUBLIC, debugPrefix, strings[22], ike);
                        debug.exit(Debug.TYPE_FINE, debugPrefix, strings[22]);
                    }
                    throw ike;
                }
            }
            else
            {
                // Key types that fit none of the three routes are rejected, with the key's
                // toString appended to the message.
                InvalidKeyException ike = new InvalidKeyException(strings[19] + key);
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugPrefix, strings[22], ike);
                    debug.exit(Debug.TYPE_FINE, debugPrefix, strings[22]);
                }
                throw ike;
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugPrefix, strings[22]);
        }
    }
    
    protected void engineInitVerify(PublicKey key)
        throws InvalidKeyException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[24], key);
        }
        // The unqualified RSAPublicKey is this package's type, not the standard interface checked
        // in the next branch.
        if ((key instanceof RSAPublicKey))
        {
            this.publicKeyToken = ((RSAPublicKey)key).getToken();
            this.digest.reset();
        }
        else if ((key instanceof java.security.interfaces.RSAPublicKey))
        {
            // Any standard RSA public key is rebuilt from its encoding so that a token can be
            // taken from it.
            this.publicKeyToken = new RSAPublicKey(key.getEncoded()).getToken();
            this.digest.reset();
        }
        else
        {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugPrefix, strings[24], strings[8] + key + strings[0]);
            }
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugPrefix, strings[24]);
            }
            throw new InvalidKeyException(strings[16] + key);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugPrefix, strings[24]);
        }
    }
    
    /**
     * Data goes only into the digest; Crypto sees nothing until sign or verify.
     */
    protected void engineUpdate(byte input)
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[26], new Byte(input));
        }
        this.digest.update(input);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugPrefix, strings[26]);
        }
    }
    
    protected void engineUpdate(byte[] input, int offset, int len)
    {
        if (debug != null)
        {
            Object[] params = { input, new Integer(offset), new Integer(len) };
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[26], params);
        }
        this.digest.update(input, offset, len);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugPrefix, strings[26]);
        }
    }
    
    /**
     * Signs with importedToken if an earlier retry produced one, otherwise with privateKeyToken.
     */
    protected byte[] engineSign()
        throws SignatureException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[9]);
        }
        byte[] digestOut = this.digest.digest();
        byte[] out = null;
        Crypto crypto = new Crypto();
        try
        {
            if (this.importedToken != null) {
                out = crypto.sign(this.importedToken, digestOut, 0, digestOut.length, Crypto.Algorithm.RSA, true, this.hashName);
            } else {
                out = crypto.sign(this.privateKeyToken, digestOut, 0, digestOut.length, Crypto.Algorithm.RSA, true, this.hashName);
            }
        }
        catch (JCECCARuntimeException e)
        {
            // Only return code 8 with reason 48 leads to a retry, and only if the key supplied an
            // external token and privateKeyToken is longer than 64 bytes. E.g. a token from the
            // PKCS11 or re-encoded routes has externalKeyToken null, so the exception is rethrown.
            // Any other code is rethrown as well.
            if ((e.getReturnCode() == 8) && (e.getReasonCode() == 48))
            {
                if ((this.externalKeyToken != null) && (this.privateKeyToken.length > 64))
                {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugPrefix, strings[9], e);
                    }
                    if (debug != null)
                    {
                        debug.text(Debug.TYPE_FINE, debugPrefix, strings[9], strings[10]);
                        debug.text(Debug.TYPE_FINE, debugPrefix, strings[9], strings[15]);
                    }
                    // The imported token is kept, so later signs skip the failing first attempt; a
                    // failure of this retry propagates out of the method.
                    this.importedToken = new KeyPairUtils().importExternalToken(this.externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);
                    out = crypto.sign(this.importedToken, digestOut, 0, digestOut.length, Crypto.Algorithm.RSA, true, this.hashName);
                }
                else
                {
                    throw e;
                }
            }
            else {
                throw e;
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugPrefix, strings[9], out);
        }
        return out;
    }
    
    /**
     * Finishes the digest and has Crypto check sigBytes against it with the public token,
     * returning Crypto's answer unchanged.
     */
    protected boolean engineVerify(byte[] sigBytes)
        throws SignatureException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugPrefix, strings[23], sigBytes);
        }
        byte[] digestOut = this.digest.digest();
        Crypto crypto = new Crypto();
        boolean verified = crypto.verify(this.publicKeyToken, digestOut, 0, digestOut.length, sigBytes, 0, sigBytes.length, Crypto.Algorithm.RSA, true, this.hashName);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugPrefix, strings[23], new Boolean(verified));
        }
        return verified;
    }
}
