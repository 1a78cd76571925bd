/*
 * Keeps an encrypted token and the PBE parameters that go with it (salt, iteration count and an
 * optional IV) in a form that can be serialized. The constructor breaks a PBEParameterSpec into
 * plain fields, buildParameterSpec puts an equal spec back together from them, and getEncToken
 * hands the token back. A static initializer fills the string table that supplies the names and
 * messages for debug tracing. Tracing happens only when Debug.getInstance returned a non-null
 * instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import com.ibm.misc.Debug;

final class SealedTokenForKeyProtectorS2 implements Serializable
{
  /**
   * The instance fields are the serialized state; the static debug and string-table fields are not
   * written with an instance.
   */
  byte[] encToken;

  byte[] salt;

  int iterCount;

  /**
   * Null means the spec passed in had no nested parameter spec, and buildParameterSpec then leaves
   * out the IV.
   */
  byte[] iv;
  private static Debug debug;

  /**
   * Every trace name and message below is read from this array by index.
   */
  private static final String[] decodedStrings;
  private static String className;

  // Decodes the packed, length-prefixed string table in two passes with different keys.
  static {
    String[] strings = new String[10];
    java.util.Arrays.fill(strings, "");
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 25;
    int pos = -1;
    int key = 201;
    boolean secondPass = false;
    while (true) {
      if (!packed.isEmpty()) {
      pos++;
      // pos starts one before the first chunk, and for each later chunk the increment steps past
      // the length character read below.
      String chunk = packed.substring(pos, pos + chunkLength);
      char[] chars = chunk.toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
        case 0:
          mask = 226;
          break;
        case 1:
          mask = 81;
          break;
        case 2:
          mask = 17;
          break;
        case 3:
          mask = 140;
          break;
        case 4:
          mask = 121;
          break;
        case 5:
          mask = 97;
          break;
        default:
          mask = 63;
          break;
        }
        // The mask repeats every seven characters, so index 8 gives 8 % 7 = 1 and that character
        // is XORed with key ^ 81.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      strings[count++] = new String(chars).intern();

      pos += chunkLength;
      if (pos < packedLength) {
        // The character after a chunk gives the length of the next one.
        chunkLength = packed.charAt(pos);
        continue;
      }
      }
      if (secondPass) {
        break;
      }
      // The second pass reuses the same loop with its own data, first chunk length and key, and
      // adds to the same array.
      secondPass = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 11;
      pos = -1;
      key = 95;
    }
    decodedStrings = strings;
    debug = Debug.getInstance(decodedStrings[6]);
    className = decodedStrings[2];
  }

  protected SealedTokenForKeyProtectorS2(byte[] encToken, PBEParameterSpec pbeps)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, decodedStrings[5], encToken, pbeps);

      debug.exit(Debug.TYPE_FINE, className, decodedStrings[5]);
    }

    this.encToken = null;

    this.salt = null;

    this.iterCount = 0; 

    this.iv = null;

    this.encToken = encToken;

    this.salt = pbeps.getSalt();
    this.iterCount = pbeps.getIterationCount();

    AlgorithmParameterSpec algParamSpec = pbeps.getParameterSpec();

    // An IV is taken only from an IvParameterSpec; any other nested spec type is refused.
    if (null != algParamSpec) {
      try {
        this.iv = ((IvParameterSpec)algParamSpec).getIV();
      }
      catch (ClassCastException cce) {
        String algParamSpecClassName = decodedStrings[1];
        try
        {
          // The message falls back to the default table entry if the class name cannot be read.
          algParamSpecClassName = algParamSpec.getClass().getName();
        }
        catch (Exception e) {
        }
        RuntimeException re = new RuntimeException(decodedStrings[4] + algParamSpecClassName);
        try
        {
          if (debug != null)
            debug.exception(Debug.TYPE_FINE, className, decodedStrings[3], re);

        }
        catch (ClassCastException debugCce)
        {
          throw passThrough(debugCce);
        }

        // A nested spec that is not an IvParameterSpec ends construction with a RuntimeException,
        // not a ClassCastException.
        throw re;
      }
    }
  }

  protected PBEParameterSpec buildParameterSpec() {
    try {
      if (debug != null)
        debug.entry(Debug.TYPE_FINE, className, decodedStrings[9]);

    }
    catch (ClassCastException entryCce)
    {
      throw passThrough(entryCce);
    }

    PBEParameterSpec pbeps = null;
    try
    {
      // The shape of the spec that was passed in is restored: the two-argument form when there was
      // no IV and the three-argument form when there was one.
      if (null == this.iv) {
        try
        {
          if (debug != null)
            debug.exit(Debug.TYPE_FINE, className, decodedStrings[9], new String(decodedStrings[0]));

        }
        catch (ClassCastException exitCce)
        {
          throw passThrough(exitCce);
        }
        pbeps = new PBEParameterSpec(this.salt, this.iterCount);
      }
      else {
        try {
          if (debug != null)
            debug.exit(Debug.TYPE_FINE, className, decodedStrings[9], new String(decodedStrings[7]));

        }
        catch (ClassCastException exitCce)
        {
          throw passThrough(exitCce);
        }

        pbeps = new PBEParameterSpec(this.salt, this.iterCount, new IvParameterSpec(this.iv));
      }
    }
    catch (ClassCastException cce)
    {
      throw passThrough(cce);
    }

    return pbeps;
  }

  protected byte[] getEncToken() {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_FINE, className, decodedStrings[8]);

        debug.exit(Debug.TYPE_FINE, className, decodedStrings[8], this.encToken);
      }
    }
    catch (ClassCastException cce) {
      throw passThrough(cce);
    }
    return this.encToken;
  }

  /**
   * Returns its argument unchanged, so each throw of its result rethrows the caught exception
   * itself.
   */
  private static ClassCastException passThrough(ClassCastException cce)
  {
    return cce;
  }
}
