/*
 * Builds X.509 certificates, CRLs and certification paths from byte streams as a
 * CertificateFactorySpi. Each generate method first makes its input markable, copying a stream
 * without mark support into memory through readAll. It then uses hasPemHeader to look for a PEM
 * header in ASCII or EBCDIC. PEM input is turned into DER bytes by readPemBytes; any other input
 * is parsed as DER directly. The collection methods try one object first and fall back to PKCS#7
 * SignedData, while certification paths are built through a helper class constructed by
 * reflection. All constants and log texts come from the static string table, so its initializer
 * must run first.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory extends CertificateFactorySpi
{
  /**
   * Holds every message, method name, encoding name and class name this class uses, looked up by
   * fixed index, so any change to the table's order shifts every lookup below.
   */
  private static final String[] stringTable;

  /**
   * Must stay above the static fields that read stringTable, because Java runs static initializers
   * in source order and those fields would otherwise index a null array.
   */
  static
  {
    // The string table is kept encoded in two packed runs and decoded once at class load.
    String[] strings = new String[55];
    // Prefilling means any slot the packed runs do not reach holds a non-null value, so a lookup
    // never returns null.
    java.util.Arrays.fill(strings, "");
    // The second run starts at the index the first run returned, so the two runs fill consecutive
    // slots of the same table.
    int count = unpackStrings(strings, 0, "", ' ', 164);
    unpackStrings(strings, count, "", '\u0018', 71);
    stringTable = strings;
  }

  /**
   * Both public markers are read from fixed table slots and so depend on the static block above
   * having already run.
   */
  public static final String BEGIN_CERT = stringTable[28];
  public static final String END_CERT = stringTable[36];

  /**
   * Only the starting capacity of the StringBuffer in readLine; longer lines make the buffer grow.
   */
  private static int bufferCapacity = 80;

  /**
   * Character sequence that readLine compares against the start of each line it reads; its null
   * return depends on whether this matched.
   */
  private static char[] endMarker = new char[0];
  private String cachedEncoding = null;

  /**
   * Created once in the constructor and handed out by engineGetCertPathEncodings, so callers share
   * this iterator.
   */
  private Iterator encodingIterator;
  /**
   * Encoding names for certification paths, filled in the constructor from the same slots as
   * pkiPathEncoding and pkcs7Encoding.
   */
  private ArrayList encodings = new ArrayList(2);

  /**
   * Passed as the first constructor argument each time engineGenerateCertPath builds a CertPath
   * through the helper class.
   */
  protected static final String defaultEncoding = stringTable[35];

  protected static final String pkcs7Encoding = stringTable[45];

  protected static final String pkiPathEncoding = stringTable[19];

  /**
   * May be null, which is why every logging call in this class is guarded by a null check.
   */
  private static Debug debugLog = Debug.getInstance(stringTable[20]);

  /**
   * Tag passed as the source name with every debugLog call.
   */
  private static String debugName = stringTable[1];

  // Each run starts with a segment of the given length; every later segment is preceded by its length character.
  private static int unpackStrings(String[] target, int count, String packed, int firstLength, int mask)
  {
    // A run with no characters adds no entries and returns count unchanged.
    if (packed.isEmpty()) return count;
    int length = firstLength;
    int pos = 0;
    while (true) {
      // Worked example: with firstLength 3 and a packed run of 6 characters, characters 0 to 2
      // form the first entry, the character at 3 gives the next length (say 2), characters 4 and 5
      // form the second entry, pos reaches 6 and count has grown by 2.
      char[] chars = packed.substring(pos, pos + length).toCharArray();
      int index = 0;
      do {
        // The key for a position is mask XORed with maskAt(index), so positions 0, 7, 14 and so on
        // share one key within a segment.
        chars[index] = (char)(chars[index] ^ (mask ^ maskAt(index)));
        index++;
      } while (index < chars.length);
      // Interning makes equal table entries share one String instance.
      target[count++] = new String(chars).intern();
      pos += length;
      if (pos >= packed.length()) {
        return count;
      }
      // The next length is the numeric value of a single char, so one segment can hold at most
      // 65535 characters.
      length = packed.charAt(pos);
      pos++;
    }
  }

  private static int maskAt(int index)
  {
    // The value cycles with a period of seven; index is never negative here, so the default branch
    // covers remainder 6.
    switch (index % 7) {
      case 0:
        return 126;
      case 1:
        return 173;
      case 2:
        return 124;
      case 3:
        return 89;
      case 4:
        return 118;
      case 5:
        return 170;
      default:
        return 206;
    }
  }

  public X509Factory()
  {
    // Insertion order here is the order in which the encodings iterator yields the names.
    this.encodings.add(stringTable[19]);
    this.encodings.add(stringTable[45]);

    // The iterator runs over an unmodifiable view, so calling remove() on it throws and the
    // encodings list cannot be changed through it.
    this.encodingIterator = Collections.unmodifiableList(this.encodings).iterator();
  }

  public Certificate engineGenerateCertificate(InputStream inStream)
    throws CertificateException
  {
    byte[] data;
    try {
      if (debugLog != null) {
        debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[54], inStream);
      }
      // A null stream is rejected before anything is read.
      if (inStream == null) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[54], stringTable[38]);
        }
        throw new CertificateException(stringTable[38]);
      }
      // hasPemHeader and readPemBytes need mark and reset, so a stream without them is read to its
      // end and replaced by a ByteArrayInputStream, which supports both; any data after the first
      // object in that copy is not returned.
      if (!inStream.markSupported())
      {
        BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
        data = readAll(bufferedStream);
        inStream = new ByteArrayInputStream(data);
      }

      // PEM text is decoded to DER bytes and the certificate is built from the array; otherwise
      // the DER certificate is parsed straight from the stream.
      if (hasPemHeader(inStream))
      {
        data = readPemBytes(inStream);
        X509CertImpl cert = new X509CertImpl(data);

        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[40], cert);
        }

        return cert;
      }
      X509CertImpl cert = new X509CertImpl(inStream);

      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[24], cert);
      }

      return cert;
    }
    catch (IOException ioe) {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[54], ioe);
      }
      throw new CertificateException(ioe.getMessage());
    }
  }

  public Collection engineGenerateCertificates(InputStream inStream)
    throws CertificateException
  {
    byte[] data;
    try {
      if (debugLog != null) {
        debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[49], inStream);
      }
      // A null stream is rejected before anything is read, as in the single-certificate method.
      if (inStream == null) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[49], stringTable[38]);
        }
        throw new CertificateException(stringTable[38]);
      }

      // Same buffering as engineGenerateCertificate, so the PEM check and the PKCS#7 retry can
      // both reset the stream.
      if (!inStream.markSupported())
      {
        BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
        data = readAll(bufferedStream);
        inStream = new ByteArrayInputStream(data);
      }

      if (hasPemHeader(inStream))
      {
        data = readPemBytes(inStream);
        // The decoded DER is wrapped in a new ByteArrayInputStream because parseCertificates must
        // mark and reset it to retry as PKCS#7.
        ByteArrayInputStream decodedStream = new ByteArrayInputStream(data);

        Collection certs = parseCertificates(decodedStream);

        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[49], certs);
        }

        return certs;
      }
      // Without a PEM header the stream, already markable here, goes to parseCertificates
      // unchanged.
      Collection certs = parseCertificates(inStream);

      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[49], certs);
      }

      return certs;
    } catch (IOException ioe) {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[49], ioe);
      }
      throw new CertificateException(ioe.getMessage());
    }
  }

  public CRL engineGenerateCRL(InputStream inStream)
    throws CRLException
  {
    byte[] data;
    try {
      if (debugLog != null) {
        debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[9], inStream);
      }
      if (inStream == null) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[9], stringTable[38]);
        }
        throw new CRLException(stringTable[38]);
      }
      // Same buffering and PEM handling as engineGenerateCertificate, but building an X509CRLImpl
      // and reporting failures as CRLException.
      if (!inStream.markSupported())
      {
        BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
        data = readAll(bufferedStream);
        inStream = new ByteArrayInputStream(data);
      }

      if (hasPemHeader(inStream))
      {
        data = readPemBytes(inStream);
        X509CRLImpl crl = new X509CRLImpl(data);

        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[9], crl);
        }

        return crl;
      }
      X509CRLImpl crl = new X509CRLImpl(inStream);

      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[9], crl);
      }

      return crl;
    } catch (IOException ioe) {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[9], ioe);
      }
      throw new CRLException(ioe.getMessage());
    }
  }

  public Collection engineGenerateCRLs(InputStream inStream)
    throws CRLException
  {
    byte[] data;
    try {
      if (debugLog != null) {
        debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[26], inStream);
      }
      if (inStream == null) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[26], stringTable[38]);
        }
        throw new CRLException(stringTable[38]);
      }

      // A stream without mark support is copied into memory so the later PEM check and PKCS#7
      // retry can reset it.
      if (!inStream.markSupported())
      {
        BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
        data = readAll(bufferedStream);
        inStream = new ByteArrayInputStream(data);
      }

      if (hasPemHeader(inStream))
      {
        data = readPemBytes(inStream);
        // The decoded DER is wrapped again because parseCRLs has to mark and reset its input.
        ByteArrayInputStream decodedStream = new ByteArrayInputStream(data);

        Collection crls = parseCRLs(decodedStream);

        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[26], crls);
        }

        return crls;
      }
      Collection crls = parseCRLs(inStream);

      if (debugLog != null) {
        debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[26], crls);
      }

      return crls;
    } catch (IOException ioe) {
      if (debugLog != null) {
        debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[26], ioe);
      }
      throw new CRLException(ioe.getMessage());
    }
  }

  private Collection parseCertificates(InputStream inStream)
    throws CertificateException
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[16], inStream);
    }
    try
    {
      // Marking with a readlimit of every available byte lets reset return to the start of the
      // data if the single-certificate parse fails partway through.
      inStream.mark(inStream.available());
      X509CertImpl cert = new X509CertImpl(inStream);

      // A successful single parse gives a fixed-size one-element list.
      List list = Arrays.asList(new X509Certificate[] { cert });

      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[16], list);
      }

      return list;
    } catch (CertificateException notSingleCert) {
      // Not a single certificate: read the data again as PKCS#7 signed data.
      try {
        // After reset, available() counts the bytes from the mark onward, so the array is sized to
        // hold the whole encoded input.
        inStream.reset();
        byte[] data = new byte[inStream.available()];
        inStream.read(data);

        SignedData signedData = new SignedData(data);
        X509Certificate[] certArray = (X509Certificate[])signedData.getCertificates();

        // SignedData with no certificates gives an empty ArrayList instead of null.
        if (certArray == null) {
          if (debugLog != null) {
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[16], new ArrayList(0));
          }
          return new ArrayList(0);
        }

        // Certificates keep the order SignedData returns them in.
        List list = Arrays.asList(certArray);

        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[16], list);
        }

        return list;
      } catch (IOException ioe) {
        if (debugLog != null) {
          debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[16], ioe);
        }

        throw new CertificateException(ioe.getMessage());
      }
    } catch (IOException ioe) {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[16], ioe);
      }

      throw new CertificateException(ioe.getMessage());
    }
  }

  private Collection parseCRLs(InputStream inStream)
    throws CRLException
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[51], inStream);
    }
    try
    {
      // Marking here lets the PKCS#7 attempt reread the same bytes after a failed single-CRL
      // parse.
      inStream.mark(inStream.available());
      X509CRLImpl crl = new X509CRLImpl(inStream);

      List list = Arrays.asList(new X509CRL[] { crl });

      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[51], list);
      }

      return list;
    } catch (CRLException notSingleCrl) {
      // Not a single CRL: read the data again as PKCS#7 signed data.
      try {
        // Once reset, available() again covers all bytes from the mark, so the whole input is
        // reread as SignedData.
        inStream.reset();
        byte[] data = new byte[inStream.available()];
        inStream.read(data);

        SignedData signedData = new SignedData(data);
        X509CRL[] crlArray = (X509CRL[])signedData.getCRLs();

        // SignedData with no CRLs gives an empty ArrayList instead of null.
        if (crlArray == null) {
          if (debugLog != null) {
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[51], new ArrayList(0));
          }
          return new ArrayList(0);
        }

        List list = Arrays.asList(crlArray);

        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[51], list);
        }

        return list;
      } catch (IOException ioe) {
        if (debugLog != null) {
          debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[0], ioe);
        }

        throw new CRLException(ioe.getMessage());
      }
    } catch (IOException ioe) {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[51], ioe);
      }

      throw new CRLException(ioe.getMessage());
    }
  }

  private byte[] readPemBytes(InputStream inStream)
    throws IOException
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[10], inStream);
    }

    // Counts the characters of the header line, the body and the end line, so the underlying
    // stream can be moved past the PEM block once the text is read.
    long offset = 0L;

    // The mark is set on inStream before wrapping it, so reset later undoes whatever the
    // BufferedInputStream and reader read ahead.
    inStream.mark(inStream.available());
    BufferedInputStream bufferedStream = new BufferedInputStream(inStream);

    InputStreamReader streamReader = null;
    try {
      // readEncodingName only peeks at the first byte and returns one of two charset names, which
      // chooses how the reader decodes the text.
      String encoding = readEncodingName(inStream);
      if (encoding.equalsIgnoreCase(stringTable[44]))
        streamReader = new InputStreamReader(bufferedStream, stringTable[44]);
      else {
        if (!readEncodingName(inStream).equalsIgnoreCase(stringTable[39]))
          throw new IOException(stringTable[37]);
        streamReader = new InputStreamReader(bufferedStream, stringTable[39]);
      }
    }
    catch (UnsupportedEncodingException unsupported)
    {
      // If the charset is not available, the reader falls back to the platform default charset.
      streamReader = new InputStreamReader(bufferedStream);
    }

    BufferedReader bufferedReader = new BufferedReader(streamReader);

    // The first line must start with the header text in slot 17; end of input or any other start
    // gives IOException with the slot 4 message.
    String line = readLine(bufferedReader);
    if (line == null) {
      if (debugLog != null)
        debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[10], stringTable[4]);
      throw new IOException(stringTable[4]);
    }if (!line.startsWith(stringTable[17])) {
      if (debugLog != null)
        debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[10], stringTable[4]);
      throw new IOException(stringTable[4]);
    }
    offset += line.length();

    StringBuffer base64Text = new StringBuffer();
    String endLine = null;

    // Every line up to the one starting with the slot 52 text is appended to the base64 text, line
    // terminators included, since readLine keeps them.
    while (((endLine = readLine(bufferedReader)) != null) && (!endLine.startsWith(stringTable[52])))
    {
      base64Text.append(endLine);
    }
    // Reaching the end of input before the end line is found is an error, and no partial data is
    // decoded.
    if (endLine == null) {
      if (debugLog != null)
        debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[10], stringTable[4]);
      throw new IOException(stringTable[4]);
    }

    offset += endLine.length();
    offset += base64Text.length();

    // Worked example: a 28-character header, 1000 characters of body and a 26-character end line
    // give offset 1054, so the stream is reset to the mark and 1054 units are skipped, which
    // matches the byte count when each character is one byte.
    inStream.reset();
    inStream.skip(offset);

    BASE64Decoder decoder = new BASE64Decoder();

    // The gathered text is decoded into DER bytes, which the caller then parses as a certificate
    // or CRL.
    byte[] decoded = decoder.decodeBuffer(base64Text.toString());

    if (debugLog != null) {
      debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[10], decoded);
    }

    return decoded;
  }

  private byte[] readAll(InputStream inStream)
    throws IOException
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[27], inStream);
    }

    // Copies in 8192-byte chunks until read returns -1; the output grows past 2048 bytes as
    // needed, and an empty stream gives a zero-length array.
    byte[] buffer = new byte[8192];
    ByteArrayOutputStream output = new ByteArrayOutputStream(2048);

    output.reset();
    int count;
    while ((count = inStream.read(buffer, 0, buffer.length)) != -1)
    {
      output.write(buffer, 0, count);
    }

    byte[] result = output.toByteArray();

    if (debugLog != null) {
      debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[27], result);
    }

    return result;
  }

  // Checks for "-----BEGIN" in ASCII or in EBCDIC without consuming the stream.
  private boolean hasPemHeader(InputStream inStream)
    throws IOException
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[12], inStream);
    }

    // Input with fewer than ten available bytes throws IOException with the slot 7 message instead
    // of returning false, so every generate method rejects it.
    if (inStream.available() >= 10)
    {
      // mark(10) and the reset after ten reads leave the stream where it was, so the caller still
      // parses from the first byte.
      inStream.mark(10);

      int b0 = inStream.read();
      int b1 = inStream.read();
      int b2 = inStream.read();
      int b3 = inStream.read();
      int b4 = inStream.read();
      int b5 = inStream.read();
      int b6 = inStream.read();
      int b7 = inStream.read();
      int b8 = inStream.read();
      int b9 = inStream.read();

      inStream.reset();

      // Only the ten-byte prefix is compared here; readPemBytes checks the rest of the header
      // line.
      if ((b0 == 45) && (b1 == 45) && (b2 == 45) && (b3 == 45) && (b4 == 45) && (b5 == 66) && (b6 == 69) && (b7 == 71) && (b8 == 73) && (b9 == 78))
      {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[12], stringTable[31]);
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[12], true);
        }

        return true;
      }if ((b0 == 96) && (b1 == 96) && (b2 == 96) && (b3 == 96) && (b4 == 96) && (b5 == 194) && (b6 == 197) && (b7 == 199) && (b8 == 201) && (b9 == 213))
      {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[12], stringTable[42]);
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[12], true);
        }

        return true;
      }
      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[12], false);
      }

      // Any other prefix is reported as not PEM, and the caller parses the bytes as DER.
      return false;
    }

    IOException tooShort = new IOException(stringTable[7]);

    if (debugLog != null) {
      debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[12], stringTable[32]);
      debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[12], tooShort);
    }

    throw tooShort;
  }

  // Picks the charset name from the first byte: '-' in ASCII or '-' in EBCDIC.
  private String readEncodingName(InputStream inStream)
    throws IOException
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[3], inStream);
    }

    // An empty stream throws IOException with the slot 7 message.
    if (inStream.available() >= 1)
    {
      // mark(1) with reset peeks at the first byte without consuming it.
      inStream.mark(1);

      int first = inStream.read();
      inStream.reset();

      if (first == 45) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[3], stringTable[31]);
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[3], true);
        }

        return stringTable[44];
      }if (first == 96) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[3], stringTable[42]);
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[3], true);
        }

        return stringTable[39];
      }

      // A first byte that matches neither form throws instead of guessing a charset.
      IOException unknownEncoding = new IOException(stringTable[32]);

      if (debugLog != null) {
        debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[3], stringTable[32]);
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[3], unknownEncoding);
      }

      throw unknownEncoding;
    }

    IOException tooShort = new IOException(stringTable[7]);

    if (debugLog != null) {
      debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[3], stringTable[7]);
      debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[3], tooShort);
    }

    throw tooShort;
  }

  private String readLine(BufferedReader reader)
    throws IOException
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINER, debugName, stringTable[22], reader);
    }

    // matching stays true while the characters read so far equal the start of endMarker;
    // markerFound stays true once all of endMarker has matched.
    boolean matching = true;
    boolean markerFound = false;
    int index = 0;

    StringBuffer line = new StringBuffer(bufferCapacity);
    while (true)
    {
      int ch = reader.read();

      if ((matching) && (index < endMarker.length))
      {
        matching = (char)ch == endMarker[(index++)];
      }

      if (!markerFound)
      {
        markerFound = (matching) && (index == endMarker.length);
      }

      // The terminating character is appended too, so returned lines keep their line ending.
      line.append((char)ch);

      // A line ends at LF, at CR or at end of stream.
      if ((ch == -1) || (ch == 10) || (ch == 13)) {
        // Null is returned only when the stream ends before endMarker has matched; otherwise a
        // final line without a terminator is still returned.
        if ((!markerFound) && (ch == -1)) {
          return null;
        }
        // A CR followed by LF is taken as one terminator; mark(1) and reset put back the lookahead
        // character when it is not LF.
        if (ch == 13) {
          reader.mark(1);
          int next = reader.read();

          if (next != 10)
          {
            reader.reset();
          }
          else line.append((char)ch);
        }
        break;
      }
    }
    if (debugLog != null) {
      debugLog.exit(Debug.TYPE_FINER, debugName, stringTable[43], line.toString());
    }

    return line.toString();
  }

  public CertPath engineGenerateCertPath(InputStream inStream)
    throws CertificateException
  {
    Class helperClass = null;
    Constructor constructor = null;

    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[46], inStream);
    }
    // A null stream throws CertificateException with the slot 34 message, while the log records
    // the slot 14 text.
    if (inStream == null) {
      if (debugLog != null) {
        debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[46], stringTable[14]);
      }
      throw new CertificateException(stringTable[34]);
    }

    try
    {
      // The whole input is always read into memory here, so PEM detection works whether or not the
      // caller's stream supports mark.
      BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
      byte[] data = readAll(bufferedStream);
      ByteArrayInputStream dataStream = new ByteArrayInputStream(data);

      if (hasPemHeader(dataStream)) {
        data = readPemBytes(dataStream);
      }
      // The data must be one DER SEQUENCE whose elements are the encoded certificates.
      DerInputStream derIn = new DerInputStream(data);

      DerValue[] derValues = derIn.getSequence(3);

      Object[] ctorArgs = new Object[2];
      try
      {
        // The path class is found by the name in slot 21 and its (String, List) constructor is
        // made accessible; any failure in this lookup returns null instead of throwing.
        helperClass = Class.forName(stringTable[21]);
        if (helperClass == null) {
          if (debugLog != null)
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[33], null);
          return null;
        }
        constructor = helperClass.getDeclaredConstructor(new Class[] { String.class, List.class });

        if (constructor == null) {
          if (debugLog != null)
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[18], null);
          return null;
        }
        constructor.setAccessible(true);
      }
      catch (Exception lookupFailure) {
        if (debugLog != null)
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[53], null);
        return null;
      }

      // An empty sequence gives a path with defaultEncoding and an empty list, without building
      // any certificates.
      if (derValues.length == 0) {
        ctorArgs[0] = defaultEncoding;
        ctorArgs[1] = Collections.EMPTY_LIST;

        try {
          CertPath certPath = (CertPath)constructor.newInstance(ctorArgs);
          if (debugLog != null)
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[48], certPath);
          return certPath;
        } catch (InstantiationException failure) {
          if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], failure);
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[47], null);
          }
          return null;
        } catch (IllegalAccessException failure) {
          if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], failure);
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[29], null);
          }
          return null;
        } catch (IllegalArgumentException failure) {
          if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], failure);
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[6], null);
          }
          return null;
        } catch (InvocationTargetException failure) {
          if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], failure);
            debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[41], null);
          }
          return null;
        }
      }
      List certList = new ArrayList(derValues.length);

      // The encoded sequence runs the other way round from the path order.
      for (int i = derValues.length - 1; i >= 0; i--) {
        // Each element is re-encoded and parsed through engineGenerateCertificate, so a PEM
        // element would also be accepted; worked example: a sequence A, B, C becomes the list C,
        // B, A.
        ByteArrayInputStream certStream = new ByteArrayInputStream(derValues[i].toByteArray());

        certList.add(engineGenerateCertificate(certStream));

        certStream.close();
      }

      ctorArgs[0] = defaultEncoding;
      // The helper receives a read-only view of the list.
      ctorArgs[1] = Collections.unmodifiableList(certList);

      try {
        CertPath certPath = (CertPath)constructor.newInstance(ctorArgs);
        if (debugLog != null)
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[30], certPath);
        return certPath;
      } catch (Exception failure) {
        if (debugLog != null) {
          debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], failure);
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[23], null);
        }
      }
    }
    catch (IOException ioe)
    {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], ioe);
        debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[13], stringTable[5] + ioe);
      }

      // IOException from reading, PEM decoding or DER parsing becomes a CertificateException whose
      // text is the slot 5 prefix plus the exception's string form.
      throw new CertificateException(stringTable[5] + ioe);
    }

    return null;
  }

  public CertPath engineGenerateCertPath(InputStream inStream, String encoding)
    throws CertificateException
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[46], inStream, encoding);
    }
    CertPath certPath;
    // The encoding name is compared case-sensitively; the slot 45 name (same as pkcs7Encoding)
    // collects certificates and delegates to the List overload, while the slot 19 name (same as
    // pkiPathEncoding) delegates to the single-argument overload.
    if (encoding.equals(stringTable[45])) {
      Collection certs = engineGenerateCertificates(inStream);
      LinkedList certList = new LinkedList();
      Iterator iterator = certs.iterator();

      while (iterator.hasNext()) {
        // The cast holds because engineGenerateCertificates returns only X509Certificate objects.
        X509Certificate cert = (X509Certificate)iterator.next();
        certList.add(cert);
      }

      certPath = engineGenerateCertPath(certList);
    } else if (encoding.equals(stringTable[19])) {
      certPath = engineGenerateCertPath(inStream);
    }
    else {
      if (debugLog != null) {
        debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[46], stringTable[50] + encoding + stringTable[25]);
      }

      // Any other name throws, with the rejected encoding placed between the texts from slots 50
      // and 25.
      throw new CertificateException(stringTable[50] + encoding + stringTable[25]);
    }if (debugLog != null) {
      debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[46], certPath);
    }
    return certPath;
  }

  public CertPath engineGenerateCertPath(List certs)
    throws CertificateException
  {
    Class helperClass = null;
    Constructor constructor = null;

    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[46], certs);
    }
    LinkedList certList = new LinkedList();
    // toArray into an X509Certificate array throws ArrayStoreException if any element is another
    // type, which is reported as CertificateException with the slot 8 message.
    X509Certificate[] certArray = new X509Certificate[certs.size()];
    try
    {
      certs.toArray(certArray);
    } catch (ArrayStoreException notCertificates) {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], notCertificates);
        debugLog.text(Debug.TYPE_PUBLIC, debugName, stringTable[13], stringTable[8]);
      }

      throw new CertificateException(stringTable[8]);
    }

    // The copy keeps the caller's order, so the first list element becomes the first certificate
    // of the path.
    for (int i = 0; i < certArray.length; i++) {
      certList.add(certArray[i]);
    }
    Object[] ctorArgs = new Object[2];
    try
    {
      // Same reflective lookup as the stream overload; a lookup failure returns null.
      helperClass = Class.forName(stringTable[21]);
      if (helperClass == null) {
        if (debugLog != null)
          debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[2], null);
        return null;
      }
      constructor = helperClass.getDeclaredConstructor(new Class[] { String.class, List.class });

      constructor.setAccessible(true);
    } catch (Exception lookupFailure) {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], lookupFailure);
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[15], null);
      }
      return null;
    }
    ctorArgs[0] = defaultEncoding;
    // Unlike the stream overload, this list is passed to the helper without an unmodifiable
    // wrapper.
    ctorArgs[1] = certList;
    try {
      CertPath certPath = (CertPath)constructor.newInstance(ctorArgs);

      if (debugLog != null)
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[13], certPath);
      return certPath;
    } catch (Exception failure) {
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugName, stringTable[13], failure);
        debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[11], null);
      }
    }return null;
  }

  public Iterator engineGetCertPathEncodings()
  {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugName, stringTable[13]);
      debugLog.exit(Debug.TYPE_FINE, debugName, stringTable[13], this.encodingIterator);
    }
    // Returns the iterator built in the constructor, not a new one; it reads the unmodifiable
    // view, so its remove() throws.
    return this.encodingIterator;
  }
}
