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
import java.security.spec.AlgorithmParameterSpec;

/**
 * This SignatureSpi class implements the MD2withRSA signature algorithm on
 * top of the CCA hardware provider classes.
 *
 * @see java.security.Signature
 * @see com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey
 */
public final class MD2withRSA extends SignatureSpi
{
  // private key access token...
  private byte[] keyToken;

  // external private key token of the key, if it has one...
  private byte[] externalKeyToken;

  // HW internal token, imported from the external private key token.
  private byte[] importedToken;

  // public key access token...
  private byte[] publicKeyToken;

  /** The MessageDigest used to hash the data. */
  private MessageDigest digest;

  /** The string representation of the name of the digest to be used. */
  private String digestName;

  /** Tracing instance, or null when tracing is disabled. */
  private static Debug debug;

  /** Classname tag used for tracing (if tracing is enabled). */
  private static String debugTag;

  /** Encoded strings, decoded in the static initializer. */
  private static final String[] stringTable;

  static
  {
    String[] decoded = new String[29];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 4;
    int position = -1;
    int key = 195;
    boolean lastPart = false;
    while (true) {
      position++;
      if (!encoded.isEmpty()) {
      String chunk = encoded.substring(position, position + chunkLength);
      decoded[count++] = decodeChunk(chunk, key);
      }
      position += chunkLength;
      if (position < encodedLength) {
        // each further chunk is preceded by its length
        chunkLength = encoded.charAt(position);
        continue;
      }
      if (lastPart) {
        break;
      }
      // the second part has its own key and first chunk length
      lastPart = true;
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = 42;
      position = -1;
      key = 14;
    }
    stringTable = decoded;
    debug = Debug.getInstance(decoded[9]);
    debugTag = decoded[27];
  }

  private static String decodeChunk(String chunk, int key)
  {
    char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 130;
          break;
        case 1:
          mask = 87;
          break;
        case 2:
          mask = 122;
          break;
        case 3:
          mask = 208;
          break;
        case 4:
          mask = 30;
          break;
        case 5:
          mask = 1;
          break;
        default:
          mask = 1;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }

  /**
   * Creates the message digest from the first of the known providers that is
   * installed.
   */
  public MD2withRSA()
      throws RuntimeException
  {
    digestName = stringTable[11];

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[19]);
    }

    try {
      if (Security.getProvider(stringTable[18]) != null) {
        digest = MessageDigest.getInstance(stringTable[13], stringTable[18]);
      }
      else {
        if (Security.getProvider(stringTable[1]) != null) {
          digest = MessageDigest.getInstance(stringTable[13], stringTable[1]);
        }
        else { // fallback provider
          digest = MessageDigest.getInstance(stringTable[13], stringTable[16]);
        }
      }
    }
    catch (NoSuchAlgorithmException nsae)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[19], nsae);
      }
      throw new RuntimeException(nsae.getMessage());
    }
    catch (NoSuchProviderException nsae)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[19], nsae);
      }
      throw new RuntimeException(nsae.getMessage());
    }

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, stringTable[19]);
    }

  } // end of Void Constructor MD2withRSA()

  /**
   * Setting parameters is not supported by this signature.
   * <ul>
   * <li><strong>parms</strong> the signature's parameters
   * </ul>
   *
   * @exception UnsupportedOperationException always
   */
  @Override
  protected void engineSetParameter(AlgorithmParameterSpec parms)
      throws UnsupportedOperationException
  {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[24], parms);
      debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[24], stringTable[22]);
    }
    throw new UnsupportedOperationException(stringTable[17]);

  } // end of engineSetParameter(AlgorithmParameterSpec)

  /**
   * Setting parameters is not supported by this signature.
   * <ul>
   * <li><strong>param</strong> the string identifier of the parameter
   * <li><strong>value</strong> the parameter value
   * </ul>
   *
   * @exception UnsupportedOperationException always
   */
  @Override
  protected void engineSetParameter(String param, Object value)
      throws UnsupportedOperationException
  {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[24], param, value);
      debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[24], stringTable[22]);
    }
    throw new UnsupportedOperationException(stringTable[17]);

  } // end of engineSetParameter(String, Object)

  /**
   * Getting parameters is not supported by this signature.
   * <ul>
   * <li><strong>param</strong> the string identifier of the parameter
   * </ul>
   *
   * @exception UnsupportedOperationException always
   */
  @Override
  protected Object engineGetParameter(String param)
      throws UnsupportedOperationException
  {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[14], param);
      debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[14], stringTable[8]);
    }
    throw new UnsupportedOperationException(stringTable[21]);

  } // end of engineGetParameter(String)

  /**
   * Initializes subsequent sign operation performed by this signature instance.
   * Accepts an RSAPrivateHWKey, a sensitive PKCS#11 RSA private key that is
   * accessible to this provider, or any other RSA private key, which is
   * converted to a hardware key token.
   * <ul>
   * <li><strong>privateKey</strong> an RSA private key
   * </ul>
   *
   * @exception InvalidKeyException
   */
  @Override
  protected void engineInitSign(PrivateKey privateKey)
      throws InvalidKeyException
  {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[12], privateKey);
    }

    if (privateKey instanceof RSAPrivateHWKey) {
      // the private token is already created, so set keyToken directly.
      keyToken = ((RSAPrivateHWKey) privateKey).getToken();
      externalKeyToken = ((RSAPrivateHWKey) privateKey).getExternalKeyToken();
      importedToken = null;
      digest.reset();
    }
    else if (privateKey instanceof PKCS11RSAPrivateKey
        && Boolean.TRUE.equals(((PKCS11RSAPrivateKey) privateKey).getSensitive())) {
      // sensitive PKCS#11 keys are used through their token
      if (!PKCS11KeyAccess.canUseKey((PKCS11RSAPrivateKey) privateKey)) {
        InvalidKeyException ike = new InvalidKeyException(stringTable[7]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[12], ike);
          debug.exit(Debug.TYPE_FINE, debugTag, stringTable[12]);
        }
        throw ike;
      }
      else {
        String pkcs11Token = PKCS11KeyAccess.getKeyToken((PKCS11RSAPrivateKey) privateKey);
        if (pkcs11Token == null) {
          InvalidKeyException ike = new InvalidKeyException(stringTable[3]);
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[12], ike);
            debug.exit(Debug.TYPE_FINE, debugTag, stringTable[12]);
          }
          throw ike;
        }
        else {
          // ISO-8859-1 keeps the char values as bytes
          keyToken = pkcs11Token.getBytes(StandardCharsets.ISO_8859_1);
          externalKeyToken = null;
          importedToken = null; // Only used for external keys.
          digest.reset();
        }
      }
    }
    else if (privateKey instanceof RSAPrivateKey) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[12],
            stringTable[28]);
      }

      try {
        // convert the key to a hardware key token
        RSAPrivateHWKey rsaPrivKey = new RSAPrivateHWKey(privateKey.getEncoded());
        keyToken = rsaPrivKey.getToken();
        externalKeyToken = null;
        importedToken = null;
        digest.reset();
      }
      catch (Exception e) {
        InvalidKeyException ike = new InvalidKeyException(e.getMessage(), e);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[12], e); // the
                                                                            // original
                                                                            // exception
          debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[12], ike);
          debug.exit(Debug.TYPE_FINE, debugTag, stringTable[12]);
        }
        throw ike;
      }
    }
    else {
      InvalidKeyException ike = new InvalidKeyException(stringTable[10] + privateKey);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[12], ike);
        debug.exit(Debug.TYPE_FINE, debugTag, stringTable[12]);
      }
      throw ike;
    }

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, stringTable[12]);
    }

  } // end of engineInitSign(PrivateKey)

  /**
   * Initializes subsequent verify operation performed by this signature
   * instance. Accepts this provider's RSAPublicKey or any other RSA public key,
   * which is converted from its encoding.
   * <ul>
   * <li><strong>publicKey</strong> an RSA public key
   * </ul>
   *
   * @exception InvalidKeyException
   */
  @Override
  protected void engineInitVerify(PublicKey publicKey)
      throws InvalidKeyException
  {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[26], publicKey);
    }

    if (publicKey instanceof RSAPublicKey) {
      publicKeyToken = ((RSAPublicKey) publicKey).getToken();
      digest.reset();
    }
    else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
      RSAPublicKey rsaPublicKey = new RSAPublicKey(publicKey.getEncoded());
      publicKeyToken = rsaPublicKey.getToken();
      digest.reset();
    }
    else {

      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[26], stringTable[0]
            + publicKey + stringTable[2]);
      }

      InvalidKeyException ike = new InvalidKeyException(stringTable[5] + publicKey);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, stringTable[26]);
      }
      throw ike;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, stringTable[26]);
    }

  } // end of engineInitVerify(PublicKey)

  /**
   * Updates the data to be signed or verified, using the specified byte.
   * <ul>
   * <li><strong>b</strong> the byte to use for the update
   * </ul>
   */
  @Override
  protected void engineUpdate(byte b)
  {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[23], new Byte(b));
    }

    digest.update(b);

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, stringTable[23]);
    }

  } // end of engineUpdate(byte)

  /**
   * Updates the data to be signed or verified, using the specified bytes.
   * <ul>
   * <li><strong>b</strong> the array of bytes
   * <li><strong>off</strong> the offset to start from in the array of bytes
   * <li><strong>len</strong> the number of bytes to use, starting at offset
   * </ul>
   */
  @Override
  protected void engineUpdate(byte[] b, int off, int len)
  {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[23], new Object[] {b, new Integer(
          off), new Integer(len)});
    }

    digest.update(b, off, len);

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, stringTable[23]);
    }

  } // end of engineUpdate(byte[], int, int)

  /**
   * Finishes this signature operation and returns the signature bytes.
   *
   * @return the signature bytes
   *
   * @exception SignatureException
   */
  @Override
  protected byte[] engineSign()
      throws SignatureException
  {
    // the return object.
    byte[] signature;
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[6]);
    }

    // Computing the digest also resets it.
    byte[] data = digest.digest();
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[20]
          + new String(data));
    }

    Crypto crypto = new Crypto();
    try {
      if (importedToken != null) {
        // token imported earlier from the external private key token
        signature = crypto.sign(
            importedToken, data, 0, data.length, Crypto.Algorithm.RSA, true,
            digestName);
      }
      else {
        signature = crypto.sign(
            keyToken, data, 0, data.length, Crypto.Algorithm.RSA, true,
            digestName);
      }
    }
    catch (JCECCARuntimeException jcer) {
      // On return code 8 / reason code 48 with a large key token, retry with
      // a token imported from the external private key token.
      if ((jcer.getReturnCode() == 8)
          && (jcer.getReasonCode() == 48)
          && (externalKeyToken != null)
          && (keyToken.length > 64)) {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[6], jcer);
          debug.text(Debug.TYPE_FINE, debugTag, stringTable[6], stringTable[25]);
          debug.text(Debug.TYPE_FINE, debugTag, stringTable[6], stringTable[4]);
        }
        importedToken = new KeyPairUtils().importExternalToken(
            externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);
        signature = crypto.sign(
            importedToken, data, 0, data.length, Crypto.Algorithm.RSA, true,
            digestName);
      }
      else
        throw jcer;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, stringTable[6], signature);
    }
    return signature;

  } // end of engineSign()

  /**
   * Verifies this signature operation with the specified signature.
   *
   * @return true, if data matches the given signature; false otherwise
   *
   * @exception SignatureException
   */
  @Override
  protected boolean engineVerify(byte[] signature)
      throws SignatureException
  {
    byte[] data = digest.digest();

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, stringTable[15], signature);
    }

    boolean needToHash = true;
    Crypto crypto = new Crypto();
    boolean isVerified = crypto.verify(
        publicKeyToken, data, 0, data.length, signature, 0, signature.length,
        Crypto.Algorithm.RSA, needToHash, digestName);

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, stringTable[15], isVerified);
    }

    return isVerified;

  } // end of engineVerify(byte[])

}
