/*
 * Protects raw byte tokens and whole keys under a password using password-based encryption. Each
 * seal call draws a fresh 8-byte salt and derives a PBE key from the stored password with 200000
 * iterations. It then encrypts through PBEWithMD5AndTripleDESCipher. Each unseal call rebuilds the
 * same key and decrypts using the salt and count stored beside the ciphertext. Byte tokens pass
 * straight through the cipher engine, while Key objects are serialized into a SealedObject through
 * a Cipher wrapper. A static initializer builds the string table that supplies the provider, debug
 * tracer, class name and messages.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * An instance holds one password for its lifetime, so sealing and unsealing round-trip only
 * through instances built with the same password characters.
 */
final class KeyProtector
{
  private static final int SALT_LEN = 20;
  private static final int DIGEST_LEN = 20;
  /**
   * Kept by reference, not copied, so the caller must not clear this array while the instance is
   * still in use.
   */
  private char[] password;
  private byte[] passwdBytes;
  private static Provider provider;
  private static Debug debug;
  private static String className;
  private static final String[] strings;
  
  /**
   * Rejects a null password with IllegalArgumentException, and the outer catch rethrows any other
   * throwable as it is.
   */
  KeyProtector(char[] password) { try { if (debug != null) { debug.entry(Debug.TYPE_PUBLIC, className, strings[5], password); } try { if (password == null) { if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[5], strings[8]);  throw new IllegalArgumentException(strings[8]); }  this.password = password; } catch (IllegalArgumentException e) { throw wrap(e); }  if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);  }
    
    catch (Throwable throwable) { throw sneakyThrow(throwable); }
     }
  
  /**
   * Zeroes passwdBytes, if it is set, when the object is collected, then drops the reference; the
   * password array is not touched here.
   */
  @Override
  protected void finalize() { try { try { if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);  } catch (IllegalArgumentException e) { throw wrap(e); }  try { if (this.passwdBytes != null) { Arrays.fill(this.passwdBytes, (byte)0); this.passwdBytes = null; }  } catch (IllegalArgumentException e) { throw wrap(e); }  if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);  }
    
    catch (Throwable throwable) { throw sneakyThrow(throwable); }
     }
  
  /**
   * Encrypts data under a new salt and returns the ciphertext together with the parameter spec,
   * which unsealToken needs to redo the key derivation.
   */
  SealedTokenForKeyProtector sealToken(byte[] data) throws Exception { PBEKey key; java.security.SecureRandom random; if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[7], data);  try {
        // If the named random algorithm is unavailable, the default SecureRandom is used instead.
        random = java.security.SecureRandom.getInstance(strings[2]);
      } catch (NoSuchAlgorithmException e)
      {
        if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[7], e);  random = new java.security.SecureRandom();
      } 

    // The salt is 8 bytes, not SALT_LEN; the salt and the fixed count of 200000 go into the token
    // so decryption can rebuild the same key.
    byte[] salt = new byte[8];
    random.nextBytes(salt);
    PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 200000);
    PBEKeySpec keySpec = new PBEKeySpec(this.password);
    key = new PBEKey(keySpec, strings[9]);
    Arrays.fill(keySpec.getPassword(), ' ');
    PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
    // Mode 1 is Cipher.ENCRYPT_MODE, and no SecureRandom is passed to the engine.
    cipher.engineInit(1, key, paramSpec, null);

    // The whole of data is encrypted in one call, so a null array fails here.
    byte[] encrypted = cipher.engineDoFinal(data, 0, data.length);
    SealedTokenForKeyProtector token = new SealedTokenForKeyProtector(encrypted, paramSpec);
    if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[7], token);  return token;
     }
  
  /**
   * Decrypts in mode 2 (DECRYPT_MODE) using the spec stored in the token. Any padding, block-size,
   * parameter, key or key-spec failure from the engine is reported as UnrecoverableKeyException
   * carrying the original message.
   */
  byte[] unsealToken(SealedTokenForKeyProtector token) throws UnrecoverableKeyException, NoSuchAlgorithmException { try { try { try { if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[1], token);  PBEParameterSpec paramSpec = token.getParameterSpec(); PBEKeySpec keySpec = new PBEKeySpec(this.password); PBEKey key = new PBEKey(keySpec, strings[9]); Arrays.fill(keySpec.getPassword(), ' '); PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher(); cipher.engineInit(2, key, paramSpec, null); byte[] data = cipher.engineDoFinal(token.getEncryptedData(), 0, token.getEncryptedData().length); if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[1], data);  return data; } catch (NoSuchPaddingException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (IllegalBlockSizeException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (InvalidParameterException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (InvalidAlgorithmParameterException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (InvalidKeyException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (InvalidKeySpecException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);  throw new UnrecoverableKeyException(e.getMessage()); }  } catch (BadPaddingException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);  throw new UnrecoverableKeyException(e.getMessage()); }  } catch (Throwable throwable) { throw sneakyThrow(throwable); }  }
  
  /**
   * Serializes key into a password-encrypted SealedObject. The engine is wrapped in
   * CipherForKeyProtector because the SealedObject constructor needs a Cipher, and the parameters
   * holding the salt are what unsealKey reads back.
   */
  SealedObject sealKey(Key key) throws Exception { if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[3], key);  java.security.SecureRandom random; try {
        random = java.security.SecureRandom.getInstance(strings[2]);
      } catch (NoSuchAlgorithmException e)
      {
        if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[3], e);
        
        random = new java.security.SecureRandom();
      } 
      
      // A fresh salt on each call means sealing the same key twice gives different output.
      byte[] salt = new byte[8];
      random.nextBytes(salt);
      PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 200000);
      
      PBEKeySpec keySpec = new PBEKeySpec(this.password);
      PBEKey pbeKey = new PBEKey(keySpec, strings[9]);
      Arrays.fill(keySpec.getPassword(), ' ');
      
      PBEWithMD5AndTripleDESCipher pbeCipher = new PBEWithMD5AndTripleDESCipher();
      
      Cipher cipher = new CipherForKeyProtector(pbeCipher, provider, strings[9]);
      // Initialisation must come before the SealedObject is constructed, because SealedObject
      // encrypts during construction.
      cipher.init(1, pbeKey, paramSpec);
      
      SealedObject sealedKey = new SealedObject(key, cipher);
      
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[3], sealedKey);  return sealedKey;
     }
  
  /**
   * Rebuilds the PBE key and reads the salt and iteration count from the sealed object's
   * parameters, refusing an object that has none. A plain SealedObject is first converted to
   * SealedObjectForKeyProtector. Deserialization, class-lookup and cipher failures become
   * UnrecoverableKeyException. A ClassCastException from the cast to Key is not caught and
   * propagates unchanged.
   */
  Key unsealKey(SealedObject sealedKey) throws NoSuchAlgorithmException, UnrecoverableKeyException { try { try { try { if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[12], sealedKey);  PBEKeySpec keySpec = new PBEKeySpec(this.password); PBEKey pbeKey = new PBEKey(keySpec, strings[9]); Arrays.fill(keySpec.getPassword(), ' '); SealedObjectForKeyProtector sealedObject = !(sealedKey instanceof SealedObjectForKeyProtector) ? new SealedObjectForKeyProtector(sealedKey) : (SealedObjectForKeyProtector)sealedKey; AlgorithmParameters parameters = sealedObject.getParameters(); if (parameters == null) { if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[11]);  throw new UnrecoverableKeyException(strings[11]); }  PBEWithMD5AndTripleDESCipher pbeCipher = new PBEWithMD5AndTripleDESCipher(); Cipher cipher = new CipherForKeyProtector(pbeCipher, provider, strings[9]); cipher.init(2, pbeKey, parameters); Key key = (Key)sealedObject.getObject(cipher); if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[12], key);  return key; } catch (IOException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (ClassNotFoundException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (InvalidKeyException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (InvalidKeySpecException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (NoSuchPaddingException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);  throw new UnrecoverableKeyException(e.getMessage()); }  } catch (IllegalBlockSizeException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (InvalidAlgorithmParameterException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);  throw new UnrecoverableKeyException(e.getMessage()); } catch (BadPaddingException e) { if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);  throw new UnrecoverableKeyException(e.getMessage()); }  } catch (Throwable throwable) { throw sneakyThrow(throwable); }  }
  
  /**
   * Returns its argument unchanged, so code that throws the result throws the original exception
   * type.
   */
  private static Exception wrap(Exception exception) { return exception; }
  
  // Rethrows any throwable without it having to be declared.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T { throw (T) throwable; }
  
  static
  {
    // Decodes the string table in two blocks, each XORed with its own key.
    String[] decodedStrings = new String[13];
    // chunkLength holds the first chunk's length. offset starts at -1 because the loop increments
    // it before each read, stepping over the length character that precedes every later chunk.
    int count = 0; String encoded = ""; int encodedLength = encoded.length(); char chunkLength = '\t'; int offset = -1; int key = 7; boolean lastBlock = false;
    while (true)
    {
      offset++;
      char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        // The mask cycles through seven values by position, so index 7 reuses the mask of index 0
        // and index 8 reuses that of index 1.
        switch (index % 7)
        {
        case 0: 
          mask = 69;
          break;
        case 1: 
          mask = 33;
          break;
        case 2: 
          mask = 49;
          break;
        case 3: 
          mask = 150;
          break;
        case 4: 
          mask = 136;
          break;
        case 5: 
          mask = 203;
          break;
        default: 
          mask = 196;
        }
        
        // Each character is XORed with key ^ mask; in the first block, index 0 uses 7 ^ 69 = 66.
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        
        index++;
      } while (index < chars.length);
      
      // count orders the table across both blocks, so strings[n] is the n-th decoded chunk;
      // interning lets equal strings share one instance.
      decodedStrings[(count++)] = new String(chars).intern();
      
      // After a chunk, offset points at the next length character, which is read as the following
      // chunk's length.
      if ((offset += chunkLength) < encodedLength)
      {
        chunkLength = encoded.charAt(offset);
        continue;
      }
      // When a block runs out the first time, decoding switches to the second block with its own
      // key and starting length; the second time, the loop ends.
      if (lastBlock) break;
      lastBlock = true;
      encoded = ""; encodedLength = encoded.length(); chunkLength = '\u001f'; offset = -1; key = 205;
    }
    
    // The table is published before the lookups below, which index into it.
    strings = decodedStrings;
    
    // Security.getProvider returns null when no provider of that name is installed, and this value
    // is passed to every CipherForKeyProtector.
    provider = Security.getProvider(strings[6]);
    // debug may be null, which is why each trace call is guarded by a null check.
    debug = Debug.getInstance(strings[0]);
    className = strings[10];
  }
}
