/*
 * Derives a secret key from a password, salt and iteration count by repeated message digesting,
 * and exposes the result as a SecretKey. The constructor checks and copies the password, picks the
 * derivation by the spec's function name, and throws if no key bytes come back. deriveDigestKey
 * hashes password then salt once, rehashes the digest for the remaining iterations and truncates
 * to the requested length. getEncoded writes key, salt, count, length and function name as
 * consecutive DER values, and equals and hashCode work from those same fields.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey implements SecretKey {
   /**
    * Derived key bytes; zeroed and dropped by finalize, and cloned by getEncodedKey so callers
    * cannot change them.
    */
   private byte[] key;
   /**
    * Password as one byte per character; it only feeds deriveDigestKey and is zeroed in finalize.
    */
   private byte[] pwd;
   private byte[] salt;
   private int iCount;
   private int keyLen;
   private String encrFunction;
   private String algorithm;
   /**
    * Name of the preferred digest provider, looked up with Security.getProvider before each
    * derivation.
    */
   private String IBM_PROVIDER;
   static final long serialVersionUID = 463050993315590179L;
   private static Debug debug;
   private static String className;
   private static final String[] strings;

   // Strings are stored as two packed, XOR-encoded blocks of length-prefixed chunks.
   static {
      // All 23 slots start non-null so any index the two blocks do not reach still holds a String.
      String[] decoded = new String[23];
      java.util.Arrays.fill(decoded, "");
      int count = unpack("", 3, 85, decoded, 0);
      // The second block writes from the index where the first stopped, so both share one array
      // without overlap.
      unpack("", 6, 197, decoded, count);
      strings = decoded;

      debug = Debug.getInstance(strings[13]);
      className = strings[6];
   }

   /**
    * The first chunk's length is given by firstLength; after it, the char at the next position
    * gives the following chunk's length. For example, with firstLength 3, chunk one is positions 0
    * to 2, the char at 3 holds n, and chunk two is positions 4 to 3+n. Returns the next free index
    * in out.
    */
   private static int unpack(String packed, int firstLength, int key, String[] out, int index) {
      if (packed.isEmpty()) return index;
      int length = packed.length();
      int chunkLength = firstLength;
      int pos = -1;

      do {
         pos++;
         out[index++] = decode(packed.substring(pos, pos + chunkLength), key);
         pos += chunkLength;
         if (pos < length) {
            chunkLength = packed.charAt(pos);
         }
      } while (pos < length);

      return index;
   }

   /**
    * Each char is XORed with key ^ mask, where mask cycles through seven constants by position, so
    * equal chars at different positions decode differently.
    */
   private static String decode(String chunk, int key) {
      char[] chars = chunk.toCharArray();
      int i = 0;

      do {
         int mask;
         switch (i % 7) {
         case 0:
            mask = 249;
            break;
         case 1:
            mask = 32;
            break;
         case 2:
            mask = 82;
            break;
         case 3:
            mask = 107;
            break;
         case 4:
            mask = 181;
            break;
         case 5:
            mask = 204;
            break;
         default:
            mask = 179;
         }

         chars[i] = (char) (chars[i] ^ (key ^ mask));
         i++;
      } while (i < chars.length);

      // Interning lets equal decoded strings share one instance.
      return new String(chars).intern();
   }

   public PKCS5DerivedKey(PKCS5DerivedKeySpec keySpec) throws InvalidKeySpecException {
      this.IBM_PROVIDER = strings[9];
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[16], keySpec);
      }

      char[] password = keySpec.getPassword();

      // Only printable ASCII, space through tilde, is accepted; anything else rejects the whole
      // spec before any bytes are stored.
      for(int i = 0; i < password.length; ++i) {
         if (password[i] < ' ' || password[i] > '~') {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[20]);
            }

            throw new InvalidKeySpecException(strings[20]);
         }
      }

      this.pwd = new byte[password.length];

      for(int i = 0; i < password.length; ++i) {
         // Every accepted char is already below 128, so the mask keeps its value and each char
         // fits in one byte.
         this.pwd[i] = (byte)(password[i] & 127);
      }

      Arrays.fill(password, ' ');
      this.salt = keySpec.getSalt();
      this.iCount = keySpec.getIterationCount();
      this.keyLen = keySpec.getKeyLength();
      this.encrFunction = keySpec.getEncryptionFunction();
      this.algorithm = null;
      // Three function names lead to digest derivation; any other name yields null and therefore
      // the exception below.
      if (!this.encrFunction.equals(strings[18]) && !this.encrFunction.equals(strings[0])) {
         if (this.encrFunction.equals(strings[11])) {
            this.key = this.deriveDigestKey();
         } else {
            this.key = this.noKeyMaterial();
         }
      } else {
         this.key = this.deriveDigestKey();
      }

      // A null key means either an unsupported function or no MessageDigest could be obtained.
      if (this.key == null) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[12]);
         }

         throw new InvalidKeySpecException(strings[12]);
      } else {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[16]);
         }

      }
   }

   /**
    * The input is the password bytes followed by the salt, for example 8 plus 16 bytes giving a
    * 24-byte input.
    */
   private byte[] deriveDigestKey() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
      }

      byte[] input = new byte[this.pwd.length + this.salt.length];
      System.arraycopy(this.pwd, 0, input, 0, this.pwd.length);
      System.arraycopy(this.salt, 0, input, this.pwd.length, this.salt.length);
      MessageDigest md = null;

      try {
         // If the preferred provider is not registered, a second named provider is tried; if
         // either lookup throws, the default provider lookup is tried, and if that also fails null
         // is returned.
         if (Security.getProvider(this.IBM_PROVIDER) == null) {
            md = MessageDigest.getInstance(this.encrFunction, strings[3]);
         } else {
            md = MessageDigest.getInstance(this.encrFunction, this.IBM_PROVIDER);
         }
      } catch (Exception e) {
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[19], e);
         }

         try {
            md = MessageDigest.getInstance(this.encrFunction);
         } catch (Exception fallbackError) {
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, strings[19], e);
               debug.exit(Debug.TYPE_PUBLIC, className, strings[7], (Object)null);
            }

            return null;
         }
      }

      md.update(input);
      byte[] digest = md.digest();

      // The first digest counts as one iteration, so iCount 1 gives a single digest and iCount 3
      // digests the result twice more.
      for(int i = 1; i < this.iCount; ++i) {
         md.update(digest);
         digest = md.digest();
      }

      Arrays.fill(input, (byte) 0);
      byte[] derived = new byte[this.keyLen];

      // keyLen must not exceed the digest length, or arraycopy throws IndexOutOfBoundsException; a
      // shorter keyLen keeps only the leading bytes.
      System.arraycopy(digest, 0, derived, 0, this.keyLen);
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[2], derived);
      }

      return derived;
   }

   private byte[] noKeyMaterial() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[10], (Object)null);
      }

      return null;
   }

   /**
    * Clears key and password bytes when the object is collected; the null checks let a second run
    * pass harmlessly.
    */
   @Override
   protected void finalize() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[22]);
      }

      if (this.key != null) {
         Arrays.fill(this.key, (byte) 0);
         this.key = null;
      }

      if (this.pwd != null) {
         Arrays.fill(this.pwd, (byte) 0);
         this.pwd = null;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[22]);
      }

   }

   /**
    * The values are written one after another with no enclosing sequence; an IOException from any
    * of them returns null instead of a partial encoding.
    */
   public byte[] getEncoded() {
      DerOutputStream stream = new DerOutputStream();
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
      }

      try {
         stream.putOctetString(this.key);
         stream.putOctetString(this.salt);
         stream.putInteger(BigInteger.valueOf((long)this.iCount));
         stream.putInteger(BigInteger.valueOf((long)this.keyLen));
         stream.putPrintableString(this.encrFunction);
      } catch (IOException e) {
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[5], e);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5], (Object)null);
         }

         return null;
      }

      byte[] encoded = stream.toByteArray();
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[5], encoded);
      }

      return encoded;
   }

   /**
    * Always returns null; the algorithm field is never consulted.
    */
   public String getAlgorithm() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[15], (Object)null);
      }

      return null;
   }

   public String getEncryptionFunction() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[8], new String(this.encrFunction));
      }

      // A fresh String is returned on every call rather than the stored reference.
      return new String(this.encrFunction);
   }

   public byte[] getEncodedKey() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[4], this.key.clone());
      }

      return this.key.clone();
   }

   public String getFormat() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[1], strings[14]);
      }

      return strings[14];
   }

   /**
    * Key and salt bytes are summed with weight equal to their index, starting at index 1, so byte
    * 0 does not count; for example bytes 5 and -3 at indexes 1 and 2 add 5 - 6 = -1. Count, length
    * and the lowercased function hash are XORed in afterwards.
    */
   public int hashCode() {
      int hash = 0;
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
      }

      for(int i = 1; i < this.key.length; ++i) {
         hash += i * this.key[i];
      }

      for(int j = 1; j < this.salt.length; ++j) {
         hash += j * this.salt[j];
      }

      hash ^= this.iCount;
      hash ^= this.keyLen;
      hash ^= this.getEncryptionFunction().toLowerCase().hashCode();
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[17], hash);
      }

      return hash;
   }

   public boolean equals(Object o) {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[21], o);
      }

      if (o == this) {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[21], true);
         }

         return true;
      } else if (!(o instanceof SecretKey)) {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[21], false);
         }

         return false;
      } else {
         // Any SecretKey whose getEncoded bytes match counts as equal, whatever its class.
         SecretKey other = (SecretKey)o;
         byte[] otherEncoded = other.getEncoded();
         boolean equal = Arrays.equals(this.getEncoded(), otherEncoded);
         if (otherEncoded != null) {
            // The other key's encoding is wiped once compared so its copy of the key bytes does
            // not linger.
            Arrays.fill(otherEncoded, (byte) 0);
         }
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[21], equal);
         }

         return equal;
      }
   }
}
