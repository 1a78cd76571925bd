/*
 * Converts RSA key material between JCA key specs and key objects, sending private keys through a
 * hardware import. Public keys come from modulus and exponent specs, X.509 encodings or a label
 * lookup. Private keys come from an existing hardware token, a label lookup, or clear material
 * (PKCS#8, CRT or plain modulus and exponent), which a software KeyFactory parses and KeyPairUtils
 * then imports. engineTranslateKey reuses engineGetKeySpec and both generate methods, and
 * engineGetKeySpec calls toPrivateCrtKeySpec to rebuild CRT values from an exported token. All
 * methods share the static message table and tracer set up by the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * This is the RSA factory class which supplies private and public
 * keys to the various engines.
 *
 */
public final class RSAKeyFactory extends KeyFactorySpi {

    /**
     * Tracer obtained once in the static initializer. Every method checks it for null before
     * tracing, so a null value turns off all entry, exit, text and exception tracing.
     */
    private static Debug debug;
    /**
     * Component tag passed with every trace call. It is set from the message table once the table
     * is built.
     */
    private static String component;
    /**
     * Table indexed by fixed positions. Its entries serve as trace method tags, exception texts,
     * and the algorithm and provider names given to KeyFactory.getInstance. It must be filled
     * before debug and component, which are read from it.
     */
    private static final String[] messages;

    /**
     * No per-instance state is kept, and each call builds its own KeyPairUtils, so one factory
     * instance can serve repeated calls.
     */
    public RSAKeyFactory() {
    }

    /**
     * Tests the spec in order. RSAPublicKeySpec yields a provider key directly, KeyLabelKeySpec
     * returns the public half of the pair stored under a label, and X509EncodedKeySpec is parsed.
     * Any other spec is rejected. An InvalidKeyException raised anywhere in the try is rethrown as
     * InvalidKeySpecException, keeping only its message.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, component, messages[3], keySpec);
            }

            if (keySpec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec rsaKeySpec;
                RSAPublicKey publicKey;

                rsaKeySpec = (RSAPublicKeySpec) keySpec;

                publicKey = new RSAPublicKey(
                    rsaKeySpec.getModulus(),
                    rsaKeySpec.getPublicExponent()
                );

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, component, messages[3], publicKey);
                }

                return publicKey;
            }

            // Is this a key label key spec?
            if (keySpec instanceof KeyLabelKeySpec) {
                // Import a RSA public key into hardware
                KeyPairUtils keyPairUtils = new KeyPairUtils();
                // Label lookups use these attribute bytes, while the clear-key import paths in
                // engineGeneratePrivate pass 0x02 as the first byte instead.
                RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte) 0, (byte) 4);
                // The label is converted with the provider's fixed charset rather than the
                // platform default.
                byte[] label = ((KeyLabelKeySpec) keySpec).getLabelString().getBytes(CharsetConstants.CHARSET);
                /* Pad with blanks */
                byte[] paddedLabel = new byte[64];
                // Every unused byte stays a blank (0x20), so the label is always 64 bytes. For
                // example, a 10-byte label fills bytes 0 to 9 and leaves 54 blanks. A label longer
                // than 64 bytes makes the arraycopy below throw IndexOutOfBoundsException.
                Arrays.fill(paddedLabel, (byte) 0x20);
                System.arraycopy(label, 0, paddedLabel, 0, label.length);
                keyPairUtils.configure(0, null, attributes, paddedLabel);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[3], messages[4] + new String(paddedLabel, CharsetConstants.CHARSET));
                }

                // Looks the pair up by the same padded label given to configure on this instance.
                // Only the public half is returned; engineGeneratePrivate with a label spec
                // returns the private half.
                KeyPair keyPair = keyPairUtils.getKeyPair(paddedLabel);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, component, messages[3], keyPair.getPublic());
                }
                return keyPair.getPublic();
            }

            // Assume passed KeySpec is a X509EncodedKeySpec
            if (!(keySpec instanceof X509EncodedKeySpec)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[3], messages[10]);
                    debug.exit(Debug.TYPE_FINE, component, messages[3]);
                }

                // Reached for any spec other than the three handled types, including a null spec,
                // because instanceof is false for null.
                throw new InvalidKeySpecException(
                    messages[20]
                );
            }

            // If this constructor throws InvalidKeyException, the catch below converts it.
            RSAPublicKey publicKey = new RSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());

            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, component, messages[3], publicKey);
            }

            return publicKey;
        } catch (InvalidKeyException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[3], e);
                debug.exit(Debug.TYPE_FINE, component, messages[3]);
            }

            // generatePublic may only declare InvalidKeySpecException, so the cause's message is
            // kept but the exception itself is not chained.
            throw new InvalidKeySpecException(
                messages[8] + e.getMessage()
            );
        }
    }

    /**
     * First handles specs that carry no RSA numbers of their own (hardware token, label, PKCS#8)
     * and rejects unknown types. Only RSAPrivateCrtKeySpec and RSAPrivateKeySpec fall through to
     * the shared import below. Every path except token and label returns a hardware key built by
     * KeyPairUtils.generatePrivateHWKey from a software public and private key.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, component, messages[23], keySpec);
        }

        // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so the second test alone would cover
        // both. A null spec fails both tests and ends in the final else.
        if (!(keySpec instanceof RSAPrivateCrtKeySpec) &&
            !(keySpec instanceof RSAPrivateKeySpec)) {
            if (keySpec instanceof RSAPrivateHWKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[23], messages[6]);
                }
                try {
                    // Wraps the given token and attributes directly. No import or KeyPairUtils is
                    // involved.
                    return new RSAPrivateHWKey(((RSAPrivateHWKeySpec) keySpec).getToken(), ((RSAPrivateHWKeySpec) keySpec).getAttributes());
                } catch (InvalidKeyException e) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, component, messages[23], e);
                    }
                    throw new InvalidKeySpecException(messages[21] + e.getMessage());
                }
            } // Is this a key label key spec?
            else if (keySpec instanceof KeyLabelKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[23], messages[0]);
                }
                // Import a RSA private key into hardware
                KeyPairUtils keyPairUtils = new KeyPairUtils();
                RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte) 0, (byte) 4);
                // Unlike the public path, padding here is done by CharsetConstants.padLabel on the
                // label bytes.
                byte[] label = CharsetConstants.padLabel(((KeyLabelKeySpec) keySpec).getLabelBytes());
                keyPairUtils.configure(0, null, attributes, label);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[3], messages[4] + new String(label, CharsetConstants.CHARSET));
                }

                KeyPair keyPair = keyPairUtils.getKeyPair(label);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, component, messages[23], keyPair.getPrivate());
                }
                // Returns the private half of the pair found under the label.
                return keyPair.getPrivate();
            } else if (keySpec instanceof PKCS8EncodedKeySpec) {
                try {
                    // A software KeyFactory, named by the algorithm and provider entries of the
                    // message table, parses the PKCS#8 encoding into RSA values before the import.
                    KeyFactory keyFactory = KeyFactory.getInstance(
                        messages[24], messages[13]
                    );
                    PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

                    BigInteger rsaModulus = ((RSAPrivateKey) privateKey).getModulus();
                    // The public exponent is not read from the PKCS#8 data. The companion public
                    // key always uses 65537.
                    BigInteger rsaPublicExponent = BigInteger.valueOf(65537);
                    PublicKey publicKey = keyFactory.generatePublic(
                        new RSAPublicKeySpec(
                            rsaModulus, rsaPublicExponent
                        )
                    );

                    // Import a RSA private key into hardware

                    KeyPairUtils keyPairUtils = new KeyPairUtils();
                    RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte) 0x02, (byte) 4);
                    // The key size is the modulus bit length, for example 2048 for a 2048-bit
                    // modulus. No label is given.
                    keyPairUtils.configure(
                        rsaModulus.bitLength(),
                        null,
                        attributes,
                        null
                    );
                    // The hardware import takes both halves, and its result is cast to
                    // RSAPrivateHWKey.
                    return (RSAPrivateHWKey) keyPairUtils.generatePrivateHWKey(publicKey, privateKey);
                } catch (NoSuchAlgorithmException e) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, component, messages[23], messages[14]);
                        debug.exit(Debug.TYPE_FINE, component, messages[23]);
                    }
                    // A missing algorithm or provider becomes InvalidKeySpecException with a fixed
                    // message, and the cause is dropped.
                    throw new InvalidKeySpecException(
                        messages[9]
                    );
                } catch (NoSuchProviderException e) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, component, messages[23], messages[29]);
                        debug.exit(Debug.TYPE_FINE, component, messages[23]);
                    }
                    throw new InvalidKeySpecException(
                        messages[26]
                    );
                }
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[23], messages[17]);
                    debug.exit(Debug.TYPE_FINE, component, messages[23]);
                }

                // Reached for an unsupported spec type and for a null spec.
                throw new InvalidKeySpecException(
                    messages[18]
                );
            }
        }

        try {
            BigInteger rsaModulus;
            PublicKey publicKey;
            PrivateKey privateKey;

            // Tested first because every RSAPrivateCrtKeySpec is also an RSAPrivateKeySpec. The
            // CRT spec supplies its own public exponent.
            if (keySpec instanceof RSAPrivateCrtKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[23], messages[25]);
                }

                rsaModulus = ((RSAPrivateCrtKeySpec) keySpec).getModulus();

                /* Get public key portion of the pair */
                KeyFactory keyFactory = KeyFactory.getInstance(
                    messages[24], messages[13]
                );
                publicKey = keyFactory.generatePublic(
                    new RSAPublicKeySpec(
                        ((RSAPrivateCrtKeySpec) keySpec).getModulus(),
                        ((RSAPrivateCrtKeySpec) keySpec).getPublicExponent()
                    )
                );
                /* Get private key portion of the pair */
                privateKey = keyFactory.generatePrivate(keySpec);
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[23], messages[22]);
                }

                // A plain private spec holds only the modulus and private exponent.
                rsaModulus = ((RSAPrivateKeySpec) keySpec).getModulus();
                // Use a default value for public exponent
                BigInteger rsaPublicExponent = BigInteger.valueOf(65537);

                // This is the same software factory as in the CRT branch. Here the public half
                // uses the default exponent 65537, whatever exponent the key was made with.
                KeyFactory keyFactory = KeyFactory.getInstance(
                    messages[24], messages[13]
                );
                publicKey = keyFactory.generatePublic(
                    new RSAPublicKeySpec(
                        ((RSAPrivateKeySpec) keySpec).getModulus(), rsaPublicExponent
                    )
                );

                privateKey = keyFactory.generatePrivate(keySpec);
            }

            // Import a RSA private key into hardware

            KeyPairUtils keyPairUtils = new KeyPairUtils();

            // Determine the key size in bits from the modulus
            byte[] modulusArray = rsaModulus.toByteArray();
            int bitLength = (modulusArray[0] > 127) ? (modulusArray.length * 8) : rsaModulus.bitLength();

            RSAKeyHWAttributes attributes = new RSAKeyHWAttributes(
                (byte) 0x02,
                (byte) 4
            );

            // Both clear branches share this import, which is configured with the computed bit
            // length and no label.
            keyPairUtils.configure(bitLength,
                                 null,
                                 attributes,
                                 null);

            return (RSAPrivateHWKey) keyPairUtils.generatePrivateHWKey(publicKey, privateKey);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[23], e);
            }

            // Unlike the PKCS#8 branch, these catches append the cause's message to the fixed
            // text.
            throw new InvalidKeySpecException(
                messages[21] + e.getMessage()
            );
        } catch (NoSuchProviderException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[23], e);
            }
            throw new InvalidKeySpecException(
                messages[21] + e.getMessage()
            );
        }
    }

    /**
     * Supports two key families. Any RSAPublicKey can be returned as modulus and exponent or as
     * its encoding. An RSAPrivateHWKey can be returned as its token spec or, through
     * toPrivateCrtKeySpec, as clear CRT values. Because isAssignableFrom is used, asking for a
     * supertype such as KeySpec also matches, and the first fitting branch wins.
     */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(
        Key key,
        Class<T> keySpec)
    throws InvalidKeySpecException
    {
        if (debug != null) {
            debug.entry(
                Debug.TYPE_FINE, component, messages[12], new Object[] {key, keySpec}
            );
        }

        if (key instanceof java.security.interfaces.RSAPublicKey) {
            if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)) {
                java.security.interfaces.RSAPublicKey publicKey =
                    (java.security.interfaces.RSAPublicKey) key;

                RSAPublicKeySpec spec =
                    new RSAPublicKeySpec(
                    publicKey.getModulus(),
                    publicKey.getPublicExponent()
                );

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, component, messages[12], spec);
                }

                return keySpec.cast(spec);
            } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                // Wraps whatever key.getEncoded returns, without checking its format.
                X509EncodedKeySpec spec =
                    new X509EncodedKeySpec(key.getEncoded());

                if (debug != null) {
                     debug.exit(Debug.TYPE_FINE, component, messages[12], spec);
                }

                return keySpec.cast(spec);
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[12], messages[20]);
                }

                throw new InvalidKeySpecException(
                    messages[20]
                );
            }
        } else if (key instanceof RSAPrivateHWKey) {
            if (keySpec.isAssignableFrom(RSAPrivateHWKeySpec.class)) {
                RSAPrivateHWKey hwKey =
                    (RSAPrivateHWKey) key;

                // The spec keeps the token together with the key's type and usage values.
                RSAPrivateHWKeySpec spec =
                    new RSAPrivateHWKeySpec(
                    hwKey.getToken(), hwKey.getType(), hwKey.getUsage()
                );

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, component, messages[12], spec);
                }

                return keySpec.cast(spec);
            } else if (keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[12], messages[11]);
                }

                // This only succeeds when the hardware key's token can be exported and parsed into
                // CRT values. toPrivateCrtKeySpec throws otherwise.
                RSAPrivateCrtKeySpec crtKeySpec = toPrivateCrtKeySpec((RSAPrivateHWKey) key);

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, component, messages[12], crtKeySpec);
                }

                return keySpec.cast(crtKeySpec);
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, component, messages[12], messages[20]);
                }

                throw new InvalidKeySpecException(
                    messages[20]
                );
            }
        }
        // Reached for any other key, including software private keys and null.
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, component, messages[12], messages[17]);
        }

        throw new InvalidKeySpecException(
            messages[18]
        );
    }

    /**
     * Returns provider keys unchanged and converts foreign RSA keys. Public keys go through a
     * modulus and exponent spec and engineGeneratePublic. CRT private keys go through a full
     * RSAPrivateCrtKeySpec and the hardware import in engineGeneratePrivate. Private keys without
     * CRT values and non-RSA keys are rejected. Every InvalidKeySpecException, including the one
     * thrown here, is wrapped as InvalidKeyException with the cause chained.
     */
    @Override
    protected Key engineTranslateKey(Key key)
    throws InvalidKeyException {
        if (debug != null) {
            debug.entry(
                Debug.TYPE_FINE, component, messages[15], key
            );
        }

        try {
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                /* If this is a provider key, save having to import it */
                if (key instanceof RSAPublicKey) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, component, messages[15], key);
                    }

                    return key;
                }

                /* Convert to a provider RSA public key */
                RSAPublicKeySpec publicKeySpec = engineGetKeySpec(key, RSAPublicKeySpec.class);
                PublicKey publicKey = engineGeneratePublic(publicKeySpec);

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, component, messages[15], publicKey);
                }

                return publicKey;
            } else if (key instanceof RSAPrivateCrtKey) {
                /* If this is a provider key, save having to import it */
                if (key instanceof RSAPrivateHWKey) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, component, messages[15], key);
                    }

                    return key;
                }

                RSAPrivateCrtKey crtKey =
                    (RSAPrivateCrtKey) key;

                // A PKCS#11 key flagged sensitive is refused before any of its private values are
                // read. Boolean.TRUE.equals treats a null flag as not sensitive.
                if ((key instanceof PKCS11PrivateKey) && Boolean.TRUE.equals(((PKCS11PrivateKey) key).getSensitive())) {
                    InvalidKeyException e = new InvalidKeyException(
                        messages[5]
                    );
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, component, messages[15], e);
                        debug.exit(Debug.TYPE_FINE, component, messages[15]);
                    }
                    throw e;
                }

                /* Import a RSA private CRT key into hardware, returns HW Key */
                PrivateKey privateKey = engineGeneratePrivate(
                    new RSAPrivateCrtKeySpec(
                    crtKey.getModulus(), crtKey.getPublicExponent(),
                    crtKey.getPrivateExponent(), crtKey.getPrimeP(),
                    crtKey.getPrimeQ(), crtKey.getPrimeExponentP(),
                    crtKey.getPrimeExponentQ(), crtKey.getCrtCoefficient()
                ));

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, component, messages[15], privateKey);
                }

                return privateKey;
            }
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, component, messages[15], messages[20]);
            }

            // Thrown inside the try so that the catch below turns it into the InvalidKeyException
            // this method declares.
            throw new InvalidKeySpecException(
                messages[20]
            );
        } catch (InvalidKeySpecException e) {
            // Chains the spec exception as the cause and appends its message to a fixed prefix.
            InvalidKeyException wrappedException =
                new InvalidKeyException(messages[7] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[15], e);
                debug.exception(Debug.TYPE_PUBLIC, component, messages[15], wrappedException);
                debug.exit(Debug.TYPE_FINE, component, messages[15]);
            }

            throw wrappedException;
        }
    }

    /**
     * Recovers clear CRT values from a hardware key by exporting its external token and parsing it
     * with CrtToken. Three checks run before parsing: the type must be 2, an exported token must
     * exist, and the token byte check below must pass. Each failed check, a parse IOException, or
     * a null result becomes InvalidKeySpecException.
     */
    private RSAPrivateCrtKeySpec toPrivateCrtKeySpec(RSAPrivateHWKey hwKey)
    throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(
                Debug.TYPE_FINE, component, messages[27], hwKey
            );
        }

        if (hwKey.getType() != 2) {
            InvalidKeySpecException e = new InvalidKeySpecException(
                messages[28]
            );

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[27], e);
                debug.exit(Debug.TYPE_FINE, component, messages[27]);
            }

            throw e;
        }

        // A null export is rejected before the byte check, which would otherwise fail with a
        // NullPointerException.
        byte[] exportedToken = hwKey.getExternalKeyToken();
        if (exportedToken == null) {
            InvalidKeySpecException e = new InvalidKeySpecException(
                messages[30]
            );
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[27], e);
                debug.exit(Debug.TYPE_FINE, component, messages[27]);
            }

            throw e;
        }

        /* Reject tokens whose byte at offset 8 is not 8 */
        if (exportedToken[8] != 8) {
            InvalidKeySpecException e = new InvalidKeySpecException(
                messages[16]
            );
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[27], e);
                debug.exit(Debug.TYPE_FINE, component, messages[27]);
            }

            throw e;
        }

        CrtToken token = new CrtToken(exportedToken, null);
        RSAPrivateCrtKeySpec spec = null;

        try {
            spec = token.getPrivateCrtKeySpec();
        } catch (IOException ce) {
            // The parse failure is chained as the cause so its detail is kept.
            InvalidKeySpecException e = new InvalidKeySpecException(
                messages[2], ce
            );
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[27], ce);
                debug.exception(Debug.TYPE_PUBLIC, component, messages[27], e);
                debug.exit(Debug.TYPE_FINE, component, messages[27]);
            }

            throw e;
        }

        // A parser that returns no spec without throwing is treated the same as a parse failure.
        if (spec == null) {
            InvalidKeySpecException e = new InvalidKeySpecException(
                messages[2]
            );
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, component, messages[27], e);
                debug.exit(Debug.TYPE_FINE, component, messages[27]);
            }

            throw e;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, component, messages[27], spec);
        }

        return spec;
    }

    static {
        // The message table is stored as two encoded blocks of length-prefixed segments
        String[] decoded = new String[31];
        // Every slot starts non-null, so an index that no segment fills still yields a string
        // rather than null.
        java.util.Arrays.fill(decoded, "");
        // count is the next slot to fill and carries on across both blocks, so the second block's
        // segments follow the first block's.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first segment in the first block. Later lengths are read from the
        // character just after each segment.
        char segmentLength = '\u0015';
        int position = -1;
        int seed = 9;
        boolean lastBlock = false;
        while (true) {
            // An empty block is skipped, and control moves straight to the block switch below.
            if (!data.isEmpty()) {
            // position points at the length character, so it advances by one to reach the
            // segment's first character.
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // Each character is XORed with the block seed combined with one of seven masks,
                // chosen by index. For example, index 9 uses the mask for 9 % 7 = 2.
                switch (index % 7) {
                    case 0:
                        mask = 207;
                        break;
                    case 1:
                        mask = 177;
                        break;
                    case 2:
                        mask = 88;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 151;
                        break;
                    case 5:
                        mask = 178;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so that equal messages share one instance.
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            // If characters remain, the one at position gives the next segment's length; otherwise
            // the block is done.
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            }
            // The loop ends after the second block. After the first block, the state is reset for
            // the second block with its own first length and seed.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '2';
            position = -1;
            seed = 143;
            lastBlock = true;
        }
        // Assigned only after both blocks are processed, then used to set up the tracer and the
        // component tag.
        messages = decoded;
        debug = Debug.getInstance(messages[1]);
        component = messages[19];
    }
}
