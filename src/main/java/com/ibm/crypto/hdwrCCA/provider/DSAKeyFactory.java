/*
 * Acts as the DSA key factory for a hardware-backed provider, turning key specs into keys and keys
 * back into specs. Public keys are built in software as DSAPublicKey objects from either DSA
 * components or an X.509 encoding. Private keys exist only as DSAPrivateHWKey handles, which are
 * either assembled from an existing hardware spec or newly generated under a caller-supplied
 * label. engineTranslateKey reuses engineGetKeySpec and engineGeneratePublic to rebuild foreign
 * public keys. Class names and exception texts come from a static message table built once at
 * class load, and every trace call is guarded because the debug instance may be null.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi
{

    public DSAKeyFactory()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, messages[2]);
            debug.exit(Debug.TYPE_FINE, debugName, messages[2]);
        }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, messages[11], keySpec);
        try
        {
            // Any spec that is not a hardware spec comes here; only a label spec is accepted, and
            // it triggers generation of a new key rather than a lookup.
            if(!(keySpec instanceof DSAPrivateHWKeySpec))
            {
                if(keySpec instanceof KeyLabelKeySpec)
                {
                    // generate a hardware key pair stored under the given label
                    DSAParameterSpec paramSpec = new DSAParameterSpec(DSAParameterGenerator.precomputedP, DSAParameterGenerator.precomputedQ, DSAParameterGenerator.precomputedG);
                    // Generation always uses the fixed precomputed p, q and g and a 512-bit size,
                    // so the label is the only caller input that shapes the new key.
                    DSAKeyHWAttributes attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
                    KeyPairUtils keyPairUtils = new KeyPairUtils();
                    SecureRandom random = new SecureRandom();
                    byte labelBytes[] = ((KeyLabelKeySpec)keySpec).getLabelBytes();
                    try
                    {
                        // configure signals bad parameters with InvalidParameterException, which
                        // is rethrown as the checked spec exception this SPI method may declare.
                        keyPairUtils.configure(512, random, attributes, labelBytes, paramSpec);
                    }
                    catch(InvalidParameterException e)
                    {
                        if(debug != null)
                            debug.exception(Debug.TYPE_PUBLIC, debugName, messages[11], e);
                        throw new InvalidKeySpecException(messages[15]);
                    }
                    // The pair is fetched with the same label bytes given to configure; only the
                    // private half is returned and the public half is dropped.
                    KeyPair kp = keyPairUtils.getKeyPair(labelBytes);
                    if(debug != null)
                        debug.exit(Debug.TYPE_FINE, debugName, messages[11], kp.getPrivate());
                    return kp.getPrivate();
                } else
                {
                    if(debug != null)
                        debug.text(Debug.TYPE_PUBLIC, debugName, messages[11], messages[22]);
                    throw new InvalidKeySpecException(messages[24]);
                }
            }
            // A hardware spec already names a stored key, so the key object is assembled from its
            // label, the p, q and g of its parameter spec, and its attributes, with no generation
            // on this path.
            DSAPrivateHWKey privateKey = new DSAPrivateHWKey(((DSAPrivateHWKeySpec)keySpec).getLabel(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getP(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getQ(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getG(), ((DSAPrivateHWKeySpec)keySpec).getAttributes());
            if(debug != null)
                debug.exit(Debug.TYPE_FINE, debugName, messages[11], privateKey);
            return privateKey;
        }
        catch(InvalidKeyException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugName, messages[11], e);
            // InvalidKeyException from either private key path is converted, because this method
            // may only declare InvalidKeySpecException.
            throw new InvalidKeySpecException(messages[5] + e);
        }
    }

    protected PublicKey engineGeneratePublic(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        byte rawkey[] = null;
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, messages[27], keySpec);
        try
        {
            // Only two spec types are accepted; anything else, including a null spec, fails the
            // instanceof checks and ends in InvalidKeySpecException.
            if(!(keySpec instanceof DSAPublicKeySpec))
            {
                if(!(keySpec instanceof X509EncodedKeySpec))
                {
                    if(debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, debugName, messages[27], messages[17]);
                    }
                    throw new InvalidKeySpecException(messages[4]);
                }
                rawkey = ((X509EncodedKeySpec)keySpec).getEncoded();
                // Parsing the X.509 encoding can throw InvalidKeyException, which the outer
                // handler converts.
                DSAPublicKey key = new DSAPublicKey(rawkey);
                if(debug != null)
                    debug.exit(Debug.TYPE_FINE, debugName, messages[10], key);
                return key;
            }
            DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec)keySpec;
            BigInteger p = dsaKeySpec.getP();
            BigInteger q = dsaKeySpec.getQ();
            BigInteger g = dsaKeySpec.getG();
            BigInteger y = dsaKeySpec.getY();
            try
            {
                // Any failure while building from components, checked or unchecked, is wrapped in
                // the same spec exception type.
                DSAPublicKey publicKey = new DSAPublicKey(y, p, q, g);
                if(debug != null)
                    debug.exit(Debug.TYPE_FINE, debugName, messages[9], publicKey);
                return publicKey;
            }
            catch(Exception e)
            {
                if(debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, debugName, messages[27], e);
                throw new InvalidKeySpecException(messages[6] + e);
            }
        }
        catch(InvalidKeyException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugName, messages[27], e);
            throw new InvalidKeySpecException(messages[6] + e);
        }
    }

    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
        throws InvalidKeySpecException
    {
        if(debug != null)
        {
            Object args[] = {
                key, keySpec
            };
            debug.entry(Debug.TYPE_FINE, debugName, messages[13], args);
        }
        try
        {
            if(key instanceof java.security.interfaces.DSAPublicKey)
            {
                // Spec class names are resolved reflectively from the message table;
                // isAssignableFrom accepts a requested class that is that spec class or a subclass
                // of it.
                Class publicSpecClass = Class.forName(messages[19]);
                Class x509SpecClass = Class.forName(messages[7]);
                if(publicSpecClass.isAssignableFrom(keySpec))
                {
                    java.security.interfaces.DSAPublicKey publicKey = (java.security.interfaces.DSAPublicKey)key;
                    DSAParams params = publicKey.getParams();
                    DSAPublicKeySpec publicKeySpec = new DSAPublicKeySpec(publicKey.getY(), params.getP(), params.getQ(), params.getG());
                    if(debug != null)
                        debug.exit(Debug.TYPE_FINE, debugName, messages[13], publicKeySpec);
                    return publicKeySpec;
                }
                // If neither spec class matches, the key is rejected even though it is a DSA
                // public key.
                if(x509SpecClass.isAssignableFrom(keySpec))
                {
                    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key.getEncoded());
                    if(debug != null)
                        debug.exit(Debug.TYPE_FINE, debugName, messages[28], x509KeySpec);
                    return x509KeySpec;
                }
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, messages[13], messages[21]);
                throw new InvalidKeySpecException(messages[21]);
            }
            // A private key is only described if it is a hardware handle of this provider; any
            // other key type is refused.
            if(!(key instanceof DSAPrivateHWKey))
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, messages[13], messages[3]);
                throw new InvalidKeySpecException(messages[12]);
            }
            Class hwSpecClass = Class.forName(messages[14]);
            if(hwSpecClass.isAssignableFrom(keySpec))
            {
                DSAPrivateHWKey privateKey = (DSAPrivateHWKey)key;
                privateKey.getParams();
                // The hardware spec carries the key's token, its parameters and its type, which is
                // the same kind of spec that engineGeneratePrivate accepts.
                DSAPrivateHWKeySpec hwKeySpec = new DSAPrivateHWKeySpec(privateKey.getToken(), new DSAParameterSpec(privateKey.getParams().getP(), privateKey.getParams().getQ(), privateKey.getParams().getG()), privateKey.getType());
                if(debug != null)
                    debug.exit(Debug.TYPE_FINE, debugName, messages[13], hwKeySpec);
                return hwKeySpec;
            }
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName, messages[13], messages[21]);
            throw new InvalidKeySpecException(messages[21]);
        }
        catch(ClassNotFoundException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugName, messages[13], e);
            // A class name from the table that cannot be loaded is reported as a spec error.
            throw new InvalidKeySpecException(messages[1] + e.getMessage());
        }
    }

    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, messages[18], key);
        try
        {
            // Only keys that implement the DSA public key interface are translated; any other key
            // is refused.
            if(!(key instanceof java.security.interfaces.DSAPublicKey))
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, messages[18], messages[8]);
                throw new InvalidKeySpecException(messages[29]);
            }
            // A public key that is already this provider's own class needs no conversion and is
            // returned unchanged.
            if(key instanceof DSAPublicKey)
            {
                if(debug != null)
                    debug.exit(Debug.TYPE_FINE, debugName, messages[25], key);
                return key;
            }
            // A foreign DSA public key is translated by extracting its components and rebuilding
            // it, so both calls fall under this method's exception handling.
            DSAPublicKeySpec dsaPublicKeySpec = (DSAPublicKeySpec)engineGetKeySpec(key, java.security.spec.DSAPublicKeySpec.class);
            PublicKey publicKey = engineGeneratePublic(dsaPublicKeySpec);
            if(debug != null)
                debug.exit(Debug.TYPE_FINE, debugName, messages[23], publicKey);
            return publicKey;
        }
        catch(InvalidKeySpecException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugName, messages[18], e);
            // Spec errors, including the rejection above, are reported as InvalidKeyException, the
            // only checked exception this SPI method declares.
            throw new InvalidKeyException(messages[0] + e.getMessage());
        }
    }

    /**
     * Holds method names for tracing, reflective class names and exception texts, looked up by
     * index and filled once in the static initializer.
     */
    private static final String messages[];
    /**
     * Can be null, which is why every trace call in the class is guarded.
     */
    private static Debug debug;
    private static String debugName;

    // Decodes the message table: each block is a run of length-prefixed chunks,
    // every chunk XOR-ed with the block key and a seven-entry table.
    static
    {
        // The thirty slots are preset to empty strings, so an index that is never filled still
        // yields a non-null value.
        String decoded[] = new String[30];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = '&';
        // Key for the first block; when the first block is used up, the second block switches to
        // its own key.
        int key = 243;
        boolean lastBlock = false;
        int pos = -1;
        while(true)
        {
            pos++;
            if (data.isEmpty()) break;
            // Each chunk is copied out so its characters can be unmasked in place.
            char chars[] = data.substring(pos, pos + chunkLength).toCharArray();
            int x = 0;
            do
            {
                int out;
                // The table entry is chosen by the character's index modulo 7, counted from zero
                // in each chunk, so index 9 selects the same entry as index 2 (9 % 7 = 2).
                switch(x % 7)
                {
                case 0:
                    out = 24;
                    break;
                case 1:
                    out = 172;
                    break;
                case 2:
                    out = 149;
                    break;
                case 3:
                    out = 192;
                    break;
                case 4:
                    out = 59;
                    break;
                case 5:
                    out = 141;
                    break;
                default:
                    out = 203;
                    break;
                }
                chars[x] = (char)(chars[x] ^ (key ^ out));
                x++;
            } while(x < chars.length);
            // Interned so that equal decoded texts share one instance.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // The character right after a chunk gives the length of the next chunk; once the block
            // is used up, control moves on to the second block or stops.
            if(pos < dataLength)
            {
                chunkLength = data.charAt(pos);
                continue;
            }
            if(lastBlock)
                break;
            // Resets the data, first chunk length, position and key for the second block, and sets
            // lastBlock so the loop ends after it.
            data = "";
            dataLength = "".length();
            chunkLength = '\021';
            pos = -1;
            key = 143;
            lastBlock = true;
        }
        messages = decoded;
        // Must run after messages is assigned, because the debug component name and the trace name
        // are both taken from the table.
        debug = Debug.getInstance(messages[16]);
        debugName = messages[20];
    }
}
