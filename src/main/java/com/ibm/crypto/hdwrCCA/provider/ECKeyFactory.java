/*
 * Implements the key-factory service for elliptic-curve keys, converting between key specs and
 * keys that either carry a hardware key token or are plain EC public keys. engineGeneratePublic
 * and engineGeneratePrivate dispatch on the runtime type of the incoming spec. engineGetKeySpec
 * runs the reverse conversion and chooses by key kind, then by requested spec class.
 * engineTranslateKey returns this provider's keys unchanged and rebuilds foreign EC keys, sending
 * private ones through engineGeneratePrivate. Every trace message and exception text comes from
 * the static strings table, and the static initializer must fill that table before it derives the
 * debug fields. All checked failures from inner calls are rewrapped as the exception type the
 * overridden method declares.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

final public class ECKeyFactory extends KeyFactorySpi {
    /**
     * Filled once by the static initializer and read only by fixed index; each engine method uses
     * one entry as its traced method name and others as message text or exception prefixes.
     */
    private static final String[] strings;

    // Decodes the string table: each chunk is prefixed by its length and
    // XOR-masked with a per-part key and a position-dependent value.
    static {
        // Every one of the 32 slots starts as an empty String, so any index the loop never writes
        // still holds a non-null value; count is the next slot to fill.
        String[] decoded = new String[32];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        // The first chunk length is set here; every later length is read from the char that
        // follows the previous chunk. pos starts at -1 because the loop increments it before each
        // use, so the first chunk begins at 0 and later chunks skip their length char.
        char chunkLength = 16;
        int pos = -1;
        int key = 97;
        boolean secondPart = false;
        while (true) {
            pos++;
            // A part with no text is skipped entirely; pos then jumps past its length and control
            // falls through to the switch to the next part.
            if (!encoded.isEmpty()) {
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven constants by index modulo 7, so index 7 reuses the
                // mask of index 0; the per-part key is mixed in on every char.
                switch (index % 7) {
                    case 0:
                        mask = 141;
                        break;
                    case 1:
                        mask = 53;
                        break;
                    case 2:
                        mask = 217;
                        break;
                    case 3:
                        mask = 242;
                        break;
                    case 4:
                        mask = 172;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 207;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets repeated lookups of equal text share one pooled instance.
            decoded[count++] = new String(chars).intern();
            }
            // pos moves past the chunk just decoded. If text remains, the char now at pos is the
            // next chunk's length. For example, a 16-char chunk at 0 leaves pos at 16, and the
            // next chunk starts at 17.
            if ((pos += chunkLength) < length) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            // The second part is the last one, so reaching this point a second time ends the loop;
            // otherwise the variables are reset for the second part with its own key and first
            // chunk length.
            if (secondPart) {
                break;
            }
            encoded = "";
            length = encoded.length();
            chunkLength = ':';
            pos = -1;
            key = 124;
            secondPart = true;
        }
        // The table must be assigned before the next two lines, which read entries 3 and 25 from
        // it.
        strings = decoded;
        // Every trace call below is guarded by debug != null, so the factory runs unchanged
        // whether or not a tracer is returned.
        debug = Debug.getInstance(strings[3]);
        debugClass = strings[25];
    }

    /**
     * These fields must stay without initializers: static initializers run in textual order, so an
     * explicit "= null" here would run after the block above and erase the values it set.
     */
    private static Debug debug;
    private static String debugClass;
    /**
     * The platform's provider mechanism creates SPI instances through a public no-argument
     * constructor.
     */
    public ECKeyFactory() {}

    // from KeyFactorySpi
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException {
        // Dispatches on the spec's runtime type. A null or unsupported spec fails every instanceof
        // test and reaches the final else. Parameter and key errors raised inside the try are
        // rethrown as InvalidKeySpecException with strings[4] prefixed to the cause's message,
        // because that is the only checked exception the method may throw.
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClass, strings[9], keySpec);
        }
        try {
            // Create an ECPublicKey from the DER-encoded SubjectPublicKeyInfo.
            if (keySpec instanceof X509EncodedKeySpec) {
                byte[] SPKI = ((X509EncodedKeySpec) keySpec).getEncoded();
                // The unqualified ECPublicKey is this package's class, not the
                // java.security.interfaces interface, which is always written fully qualified in
                // this file.
                ECPublicKey key = new ECPublicKey(SPKI);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[9], strings[21]);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[9], key);
                }
                return key;
            }
            // Create an ECPublicKey from the point W and the parameters.
            if (keySpec instanceof ECPublicKeySpec) {
                java.security.spec.ECPoint w =
                    ((ECPublicKeySpec)keySpec).getW();
                java.security.spec.ECParameterSpec params =
                    ((ECPublicKeySpec)keySpec).getParams();
                ECPublicKey pk = new ECPublicKey(w, params);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[9],
                        strings[2]);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[9], pk);
                }
                return pk;
            }
            else if (keySpec instanceof KeyLabelKeySpec) {
                // The label holds the encoded public key.
                byte[] labelBytes;
                String label =
                    new String(((KeyLabelKeySpec) keySpec).getLabelBytes(),
                              CharsetConstants.CHARSET);
                // The label text is re-encoded as ISO-8859-1, giving one byte per char; any char
                // above U+00FF becomes '?'.
                labelBytes = label.getBytes(StandardCharsets.ISO_8859_1);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[9], strings[11]);
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[9], strings[31] + label);
                }

                // The decoded public key is returned as is; no parameters beyond what the label
                // bytes encode are used.
                ECPublicKey ecKey = ECKeyEncoder.decodePublic(labelBytes);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[9], ecKey);
                }
                return ecKey;
            }
            else {
                // Reached for null as well as for spec types not handled above.
                InvalidKeySpecException e =
                    new InvalidKeySpecException(strings[10]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[9], e);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[9]);
                }
                throw e;
            }
        }
        catch (InvalidParameterSpecException e) {
            InvalidKeySpecException iks = new InvalidKeySpecException(strings[4] +
                e.getMessage(), e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[9], e);
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[9], iks);
                debug.exit(Debug.TYPE_FINE, debugClass, strings[9]);
            }
            throw iks;
        }
        catch(InvalidKeyException ike) {
        	// Covers an InvalidKeyException from whichever call in the try throws it, using the
        	// same prefix as the parameter error above.
        	InvalidKeySpecException iks = new InvalidKeySpecException(strings[4] +
                        ike.getMessage(), ike);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[9], ike);
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[9], iks);
                        debug.exit(Debug.TYPE_FINE, debugClass, strings[9]);
                    }
                    throw iks;
        }
    }

    /**
     * Builds an ECPrivateHWKey from one of four spec types. The attributes type byte records the
     * origin: 2 for a key imported from S and parameters, 0 for a label-based token, and an
     * ECPrivateHWKeySpec supplies its own. engineGetKeySpec later relies on that byte. Failures
     * are rewrapped with the strings[1] prefix.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClass, strings[26], keySpec);
        }
        try {
            // Create an ECPrivateHWKey from PKCS #8 encoded key info.
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                byte[] PKCS8Info =
                    ((PKCS8EncodedKeySpec) keySpec).getEncoded();
                // Parsing of the PKCS #8 bytes is left entirely to the key's constructor.
                ECPrivateHWKey key = new ECPrivateHWKey(PKCS8Info);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[26], strings[23]);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[26], key);
                }
                return key;
            }
            // Import S + params of an ECPrivateKeySpec as an external key token.
            else if (keySpec instanceof ECPrivateKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[26],
                        strings[24]);
                }
                BigInteger s = ((ECPrivateKeySpec)keySpec).getS();
                java.security.spec.ECParameterSpec params =
                    ((ECPrivateKeySpec)keySpec).getParams();
                // The public point is derived as W = S·G on the spec's own curve, because
                // encodePrivate needs both a public and a private spec; for example, S = 3 gives W
                // = G + G + G.
                java.security.spec.ECPoint w =
                    ECPointMath.multiply(s, params.getGenerator(), params.getCurve());
                ECPublicKeySpec ecPublicKeySpec =
                    new ECPublicKeySpec(w, params);
                
                // type 2: external key token
                ECHWKeyAttributes attributes =
                		new ECHWKeyAttributes((byte) 2, ECHWKeyAttributes.DEFAULT_USAGE);
                
                byte[] externalToken = ECKeyEncoder.encodePrivate(
                    ecPublicKeySpec, (ECPrivateKeySpec) keySpec, attributes);
                
                // Both the encoded external token and the token returned by the import are passed
                // into the key.
                byte[] token = new KeyPairUtils().importExternalToken(externalToken, KeyPairUtils.KeyPairAlgorithm.EC);
                
                ECPrivateHWKey key = new ECPrivateHWKey(externalToken, token, params, attributes);
                
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[26], key);
                }
                return key;
            }
            // Create an ECPrivateHWKey from a label holding an encoded public key.
            else if (keySpec instanceof KeyLabelKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[26], strings[11]);
                }

                // type 0: internal key token
                ECHWKeyAttributes attributes =
                        new ECHWKeyAttributes((byte) 0, ECHWKeyAttributes.DEFAULT_USAGE);
            		
            		byte[] labelBytes;
                // The label is decoded and re-encoded with the same charset, and the resulting
                // bytes serve both as input to decodePublic and as the new key's token.
                String label =
                    new String(((KeyLabelKeySpec) keySpec).getLabelBytes(),
                    CharsetConstants.CHARSET);
                labelBytes = label.getBytes(CharsetConstants.CHARSET);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[26], strings[5] + label);
                }

                // The decoded public key is used only for its domain parameters; its point is
                // discarded.
                ECPublicKey ecPublicKey = ECKeyEncoder.decodePublic(labelBytes);
                
                ECPrivateHWKey key = new ECPrivateHWKey(labelBytes, ecPublicKey.getParams(), attributes);
                
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[26], key);
                }
                return key;
            }
            else if (keySpec instanceof ECPrivateHWKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[26], strings[7]);
                }
                ECPrivateHWKeySpec hwKeySpec = (ECPrivateHWKeySpec) keySpec;
                // Token, parameters and attributes are taken from the spec exactly as given, with
                // no checks here.
                ECPrivateHWKey key = new ECPrivateHWKey(hwKeySpec.getToken(), hwKeySpec.getParams(), hwKeySpec.getAttributes());
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[26], key);
                }
                return key;
            }
                
            else {
                // A null spec also fails every instanceof test and ends up here.
                InvalidKeySpecException e =
                    new InvalidKeySpecException(strings[6]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[26], e);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[26]);
                }
                throw e;
            }
        } catch (InvalidParameterSpecException e) {
            InvalidKeySpecException iks =
                new InvalidKeySpecException(strings[1] +
                e.getMessage(), e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[26],
                    e);
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[26],
                    iks);
                debug.exit(Debug.TYPE_FINE, debugClass, strings[26]);
            }
            throw iks;
        }
        catch(InvalidKeyException ike) {
        	InvalidKeySpecException iks = new InvalidKeySpecException(strings[1] +
                    ike.getMessage(), ike);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[26],
                        ike);
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[26],
                        iks);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[26]);
                }
                throw iks;
        }
    }

    /**
     * Branches first on the key kind, then on the requested class with isAssignableFrom, so the
     * first matching branch wins. For example, asking for KeySpec.class with a public key yields
     * an ECPublicKeySpec. A null key or a key that is neither an EC public key nor an
     * ECPrivateHWKey fails with strings[29].
     */
    @Override
    @SuppressWarnings("unchecked")
    protected <T extends KeySpec> T engineGetKeySpec(Key key,
    Class<T> keySpec) throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClass, strings[0], key, keySpec);
        }
        // Get an ECPublicKeySpec from a ECPublicKey.
        if (key instanceof java.security.interfaces.ECPublicKey) {
            if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
                ECPublicKeySpec s = new ECPublicKeySpec(
                    ((java.security.interfaces.ECPublicKey) key).getW(),
                    ((java.security.interfaces.ECPublicKey) key).getParams());
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[0], strings[20]);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[0], s);
                }
                // The cast cannot fail, since isAssignableFrom has just confirmed that
                // ECPublicKeySpec fits the requested type.
                return keySpec.cast(s);
            }
            // Get an X509EncodedKeySpec using the SPKI of an ECPublicKey.
            else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                X509EncodedKeySpec s =
                    new X509EncodedKeySpec(key.getEncoded());
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[0], strings[22]);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[0], s);
                }
                return keySpec.cast(s);
            }
            else {
                InvalidKeySpecException e =
                    new InvalidKeySpecException(strings[29]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[0], e);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[0]);
                }
                throw e;
            }
        }
        // Get a key spec from an ECPrivateHWKey.
        else if (key instanceof ECPrivateHWKey) {
            if (keySpec.isAssignableFrom(ECPrivateHWKeySpec.class)) {
            		// The spec gets the internal token for type 0 keys and the external token for
            		// every other type, along with the key's parameters, type and usage.
            		ECPrivateHWKeySpec s = null;
            		// type 0 keys use the internal token, all others the external one
            		if (((ECPrivateHWKey)key).getType() == 0) {
            			s = new ECPrivateHWKeySpec(((ECPrivateHWKey)key).getToken(), ((ECPrivateHWKey)key).getParams(), ((ECPrivateHWKey)key).getType(), ((ECPrivateHWKey)key).getUsage());
            		}
            		else {
            			s = new ECPrivateHWKeySpec(((ECPrivateHWKey)key).getExternalKeyToken(), ((ECPrivateHWKey)key).getParams(), ((ECPrivateHWKey)key).getType(), ((ECPrivateHWKey)key).getUsage());
            		}
            		
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[0], strings[13]);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[0], s);
                }
                return keySpec.cast(s);
            }
            // Get a KeyLabelKeySpec using the token of an internal
            // ECPrivateHWKey.
            else if (keySpec.isAssignableFrom(KeyLabelKeySpec.class)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[0], strings[18]);
                }

                // Only type 0 keys can be expressed as a label; a key imported from S and
                // parameters (type 2) is rejected here.
                if (((ECPrivateHWKey)key).getType() != 0) {
                    InvalidKeySpecException e = new InvalidKeySpecException(strings[30]);
                    if (debug != null) {
                         debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[0], e);
                         debug.exit(Debug.TYPE_FINE, debugClass, strings[0]);
                    }
                    throw e;
                }
                
		          byte[] token = ((ECPrivateHWKey)key).getToken();
  	          // ISO-8859-1 maps each byte to exactly one char, so every token byte survives into
  	          // the label without replacement.
  	          String label =
  	              new String(token, StandardCharsets.ISO_8859_1);
                  
  	      		KeyLabelKeySpec s = new KeyLabelKeySpec(label);
  			
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[0], s);
                }
                return keySpec.cast(s);
            }
            // Get an ECPrivateKeySpec from an external ECPrivateHWKey.
            else if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[0], strings[8]);
                }

                // Only type 2 keys, which were created from S and parameters, allow recovering S;
                // every other type is refused.
                if (((ECPrivateHWKey)key).getType() != 2) {
                    InvalidKeySpecException e = new InvalidKeySpecException(strings[27]);
                    if (debug != null) {
                         debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[0], e);
                         debug.exit(Debug.TYPE_FINE, debugClass, strings[0]);
                    }
                    throw e;
                }
                
                ECPrivateKeySpec s = null;
                try {
                    // Any InvalidKeyException from the conversion is rewrapped with the
                    // strings[14] prefix, since only InvalidKeySpecException may leave this
                    // method.
                    s = ECPrivateKeyConverter.convert((ECPrivateHWKey)key);
                }
                catch(InvalidKeyException e) {
                    InvalidKeySpecException iks = new InvalidKeySpecException(strings[14] + e.getMessage(), e);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[0], e);
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[0], iks);
                        debug.exit(Debug.TYPE_FINE, debugClass, strings[0]);
                    }
                    throw iks;
                }
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[0], s);
                }
                return keySpec.cast(s);
            }
            else {
                // An ECPrivateHWKey asked for any class none of the three branches above accepts.
                InvalidKeySpecException e =
                    new InvalidKeySpecException(strings[29]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[0], e);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[0]);
                }
                throw e;
            }
        }
        else {
            // Reached for a null key and for keys such as a java.security.interfaces.ECPrivateKey
            // from another provider that is not an ECPrivateHWKey.
            InvalidKeySpecException e =
                new InvalidKeySpecException(strings[29]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[0], e);
                debug.exit(Debug.TYPE_FINE, debugClass, strings[0]);
            }
            throw e;
        }
    }

    /**
     * Keeps this provider's keys unchanged and rebuilds other EC keys. Foreign public keys are
     * rebuilt from W and parameters. Foreign private keys go through engineGeneratePrivate as an
     * ECPrivateKeySpec, so they become type 2 imported keys. Sensitive PKCS #11 keys and non-EC
     * keys are refused with InvalidKeyException.
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClass, strings[12], key);
        }
        // If it is a public key, then create an ECPublicKey of this
        // provider from any ECPublicKey.
        if (key instanceof java.security.interfaces.ECPublicKey) {
            // Return the original key if it is already this provider's ECPublicKey.
            if (key instanceof ECPublicKey) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[12], strings[15]);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[12], key);
                }
                return key;
            }
            // Create a new ECPublicKey and return that.
            else {
                ECPublicKey pk = null;
                try {
                    pk = new ECPublicKey(
                        ((java.security.interfaces.ECPublicKey) key).getW(),
                        ((java.security.interfaces.ECPublicKey) key).getParams());
                }
                catch (InvalidParameterSpecException e) {
                    // The parameter failure is rethrown as InvalidKeyException, the only checked
                    // exception this method declares.
                    InvalidKeyException ike = new InvalidKeyException(strings[16] + e.getMessage(), e);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[12], e);
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[12], ike);
                        debug.exit(Debug.TYPE_FINE, debugClass, strings[12]);
                    }
                    throw ike;
                }
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[12], pk);
                }
                return pk;
            }
        }
        // If it is a private key, then create an ECPrivateHWKey from any
        // ECPrivateKey.
        else if (key instanceof ECPrivateKey) {
            // Return the original key if it is already an ECPrivateHWKey.
            if (key instanceof ECPrivateHWKey) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClass, strings[12], strings[17]);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[12], key);
                }
                return key;
            }
            // If it is a sensitive PKCS #11 key, then reject the conversion.
            else if (key instanceof PKCS11PrivateKey &&
            Boolean.TRUE.equals(((PKCS11PrivateKey)key).getSensitive())) {
                InvalidKeyException e =
                    new InvalidKeyException(strings[19]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[12], e);
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[12]);
                }
                throw e;
            }
            // Otherwise create a new ECPrivateHWKey.
            else {
                // S and the parameters are copied into a spec so the ECPrivateKeySpec branch of
                // engineGeneratePrivate does the work: it computes W, encodes an external token
                // and imports it. That nested call writes its own entry and exit trace lines.
                ECPrivateKeySpec keySpec =
                    new ECPrivateKeySpec(((ECPrivateKey)key).getS(),
                        ((ECPrivateKey)key).getParams());
                PrivateKey pk = null;
                try {
                    pk = engineGeneratePrivate(keySpec);
                }
                catch (InvalidKeySpecException e) {
                    // A generation failure is rethrown with the same strings[16] prefix as the
                    // public-key path.
                    InvalidKeyException ike = new InvalidKeyException(strings[16] + e.getMessage(), e);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[12], e);
                        debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[12], ike);
                        debug.exit(Debug.TYPE_FINE, debugClass, strings[12]);
                    }
                    throw ike;
                }
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugClass, strings[12], pk);
                }
                return pk;
            }
        }
        else {
            // Anything that is neither an EC public key nor an ECPrivateKey, including null, ends
            // here with strings[28].
            InvalidKeyException e =
                new InvalidKeyException(strings[28]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[12], e);
                debug.exit(Debug.TYPE_FINE, debugClass, strings[12]);
            }
            throw e;
        }
    }
}
