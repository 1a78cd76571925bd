package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD2KeyGenerator
    extends KeyGeneratorSpi
{
  private SecureRandom random = null;
  private int keySize = 16;    
  private static final String[] strings;
  private static String debugName;
  private static Debug debug;

  public HmacMD2KeyGenerator()
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[5]);
    IBMJCECCA.ensureInitialized();
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[5]);
  }

  @Override
  protected void engineInit(SecureRandom secureRandom)
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugName, strings[6], secureRandom);
      debug.exit(Debug.TYPE_FINE, debugName, strings[6]);
    }
    this.random = secureRandom;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec spec, java.security.SecureRandom secureRandom)
    throws InvalidAlgorithmParameterException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugName, strings[6], spec, secureRandom);
      debug.text(Debug.TYPE_PUBLIC, debugName, strings[6], strings[4]);
    }
    throw new InvalidAlgorithmParameterException(strings[4]);
  }

  @Override
  protected void engineInit(int keySizeBits, SecureRandom secureRandom)
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[6], new Integer(keySizeBits), secureRandom);
    this.keySize = ((keySizeBits + 7) / 8);
    engineInit(secureRandom);
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[6]);
  }

  @Override
  protected SecretKey engineGenerateKey()
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, strings[2]);
    if (this.random == null)
      try {
        this.random = SecureRandom.getInstance(strings[1]);
      }
      catch (NoSuchAlgorithmException e)
      {
        if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugName, strings[2], e);
        this.random = new SecureRandom();
      }
    byte[] keyBytes = new byte[this.keySize];
    this.random.nextBytes(keyBytes);
    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, strings[0]);

    if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, strings[2], keySpec);
    return keySpec;
  }

  static
  {
    // Decodes the string table from two encoded blobs; each part is XOR-ed with a per-blob key and a rotating mask.
    String[] decoded = new String[8];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String blob = "";
    int blobLength = blob.length();
    char partLength = '\u0007';
    int pos = -1;
    int blobKey = 100;
    boolean lastBlob = false;
    while (true)
    {
      pos++;
      if (!blob.isEmpty())
      {
      char[] chars = blob.substring(pos, pos + partLength).toCharArray();
      int length = chars.length;
      int index = 0;
      do
      {
        int mask;
        switch (index % 7)
        {
        case 0:
          mask = 155; break;
        case 1:
          mask = 142; break;
        case 2:
          mask = 13; break;
        case 3:
          mask = 46; break;
        case 4:
          mask = 70; break;
        case 5:
          mask = 40; break;
        default:
          mask = 106;
        }
        chars[index] = (char) (chars[index] ^ (blobKey ^ mask));
        index++;
      } while (index < length);
      decoded[count++] = new String(chars).intern();
      }
      if ((pos += partLength) < blobLength)
      {
        partLength = blob.charAt(pos);
        continue;
      }
      if (lastBlob)
        break;
      blob = "";
      blobLength = blob.length();
      partLength = '\n';
      pos = -1;
      blobKey = 79;
      lastBlob = true;
    }
    strings = decoded;
    debug = Debug.getInstance(strings[3]);
    debugName = strings[7];
  }
}
