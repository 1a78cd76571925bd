package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

public class CrtToken
{
  private byte[] tokenVersion = new byte[1];
  private byte[] keyFlags = new byte[1];
  private byte[] totalLength = new byte[2];
  private byte[] creationDate = new byte[4];
  private byte[] usageFlag = new byte[1];
  private byte[] algorithmId = new byte[1];
  private byte[] reservedI = new byte[2];
  private byte[] tokenHash = new byte[20];
  private byte[] serialNumber = new byte[4];
  private byte[] keyFormatSecurity = new byte[1];
  private byte[] keyUsage = new byte[1];
  private byte[] ownerHash = new byte[20];
  private byte[] validityPeriod = new byte[4];

  private byte[] primePLengthField = new byte[2];
  private byte[] primeQLengthField = new byte[2];
  private byte[] primeExponentPLengthField = new byte[2];
  private byte[] primeExponentQLengthField = new byte[2];
  private byte[] crtCoefficientLengthField = new byte[2];
  private byte[] modulusLengthField = new byte[2];
  private byte[] keyBlockLength = new byte[4];
  private byte[] privateExponentLengthField = new byte[2];
  private byte[] checksum = new byte[4];
  private byte[] iv = new byte[16];
  private byte[] sessionKeyHash = new byte[32];
  private byte[] randomNonce = new byte[8];

  private byte[] primeP = null;
  private byte[] primeQ = null;
  private byte[] primeExponentP = null;
  private byte[] primeExponentQ = null;
  private byte[] crtCoefficient = null;
  private byte[] privateExponent = null;
  private byte[] modulus = null;

  private byte[] subtype = new byte[1];
  private byte[] subtypeFlags = new byte[1];
  private byte[] extraA = new byte[2];
  private byte[] extraB = new byte[2];
  private byte[] publicExponentLengthField = new byte[2];
  private byte[] exponentBits = new byte[2];
  private byte[] reservedO = new byte[2];
  private byte[] publicExponent = null;

  private byte[] signatureAlgorithm = new byte[1];
  private byte[] signatureFlags = new byte[1];
  private byte[] signatureLength = new byte[2];
  private byte[] signature = new byte[64];
  private int primePSize;
  private int primeQSize;
  private int primeExponentPSize;
  private int primeExponentQSize;
  private int crtCoefficientSize;
  private int privateExponentSize;
  private int modulusSize;
  private int publicExponentSize;
  private static Debug debug;
  
  private static String debugClassName;

  private static final String[] strings;

  // Decodes the encoded string table: each blob is a run of length-prefixed entries, XOR-masked.
  static
  {
    String[] decoded = new String[79];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String[] blobs = { "", "" };
    char[] firstLengths = { '\u0005', '\u0018' };
    int[] seeds = { 87, 59 };
    for (int blob = 0; blob < blobs.length; blob++)
    {
      String data = blobs[blob];
      int dataLength = data.length();
      int entryLength = firstLengths[blob];
      int pos = 0;
      while (true)
      {
        if (data.isEmpty()) break;
        char[] chars = data.substring(pos, pos + entryLength).toCharArray();
        int index = 0;
        do
        {
          int key;
          switch (index % 7)
          {
            case 0:
              key = 105;
              break;
            case 1:
              key = 50;
              break;
            case 2:
              key = 33;
              break;
            case 3:
              key = 54;
              break;
            case 4:
              key = 127;
              break;
            case 5:
              key = 25;
              break;
            default:
              key = 77;
              break;
          }
          chars[index] = (char) (chars[index] ^ (seeds[blob] ^ key));
          index++;
        } while (index < chars.length);
        decoded[count++] = new String(chars).intern();
        pos += entryLength;
        if (pos >= dataLength)
          break;
        entryLength = data.charAt(pos);
        pos++;
      }
    }
    strings = decoded;
    debug = Debug.getInstance(strings[25]);
    debugClassName = strings[69];
  }

  public CrtToken(byte[] tokenBytes, byte[] otherBytes)
  {
    Object logEntry = null;
    if (debug != null) {
      BASE64Encoder encoder = new BASE64Encoder();
      StringBuffer buffer = new StringBuffer(strings[50]);
      if (null == tokenBytes)
        buffer.append("");
      else
        buffer.append(tokenBytes.length);
      buffer.append(strings[53]);
      if (null == otherBytes)
        buffer.append("");
      else
        buffer.append(otherBytes.length).append(strings[23]).append(encoder.encodeBuffer(otherBytes));
      logEntry = new String(buffer);
      debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[29], (String)logEntry);
    }
    System.arraycopy(tokenBytes, 0, this.tokenVersion, 0, this.tokenVersion.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length, this.keyFlags, 0, this.keyFlags.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length, this.totalLength, 0, this.totalLength.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length, this.creationDate, 0, this.creationDate.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length, this.usageFlag, 0, this.usageFlag.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length, this.algorithmId, 0, this.algorithmId.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length, this.reservedI, 0, this.reservedI.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length, this.tokenHash, 0, this.tokenHash.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length, this.serialNumber, 0, this.serialNumber.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length, this.keyFormatSecurity, 0, this.keyFormatSecurity.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length, this.keyUsage, 0, this.keyUsage.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length, this.ownerHash, 0, this.ownerHash.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length, this.validityPeriod, 0, this.validityPeriod.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length, this.primePLengthField, 0, this.primePLengthField.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length, this.primeQLengthField, 0, this.primeQLengthField.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length, this.primeExponentPLengthField, 0, this.primeExponentPLengthField.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length, this.primeExponentQLengthField, 0, this.primeExponentQLengthField.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length, this.crtCoefficientLengthField, 0, this.crtCoefficientLengthField.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length + this.crtCoefficientLengthField.length, this.modulusLengthField, 0, this.modulusLengthField.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length + this.crtCoefficientLengthField.length + this.modulusLengthField.length, this.keyBlockLength, 0, this.keyBlockLength.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length + this.crtCoefficientLengthField.length + this.modulusLengthField.length + this.keyBlockLength.length, this.privateExponentLengthField, 0, this.privateExponentLengthField.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length + this.crtCoefficientLengthField.length + this.modulusLengthField.length + this.keyBlockLength.length + this.privateExponentLengthField.length, this.checksum, 0, this.checksum.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length + this.crtCoefficientLengthField.length + this.modulusLengthField.length + this.keyBlockLength.length + this.privateExponentLengthField.length + this.checksum.length, this.iv, 0, this.iv.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length + this.crtCoefficientLengthField.length + this.modulusLengthField.length + this.keyBlockLength.length + this.privateExponentLengthField.length + this.checksum.length + this.iv.length, this.sessionKeyHash, 0, this.sessionKeyHash.length);
    System.arraycopy(tokenBytes, this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length + this.crtCoefficientLengthField.length + this.modulusLengthField.length + this.keyBlockLength.length + this.privateExponentLengthField.length + this.checksum.length + this.iv.length + this.sessionKeyHash.length, this.randomNonce, 0, this.randomNonce.length);
    int i = this.tokenVersion.length + this.keyFlags.length + this.totalLength.length + this.creationDate.length + this.usageFlag.length + this.algorithmId.length + this.reservedI.length + this.tokenHash.length + this.serialNumber.length + this.keyFormatSecurity.length + this.keyUsage.length + this.ownerHash.length + this.validityPeriod.length + this.primePLengthField.length + this.primeQLengthField.length + this.primeExponentPLengthField.length + this.primeExponentQLengthField.length + this.crtCoefficientLengthField.length + this.modulusLengthField.length + this.keyBlockLength.length + this.privateExponentLengthField.length + this.checksum.length + this.iv.length + this.sessionKeyHash.length + this.randomNonce.length;
    this.primePSize = parseLength(this.primePLengthField);
    this.primeP = new byte[this.primePSize];
    System.arraycopy(tokenBytes, i, this.primeP, 0, this.primePSize);
    i += this.primePSize;
    this.primeQSize = parseLength(this.primeQLengthField);
    this.primeQ = new byte[this.primeQSize];
    System.arraycopy(tokenBytes, i, this.primeQ, 0, this.primeQSize);
    i += this.primeQSize;
    this.primeExponentPSize = parseLength(this.primeExponentPLengthField);
    this.primeExponentP = new byte[this.primeExponentPSize];
    System.arraycopy(tokenBytes, i, this.primeExponentP, 0, this.primeExponentPSize);
    i += this.primeExponentPSize;
    this.primeExponentQSize = parseLength(this.primeExponentQLengthField);
    this.primeExponentQ = new byte[this.primeExponentQSize];
    System.arraycopy(tokenBytes, i, this.primeExponentQ, 0, this.primeExponentQSize);
    i += this.primeExponentQSize;
    this.crtCoefficientSize = parseLength(this.crtCoefficientLengthField);
    this.crtCoefficient = new byte[this.crtCoefficientSize];
    System.arraycopy(tokenBytes, i, this.crtCoefficient, 0, this.crtCoefficientSize);
    i += this.crtCoefficientSize;
    this.privateExponentSize = parseLength(this.privateExponentLengthField);
    this.privateExponent = new byte[this.privateExponentSize];
    System.arraycopy(tokenBytes, i, this.privateExponent, 0, this.privateExponentSize);
    i += this.privateExponentSize;
    this.modulusSize = parseLength(this.modulusLengthField);
    this.modulus = new byte[this.modulusSize];
    System.arraycopy(tokenBytes, i, this.modulus, 0, this.modulusSize);
    i += this.modulusSize;
    if (debug != null)
    {
      logEntry = new StringBuffer(strings[74]).append(i);
      String str = new String((StringBuffer)logEntry);
      debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[29], str);
      logTokenFields();
    }
    System.arraycopy(tokenBytes, i, this.subtype, 0, this.subtype.length);
    System.arraycopy(tokenBytes, i + this.subtype.length, this.subtypeFlags, 0, this.subtypeFlags.length);
    System.arraycopy(tokenBytes, i + this.subtype.length + this.subtypeFlags.length, this.extraA, 0, this.extraA.length);
    System.arraycopy(tokenBytes, i + this.subtype.length + this.subtypeFlags.length + this.extraA.length, this.extraB, 0, this.extraB.length);
    System.arraycopy(tokenBytes, i + this.subtype.length + this.subtypeFlags.length + this.extraA.length + this.extraB.length, this.publicExponentLengthField, 0, this.publicExponentLengthField.length);
    System.arraycopy(tokenBytes, i + this.subtype.length + this.subtypeFlags.length + this.extraA.length + this.extraB.length + this.publicExponentLengthField.length, this.exponentBits, 0, this.exponentBits.length);
    System.arraycopy(tokenBytes, i + this.subtype.length + this.subtypeFlags.length + this.extraA.length + this.extraB.length + this.publicExponentLengthField.length + this.exponentBits.length, this.reservedO, 0, this.reservedO.length);
    i += this.subtype.length + this.subtypeFlags.length + this.extraA.length + this.extraB.length + this.publicExponentLengthField.length + this.exponentBits.length + this.reservedO.length;
    this.publicExponentSize = parseLength(this.publicExponentLengthField);
    this.publicExponent = new byte[this.publicExponentSize];
    System.arraycopy(tokenBytes, i, this.publicExponent, 0, this.publicExponentSize);
    i += this.publicExponentSize;
    if (debug != null) {
      logPublicFields();
    }
    if (debug != null)
    {
      logEntry = new StringBuffer(strings[74]).append(i);
      String str = new String((StringBuffer)logEntry);
      debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[29], str);
    }
    if (i != parseLength(this.totalLength)) {
      if (debug != null)
      {
        logEntry = new StringBuffer(strings[8]);
        String str = new String((StringBuffer)logEntry);
        debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[29], str);
      }
      System.arraycopy(tokenBytes, i, this.signatureAlgorithm, 0, this.signatureAlgorithm.length);
      i += this.signatureAlgorithm.length;
      if (i != tokenBytes.length)
      {
        System.arraycopy(tokenBytes, i, this.signatureFlags, 0, this.signatureFlags.length);
        i += this.signatureFlags.length;
      }
      if (i != tokenBytes.length)
      {
        System.arraycopy(tokenBytes, i, this.signatureLength, 0, this.signatureLength.length);
        i += this.signatureLength.length;
      }
      if (i != tokenBytes.length)
      {
        System.arraycopy(tokenBytes, i, this.signature, 0, this.signature.length);
        i += this.signature.length;
      }
      if (debug != null) {
        logSignatureFields();
      }
    }
  }

  private boolean matchesVersion(byte[] expected) {
    byte[] actual = new byte[1];
    actual[0] = this.tokenVersion[0];
    return Arrays.equals(expected, actual);
  }

  public byte getKeyFormatSecurityFromToken()
  {
    return this.keyFormatSecurity[0];
  }

  private BigInteger getModulus()
  {
    if (debug != null)
    {
      StringBuffer buffer = new StringBuffer(strings[76]).append(toHexDump(this.modulus));
      String message = new String(buffer);
      debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[29], message);
    }
    return new BigInteger(1, this.modulus);
  }

  private BigInteger getPrimeExponentP()
  {
    return new BigInteger(1, this.primeExponentP);
  }

  private BigInteger getPrimeExponentQ()
  {
    return new BigInteger(1, this.primeExponentQ);
  }

  private BigInteger getCrtCoefficient()
  {
    return new BigInteger(1, this.crtCoefficient);
  }

  private BigInteger getPrimeP()
  {
    return new BigInteger(1, this.primeP);
  }

  private BigInteger getPrimeQ()
  {
    return new BigInteger(1, this.primeQ);
  }

  public BigInteger getPublicExponentFromToken()
  {
    return new BigInteger(1, this.publicExponent);
  }

  RSAPrivateCrtKeySpec getPrivateCrtKeySpec()
    throws IOException
  {
    if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[35]);

    BigInteger p = getPrimeP();
    BigInteger q = getPrimeQ();
    BigInteger n = getModulus();
    BigInteger e = getPublicExponentFromToken();
    BigInteger dP = getPrimeExponentP();
    BigInteger dQ = getPrimeExponentQ();
    BigInteger qInv = getCrtCoefficient();
    BigInteger d = BigInteger.ONE;

    if (!matchesVersion(new byte[] { 30 }))
    {
      IOException versionException = new IOException(strings[57]);

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[35], versionException);
        debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[35]);
      }
      throw versionException;
    }

    byte formatSecurity = getKeyFormatSecurityFromToken();
    if (formatSecurity != 64)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[35], strings[17]);

        debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[35], null);
      }

      return null;
    }

    if (debug != null)
    {
      StringBuffer buffer = new StringBuffer(strings[0]).append(d.toString()).append("\n").append(strings[16]).append(e.toString()).append("\n").append(strings[38]).append(n.toString()).append("\n");

      String message = new String(buffer);
      debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[35], message);
    }

    RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(n, e, d, p, q, dP, dQ, qInv);

    if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[35], spec);
    return spec;
  }

  public PrivateKey generatePrivateCrtkey()
    throws Exception
  {
    if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[14]);

    try
    {
      RSAPrivateCrtKeySpec spec = getPrivateCrtKeySpec();
      if (spec == null)
      {
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[14], null);
        return null;
      }

      PrivateKey key = KeyFactory.getInstance(strings[27], strings[68]).generatePrivate(spec);

      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[14], key);
      return key;
    } catch (IOException ioException) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[14], ioException);
        debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[14]);
      }
      throw ioException;
    }
    catch (Exception exception)
    {
      ProviderException providerException = new ProviderException(exception.getMessage());
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[14], exception);
        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[14], providerException);
        debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[14]);
      }
      throw providerException;
    }
  }

  // Length fields are hex-encoded and parsed back as a base-16 number.
  private int parseLength(byte[] field)
  {
    return Integer.parseInt(toHexDump(field).trim(), 16);
  }

  private static String toHexDump(byte[] bytes)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < bytes.length; i++)
    {
      if (i % 32 == 0 && i > 0)
        buffer.append("\n");
      if (i % 4 == 0)
        buffer.append(strings[2]);
      buffer.append(byteToHex(bytes[i]));
    }
    return new String(buffer);
  }

  private static String byteToHex(int value)
  {
    char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    char[] pair = { digits[value >>> 4 & 0xf], digits[value & 0xf] };
    return new String(pair);
  }

  private void logTokenFields()
  {
    StringBuffer buffer = new StringBuffer(strings[49]).append(toHexDump(this.tokenVersion)).append(strings[63]).append(toHexDump(this.keyFlags)).append(strings[78])
        .append(toHexDump(this.totalLength)).append(strings[44]).append(toHexDump(this.creationDate)).append(strings[24]).append(toHexDump(this.usageFlag)).append(strings[4]).append(toHexDump(this.algorithmId))
        .append(strings[32]).append(toHexDump(this.reservedI)).append(strings[64]).append(toHexDump(this.tokenHash)).append(strings[65]).append(toHexDump(this.serialNumber)).append(strings[30])
        .append(toHexDump(this.keyFormatSecurity)).append(strings[9]).append(toHexDump(this.keyUsage)).append(strings[54]).append(toHexDump(this.ownerHash)).append(strings[12]).append(toHexDump(this.validityPeriod))
        .append(strings[13]).append(toHexDump(this.primePLengthField)).append(strings[31]).append(toHexDump(this.primeQLengthField)).append(strings[20]).append(toHexDump(this.primeExponentPLengthField)).append(strings[7])
        .append(toHexDump(this.primeExponentQLengthField)).append(strings[5]).append(toHexDump(this.crtCoefficientLengthField)).append(strings[43]).append(toHexDump(this.modulusLengthField)).append(strings[52]).append(toHexDump(this.keyBlockLength))
        .append(strings[28]).append(toHexDump(this.privateExponentLengthField)).append(strings[6]).append(toHexDump(this.checksum)).append(strings[71]).append(toHexDump(this.iv)).append(strings[62])
        .append(toHexDump(this.sessionKeyHash)).append(strings[36]).append(toHexDump(this.randomNonce)).append(strings[72]).append(this.primePSize)
        .append(strings[41]).append(this.primeQSize).append(strings[46]).append(this.primeExponentPSize)
        .append(strings[11]).append(this.primeExponentQSize).append(strings[59]).append(this.crtCoefficientSize)
        .append(strings[70]).append(this.privateExponentSize).append(strings[42])
        .append(this.modulusSize).append(strings[39]).append(toHexDump(this.modulus));
    String message = new String(buffer);
    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[51], message);
  }

  private void logPublicFields()
  {
    StringBuffer buffer = new StringBuffer(strings[26]).append(toHexDump(this.subtype)).append(strings[45]).append(toHexDump(this.subtypeFlags)).append(strings[33])
        .append(toHexDump(this.extraA)).append(strings[22]).append(toHexDump(this.extraB)).append(strings[19]).append(parseLength(this.publicExponentLengthField)).append(strings[37]).append(parseLength(this.exponentBits))
        .append(strings[55]).append(this.publicExponentSize).append(strings[21]).append(toHexDump(this.publicExponent));
    String message = new String(buffer);
    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[58], message);
  }

  private void logSignatureFields()
  {
    StringBuffer buffer = new StringBuffer(strings[47]).append(toHexDump(this.signatureAlgorithm));
    String message = new String(buffer);
    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[34], message);
    buffer.append(strings[66]).append(toHexDump(this.signatureFlags));
    message = new String(buffer);
    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[34], message);
    buffer.append(strings[40]).append(toHexDump(this.signatureLength));
    message = new String(buffer);
    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[34], message);
    buffer.append(strings[15]).append(toHexDump(this.signature));
    message = new String(buffer);
    debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[34], message);
  }
}
