/*
 * Exposes an AESCipher through the JCE CipherSpi contract so a provider can hand it out as a
 * cipher implementation. When the class loads, a static initializer rebuilds two strings from an
 * XOR-masked table. Each new instance passes those strings to its own AESCipher. Apart from
 * engineGetBlockSize, each engine method forwards its arguments unchanged and returns the
 * delegate's result. Mode, padding, key, IV and parameter handling therefore all live in the
 * delegate. javax.crypto.Cipher calls one of the engineInit overloads before update, doFinal, wrap
 * or unwrap.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class AESECBPKCS5Padding
  extends CipherSpi
{
  /**
   * The delegate for all forwarded calls; set once when the instance is constructed.
   */
  private AESCipher cipher;
  /**
   * Constructor arguments shared by every instance; final and complete once class initialization
   * finishes.
   */
  private static final String[] cipherArgs;
  
  // Decodes the AESCipher constructor arguments from the encoded table.
  static
  {
    // One slot per constructor argument, pre-filled so an early loop exit leaves no null entries.
    String[] decoded = new String[2];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    // First chunk length is 12; after each chunk, the next length comes from the table character
    // that follows it.
    char chunkLength = '\f';
    // The increment at the top of the loop moves this to 0 before the first substring is taken.
    int position = -1;
    while (true)
    {
      position++;
      // With no table content, no chunk is unmasked and the filled array becomes cipherArgs.
      if (encoded.isEmpty()) { cipherArgs = decoded; break; }
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        // Seven masks cycle by index, so index 7 reuses case 0; each character is XORed with 29 ^
        // mask, for example 29 ^ 120 = 101 at index 0.
        switch (index % 7)
        {
        case 0:
          mask = 120;
          break;
        case 1:
          mask = 219;
          break;
        case 2:
          mask = 114;
          break;
        case 3:
          mask = 4;
          break;
        case 4:
          mask = 2;
          break;
        case 5:
          mask = 168;
          break;
        default:
          mask = 142;
          break;
        }
        chars[index] = (char)(chars[index] ^ (29 ^ mask));
        index++;
      } while (index < chars.length);
      // Fills slots in order; a third chunk would not fit the two-slot array.
      decoded[count++] = new String(chars).intern();
      // Example: the first chunk covers 0..11 and position becomes 12; if 12 is inside the table,
      // the character there is the next length, and that chunk starts at 13 after the loop-top
      // increment.
      if ((position += chunkLength) < encodedLength)
      {
        chunkLength = encoded.charAt(position);
        continue;
      }
      cipherArgs = decoded;
      break;
    }
  }
  
  public AESECBPKCS5Padding()
  {
    try
    {
      // Passes slot 1 first and slot 0 second.
      this.cipher = new AESCipher(cipherArgs[1], cipherArgs[0]);
    }
    catch (Exception e)
    {
      // Wraps any failure as an unchecked exception with the message only, so instantiating this
      // cipher fails.
      throw new RuntimeException(e.getMessage());
    }
  }
  
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    this.cipher.engineSetMode(mode);
  }
  
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    this.cipher.engineSetPadding(padding);
  }
  
  protected int engineGetBlockSize()
  {
    // Constant 16, the AES block size in bytes; not asked of the delegate.
    return 16;
  }
  
  protected int engineGetOutputSize(int inputLen)
  {
    return this.cipher.engineGetOutputSize(inputLen);
  }
  
  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }
  
  protected AlgorithmParameters engineGetParameters()
  {
    return this.cipher.engineGetParameters();
  }
  
  /**
   * Whichever init overload Cipher picks is forwarded as is; the delegate validates the key, spec
   * or parameters and the random source.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    this.cipher.engineInit(opmode, key, random);
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.cipher.engineInit(opmode, key, spec, random);
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.cipher.engineInit(opmode, key, params, random);
  }
  
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }
  
  /**
   * Output-buffer form: returns the delegate's count of bytes written from outputOffset onward.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected int engineGetKeySize(Key key)
  {
    return this.cipher.engineGetKeySize(key);
  }
  
  /**
   * Wrap and unwrap follow the same pass-through pattern, so any exception the delegate raises
   * reaches the caller unchanged.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    return this.cipher.engineWrap(key);
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    return this.cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }
}
