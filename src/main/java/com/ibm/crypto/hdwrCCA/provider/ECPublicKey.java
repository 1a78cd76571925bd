/*
 * Models an elliptic-curve public key as an X.509 key that also carries a token built by
 * KeyPairUtils. There are three ways to build one: from encoded key bytes, which are decoded
 * through parseKeyBits; from a point and curve parameters, which are encoded into algid and key;
 * or from an existing token plus point and parameters. The first two accept only curves that
 * ECNamedCurve can name, and they derive the token from the finished key. Each method traces
 * entry, exit and exceptions through the shared static debug whenever it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

public final class ECPublicKey extends X509Key implements
        java.security.interfaces.ECPublicKey, ECKey, Serializable {

   /**
    * Fixed serial version, so serialized forms stay compatible while the class shape is kept.
    */
   static final long serialVersionUID = 2528368728672251115L;

   /**
    * Curve domain parameters, set by the point constructors or by parseKeyBits from the algid
    * parameters.
    */
   private ECParameterSpec parameterSpec;
   /**
    * Public point, kept in step with the inherited key bytes, which hold its encoded form.
    */
   private ECPoint w;
   /**
    * Token produced by KeyPairUtils or supplied by the caller; getToken hands out copies of it.
    */
   private byte[] token;

   /**
    * All tracing in this class is skipped while this is null.
    */
   private static Debug debug = null;
   private static String className;
   /**
    * Shared text table filled by the static initializer; entry 0 names the constructors in traces,
    * and other entries give method names and exception messages.
    */
   private static final String[] messages;
   static {
      // The table has 17 slots, which covers indexes 0 to 16 as used below; any slot not written
      // stays empty rather than null.
      String[] tempMessages = new String[17];
      java.util.Arrays.fill(tempMessages, "");
      String tempString = "";
      int messageCount = 0;
      int delta = tempString.length();
      int sequenceLength = 11;
      int sequenceModifier = 252;
      boolean lastPart = false;
      // Decodes the messages used by this class: every character of a
      // sequence is XORed with the sequence key and a seven-entry table.
      // The first part uses the key 252, the second part the key 93.
      int i = -1;
      for (;;) {
         i++;
         if (!tempString.isEmpty()) {
         String currentString = tempString
            .substring(i, i + sequenceLength);
         char[] currentCharArray = currentString.toCharArray();
         int j = currentCharArray.length, k = 0;
         do {
            switch (k%7) {
               case  0: currentCharArray[k]^=(sequenceModifier^73); break;
               case  1: currentCharArray[k]^=(sequenceModifier^149); break;
               case  2: currentCharArray[k]^=(sequenceModifier^135); break;
               case  3: currentCharArray[k]^=(sequenceModifier^142); break;
               case  4: currentCharArray[k]^=(sequenceModifier^61); break;
               case  5: currentCharArray[k]^=(sequenceModifier^236); break;
               default: currentCharArray[k]^=(sequenceModifier^137);
            }
            k++;
         } while (j > k);
         // Each decoded sequence fills the next slot in order and is interned.
         tempMessages[messageCount++] = new String(currentCharArray)
            .intern();
         }
         // After a sequence, the index moves past it, and the character found there gives the
         // length of the next sequence; the loop step then skips over that length character.
         if ((i+=sequenceLength) < delta) {
            sequenceLength = tempString.charAt(i);
            continue;
         }
         // The loop ends after the second pass; at the end of the first pass the state is reset
         // for the second pass, with a first length of 43 and the other key.
         if (lastPart) {
            break;
         }
         tempString = "";
         delta = tempString.length();
         sequenceLength = 43; i=-1;
         sequenceModifier = 93;
         lastPart = true;
      }
      messages = tempMessages;
      // Both the debug channel and the class name for traces come from the table, so they must be
      // read only after it is assigned.
      debug = Debug.getInstance(messages[14]);
      className = messages[15];
   }

   /**
    * Builds a key from its encoded bytes and derives a token for its curve; null bytes or a curve
    * that has no name are rejected with InvalidKeyException.
    */
   ECPublicKey(byte[] publicKey) throws InvalidKeyException {
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.entry(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[0], publicKey);
      }
      if (publicKey == null) {
         InvalidKeyException e = new InvalidKeyException(
            ECPublicKey.messages[3]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], e);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw e;
      }
      // The curve lookup below reads parameterSpec, which parseKeyBits fills from the decoded
      // algid and key bits.
      decode(publicKey);
      String curveName = ECNamedCurve.getNameForSpec(this.parameterSpec);
      // A null name means ECNamedCurve does not know these parameters, so there is no curve type
      // or key length to configure the token builder with.
      if (curveName == null) {
         InvalidKeyException e = new InvalidKeyException(
            ECPublicKey.messages[7]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], e);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw e;
      }
      KeyPairUtils keyPairUtils = new KeyPairUtils();
      keyPairUtils.configure(ECNamedCurve.getCurveType(curveName),
         ECNamedCurve.getKeyLength(curveName), null, null, null);
      // The key passes itself in, so the point, the parameters and the encoded form must all be
      // set before this call.
      this.token = keyPairUtils.createPublicKeyToken(this);
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[0]);
      }
   }

   /**
    * Builds a key from a point and curve parameters by producing the X.509 encoding itself and
    * then deriving a token; a null point gives InvalidKeyException and null parameters give
    * NullPointerException.
    */
   ECPublicKey(ECPoint w, ECParameterSpec params)
      throws InvalidKeyException, InvalidParameterSpecException {
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.entry(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[0], w, params);
      }
      if (w == null) {
         InvalidKeyException e = new InvalidKeyException(
            ECPublicKey.messages[10]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], e);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw e;
      }
      if (params == null) {
         NullPointerException e = new NullPointerException(
            ECPublicKey.messages[8]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], e);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw e;
      }
      this.w = w;
      this.parameterSpec = params;
      // The algid and the key bits must both be assigned before encode() combines them into the
      // inherited encoded form.
      this.algid = new AlgorithmId(AlgorithmId.EC_oid,
         ECParameters.toAlgorithmParameters(params));
      try {
         this.key = ECParameters.encodePoint(w,
            params.getCurve());
      } catch (IOException e) {
         InvalidKeyException ike = new InvalidKeyException(
            ECPublicKey.messages[16]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], ike);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw ike;
      }
      encode();
      String curveName = ECNamedCurve.getNameForSpec(params);
      // Unlike the byte-array constructor, an unnamed curve is reported here as
      // InvalidParameterSpecException, after the encoding has already been built.
      if (curveName == null) {
         InvalidParameterSpecException e = new InvalidParameterSpecException(
            ECPublicKey.messages[12]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], e);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw e;
      }
      KeyPairUtils keyPairUtils = new KeyPairUtils();
      keyPairUtils.configure(ECNamedCurve.getCurveType(curveName),
         ECNamedCurve.getKeyLength(curveName), null, null, null);
      this.token = keyPairUtils.createPublicKeyToken(this);
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[0]);
      }
   }

   /**
    * Wraps a token the caller already holds, along with its point and parameters; no curve-name
    * check is made and no new token is created.
    */
   ECPublicKey(byte[] token, ECPoint w, ECParameterSpec params)
      throws InvalidKeyException, InvalidParameterSpecException {
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.entry(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[0], new Object[] { token, w, params });
      }
      // A null token and a null point share a single message, so the exception does not say which
      // of the two was missing.
      if ((token == null) || (w == null)) {
         InvalidKeyException e = new InvalidKeyException(
            ECPublicKey.messages[13]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], e);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw e;
      }
      if (params == null) {
         NullPointerException e = new NullPointerException(
            ECPublicKey.messages[8]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], e);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw e;
      }
      // The caller's array is stored directly, while getToken returns clones of it.
      this.token = token;
      this.w = w;
      this.parameterSpec = params;
      this.algid = new AlgorithmId(AlgorithmId.EC_oid,
         ECParameters.toAlgorithmParameters(params));
      try {
         this.key = ECParameters.encodePoint(w,
            params.getCurve());
      } catch (IOException e) {
         InvalidKeyException ike = new InvalidKeyException(
            ECPublicKey.messages[16]);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0], ike);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[0]);
         }
         throw ike;
      }
      encode();
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[0]);
      }
   }

   /**
    * Recovers the curve parameters from the algid, then decodes the point from the key bits using
    * that curve, so algid must be valid before key is read.
    */
   protected void parseKeyBits() throws IOException {
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.entry(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[6]);
      }
      try {
         AlgorithmParameters algParams = this.algid
            .getAlgParameters();
         this.parameterSpec = algParams
            .getParameterSpec(ECParameterSpec.class);
         this.w = ECParameters.decodePoint(this.key,
            this.parameterSpec.getCurve());
      } catch (Exception e) {
         IOException ioe = new IOException(e
            .getMessage(), e);
         if (ECPublicKey.debug != null) {
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[6], e);
            ECPublicKey.debug.exception(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[6], ioe);
            ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
               ECPublicKey.messages[6]);
         }
         throw ioe;
      }
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[6]);
      }
   }

   @Override
   public ECPoint getW() {
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.entry(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[2]);
         ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[2], this.w);
      }
      return this.w;
   }

   @Override
   public ECParameterSpec getParams() {
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.entry(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[4]);
         ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[4], this.parameterSpec);
      }
      return this.parameterSpec;
   }

   /**
    * Returns a fresh copy on each call, so changes a caller makes cannot reach the stored token; a
    * null token is returned as null.
    */
   public byte[] getToken() {
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.entry(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[1]);
         ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[1], this.token);
      }
      if (this.token != null) {
         return this.token.clone();
      }
      return null;
   }

   @Override
   public String toString() {
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.entry(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[9]);
      }
      String tempString = new String(ECPublicKey.messages[11]);
      String encodedToken = new BASE64Encoder().encodeBuffer(this.token);
      if (ECPublicKey.debug != null) {
         ECPublicKey.debug.exit(Debug.TYPE_PUBLIC, ECPublicKey.className,
            ECPublicKey.messages[9]);
      }
      return tempString + ECPublicKey.messages[5] + encodedToken + "\n";
   }
}
