/*
 * Generates AES secret keys for a JCE provider, either as random bytes in software or through
 * native hardware calls. The engineInit overloads set shared instance state that engineGenerateKey
 * then reads: size, hardware mode, usage, label, wrapping key and random source. From that state
 * it picks one of three paths: software bytes from a SecureRandom, one hardware-made key via
 * generateKeyBytes, or a pair of wrapped tokens via buildKeyToken when the usage needs a
 * key-encrypting key. Hardware keys given a label are then stored through
 * SymmetricKeyUtils.storeInCkds and reloaded from that entry. A static initializer decodes the
 * table of names and messages that the debug calls and exception messages draw on.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.util.Arrays;

public final class AESKeyGenerator
    extends javax.crypto.KeyGeneratorSpi
{
  /**
   * Shared by all instances and may be null; every use below is guarded by a null check.
   */
  private static Debug debug;
  private static String debugTag;
  /**
   * Used only by the software path; hardware modes force it to null, and engineGenerateKey fills
   * it lazily when it is still null.
   */
  private java.security.SecureRandom random = null;
  private int     keySize = DEFAULT_KEY_SIZE;
  /**
   * Selects between hardware generation and software random bytes in engineGenerateKey.
   */
  private boolean usesHardwareKey = false;
  /**
   * True only for the two OPEX usages; it routes generation through buildKeyToken, which needs
   * keyEncryptingKey to be set.
   */
  private boolean useWrapKey = false;
  private SymmetricKeyConstants.KeyUsage keyUsage = null;
  /**
   * Cleared by generateKeyBytes on the accepted 8/2093 result, and reset to true by
   * engineGenerateKey right after it is read, so a cleared flag affects only the one key being
   * built.
   */
  private boolean keyCheckFlag = true;
  /**
   * Set only by hardware type 0; each generated key is then stored under label and reloaded from
   * that entry.
   */
  private boolean useLabel = false;
  private String  label = null;
  /**
   * Checked by validateKey; its encoding is handed to token generation in buildKeyToken.
   */
  private javax.crypto.SecretKey keyEncryptingKey = null;
  
  /**
   * Used when no size is given: engineInit(SecureRandom) restores it, and a spec key size of 0
   * maps to it.
   */
  private static final int DEFAULT_KEY_SIZE = 128;
  private static final SymmetricKeyConstants.KeyUsage
  defaultKeyUsage = SymmetricKeyConstants.KeyUsage.OP_DATA;
  
  // decoded once at class initialization
  private static final String[] strings;
  
  public
  AESKeyGenerator()
  {
    // Construction fails with SecurityException unless the provider authorizes this class.
    if (!com.ibm.crypto.hdwrCCA.provider.IBMJCECCA.isAuthorized
    (this.getClass()))
    {
      throw new java.lang.SecurityException (strings[3]);
    }
  }
  
  /**
   * Resets every field to the software defaults, discarding any hardware mode, label or wrapping
   * key from an earlier init, and keeps the caller's random, which may be null.
   */
  protected void
  engineInit
  (java.security.SecureRandom random)
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugTag, strings[39], random);
    }
    this.random  = random;
    keySize = DEFAULT_KEY_SIZE;
    this.usesHardwareKey = false;
    useWrapKey = false;
    keyUsage = null;
    keyCheckFlag = true;
    useLabel = false;
    label = null;
    keyEncryptingKey = null;
    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
    }
  }
  
  protected void
  engineInit
  (java.security.spec.AlgorithmParameterSpec spec,
      java.security.SecureRandom random)
          throws java.security.InvalidAlgorithmParameterException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugTag, strings[39], spec, random);
    }
    // Only the provider's own spec type is accepted; any other spec, including null, is rejected
    // before any field changes.
    if (!(spec instanceof CCAAlgorithmParameterSpec))
    {
      InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
          strings[18]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag,
            strings[39], e);
        debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
      }
      throw e;
    }
    CCAAlgorithmParameterSpec pSpec = (CCAAlgorithmParameterSpec)spec;
    int specifiedKeySize = pSpec.getKeySize();
    // A spec size of 0 means unset and becomes 128; other sizes are checked only after the mode
    // switch below.
    if (specifiedKeySize == 0)
    {
      specifiedKeySize = DEFAULT_KEY_SIZE;
    }
    SymmetricKeyConstants.KeyUsage specifiedKeyUsage =
        pSpec.getKeyUsage();
    if (specifiedKeyUsage == null)
    {
      specifiedKeyUsage = defaultKeyUsage;
    }
    byte specifiedHwType =
        pSpec.getHwType();
    byte tokenWrapMode =
        pSpec.getTokenWrappingMode();
    javax.crypto.SecretKey specifiedKeyEncryptingKey =
        pSpec.getKey2KeyEncryptingKey();
    // only token wrapping mode 10 is accepted
    if (tokenWrapMode != 10)
    {
      RuntimeException e = new RuntimeException(
          strings[15]);
      if (null != debug)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag,
            strings[39], e);
        debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
      }
      throw e;
    }
    // Hardware types 1 and 0 both select hardware generation and drop the random; type 0 also
    // turns on labelling, and every other value falls back to software generation with the
    // caller's random.
    switch (specifiedHwType)
    {
    case 1:
      this.random = null;
      keySize     = specifiedKeySize;
      this.usesHardwareKey = true;
      keyUsage     = specifiedKeyUsage;
      keyCheckFlag = true;
      useLabel = false;
      label    = null;
      // OP_DATA makes one key via generateKeyBytes; the two OPEX usages need a valid
      // key-encrypting key for the paired tokens; any other usage is rejected.
      switch (keyUsage)
      {
      case OP_DATA:
        useWrapKey = false;
        keyEncryptingKey = null;
        break;
      case OPEX_IMPORTER_EXPORTER:
      case OPEX_EXPORTER_IMPORTER:
        useWrapKey = true;
        keyEncryptingKey = validateKey(specifiedKeyEncryptingKey);
        break;
      default:
        InvalidParameterException e = new InvalidParameterException(
            strings[5]
                + keyUsage);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugTag,
              strings[39], e);
          debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
        }
        throw e;
      }
      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, debugTag, strings[39],
            strings[42]);
      }
      break;
    case 0:
      this.random = null;
      keySize     = specifiedKeySize;
      this.usesHardwareKey = true;
      keyUsage     = specifiedKeyUsage;
      keyCheckFlag = true;
      useLabel = true;
      // The label may be null or empty; it is passed unchanged to storeInCkds at generation time,
      // and the debug text below only adds it when non-empty.
      label    = pSpec.getLabel();
      switch (keyUsage)
      {
      case OP_DATA:
        useWrapKey = false;
        keyEncryptingKey = null;
        break;
      case OPEX_IMPORTER_EXPORTER:
      case OPEX_EXPORTER_IMPORTER:
        useWrapKey = true;
        keyEncryptingKey = validateKey(specifiedKeyEncryptingKey);
        break;
      default:
        InvalidParameterException e = new InvalidParameterException(
            strings[5]
                + keyUsage);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugTag,
              strings[39], e);
          debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
        }
        throw e;
      }
      if (debug != null)
      {
        String labelStr = strings[19];
        if (null != label && !"".equals(label))
        {
          labelStr = strings[25] + label;
        }
        debug.text(Debug.TYPE_PUBLIC, debugTag, strings[39],
            strings[51] + labelStr);
      }
      break;
    default:
      this.random = random;
      keySize     = specifiedKeySize;
      this.usesHardwareKey = false;
      useWrapKey           = false;
      keyUsage             = null;
      keyCheckFlag         = true;
      useLabel             = false;
      label                = null;
      keyEncryptingKey     = null;
      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, debugTag, strings[39],
            strings[28]);
      }
    }
    // Only 128, 192 and 256 bits pass; for example, a spec size of 0 was already turned into 128
    // above and passes.
    switch(keySize)
    {
    case 128:
    case 192:
    case 256:
      break;
    default:
      InvalidParameterException e = new InvalidParameterException(strings[53]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[39], e);
        debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
      }
      throw e;
    }
    // The check reads the parameter, not the field, because the field was set to null above for
    // hardware types; any non-null caller random is refused in a hardware mode.
    if (null != random && usesHardwareKey)
    {
      InvalidAlgorithmParameterException e =
          new InvalidAlgorithmParameterException(strings[11]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[39], e);
        debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
      }
      throw e;
    }
    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
    }
  }
  
  /**
   * Checks the size first, then resets all state through engineInit(SecureRandom), and only
   * afterwards stores the size; storing it before the reset would put it back to 128.
   */
  protected void
  engineInit
  (int keySize, java.security.SecureRandom random)
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugTag, strings[39], keySize, random);
    }
    switch(keySize)
    {
    case 128:
    case 192:
    case 256:
      break;
    default:
      InvalidParameterException e = new InvalidParameterException(
          strings[4]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[39], e);
        debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
      }
      throw e;
    }
    engineInit(random);
    this.keySize = keySize;
    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugTag, strings[39]);
    }
  }
  
  /**
   * Checks that the caller supplied a usable AESKey as wrapping key and
   * returns it.
   *
   * @param wrappingKey
   * @return the given wrappingKey
   */
  private static final javax.crypto.SecretKey
  validateKey
  (javax.crypto.SecretKey wrappingKey)
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[8], wrappingKey);
    }
    if (wrappingKey == null)
    {
      InvalidParameterException e = new InvalidParameterException(
          strings[59]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[8], e);
        debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[8]);
      }
      throw e;
    }
    // Only provider AESKey objects can serve as the key-encrypting key.
    if (wrappingKey instanceof AESKey == false)
    {
      InvalidParameterException e = new InvalidParameterException(
          strings[16]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[8], e);
        debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[8]);
      }
      throw e;
    }
    // A key whose format matches this entry, compared case-insensitively, is refused.
    if (wrappingKey.getFormat().equalsIgnoreCase(strings[55]))
    {
      InvalidParameterException e = new InvalidParameterException(
          strings[43]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[8], e);
        debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[8]);
      }
      throw e;
    }
    if (debug != null)
    {
      debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[8], wrappingKey);
    }
    // The caller's own reference is returned unchanged.
    return wrappingKey;
  }
  
  /**
   * Generates an AES key, either in hardware or from random bytes in software.
   *
   * @return SecretKey
   */
  @Override
  protected javax.crypto.SecretKey
  engineGenerateKey()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugTag, strings[36]);
    }
    AESKey aesKey = null;
    if (this.usesHardwareKey)
    {
      if (useWrapKey)
      {
        // Builds the paired tokens from keySize, keyUsage and keyEncryptingKey; the AESKey is made
        // from both tokens.
        KeyBlob keyBlob = buildKeyToken();
        byte[] token = keyBlob.getToken();
        byte[] pairedToken = keyBlob.getPairedToken();
        try
        {
          aesKey = new AESKey(strings[62],
              token,
              pairedToken);
        }
        catch (java.security.InvalidKeyException e)
        {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[36], e);
            debug.exit(Debug.TYPE_FINE, debugTag, strings[36]);
          }
          throw new RuntimeException(strings[6] + e.getMessage(), e);
        }
        finally
        {
          // Both token arrays are zero-filled whether or not the AESKey constructor succeeds.
          Arrays.fill(token, (byte)0);
          Arrays.fill(pairedToken, (byte)0);
        }
        if (useLabel)
        {
          try
          {
            // The stored entry replaces the token-based key; the paired external token is read
            // from the first key and passed with the stored entry to fromCkdsEntry.
            aesKey =
                AESKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(aesKey, label),
                    aesKey.getPairedExternalToken());
          }
          catch (java.security.InvalidKeyException e)
          {
            if (debug != null)
            {
              debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[36], e);
              debug.exit(Debug.TYPE_FINE, debugTag, strings[36]);
            }
            throw new RuntimeException(strings[52] + e.getMessage(), e);
          }
        }
      }
      else
      {
        // Must run before keyCheckFlag is read, since generateKeyBytes may clear that flag for
        // this key.
        byte[] aesKeyBytes = generateKeyBytes();
        boolean keyCheck = keyCheckFlag;
        // Restored at once so the next key starts with checking on.
        keyCheckFlag = true;
        try
        {
          aesKey = new AESKey
              (strings[62],
                  aesKeyBytes);
          aesKey.setKeyCheck
          (keyCheck);
        }
        catch (java.security.InvalidKeyException e)
        {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[36], e);
            debug.exit(Debug.TYPE_FINE, debugTag, strings[36]);
          }
          throw new RuntimeException(strings[22] + e.getMessage(), e);
        }
        finally
        {
          Arrays.fill(aesKeyBytes, (byte)0);
        }
        if (useLabel)
        {
          try
          {
            aesKey =
                AESKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(aesKey, label));
          }
          catch (Exception e)
          {
            if (debug != null)
            {
              debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[36], e);
              debug.exit(Debug.TYPE_FINE, debugTag, strings[36]);
            }
            throw new RuntimeException(strings[12]
                                                + label
                                                + strings[48]
                                                         + e.getMessage(), e);
          }
        }
      }
    }
    else
    {
      // A missing random is created once and kept in the field, so later calls reuse it; if the
      // named algorithm or provider is unavailable, the default SecureRandom is used instead.
      if (null == random)
      {
        try
        {
          random = java.security.SecureRandom.getInstance(strings[47],
              strings[35]);
        }
        catch (java.security.NoSuchAlgorithmException
            | java.security.NoSuchProviderException e)
        {
          if (null != debug)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugTag,
                strings[36], e);
          }
          random = new java.security.SecureRandom();
        }
      }
      // keySize is in bits: 128 gives 16 bytes, 192 gives 24 and 256 gives 32.
      byte[] pseudoRandomBytes = new byte[keySize / 8];
      random.nextBytes(pseudoRandomBytes);
      try
      {
        aesKey = new AESKey(pseudoRandomBytes);
      }
      catch (java.security.InvalidKeyException e)
      {
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[36], e);
          debug.exit(Debug.TYPE_FINE, debugTag, strings[36]);
        }
        throw new RuntimeException(e.getMessage());
      }
      finally
      {
        // The raw key bytes are zero-filled even when AESKey construction throws.
        Arrays.fill(pseudoRandomBytes, (byte)0);
      }
    }
    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugTag, strings[36], aesKey);
    }
    return aesKey;
  }
  
  /**
   * Calls the native key generator once for a single key of the current keySize and returns the
   * first output buffer; a non-zero return code is fatal unless it is the accepted 8/2093 case,
   * which also clears keyCheckFlag.
   */
  private byte[]
      generateKeyBytes()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugTag, strings[58]);
    }
    BASE64Encoder b64enc = null;
    if (null != debug)
    {
      // The encoder exists only when debugging, matching the guarded blocks that use it.
      b64enc = new BASE64Encoder();
    }
    HIKM hikm = new HIKM();
    hikmNativeInteger ret_code = new hikmNativeInteger(0), reason_code = new hikmNativeInteger(
        0), exit_data_length = new hikmNativeInteger(0);
    // exit_data is empty and both kek ids are 64 zero bytes.
    byte[] exit_data = new byte[0], kek_id1 = new byte[64], kek_id2 =
        new byte[64];
    byte[] key_form = CharsetConstants.toBytes(strings[54]);
    byte[] key_length = null;
    // The length parameter follows keySize; any size other than 256 or 192 takes the third entry,
    // which covers 128 since init allows only these three sizes.
    if (keySize == 256)
    {
      key_length =
          CharsetConstants.toBytes(strings[20]);
    }
    else if (keySize == 192)
    {
      key_length =
          CharsetConstants.toBytes(strings[41]);
    }
    else
    {
      key_length =
          CharsetConstants.toBytes(strings[1]);
    }
    byte[] key_type1 =
        CharsetConstants.toBytes(strings[21]);
    // The second key type is left as eight zero bytes.
    byte[] key_type2 = new byte[8];
    // Both output buffers start as 64 zero bytes; clone gives the second one its own storage, so
    // the two are filled separately.
    byte[] generated_key_id1 = new byte[64], generated_key_id2 =
        generated_key_id1.clone();
    if (null != debug)
    {
      String exit_data_b64 = b64enc.encodeBuffer(exit_data);
      String kek_id1_b64 = b64enc.encodeBuffer(kek_id1);
      String kek_id2_b64 = b64enc.encodeBuffer(kek_id2);
      String key_form_b64 =
          b64enc.encodeBuffer(key_form);
      String key_length_b64 =
          b64enc.encodeBuffer(key_length);
      String key_type1_b64 =
          b64enc.encodeBuffer(key_type1);
      String key_type2_b64 = b64enc.encodeBuffer(key_type2);
      String generated_key_id1_b64 = b64enc.encodeBuffer(generated_key_id1);
      String generated_key_id2_b64 = b64enc.encodeBuffer(generated_key_id2);
      StringBuilder sb = new StringBuilder();
      sb.append(strings[27])
      .append(exit_data_length.getValue())
      .append(strings[40])
      .append(exit_data_b64)
      .append(strings[7])
      .append(kek_id1_b64)
      .append(strings[31])
      .append(kek_id2_b64)
      .append(strings[26])
      .append(key_form_b64)
      .append(strings[45])
      .append(key_length_b64)
      .append(strings[60])
      .append(key_type1_b64)
      .append(strings[61])
      .append(key_type2_b64)
      .append(strings[0])
      .append(generated_key_id1_b64)
      .append(strings[2])
      .append(generated_key_id2_b64)
      .append("\n");
      debug.text(Debug.TYPE_FINEST, debugTag, strings[58],
          sb.toString());
    }
    try
    {
      // The native call writes return and reason codes into the holder objects and fills the
      // output buffers in place.
      hikm.CSNBKGNJ
      (ret_code, reason_code, exit_data_length, exit_data,
          key_form, key_length, key_type1, key_type2,
          kek_id1, kek_id2,
          generated_key_id1, generated_key_id2);
    }
    catch (IllegalArgumentException e)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[58], e);
        debug.exit(Debug.TYPE_FINE, debugTag, strings[58]);
      }
      throw new RuntimeException(strings[14] + e);
    }
    if (debug != null)
    {
      debug.text(Debug.TYPE_FINE, debugTag, strings[58],
          strings[46]
              + ret_code.getValue()
              + strings[10]
                  + reason_code.getValue());
    }
    if (null != debug)
    {
      String exit_data_b64 = b64enc.encodeBuffer(exit_data);
      String kek_id1_b64 = b64enc.encodeBuffer(kek_id1);
      String kek_id2_b64 = b64enc.encodeBuffer(kek_id2);
      String generated_key_id1_b64 = b64enc.encodeBuffer(generated_key_id1);
      String generated_key_id2_b64 = b64enc.encodeBuffer(generated_key_id2);
      String message =
          strings[34] +
          ret_code.getValue() + strings[56] + reason_code.getValue() +
          strings[24] + exit_data_length.getValue() +
          strings[40] + exit_data_b64 +
          strings[7] + kek_id1_b64 +
          strings[31] + kek_id2_b64 +
          strings[0] + generated_key_id1_b64 +
          strings[2] + generated_key_id2_b64 + "\n";
      debug.text(Debug.TYPE_FINEST, debugTag, strings[58], message);
    }
    // Any return code other than 0 ends in an exception unless it is exactly 8 with reason 2093
    // and the first buffer is not all zero; for example, 8/2093 with a zero buffer still throws.
    if (ret_code.getValue() != 0)
    {
      // 8/2093 with a non-zero key is accepted, with the key check flag cleared
      if (ret_code.getValue() == 8 && reason_code.getValue() == 2093
          && !isAllZero(generated_key_id1))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, debugTag, strings[58],
              strings[44]
                  + ret_code.getValue()
                  + strings[37]
                      + reason_code.getValue());
        }
        keyCheckFlag = false;
      }
      else
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, debugTag, strings[58],
              strings[30]
                  + ret_code.getValue()
                  + strings[37]
                      + reason_code.getValue());
          debug.exit(Debug.TYPE_FINE, debugTag, strings[58]);
        }
        throw new JCECCARuntimeException
        (1,
            strings[50], strings[49]
                + ret_code.getValue() + strings[23] + reason_code.getValue(),
                ret_code.getValue(),reason_code.getValue()
                );
      }
    }
    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugTag, strings[58], generated_key_id1);
    }
    // Only the first buffer is returned; generated_key_id2 is read here only for logging.
    return generated_key_id1;
  }
  
  /**
   * Produces the paired key tokens for the OPEX usages; it is only called when useWrapKey is set,
   * so keyEncryptingKey has already passed validateKey.
   */
  private final KeyBlob buildKeyToken()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[9]);
    }
    // Fails with UnsupportedOperationException when the hardware capability check reports false.
    if (!HardwareCapabilities.getIsHCR7790OrLaterPresent())
    {
      UnsupportedOperationException e = new UnsupportedOperationException
          (
              strings[57]
                  );
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[9], e);
        debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[9]);
      }
      throw e;
    }
    KeyBlob keyBlob = null;
    String keyUsage1 = null, keyUsage2 = null;
    // The two usage entries swap places between the two OPEX orders; the default arm also covers
    // OP_DATA, though only OPEX usages reach here.
    switch (keyUsage)
    {
    case OPEX_EXPORTER_IMPORTER:
      keyUsage1 = strings[38];
      keyUsage2 = strings[33];
      break;
    default:
      // OPEX_IMPORTER_EXPORTER || OP_DATA
      keyUsage1 = strings[33];
      keyUsage2 = strings[38];
    }
    // The key-encrypting key's encoding is converted to the internal character format only when
    // conversion is required and its format matches the given entry; otherwise the raw encoding is
    // passed.
    keyBlob = SymmetricKeyUtils.generateKeyTokens
    (
        2,
        strings[13],
        keySize,
        keyUsage1,
        keyUsage2,
        null,
        CharsetConstants.isConversionRequired()
        && keyEncryptingKey.getFormat().equals(strings[32]) ?
        CharsetConstants.toInternalFormat(keyEncryptingKey.getEncoded())
        :
          keyEncryptingKey.getEncoded()
    );
    if (debug != null)
    {
      debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[9], keyBlob);
    }
    return keyBlob;
  }
  
  /**
   * Returns true only when every byte is 0, stopping at the first non-zero byte; an empty array
   * counts as all zero.
   */
  private static final boolean isAllZero(byte[] in)
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugTag, strings[17], in);
    }
    for (int i = 0; i < in.length; i++)
    {
      if (in[i] == 0)
      {
        continue;
      }
      if (debug != null)
      {
        debug.exit(Debug.TYPE_FINE, debugTag, strings[17], false);
      }
      return false;
    }
    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugTag, strings[17], true);
    }
    return true;
  }
  /**
   * Fills the 64-entry table by XOR-decoding character runs from two sources in turn, each with
   * its own seed and first run length, then sets debug and debugTag from it; every other member
   * reads strings, so this must complete first.
   */
  static
  {
    // Every slot starts as an empty string, so slots never filled are not null.
    String[] decoded = new String[64];
    Arrays.fill(decoded, "");
    int count = 0;
    String source = "";
    int sourceLength = "".length();
    char partLength = '\u0012';
    int position = -1;
    int seed = 150;
    boolean lastSource = false;
    for (;;)
    {
      position++;
      if (source.isEmpty()) break;
      // Each run is partLength characters starting at position; the character right after it gives
      // the next run's length.
      String part = source.substring(position, position + partLength);
      char[] chars = part.toCharArray();
      int index = 0;
      // the first character is decoded before the length is checked
      do
      {
        int keyshift;
        switch (index % 7)
        {
        case 0:
          keyshift = 0xb8;
          break;
        case 1:
          keyshift = 0xa1;
          break;
        case 2:
          keyshift = 0x9e;
          break;
        case 3:
          keyshift = 0xb9;
          break;
        case 4:
          keyshift = 0xc5;
          break;
        case 5:
          keyshift = 0x92;
          break;
        default:
          keyshift = 0x28;
          break;
        }
        // Each character is XORed with the seed combined with one of seven shift values chosen by
        // index % 7; for example, character 9 uses the value for 9 % 7 = 2.
        chars[index] = (char)(chars[index] ^ (seed ^ keyshift));
        index++;
      }
      while (index < chars.length);
      // Decoded entries are interned and stored in order, so a table index equals the decode
      // order.
      decoded[count++] = new String(chars).intern();
      // Moves past the run; if characters remain, the next one is read as a length and position
      // rests on it, and the increment at the loop top steps over it.
      if ((position += partLength) < sourceLength)
      {
        partLength = source.charAt(position);
        continue;
      }
      // After the second source ends the loop stops; otherwise it switches to the second source
      // with seed 243 and a first run length of 9.
      if (lastSource)
      {
        break;
      }
      source = "";
      sourceLength = "".length();
      partLength = '\t';
      position = -1;
      seed = 243;
      lastSource = true;
    }
    strings = decoded;
    // Assigned last because it needs the decoded table.
    debug = Debug.getInstance(strings[29]);
    debugTag = strings[63];
  }
}
