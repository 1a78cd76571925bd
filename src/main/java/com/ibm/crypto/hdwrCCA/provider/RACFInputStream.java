/*
 * Builds an in-memory serialized keystore image from the records of a RACF key ring and serves it
 * back as a plain byte stream. The constructor calls loadEntries, which turns each ring record
 * into a trusted-certificate entry or a hardware key entry through getEntry, then extends each key
 * entry's certificate chain using the other certificates found in the ring. The constructor
 * serializes a header, the entry count and the entries through an ObjectOutputStream, with a
 * trailing password-seeded digest, and keeps the bytes in ba. The read methods then walk ba with
 * the shared cursor current; mark and reset are not supported.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RACFInputStream
extends InputStream {
      /**
       * Entries returned by loadEntries, in the order they are serialized into ba.
       */
      Vector           entries   = null;
      ByteArrayOutputStream baos = null;
      ObjectOutputStream    oos  = null;
      /**
       * Finished serialized image; the constructor throws unless it is set, so the read methods
       * can rely on it being non-null.
       */
      byte[]                ba   = null;
      /**
       * Cursor into ba that every read advances; it only moves forward because reset is refused.
       */
      int                   current = 0; //current index
      /**
       * Parser used by getEntry, so the constructor must create it before calling loadEntries.
       */
      CertificateFactory    cf      = null;

      /**
       * Table filled once by the static initializer; every message, trace method name, provider
       * name and algorithm name below is looked up here by index.
       */
      private static final String[] strings;

      static {
        //strings are stored encoded in two packed sections
        String[] decoded = new String[66];
        // Next free slot in decoded; the two sections together must hold no more than 66 parts, or
        // decoded[count++] throws.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = '#';
        // Starts at -1 because each pass pre-increments pos to skip the length character in front
        // of a part.
        int pos = -1;
        int key = 223;
        boolean lastSection = false;
        while (true) {
          pos++;
          // Takes partLength characters after the length character; with the first length of 35
          // (the char code of '#'), pass one reads positions 0 to 34, then pos becomes 35 and the
          // character there gives the next length, read from position 36.
          char[] chars = packed.substring(pos, pos + partLength).toCharArray();
          int i = 0;
          do {
            int mask;
            // The mask repeats with period seven over the position inside the part, and each
            // character is XORed with key ^ mask, so the same character decodes differently at
            // different positions.
            switch (i % 7) {
              case 0:
                mask = 236;
                break;
              case 1:
                mask = 215;
                break;
              case 2:
                mask = 177;
                break;
              case 3:
                mask = 175;
                break;
              case 4:
                mask = 194;
                break;
              case 5:
                mask = 63;
                break;
              default:
                mask = 136;
                break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
          } while (i < chars.length);
          decoded[count++] = new String(chars).intern();
          pos += partLength;
          // More packed text remains, so the character at pos holds the next part's length and the
          // loop continues with pos++ skipping it.
          if (pos < packedLength) {
            //next part length is stored in front of each part
            partLength = packed.charAt(pos);
            continue;
          }
          // The first section switches to the second one with its own key and starting length; the
          // end of the second section ends the loop.
          if (lastSection) {
            break;
          }
          lastSection = true;
          packed = "";
          packedLength = packed.length();
          partLength = 2;
          pos = -1;
          key = 71;
        }
        strings = decoded;
      }

      /**
       * The eye catcher, magic number and version are written in that order ahead of the entry
       * count, so a reader of ba must consume them first.
       */
      private static final String EYE_CATCHER = strings[36];
      private static final int JCERACFKS_MAGIC = 306006735;
      private static final int VERSION_1 = 1;

      /**
       * May be null; every trace call below checks it first.
       */
      private static Debug debug = Debug.getInstance(strings[28]);
      private static String className=strings[14];

      /**
       * A null ringName leaves ba null and ends in an IOException; a null ringOwner is passed on
       * as null, otherwise it is upper-cased before the ring lookup.
       */
      public RACFInputStream(String ringOwner, String ringName, char[] password) throws IOException {
        if (debug != null)
        {
          Object[] objs = {ringOwner,ringName,password};
          debug.entry(Debug.TYPE_PUBLIC, className, strings[34], objs);
        }
    	  // Checked before any work so no partial state is built when the needed charsets are
    	  // missing.
    	  if (!CharsetConstants.isAvailable()) {
    		  throw new UnsupportedOperationException(strings[40]);
    	  }
        // A null password is replaced by a fixed fallback; a given one is cloned so later steps
        // use their own array and the caller's array is untouched.
        char[] copy = null;
        if (password == null) {
        	copy = strings[56].toCharArray();
        }
        else {
          copy = password.clone();
        }
        MessageDigest hash = null;
        String ringOwnerUC = null;

        if (ringOwner != null) ringOwnerUC = ringOwner.toUpperCase();

        if (ringName != null)
        {
          baos = new ByteArrayOutputStream();

          if (copy != null) {
            //password specified
            try {
              // The digest must exist before the output stream is built, because
              // DigestOutputStream is wrapped around it; any failure surfaces as an IOException
              // with the cause kept.
              hash = digestPassword(copy);
            }
            catch (Exception e) {
              if (debug != null)
              {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[34], e);
              }
	            throw new IOException(e.getMessage(),e);
            }
          }

          try {
            cf = CertificateFactory.getInstance(strings[44]);
          }
          catch (Exception e) {
            if (debug != null)
            {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[34], e);
            }
            throw new IOException(e.getMessage(), e);
          }

          //save RACF entries in internal format
          if (copy != null) {
            //password specified
            oos = new ObjectOutputStream(new DigestOutputStream(baos, hash));
          }
          else {
            oos = new ObjectOutputStream(baos);
          }
          //read from RACF, write to internal format
          entries = loadEntries(ringOwnerUC,ringName,copy);
          // Layout: eye catcher object, magic int, version int, entry count int, one object per
          // entry, then the raw digest bytes.
          oos.writeObject(EYE_CATCHER);
          oos.writeInt(JCERACFKS_MAGIC);
          oos.writeInt(VERSION_1);
          oos.writeInt(entries.size());
          for (int b = 0; b < entries.size(); b++) {
            oos.writeObject(entries.elementAt(b));
          }
          if (copy!=null) {
            // digest() finishes the hash before its bytes are written, so the digest bytes are not
            // part of what they cover.
            byte[] digest = hash.digest();
            oos.write(digest);
          }
          // The flush is needed before toByteArray because ObjectOutputStream buffers block data;
          // without it ba could lack the trailing bytes.
          oos.flush();
          ba = baos.toByteArray();
          oos.close();
        }

        // Success is judged only by ba being built; every other path ends in the IOException
        // below.
        if (ba != null) {
          if (debug != null)
          {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[34]);
          }
          return;
        }

        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[34], strings[2]);
        }

        throw new IOException(strings[2]);

      }

      /**
       * Asks for the whole array starting at offset zero.
       */
      public int read(byte[] b) throws java.io.IOException {
          if (debug != null)
          {
            Object[] objs = {b};
            debug.entry(Debug.TYPE_PUBLIC, className, strings[57], objs);
          }
          return read(b, 0, b.length);

      }

      /**
       * Copies from ba at current; off plus len must fit in b, or System.arraycopy throws
       * IndexOutOfBoundsException.
       */
      public int read(byte[] b, int off, int len) throws IOException {

          if (debug != null)
          {
            Object[] objs = {b, new Integer(off), new Integer(len)};
    	      debug.entry(Debug.TYPE_PUBLIC, className, strings[57], objs);
          }
          // A request longer than b reports end of stream without copying anything.
          if (b.length < len) {

    	      return -1;//end of stream
          }
          // Clamps len to what remains: with ba of 100 bytes, current 90 and len 32, ten bytes are
          // copied and current becomes 100; the next call clamps len to 0 and returns -1.
          if (len > ba.length - current) {
              len = ba.length - current;
              if (len == 0) {
                  return -1;//end of stream
              }
          }
          System.arraycopy(ba, current, b,off,len);
          current = current + len;

          if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[57], len);
          }
          return len;
      }

      /**
       * Returns one byte from ba or -1 once current has reached its end.
       */
      public int read() throws IOException {
          if (debug != null)
          {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[57]);
          }
          if ((ba.length - current) < 1) {
              return -1;
          }
          // Masking keeps the result in 0 to 255, so a byte of 0xFF comes back as 255 and cannot
          // be confused with the -1 end marker.
          int value = ba[current++] & 0x0FF; //unsign byte
          if (debug != null)
          {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[57], value);
          }
          return value;
      }

      /**
       * Bytes between current and the end of ba; ba is set for any instance the constructor
       * returned.
       */
      public int available() {
        return (ba.length - current);
      }

      public boolean markSupported() {
        return false;
      }

      /**
       * Does nothing, matching markSupported returning false.
       */
      synchronized public void mark(int readLimit) {
        //ignore
      }

      /**
       * Always throws, so current can never move back.
       */
      synchronized public void reset() throws IOException {
        throw new IOException(strings[23]);
      }

      /**
       * Only baos is closed; ba is a separate array, so reads keep working afterwards.
       */
      public void close() throws IOException {
        baos.close();
      }

      /**
       * Reads the ring records, converts them with getEntry, then extends each key entry's chain;
       * returns trusted-cert and key entries in the order of the record table's keys.
       */
      private Vector loadEntries(String ringOwner, String ringName,
                                   char[] password) throws IOException {

        Vector                racfEntries = new Vector();
        Vector                returnEntries = new Vector();
        Hashtable             racfHashtable = null;

        if (debug != null)
        {
          Object[] objs = {ringOwner,ringName};
          debug.entry(Debug.TYPE_PUBLIC, className, strings[32], objs);
        }

        int rc = 0;
        RACF racf = new RACF();
        if(debug != null)
          racf.setDebug(true);
        try {
          // The middle argument is a fixed record-type string from the table; any exception from
          // the RACF call is wrapped as an IOException.
          rc = racf.getRecords(ringOwner, strings[6], ringName);
        }
        catch (Exception e) {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[32], e);
          }
          throw new IOException(e.getMessage(), e);
        }

        // Return codes up to 8 are accepted; a higher code skips conversion entirely and the
        // method returns an empty list.
        if (rc <= 8) {
          racfHashtable = racf.getRACFHashtable();
          for (Enumeration e = racfHashtable.keys();
               e.hasMoreElements();) {
            String currentAlias = (String)e.nextElement();
            if (debug != null)
            {
              debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[18] + currentAlias);
            }
            //convert RACF object to key or trusted certificate entry
            Object racfEntry = getEntry(racfHashtable, currentAlias, password);
            if (racfEntry != null) {
              racfEntries.addElement(racfEntry);
            }
            else {
              if (debug != null)
              {
                debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[22]
                + currentAlias + strings[15]);
              }
            }
          }
        }

        // First pass gathers, as chain candidates, the leaf certificate of every key entry and the
        // certificate of every trusted entry.
        ArrayList trustAnchorCerts = null;
        try {
          trustAnchorCerts = new ArrayList();
          HashSet trustAnchors  = new HashSet();

          for (Enumeration e = racfEntries.elements();
               e.hasMoreElements();) {
            Object              object = e.nextElement();
            if (object instanceof HWKeyEntryRACF) {
              if (debug != null)
              {
                debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[12] +
                ((HWKeyEntryRACF)object).chain[0].getClass().getName());
                debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[42] +
                ((HWKeyEntryRACF)object).alias);
              }
              trustAnchorCerts.add(((HWKeyEntryRACF)object).chain[0]);
            }
            else if (object instanceof TrustedCertEntryRACF) {
              if (debug != null)
              {
                debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[12] +
                ((TrustedCertEntryRACF)object).cert.getClass().getName());
                debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[42] +
                ((TrustedCertEntryRACF)object).alias);
              }
              trustAnchors.add(new TrustAnchor(
                 (X509Certificate)((TrustedCertEntryRACF)object).cert, null));
              trustAnchorCerts.add(((TrustedCertEntryRACF)object).cert);
            }
          }


          //Perform X.509 path discovery on HWKeyEntryRACF entries
          for (Enumeration e = racfEntries.elements();
               e.hasMoreElements();) {
            Object                    object = e.nextElement();
            if (object instanceof HWKeyEntryRACF) {

              if (debug != null)
              {
                debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[47] +
                ((HWKeyEntryRACF)object).alias);
              }

              try {
                // At this point chain[0] is the only certificate, as set by getEntry.
                X509Certificate cert = (X509Certificate)((HWKeyEntryRACF)object).chain[0];
                //Perform X.509 certificate path discovery
                ChainBuilder builder = new ChainBuilder();
                // Searches trustAnchorCerts for a path from cert; if it throws, the entry keeps
                // its one-certificate chain because the chain is replaced only after build
                // returns.
                builder.build(cert,trustAnchorCerts);
                if (builder != null) {
                  if (object instanceof HWKeyEntryRACF) {
                    List certs = builder.getCertificates();
                      // The new chain is the builder's certificates followed by the anchor: a path
                      // of leaf and intermediate with a root anchor gives a chain of three, hence
                      // the size plus one.
                      int b = 0;
                      (((HWKeyEntryRACF)object).chain) =
                      new X509Certificate[certs.size()+1];
                      for (Iterator i = certs.iterator(); i.hasNext();) {

                        (((HWKeyEntryRACF)object).chain)[b++] =
                         (X509Certificate) i.next();

                      }
                      (((HWKeyEntryRACF)object).chain)[b] =
                      builder.getTrustAnchorCertificate();
                  }
                  if (debug != null)
                  {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[52]
                    + ((HWKeyEntryRACF)object).alias);
                 }
                 returnEntries.addElement(object);
                 continue;
                }
                if (debug != null)
                {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[52]
                  + ((HWKeyEntryRACF)object).alias);
                }
                returnEntries.addElement(object);
                continue;
              }
              catch (CertificateException e2) {
                // A chain that cannot be built is not fatal; the entry is kept with its original
                // single certificate.
                if (debug != null)
                {
                  debug.exception(Debug.TYPE_PUBLIC, className, strings[32], e2);
                  debug.text(Debug.TYPE_PUBLIC, className, strings[32],
                  strings[30] + e2.getMessage());
                }
                if (debug != null)
                {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[52]
                  + ((HWKeyEntryRACF)object).alias);
                }
                //keep the entry anyway
                returnEntries.addElement(object);
                continue;
              }
            }

            // Trusted certificate entries need no chain work and go straight to the output.
            if (object instanceof TrustedCertEntryRACF) {
              if (debug != null)
              {
                debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[60]
                + ((TrustedCertEntryRACF)object).alias);
              }
              returnEntries.addElement(object);
              continue;
            }

          }

        }
        catch (InvalidAlgorithmParameterException e) {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[32], e);
            debug.text(Debug.TYPE_PUBLIC, className, strings[32], strings[0]);
          }
          throw new IOException(strings[0],e);
        }
        catch (Exception e) {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[32], e);
            debug.text(Debug.TYPE_PUBLIC, className, strings[32], e.getMessage());
          }
          throw new IOException(e.getMessage(),e);
        }

        if (debug != null)
        {
          debug.exit(Debug.TYPE_PUBLIC, className, strings[32], returnEntries);
        }

        return returnEntries;

      }

      /**
       * Each byte becomes hex; a space follows every fourth byte, and after every sixteenth the
       * same sixteen bytes are appended as text in the dump charset.
       */
      String toHexDump(byte[] b) {
        StringBuffer buf = new StringBuffer(b.length + 100);
        String formatStr = strings[53];

        // Header with the byte count, followed by a line break from the table.
        buf.append(strings[38] + b.length + strings[11] + strings[3]);
        for (int i = 0; i < b.length; i++) {
          Byte tmp = new Byte(b[i]);
          int ii = tmp.intValue() & 0xff;
          if (ii < 16)
            buf.append("");
          buf.append(Integer.toHexString(ii));
          if (i % 16 == 15) {
            buf.append(strings[43]
               + new String(b, i - 15,16,CharsetConstants.DUMP_CHARSET) + strings[3]);
          }
          else if (i + 1 == b.length) {
            // Pads a short last line so the text column lines up: the offset counts two hex chars
            // per written byte plus one per full group of four, so five bytes (last i = 4) give
            // 4*2 + 4/4 = 9.
            buf.append(formatStr.substring((i % 16) * 2 + (i % 16) / 4));
            // Text of the last partial line runs from the line start, i - i%16, for i%16 + 1
            // bytes; with five bytes that is bytes 0 to 4.
            buf.append(new String(b, i - (i % 16), (i % 16) + 1,CharsetConstants.DUMP_CHARSET) + strings[3]);
          }
          else if (i % 4 == 3)
            buf.append(" ");
          }
          return(buf.toString());
       }

      /**
       * Returns a TrustedCertEntryRACF for usage value 2, a HWKeyEntryRACF for usage value 8 with
       * a handled key type, null when the alias is absent or has no certificate, and throws
       * IOException for all other cases.
       */
      public Object getEntry(Hashtable racfHashtable, String alias,
                      char[] password) throws IOException {
        byte[]                decodedKey = null;
        RACFObject            racfObject = null;
        TrustedCertEntryRACF  outputCertEntry = null;
        HWKeyEntryRACF        outputKeyEntry = null;
        char[]                passwordForRACF = null;

        if (debug != null)
        {
          debug.entry(Debug.TYPE_PUBLIC, className, strings[24], racfHashtable, alias);
        }

        // Uses the same fallback as the constructor when no password is given, so the sealed
        // tokens are tied to the same characters.
        if (password == null) {
          passwordForRACF = strings[56].toCharArray();
        }
        else {
          passwordForRACF = password;
        }
        //get current alias from RACF entries
        racfObject = (RACFObject)racfHashtable.get(alias);

        if (racfObject == null) {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[10] +
            alias);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[17], null);
          }
          return null;
        }

        if (racfObject.getCert() == null) {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[58] +
            alias);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[8], null);
          }
          return null;
        }

        X509Certificate cert=null;

        // Parsing uses cf from the constructor; a certificate that fails to parse aborts the whole
        // load rather than skipping the record.
        try {
          cert = (X509Certificate)
                   cf.generateCertificate(
                     new ByteArrayInputStream(racfObject.getCert()));
        }
        catch (Exception e) {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[46] +
            e.toString() + strings[1]);
            debug.exception(Debug.TYPE_PUBLIC, className, strings[24], e);
          }
          throw new IOException(e.getMessage(),e);
        }

        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[22]
          + alias + strings[29]);
          debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[22]
          + alias + strings[45] + racfObject.getUsage());
        }
        // Trusted entries carry the parsed certificate, the record's owner and the current time;
        // the alias is copied into a new String.
        if (racfObject.getUsage() == 2) {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[22]
            + alias + strings[63]);
          }
          outputCertEntry = new TrustedCertEntryRACF();
          outputCertEntry.alias = new String(alias);
          outputCertEntry.certOwner = racfObject.getCertOwner();
          outputCertEntry.date = new Date();
          outputCertEntry.cert = cert;
          if (debug != null)
          {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[26], outputCertEntry);
          }
          return outputCertEntry;
        }
        else if (racfObject.getUsage() == 8) {
          // A key-usage record whose key length is zero is rejected before any key type is
          // examined.
          if (racfObject.getKeyLength() == 0) {
            if (debug != null)
            {
              debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[65]
              + alias + strings[13]);
            }
            throw new IOException(strings[65] + alias + strings[13]);
          }
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[22]
            + alias + strings[41]);
          }
          //HW entry
          if ((racfObject.getKeyType() == 2) ||
              (racfObject.getKeyType() == 3)) {
            if (debug != null)
            {
              debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[22]
              + alias + strings[4] + racfObject.getKeyType() + strings[59]);
            }

            decodedKey = CharsetConstants.decodeKey(racfObject.getKey());

            outputKeyEntry = new HWKeyEntryRACF();
            outputKeyEntry.date = new Date();
            outputKeyEntry.alias = new String(alias);
            outputKeyEntry.certOwner = racfObject.getCertOwner();
            outputKeyEntry.chain = new X509Certificate[1];
            outputKeyEntry.chain[0] = cert;
            outputKeyEntry.keyType = racfObject.getKeyType();

                try {
                  RSAPrivateHWKeySpec privHWKey =
                  new RSAPrivateHWKeySpec(decodedKey,(byte) 0);
                  PrivateKey hwKey = null;
                  KeyFactory keyFactory = null;
                  // Prefers the provider named by strings[25] when it is registered, otherwise
                  // asks the one named by strings[16].
                  if (Security.getProvider(strings[25]) == null)
                    keyFactory = KeyFactory.getInstance(strings[62],
                       strings[16]);
                  else
                    keyFactory = KeyFactory.getInstance(strings[62],
                       strings[25]);
                  hwKey = keyFactory.generatePrivate(privHWKey);

                  // The hardware token is sealed under the password before storing, and the entry
                  // records the key's type and usage as attributes.
                  KeyProtector p = new KeyProtector(passwordForRACF);
                  outputKeyEntry.encToken =
                  p.sealToken(((RSAPrivateHWKey)hwKey).getToken());

                  outputKeyEntry.keyAttribs =
                  new RSAKeyHWAttributes(
                  ((RSAPrivateHWKey)hwKey).getType(),
                  ((RSAPrivateHWKey)hwKey).getUsage());
                  //no external token for HW, no local protected key
                  outputKeyEntry.externalKeyToken = null;
                  outputKeyEntry.encodedPrivateKey = null;

                }
                catch (Exception e) {
                  if (debug != null)
                  {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[24], e);
                  }
                  throw new IOException(e.getMessage(),e);
                }

          }
          else if (racfObject.getKeyType() == 9) {
            if (debug != null)
            {
              debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[22]
              + alias + strings[4] + racfObject.getKeyType() + strings[59]);
            }

            decodedKey = CharsetConstants.decodeKey(racfObject.getKey());

            outputKeyEntry = new HWKeyEntryRACF();
            outputKeyEntry.date = new Date();
            outputKeyEntry.alias = new String(alias);
            outputKeyEntry.certOwner = racfObject.getCertOwner();
            outputKeyEntry.chain = new X509Certificate[1];
            outputKeyEntry.chain[0] = cert;
            outputKeyEntry.keyType = racfObject.getKeyType();

            try {
              // The cast fails for a certificate without an EC public key; that ClassCastException
              // is caught below and rethrown as IOException.
              java.security.interfaces.ECPublicKey publicKey =
              (java.security.interfaces.ECPublicKey)cert.getPublicKey();
              ECParameterSpec ecspec = publicKey.getParams();
              ECPrivateHWKeySpec privHWKey = new ECPrivateHWKeySpec(decodedKey, ecspec, (byte) 0);

              PrivateKey hwKey = null;
              KeyFactory keyFactory = null;
              // Unlike the RSA branch there is no fallback provider, so the provider named by
              // strings[25] must be registered.
              keyFactory = KeyFactory.getInstance(strings[33],
                  strings[25]);
              hwKey = keyFactory.generatePrivate(privHWKey);

              KeyProtector p = new KeyProtector(passwordForRACF);
              outputKeyEntry.encToken =
              p.sealToken(((ECPrivateHWKey)hwKey).getToken());

              outputKeyEntry.keyAttribs =
              new ECHWKeyAttributes(
              ((ECPrivateHWKey)hwKey).getType(),
              ((ECPrivateHWKey)hwKey).getUsage());
              //no external token for HW, no local protected key
              outputKeyEntry.externalKeyToken = null;
              outputKeyEntry.encodedPrivateKey = null;
            }
            catch (Exception e) {
              IOException pe = new IOException(e.getMessage(),e);
              if (debug != null)
              {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[24], e);
                debug.exception(Debug.TYPE_PUBLIC, className, strings[24], pe);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
              }
              throw pe;
            }
          }
          else if (racfObject.getKeyType() == 1) {
            if (debug != null)
            {
              debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[22]
              + alias + strings[48]);
            }

            try {
              outputKeyEntry = new HWKeyEntryRACF();
              outputKeyEntry.date = new Date();
              outputKeyEntry.alias = new String(alias);
              outputKeyEntry.certOwner = racfObject.getCertOwner();
              outputKeyEntry.chain = new X509Certificate[1];
              outputKeyEntry.chain[0] = cert;
              outputKeyEntry.keyType = racfObject.getKeyType();

              PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(racfObject.getKey());
              PrivateKey softKey = KeyFactory.getInstance(strings[62],
                  strings[21]).generatePrivate(keySpec);
              //move the software key into a hardware key
              KeyPairUtils utils = new KeyPairUtils();
              // The key size given to KeyPairUtils is the bit length of the private exponent; the
              // hardware key is paired with the certificate's public key.
              utils.initialize(((RSAPrivateKey)softKey).getPrivateExponent().bitLength(), null,
                  new RSAKeyHWAttributes((byte) 2, (byte) 4), null);
              RSAPrivateHWKey hwKey =
              (RSAPrivateHWKey)utils.generatePrivateHWKey(cert.getPublicKey(), softKey);

              outputKeyEntry.keyAttribs =
              new RSAKeyHWAttributes(hwKey.getType(), hwKey.getUsage());

              KeyProtector p = new KeyProtector(passwordForRACF);
              outputKeyEntry.encToken = p.sealToken(hwKey.getToken());

              // The external token is sealed only when present; the original PKCS#8 bytes are
              // sealed as well, so this entry carries three protected values.
              byte[] externalKeyToken = hwKey.getExternalKeyToken();
              if (externalKeyToken != null) {
                if (debug != null)
                {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[54]);
                }
                outputKeyEntry.externalKeyToken = p.sealToken(externalKeyToken);
              }
              else {
                if (debug != null)
                {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[31]);
                }
                outputKeyEntry.externalKeyToken = null;
              }
              outputKeyEntry.encodedPrivateKey = p.sealToken(racfObject.getKey());
            }
            catch (Exception e) {
              if (debug != null)
              {
                debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[46] +
                e.toString() + strings[51]);
                debug.exception(Debug.TYPE_PUBLIC, className, strings[24], e);
              }
              throw new IOException(e.getMessage(),e);
            }
          }
          else if (racfObject.getKeyType() == 7) {
            if (debug != null)
            {
              debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[22]
              + alias + strings[48]);
            }

            try {
              outputKeyEntry = new HWKeyEntryRACF();
              outputKeyEntry.date = new Date();
              outputKeyEntry.alias = new String(alias);
              outputKeyEntry.certOwner = racfObject.getCertOwner();
              outputKeyEntry.chain = new X509Certificate[1];
              outputKeyEntry.chain[0] = cert;
              outputKeyEntry.keyType = racfObject.getKeyType();

              PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(racfObject.getKey());
              ECPrivateHWKey ecKey = (ECPrivateHWKey)KeyFactory.getInstance(strings[33],
                  strings[25]).generatePrivate(keySpec);

              outputKeyEntry.keyAttribs =
              new ECHWKeyAttributes(ecKey.getType(), ecKey.getUsage());

              KeyProtector p = new KeyProtector(passwordForRACF);
              outputKeyEntry.encToken = p.sealToken(ecKey.getToken());

              byte[] externalKeyToken = ecKey.getExternalKeyToken();
              if (externalKeyToken != null) {
                if (debug != null)
                {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[54]);
                }
                outputKeyEntry.externalKeyToken = p.sealToken(externalKeyToken);
              }
              else {
                if (debug != null)
                {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[31]);
                }
                outputKeyEntry.externalKeyToken = null;
              }
              outputKeyEntry.encodedPrivateKey = p.sealToken(racfObject.getKey());
            }
            catch (Exception e) {
              IOException pe = new IOException(e.getMessage(),e);
              if (debug != null)
              {
                debug.text(Debug.TYPE_PUBLIC, className, strings[24], strings[46] +
                e.toString() + strings[49]);
                debug.exception(Debug.TYPE_PUBLIC, className, strings[24], e);
                debug.exception(Debug.TYPE_PUBLIC, className, strings[24], pe);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
              }
              throw pe;
            }
          }
          else if ((racfObject.getKeyType() == 4) ||
           (racfObject.getKeyType() == 6)) {
            StringBuilder sb = new StringBuilder();
            sb.append(strings[65]);
            sb.append(alias);
            sb.append(strings[61]);
            sb.append(strings[55]);
            IOException pe = new IOException(sb.toString());
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[24], pe);
              debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
            }
            throw pe;
          }
          else if ((racfObject.getKeyType() == 14) ||
           (racfObject.getKeyType() == 11) ||
           (racfObject.getKeyType() == 13)) {
            StringBuilder sb = new StringBuilder();
            sb.append(strings[65]);
            sb.append(alias);
            sb.append(strings[5]);
            sb.append(strings[19]);
            IOException pe = new IOException(sb.toString());
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[24], pe);
              debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
            }
            throw pe;
          }
          else {
            IOException pe = new IOException(strings[65] +
                    alias + strings[35] + strings[9]);
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[24], pe);
              debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
            }
            throw pe;
          }
         }
         else {
           IOException pe = new IOException(strings[37] +
                  alias + strings[50] + strings[20]);
           if (debug != null) {
             debug.exception(Debug.TYPE_PUBLIC, className, strings[24], pe);
             debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
           }
           throw pe;
         }
         // Only the handled key-type branches reach here; every other path has already returned or
         // thrown.
         if (debug != null)
         {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[24], outputKeyEntry);
         }
         return outputKeyEntry;
    }

    /**
     * chars is the number of bytes per line and must be non-zero, since i % chars divides by it;
     * printonly drops the offset and text columns.
     */
    static String formatHexDump(byte b[], int chars, boolean printonly)
    {
      String ret = new String();
      for (int i = 0; i < b.length; i++)
      {
        try {
          if (i % chars == 0 && !printonly)
            ret = ret.concat(Integer.toHexString((i & 0xffff) | 0x10000).substring(1, 5) + strings[7]);
          // OR-ing in 0x100 gives three hex digits, so the substring is always two: byte 0x0A
          // becomes 10a, shown as 0a.
          ret = ret.concat(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1, 3));
          if ((i > 1) & ((i + 1) % 4 == 0))
            ret = ret.concat(" ");
          if (i % chars == (chars - 1) || i == (b.length - 1))
          {
            // Pads the missing byte slots on the last line: with chars 16 and five bytes, the last
            // i is 4, j runs from 12 down to 2, giving 11 pads for the 11 absent bytes.
            for (int j = chars - (i % chars); j > 1; j--)
            {
              ret = ret.concat(strings[64]);
              if (j % 4 == 0)
                ret = ret.concat(" ");
            }

            if (!printonly)
              ret = ret.concat(strings[7]);
            // Integer division rounds i down to the first index of its line.
            int lineStart = i / chars;
            lineStart *= chars;
            for (int j = lineStart, end = b.length < (i+1) ? b.length : (i+1); j < end & !printonly; j++)
            {
              // Only printable ASCII from 0x20 to 0x7E is shown as a character.
              if (b[j] >= 0x20 &&  b[j] <= 0x7E)
                ret = ret.concat(String.valueOf((char) b[j]));
              else
                ret = ret.concat("");
            } /* end convert a line to characters. */
            ret = ret.concat("\n");
          } /* end convert a line to text */
        }
        catch (UnsupportedOperationException he)
        {
          throw he;
        }
      } /* end conversion.*/
      ret = ret.concat("\n");
      return ret;
    }

      /**
       * Returns an unfinished digest already fed with the password and a fixed suffix; the
       * constructor keeps feeding it through DigestOutputStream.
       */
      private MessageDigest digestPassword(char[] password)
      throws NoSuchAlgorithmException {

        MessageDigest hash = null;

        try {
            // Tries the provider named by strings[25] when it is registered, else the one named by
            // strings[16]; NoSuchProviderException falls back to the default provider, but
            // NoSuchAlgorithmException still reaches the caller.
            if (Security.getProvider(strings[25]) == null)
                    hash = MessageDigest.getInstance(strings[27], strings[16]);
                else
                  hash = MessageDigest.getInstance(strings[27], strings[25]);
        }
        catch (NoSuchProviderException e) {
          //provider not available, use system default provider
          hash = MessageDigest.getInstance(strings[27]);

        }

        // Each char becomes two bytes, high byte first, so 'A' (0x0041) becomes 0x00 then 0x41.
        byte[] bytePassword = new byte[password.length*2];
        int byteCount = 0;
        for (int i=0; i < password.length; i++) {
          //UNICODE password, hi-order byte first
          bytePassword[byteCount++] = (byte)(password[i]>>8);
          bytePassword[byteCount++] = (byte)(password[i]);
        }
        hash.update(bytePassword);
        // The byte copy of the password is zeroed once hashed so the plain bytes do not stay in
        // this array.
        for (int i=0; i < bytePassword.length; i++) {
          //clear temporary byte array of digest
          bytePassword[i] = 0x00;
        }
        // A fixed string encoded in the digest charset follows the password, so the digest depends
        // on both.
        hash.update(strings[39].getBytes(CharsetConstants.DIGEST_CHARSET));

        return hash;
      }

}
