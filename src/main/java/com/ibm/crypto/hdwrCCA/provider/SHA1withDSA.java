/*
 * Implements a DSA signature engine whose hashing runs in software through a MessageDigest, while
 * the signing and verifying of the finished hash go to Crypto along with key tokens. The
 * constructor picks the digest provider. engineInitSign or engineInitVerify then stores the key
 * token, sets the mode and resets the digest. engineUpdate feeds data into the digest. engineSign
 * or engineVerify finishes the hash and hands it to Crypto. Parameters are not supported, and
 * tracing runs only when the static debug object is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class SHA1withDSA extends SignatureSpi
{
  /**
   * These values index modeNames in toString, so they must stay 0, 1 and 2 in the same order that
   * the static initializer builds modeNames.
   */
  private static final int MODE_UNINITIALIZED = 0;
  private static final int MODE_SIGN = 1;
  private static final int MODE_VERIFY = 2;
  private static final String[] modeNames;

  /**
   * Only the two init methods change this, and a later init call replaces the earlier mode.
   */
  private int mode = MODE_UNINITIALIZED;
  /**
   * The digest is created once per instance and reset on each init, so updates build up until sign
   * or verify calls digest(), which finishes the hash and resets it for the next message.
   */
  private MessageDigest digest;
  /**
   * Each init sets only one of the two tokens, so the other keeps whatever value it held before.
   */
  private byte[] privateKeyToken;
  private byte[] publicKeyToken;
  private static Debug debug;
  private static String debugName;
  /**
   * The static initializer fills this table, and every debug label and message below is an index
   * into it.
   */
  private static final String[] strings;

  public SHA1withDSA()
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[6]);
    }
    // Providers are tried in this order, and the first one registered supplies the digest. The
    // last branch does no check, so a NoSuchProviderException from getInstance leaves the
    // constructor.
    if ((Security.getProvider(strings[21]) != null)) {
      this.digest = MessageDigest.getInstance(strings[2], strings[21]);
    }
    else if ((Security.getProvider(strings[5]) != null)) {
      this.digest = MessageDigest.getInstance(strings[2], strings[5]);
    }
    else {
      this.digest = MessageDigest.getInstance(strings[2], strings[7]);
    }

    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugName, strings[6]);
  }

  protected Object engineGetParameter(String paramName)
    throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[22], paramName);
      debug.text(Debug.TYPE_PUBLIC, debugName, strings[22], strings[9]);
    }
    // This throws whatever the name is, because no parameters exist.
    throw new UnsupportedOperationException();
  }

  protected void engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[8], privateKey);
    }
    // The key is rejected before any field changes, so a failed init keeps the previous mode and
    // token.
    if (!(privateKey instanceof DSAPrivateHWKey)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugName, strings[8], strings[4] + 
          privateKey + strings[12]);
      }
      throw new InvalidKeyException(strings[19] + privateKey);
    }

    this.mode = MODE_SIGN;

    DSAPrivateHWKey dsakey = (DSAPrivateHWKey)privateKey;
    // Only the token is kept. engineSign uses it and never the key object.
    this.privateKeyToken = dsakey.getToken();

    // Any data fed in before init is thrown away here.
    this.digest.reset();

    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugName, strings[8]);
  }

  protected void engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[10], publicKey);
    }
    // The provider's own key class is tested first, so its token is used directly. Any other DSA
    // public key is rebuilt from its encoded form.
    if ((publicKey instanceof DSAPublicKey))
    {
      this.mode = MODE_VERIFY;
      this.publicKeyToken = ((DSAPublicKey)publicKey).getToken();
      this.digest.reset();
    }
    else if ((publicKey instanceof java.security.interfaces.DSAPublicKey))
    {
      // An exception from this constructor leaves the method before the mode or the token changes.
      DSAPublicKey dsaPubKey = new DSAPublicKey(publicKey.getEncoded());
      this.mode = MODE_VERIFY;
      this.publicKeyToken = dsaPubKey.getToken();
      this.digest.reset();
    }
    else {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugName, strings[10], strings[4] + 
          publicKey + strings[1]);
      }
      if (debug != null)
        debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
      throw new InvalidKeyException(strings[16] + publicKey);
    }

    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
  }

  protected void engineSetParameter(String paramName, Object paramValue)
    throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[0], paramName, paramValue);
    }
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, debugName, strings[0], strings[14]);
    }
    throw new UnsupportedOperationException();
  }

  protected byte[] engineSign()
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[3]);
    }
    // digest() also resets the digest, so the same instance can sign again after new updates with
    // the same private token.
    byte[] dataToBeSigned = this.digest.digest();

    byte[] sig = null;
    Crypto crypto = new Crypto();
    // Offset 0 and the full length pass the whole hash to Crypto.
    sig = crypto.sign(this.privateKeyToken, dataToBeSigned, 0, dataToBeSigned.length, Crypto.Algorithm.DSA, true, new String());

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[3], sig);
    }
    return sig;
  }

  protected void engineUpdate(byte b)
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[11], new Byte(b));
    }
    this.digest.update(b);
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugName, strings[11]);
  }

  protected void engineUpdate(byte[] b, int off, int len)
    throws SignatureException
  {
    if (debug != null) {
      // The boxed argument array is built only for tracing and costs nothing when debug is null.
      Object[] args = new Object[3];

      args[0] = b;
      args[1] = new Integer(off);
      args[2] = new Integer(len);

      debug.entry(Debug.TYPE_FINE, debugName, strings[11], args);
    }
    this.digest.update(b, off, len);
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugName, strings[11]);
  }

  protected boolean engineVerify(byte[] sigBytes)
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[20], sigBytes);
    }
    byte[] dataBytes = this.digest.digest();
    boolean returnValue = false;
    Crypto crypto = new Crypto();
    // Crypto's answer is returned as it is, with no other check of the signature bytes.
    returnValue = crypto.verify(this.publicKeyToken, dataBytes, 0, dataBytes.length, sigBytes, 0, sigBytes.length, Crypto.Algorithm.DSA, true, new String());

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[20], new Boolean(returnValue));
    }
    return returnValue;
  }

  public String toString() {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, debugName, strings[24]);
    StringBuffer buffer = new StringBuffer(128);
    buffer.append(strings[25]);
    // This lookup needs mode to be 0, 1 or 2.
    buffer.append(modeNames[this.mode]);
    buffer.append(')');

    // An uninitialized engine returns here, before the newline and the exit trace.
    if (this.mode == MODE_UNINITIALIZED) {
      return buffer.toString();
    }
    buffer.append("\n");
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[24], buffer
        .toString());
    }
    return buffer.toString();
  }

  // Unmasks one segment: each char is XORed with the key and a position-dependent value
  private static String decode(String segment, int key)
  {
    char[] chars = segment.toCharArray();
    int n = 0;
    do {
      int mask;
      // The mask repeats every seven characters. For example, position 8 uses case 1 because 8 % 7
      // = 1.
      switch (n % 7) {
      case 0:
        mask = 226; break;
      case 1:
        mask = 31; break;
      case 2:
        mask = 183; break;
      case 3:
        mask = 94; break;
      case 4:
        mask = 44; break;
      case 5:
        mask = 161; break;
      default:
        mask = 138;
      }
      chars[n] = (char)(chars[n] ^ (key ^ mask));
      n++;
    } while (n < chars.length);
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

  static
  {
    // The table has 26 slots because the highest index used, strings[25], is 25. The fill keeps
    // any slot that is not filled from being null.
    String[] decoded = new String[26];
    java.util.Arrays.fill(decoded, "");
    int count = 0;

    // Strings are stored as masked segments; each segment after the first is prefixed by its length
    String encoded = "";
    int length = encoded.length();
    // The first segment has a fixed length, and each later length is the single character after
    // the previous segment. For example, pos goes from -1 to 0, substring(0, 18) is read and pos
    // becomes 18, charAt(18) gives the next length, and reading resumes at 19.
    int segmentLength = 18;
    int pos = -1;
    while (true) {
      if (encoded.isEmpty()) break;
      pos++;
      decoded[count++] = decode(encoded.substring(pos, pos + segmentLength), 61);
      pos += segmentLength;
      if (pos >= length) {
        break;
      }
      segmentLength = encoded.charAt(pos);
    }

    // The second table uses the same layout with a first length of 8 and key 180, and its entries
    // follow those of the first table.
    encoded = "";
    length = encoded.length();
    segmentLength = 8;
    pos = -1;
    while (true) {
      if (encoded.isEmpty()) break;
      pos++;
      decoded[count++] = decode(encoded.substring(pos, pos + segmentLength), 180);
      pos += segmentLength;
      if (pos >= length) {
        break;
      }
      segmentLength = encoded.charAt(pos);
    }

    strings = decoded;
    modeNames = new String[] { strings[13], strings[15], strings[17] };
    // This runs only after strings is assigned, because both the debug lookup and debugName read
    // from it.
    debug = Debug.getInstance(strings[23]);
    debugName = strings[18];
  }
}
