/*
 * Wraps and unwraps symmetric keys under an AES key-encrypting key, handing the cryptographic work
 * to SymmetricKeyUtils together with the encoded bytes of the init key. One of the three
 * engineInit overloads must run first. It checks the parameters, requires an AESKey, and records
 * the mode, the key and an optional key type and label. engineWrap sends AES keys to wrapAesKey
 * and DES or DESede keys to wrapDesKey. engineUnwrap picks unwrapAesBytes or unwrapDesBytes from
 * the requested algorithm name, builds the matching key object and, for the CKDS key type, stores
 * it under the label. When a debug tracer exists, methods report entry, exit and exceptions with
 * names from the static strings table.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class AESKeyWrap extends SymmetricKeyWrap {

  /**
   * Starts as UNINITIALIZED, so engineWrap and engineUnwrap throw IllegalStateException until an
   * engineInit call sets WRAP or UNWRAP.
   */
  private CipherState state = CipherState.UNINITIALIZED;

  /**
   * Key-encrypting key from the last engineInit; always an AESKey once set, and its encoded bytes
   * are re-read on every wrap or unwrap.
   */
  private Key key = null;

  /**
   * Reset to DEFAULT_KEY_TYPE on every init and overridden only by a CCAAlgorithmParameterSpec;
   * engineUnwrap compares it with CKDS to decide whether to store the result.
   */
  private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;

  /**
   * Label passed to storeInCkds; null unless the last init supplied a spec.
   */
  private String label = null;

  /**
   * Reported by engineGetBlockSize; the AES block length in bytes.
   */
  private static final int BLOCK_SIZE = 16;

  /**
   * Fixed output sizes: engineGetOutputSize ignores the input length and returns
   * UNWRAP_OUTPUT_SIZE only in the UNWRAP state, WRAP_OUTPUT_SIZE otherwise.
   */
  private static final int WRAP_OUTPUT_SIZE = 900;

  private static final int UNWRAP_OUTPUT_SIZE = 725;

  /**
   * Null when tracing is off; every trace call below is guarded by a null check for that reason.
   */
  private static Debug dbg;

  private static String dbgName;

  /**
   * Table of exception messages, trace method names and algorithm or format names, indexed by
   * position throughout the class.
   */
  private static final String[] strings;

  static {
    // Slots are pre-filled with empty strings so that any index the decoding does not reach is
    // never null.
    String[] decoded = new String[36];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    // two encoded blocks of length-prefixed, XOR-masked chunks
    String encoded = "";
    int encodedLength = encoded.length();
    // The first chunk length is taken from this character's code. After each chunk, the next
    // length is read from the character that follows it.
    int chunkLength = '0';
    int pos = -1;
    int seed = 209;
    boolean lastBlock = false;
    // Decodes length-prefixed chunks into consecutive slots of decoded. When the first block ends,
    // the loop switches once to a second block with a new seed and first chunk length, and it
    // stops after that block.
    while (true) {
      pos++;
      if (encoded.isEmpty()) break;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        // Each character is XORed with the seed and one of seven masks chosen by its position
        // modulo 7; index 7, for example, reuses the mask of index 0.
        switch (index % 7) {
          case 0:
            mask = 166;
            break;
          case 1:
            mask = 47;
            break;
          case 2:
            mask = 191;
            break;
          case 3:
            mask = 204;
            break;
          case 4:
            mask = 190;
            break;
          case 5:
            mask = 78;
            break;
          default:
            mask = 247;
            break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
        index++;
      } while (index < chars.length);
      // Interned so that equal decoded strings share one instance.
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < encodedLength) {
        chunkLength = encoded.charAt(pos);
      } else if (!lastBlock) {
        lastBlock = true;
        encoded = "";
        encodedLength = encoded.length();
        chunkLength = '\t';
        pos = -1;
        seed = 190;
      } else {
        break;
      }
    }
    strings = decoded;
    // The tracer and the trace name come from fixed table slots, so the table must be complete
    // before this line runs.
    dbg = Debug.getInstance(strings[22]);
    dbgName = strings[28];
  }

  /**
   * Refuses construction with a SecurityException unless the provider reports this class as
   * authorized. The provider is initialized first so that the authorization check has its state.
   */
  public AESKeyWrap() {
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[33]);
    IBMJCECCA.ensureInitialized();
    if (!IBMJCECCA.isAuthorized(getClass())) {
      SecurityException se = new SecurityException(strings[21]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[33], se);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[33]);
      throw se;
    }
    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[33]);
  }

  @Override
  protected int engineGetBlockSize() {
    int result = BLOCK_SIZE;
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[6]);
    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[6], result);
    return result;
  }

  @Override
  protected int engineGetOutputSize(int inputLength) {
    int result = WRAP_OUTPUT_SIZE;
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[1], Integer.valueOf(inputLength));
    if (state == CipherState.UNWRAP) {
      result = UNWRAP_OUTPUT_SIZE;
    }
    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[1], result);
    return result;
  }

  @Override
  protected int engineGetKeySize(Key key) {
    // Used only if asking Cipher for the maximum allowed length of the strings[4] algorithm fails.
    // The key argument does not affect the result.
    int result = 128;
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[16], key);
    try {
      result = Cipher.getMaxAllowedKeyLength(strings[4]);
    } catch (NoSuchAlgorithmException e) {
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[16], e);
    }
    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[16], result);
    return result;
  }

  @Override
  protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[30], new Object[] {Integer.valueOf(opmode), key, random});
    try {
      // An InvalidAlgorithmParameterException from the check is discarded here, so this overload
      // can fail only with InvalidKeyException or an unchecked exception.
      checkParameters(opmode, key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException iape) {
    }
    if (!(key instanceof AESKey)) {
      InvalidKeyException ike = new InvalidKeyException(strings[27]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[30], ike);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[30]);
      throw ike;
    }

    // Any opmode other than WRAP_MODE becomes UNWRAP, unless checkParameters has already rejected
    // it.
    this.state = opmode == Cipher.WRAP_MODE ? CipherState.WRAP : CipherState.UNWRAP;

    this.key = key;

    // Cleared on every init so that a type or label from an earlier spec does not carry over to
    // this key.
    this.keyType = DEFAULT_KEY_TYPE;
    this.label = null;

    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[30]);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[30], new Object[] {Integer.valueOf(opmode), key, params, random});
    checkParameters(opmode, key, params, random);

    if (!(key instanceof AESKey)) {
      InvalidKeyException ike = new InvalidKeyException(strings[27]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[30], ike);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[30]);
      throw ike;
    }

    this.state = opmode == Cipher.WRAP_MODE ? CipherState.WRAP : CipherState.UNWRAP;

    this.key = key;

    this.keyType = DEFAULT_KEY_TYPE;
    this.label = null;

    // A non-null spec of any other class makes this cast throw ClassCastException, unless
    // checkParameters rejects it first.
    CCAAlgorithmParameterSpec ccaspec = (CCAAlgorithmParameterSpec)params;
    if (ccaspec != null) {
      // fromHwType receives the current default as its fallback value.
      this.keyType = SymmetricKeyConstants.KeyType.fromHwType(ccaspec.getHwType(), this.keyType);
      this.label = ccaspec.getLabel();
    }

    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[30]);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[30], new Object[] {Integer.valueOf(opmode), key, params, random});
    CCAAlgorithmParameterSpec ccaspec = null;
    if (params != null) {
      try {
        // Converts the parameters to a CCA spec; a conversion failure is rethrown as
        // InvalidAlgorithmParameterException with the cause attached.
        ccaspec = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
        InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException(strings[0], e);
        if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[30], iape);
        if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[30]);
        throw iape;
      }
    }
    checkParameters(opmode, key, ccaspec, random);

    if (!(key instanceof AESKey)) {
      InvalidKeyException ike = new InvalidKeyException(strings[27]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[30], ike);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[30]);
      throw ike;
    }

    this.state = opmode == Cipher.WRAP_MODE ? CipherState.WRAP : CipherState.UNWRAP;

    this.key = key;

    this.keyType = DEFAULT_KEY_TYPE;
    this.label = null;

    if (ccaspec != null) {
      this.keyType = SymmetricKeyConstants.KeyType.fromHwType(ccaspec.getHwType(), this.keyType);
      this.label = ccaspec.getLabel();
    }

    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[30]);
  }

  @Override
  protected byte[] engineWrap(Key keyToWrap) throws InvalidKeyException {
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[3], keyToWrap);
    byte[] result;

    // Checked before getFormat is called, so a null key gets a NullPointerException with a
    // message.
    if (keyToWrap == null) {
      NullPointerException npe = new NullPointerException(strings[9]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[3], npe);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[3]);
      throw npe;
    }

    // Keys whose format equals strings[32] are rejected before the state check, so such a key
    // fails with InvalidKeyException even on an uninitialized engine.
    if (keyToWrap.getFormat().equals(strings[32])) {
      InvalidKeyException ike = new InvalidKeyException(strings[35]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[3], ike);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[3]);
      throw ike;
    }
    if (this.state != CipherState.WRAP) {
      IllegalStateException ise = new IllegalStateException(strings[17]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[3], ise);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[3]);
      throw ise;
    }
    // AES keys go to wrapAesKey, DES and DESede keys go to wrapDesKey, and any other key type is
    // rejected.
    if ((keyToWrap instanceof AESKey)) {
      result = wrapAesKey((SecretKey)keyToWrap);
    } else {
      if ((!(keyToWrap instanceof DESKey)) && (!(keyToWrap instanceof DESedeKey))) {
        InvalidKeyException ike = new InvalidKeyException(strings[14]);
        if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[3], ike);
        if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[3]);
        throw ike;
      }
      result = wrapDesKey((SecretKey)keyToWrap);
    }
    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[3], result);
    return result;
  }

  private byte[] wrapAesKey(SecretKey keyToWrap) throws InvalidKeyException {
    if (dbg != null) dbg.entry(Debug.TYPE_PUBLIC, dbgName, strings[10], keyToWrap);
    byte[] keyValue = null;

    // Keys in the strings[24] format have their value taken by SymmetricKeyUtils.extractKeyValue;
    // any other key supplies its getEncoded bytes.
    if (keyToWrap.getFormat().equals(strings[24])) {
      try {
        keyValue = SymmetricKeyUtils.extractKeyValue(keyToWrap);
      } catch (InvalidKeyException ike) {
        if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[10], ike);
        throw ike;
      }
    } else {
      keyValue = keyToWrap.getEncoded();
    }
    // When a shorter form is needed, the longer buffer is zeroed before it is replaced;
    // unwrapAesBytes lengthens the value again on the way back.
    if (SymmetricKeyUtils.needsShortening(keyValue)) {
      byte[] smallerKeyValue = SymmetricKeyUtils.shorten(keyValue);
      Arrays.fill(keyValue, (byte)0);
      keyValue = smallerKeyValue;
    }

    byte[] kek = this.key.getEncoded();

    // The key-encrypting key bytes are converted to the internal character set only when
    // conversion is enabled and that key is in the strings[24] format.
    if ((CharsetConstants.isConversionRequired()) && 
      (this.key.getFormat().equals(strings[24]))) {
      kek = CharsetConstants.toInternalFormat(kek);
    }

    // Both AES wrapping and DES wrapping use mode 2. The algorithm argument is strings[5] for AES
    // and strings[25] for DES.
    byte[] result = SymmetricKeyUtils.wrapKey(2, strings[5], keyValue, kek);
    if (dbg != null) dbg.exit(Debug.TYPE_PUBLIC, dbgName, strings[10], result);
    return result;
  }

  private byte[] wrapDesKey(SecretKey keyToWrap) throws InvalidKeyException {
    if (dbg != null) dbg.entry(Debug.TYPE_PUBLIC, dbgName, strings[23], keyToWrap);
    byte[] result;

    // DES and DESede wrapping depend on a hardware capability check and fail with
    // InvalidKeyException when it is false.
    if (!HardwareCapabilities.getIsHCR77A1OrLaterPresent()) {
      InvalidKeyException ike = new InvalidKeyException(strings[15]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[23], ike);
      if (dbg != null) dbg.exit(Debug.TYPE_PUBLIC, dbgName, strings[23]);
      throw ike;
    }
    byte[] desKey = keyToWrap.getEncoded();

    byte[] kek = this.key.getEncoded();

    // Unlike the AES path, the DES key bytes are not extracted or shortened. They are only
    // converted to the internal character set when the wrapped key itself is in the strings[24]
    // format.
    if ((CharsetConstants.isConversionRequired()) && 
      (keyToWrap.getFormat().equals(strings[24]))) {
      desKey = CharsetConstants.toInternalFormat(desKey);
    }

    if ((CharsetConstants.isConversionRequired()) && 
      (this.key.getFormat().equals(strings[24]))) {
      kek = CharsetConstants.toInternalFormat(kek);
    }

    result = SymmetricKeyUtils.wrapKey(2, strings[25], desKey, kek);
    if (dbg != null) dbg.exit(Debug.TYPE_PUBLIC, dbgName, strings[23], result);
    return result;
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
    if (dbg != null) dbg.entry(Debug.TYPE_FINE, dbgName, strings[13], new Object[] {wrappedKey, wrappedKeyAlgorithm, Integer.valueOf(wrappedKeyType)});
    SecretKey key;

    if (wrappedKey == null) {
      NullPointerException npe = new NullPointerException(strings[19]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[13], npe);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[13]);
      throw npe;
    }

    // Only Cipher.SECRET_KEY is accepted; public and private key types are refused before the
    // state check.
    if (wrappedKeyType != Cipher.SECRET_KEY) {
      InvalidKeyException ike = new InvalidKeyException(strings[2]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[13], ike);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[13]);
      throw ike;
    }
    if (this.state != CipherState.UNWRAP) {
      IllegalStateException ise = new IllegalStateException(strings[29]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[13], ise);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[13]);
      throw ise;
    }
    // Algorithm names are matched without regard to case: strings[4] selects AES, strings[18]
    // selects DES, and strings[31], strings[26] or strings[7] select DESede.
    if (strings[4].equalsIgnoreCase(wrappedKeyAlgorithm)) {
      byte[] bytes = unwrapAesBytes(wrappedKey);
      try {
        key = new AESKey(strings[34], bytes);
        // For the CKDS type, the key built from the raw bytes is stored under the label, and the
        // key rebuilt from that entry is returned in its place.
        if (this.keyType == SymmetricKeyConstants.KeyType.CKDS)
          key = AESKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(key, this.label));
      }
      finally
      {
        // The raw key buffer is zeroed whether construction or storage succeeds or throws.
        Arrays.fill(bytes, (byte)0);
      }
    } else if (strings[18].equalsIgnoreCase(wrappedKeyAlgorithm)) {
      byte[] bytes = unwrapDesBytes(wrappedKey);
      try {
        key = new DESKey(strings[34], bytes);
        if (this.keyType == SymmetricKeyConstants.KeyType.CKDS)
          key = DESKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(key, this.label));
      }
      finally
      {
        Arrays.fill(bytes, (byte)0);
      }
    }
    else if ((strings[31].equalsIgnoreCase(wrappedKeyAlgorithm)) || 
      (strings[26].equalsIgnoreCase(wrappedKeyAlgorithm)) || 
      (strings[7].equalsIgnoreCase(wrappedKeyAlgorithm))) {
      // DESede keys use the same DES unwrap routine as single DES; only the key class differs.
      byte[] bytes = unwrapDesBytes(wrappedKey);
      try {
        key = new DESedeKey(strings[34], bytes);
        if (this.keyType == SymmetricKeyConstants.KeyType.CKDS)
          key = DESedeKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(key, this.label));
      }
      finally
      {
        Arrays.fill(bytes, (byte)0);
      }
    } else {
      // Any other algorithm name, including null, ends in InvalidKeyException.
      InvalidKeyException ike = new InvalidKeyException(strings[11]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[13], ike);
      if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[13]);
      throw ike;
    }

    if (dbg != null) dbg.exit(Debug.TYPE_FINE, dbgName, strings[13], key);
    return key;
  }

  private byte[] unwrapAesBytes(byte[] wrappedKey) {
    if (dbg != null) dbg.entry(Debug.TYPE_PUBLIC, dbgName, strings[8], wrappedKey);

    byte[] kek = this.key.getEncoded();

    if ((CharsetConstants.isConversionRequired()) && 
      (this.key.getFormat().equals(strings[24]))) {
      kek = CharsetConstants.toInternalFormat(kek);
    }

    // Inverse of the wrapAesKey call: same mode, algorithm argument strings[5] and key-encrypting
    // key conversion.
    byte[] bytes = SymmetricKeyUtils.unwrapKey(2, strings[5], wrappedKey, kek);

    // Restores a value shortened during wrapping and zeroes the short buffer before replacing it.
    if (SymmetricKeyUtils.needsLengthening(bytes)) {
      byte[] largerBytes = SymmetricKeyUtils.lengthen(bytes);
      Arrays.fill(bytes, (byte)0);
      bytes = largerBytes;
    }

    if (dbg != null) dbg.exit(Debug.TYPE_PUBLIC, dbgName, strings[8], bytes);
    return bytes;
  }

  private byte[] unwrapDesBytes(byte[] wrappedKey) throws InvalidKeyException {
    if (dbg != null) dbg.entry(Debug.TYPE_PUBLIC, dbgName, strings[20], wrappedKey);
    byte[] result;

    // Subject to the same hardware capability check as wrapDesKey; no length adjustment follows
    // the unwrap.
    if (!HardwareCapabilities.getIsHCR77A1OrLaterPresent()) {
      InvalidKeyException ike = new InvalidKeyException(strings[12]);
      if (dbg != null) dbg.exception(Debug.TYPE_PUBLIC, dbgName, strings[20], ike);
      if (dbg != null) dbg.exit(Debug.TYPE_PUBLIC, dbgName, strings[20]);
      throw ike;
    }
    byte[] kek = this.key.getEncoded();

    if ((CharsetConstants.isConversionRequired()) && 
      (this.key.getFormat().equals(strings[24]))) {
      kek = CharsetConstants.toInternalFormat(kek);
    }
    result = SymmetricKeyUtils.unwrapKey(2, strings[25], wrappedKey, kek);
    if (dbg != null) dbg.exit(Debug.TYPE_PUBLIC, dbgName, strings[20], result);
    return result;
  }
}
