package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.security.auth.DestroyFailedException;

public final class RSAPrivateHWKey extends PrivateKeyInfo implements RSAPrivateCrtKey, Serializable {

    static final long serialVersionUID = 4391380867216055006L;
    private static Debug debug;
    private static String className;
    private static final String[] strings;

    private byte keyLabel[] = null;
    private byte[] externalKeyToken = null;
    private RSAKeyHWAttributes keyAttribs = null;
    private boolean hasBeenDestroyed = false;

    // Builds the message table from two packed parts, each piece prefixed by its length
    static {
        String[] decoded = new String[57];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char pieceLength = '\u000f';
        int pos = -1;
        int salt = 68;
        boolean secondPart = false;
        while (true) {
            if (!packed.isEmpty()) {
            pos++;
            decoded[count++] = decode(packed.substring(pos, pos + pieceLength), salt);
            pos += pieceLength;
            if (pos < packedLength) {
                pieceLength = packed.charAt(pos);
                continue;
            }
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            pieceLength = '\t';
            pos = -1;
            salt = 168;
            secondPart = true;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[6]);
        className = strings[52];
    }

    private static String decode(String piece, int salt) {
        char[] chars = piece.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 162;
                    break;
                case 1:
                    mask = 217;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 63;
                    break;
                case 4:
                    mask = 134;
                    break;
                case 5:
                    mask = 45;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (salt ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public RSAPrivateHWKey(byte[] token, RSAKeyHWAttributes attributes) throws InvalidKeyException {
        // Copy token and Create KeyHW Attributes from values passed in
        this.keyLabel = token.clone();
        this.keyAttribs = new RSAKeyHWAttributes(attributes.getKeyType(),
                attributes.getKeyUsage());

        this.algid = new AlgIdRSA();
        try {
            DerValue[] val = new DerValue[1];
            // For clear key, ASN1 encoding is right?
            val[0] = new DerValue(DerValue.tag_OctetString, this.keyLabel);
            DerOutputStream out = new DerOutputStream();
            out.putSequence(val);
            this.key = out.toByteArray();
            this.encode();
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[0], e);
            }
            throw new InvalidKeyException(strings[2] + e.getMessage());
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
        }
    }

    RSAPrivateHWKey(byte[] token, byte[] extKeyToken, RSAKeyHWAttributes attributes) throws InvalidKeyException {
        // Copy tokens and Create KeyHW Attributes from values passed in
        this.keyLabel = token.clone();
        if (extKeyToken != null) {
            this.externalKeyToken = extKeyToken.clone();
        }

        this.keyAttribs = new RSAKeyHWAttributes(attributes.getKeyType(),
                attributes.getKeyUsage());

        this.algid = new AlgIdRSA();
        try {
            DerValue[] val = new DerValue[1];
            // For clear key, ASN1 encoding is right?
            val[0] = new DerValue(DerValue.tag_OctetString, this.keyLabel);
            DerOutputStream out = new DerOutputStream();
            out.putSequence(val);
            this.key = out.toByteArray();
            this.encode();
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[0], e);
            }
            throw new InvalidKeyException(strings[2] + e.getMessage());
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
        }

    }

    protected RSAPrivateHWKey(byte[] key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
        }
        try {
            RSAPrivateHWKey hwKey = null;
            DerInputStream in = new DerInputStream(key);
            DerValue[] value = in.getSequence(key.length);
            byte[] privateKey = value[2].getOctetString();

            in = new DerInputStream(privateKey);
            DerValue[] fields = in.getSequence(privateKey.length);

            if (fields.length == 9) {
                // RSAPrivateCrtKey
                RSAPrivateCrtKeySpec crt = new RSAPrivateCrtKeySpec(
                        fields[1].getInteger(),
                        fields[2].getInteger(),
                        fields[3].getInteger(),
                        fields[4].getInteger(),
                        fields[5].getInteger(),
                        fields[6].getInteger(),
                        fields[7].getInteger(),
                        fields[8].getInteger());
                hwKey = (RSAPrivateHWKey) new RSAKeyFactory()
                        .engineGeneratePrivate(crt);
            } else if (fields.length == 2) {
                // RSAPrivateKeySpec
                RSAPrivateKeySpec ks = new RSAPrivateKeySpec(fields[0].getInteger(),
                        fields[1].getInteger());
                hwKey = (RSAPrivateHWKey) new RSAKeyFactory().engineGeneratePrivate(ks);
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[0], strings[10] + fields.length);
                }
                throw new InvalidKeyException(strings[12]);
            }
            this.keyLabel = hwKey.getToken();
            this.externalKeyToken = hwKey.getExternalKeyToken();
            this.keyAttribs = new RSAKeyHWAttributes(hwKey.getType(), hwKey.getUsage());
            this.key = hwKey.getKeyBytes();
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[0], e);
            }
            throw new InvalidKeyException(strings[12]);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[0], e);
            }
            throw new InvalidKeyException(strings[7]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
        }
    }

    @Override
    public String getFormat() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
        }
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[5], e);
            }
            throw e;
        }
        String format = "";
		switch(getType())
		{
			case 0:
				format = strings[11];
				break;

			case 1:
				format = strings[44];
				break;

			case 2:
				format = strings[39];
				break;

			default:
				format = strings[1];
		}					

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5], format);
        }
        return format;
    }

    @Override
    public byte[] getEncoded() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[47]);
        }
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[47], e);
            }
            throw e;
        }
        byte[] encoded = getToken();
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[47], encoded);
        }
        return encoded;
    }

    public byte[] getToken() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[40]);
        }
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[40], e);
            }
            throw e;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[40], keyLabel);
        }

        if (keyLabel != null) {
            return keyLabel.clone();
        } else {
            return null;
        }
    }

    public String getLabelString() throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[16]);
        }
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[16], e);
            }
            throw e;
        } else if (this.getType() != 0) {
            InvalidKeyException e = new InvalidKeyException(strings[14]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[16], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[16]);
            }
            throw e;
        }

        String label = new String(keyLabel, CharsetConstants.CHARSET);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[16], label);
        }
        return label;
    }

    public byte[] getExternalKeyToken() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[46]);
        }
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[46], e);
            }
            throw e;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[46],
                    externalKeyToken);
        }

        if (externalKeyToken != null) {
            return externalKeyToken.clone();
        } else {
            return null;
        }
    }

    public byte getType() {
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[23], e);
            }
            throw e;
        }
        return this.keyAttribs.getKeyType();
    }

    public byte getUsage() {
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[45], e);
            }
            throw e;
        }
        return this.keyAttribs.getKeyUsage();
    }

    @Override
    public BigInteger getModulus() throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[20]);
            debug.text(Debug.TYPE_PUBLIC, className, strings[20], strings[25]);
        }
        throw new UnsupportedOperationException(strings[19]);
    }

    @Override
    public BigInteger getPrivateExponent() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[48]);
            debug.text(Debug.TYPE_PUBLIC, className, strings[48], strings[22]);
        }
        throw new UnsupportedOperationException(strings[21]);
    }

    @Override
    public BigInteger getPublicExponent() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[51]);
            debug.text(Debug.TYPE_PUBLIC, className, strings[51], strings[41]);
        }
        throw new UnsupportedOperationException(strings[32]);
    }

    @Override
    public BigInteger getPrimeP() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[38]);
            debug.text(Debug.TYPE_PUBLIC, className, strings[38], strings[37]);
        }
        throw new UnsupportedOperationException(strings[36]);
    }

    @Override
    public BigInteger getPrimeQ() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
            debug.text(Debug.TYPE_PUBLIC, className, strings[17], strings[34]);
        }
        throw new UnsupportedOperationException(strings[9]);
    }

    @Override
    public BigInteger getPrimeExponentP() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[54]);
            debug.text(Debug.TYPE_PUBLIC, className, strings[54], strings[24]);
        }
        throw new UnsupportedOperationException(strings[50]);
    }

    @Override
    public BigInteger getPrimeExponentQ() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[28]);
            debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[8]);
        }
        throw new UnsupportedOperationException(strings[29]);
    }

    @Override
    public BigInteger getCrtCoefficient() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[43]);
            debug.text(Debug.TYPE_PUBLIC, className, strings[43], strings[18]);
        }
        throw new UnsupportedOperationException(strings[3]);
    }

    @Override
    public String toString() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[49]);
        }
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[49], e);
            }
            throw e;
        }

        String family;
        if (Security.getProvider(strings[55]) == null && Security.getProvider(strings[13]) == null) {
            family = new String(strings[15]);
        } else {
            family = new String(strings[55]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[49]);
        }
        return family + strings[56] + new BASE64Encoder().encodeBuffer(keyLabel) + "\n";
    }

    protected void parseKeyBits() throws IOException {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[53]);
        }
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[53], e);
            }
            throw e;
        } else {
            try {
                DerValue val = new DerValue(this.key);
                this.keyLabel = val.getData().getOctetString();
                if (val.getData().available() != 0) {
                    throw new IOException(strings[26]);
                }

            } catch (java.lang.Exception e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[53], e);
                }
                throw new IOException(e.getMessage());
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[53]);
        }
    }

    public void deletePKDSEntry() throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[27]);
        }
        if (true == this.isDestroyed()) {
            IllegalStateException e = new IllegalStateException(strings[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[27], e);
            }
            throw e;
        } else if (this.getType() != 0) {
            InvalidKeyException e = new InvalidKeyException(strings[42]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[27], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[27]);
            }
            throw e;
        } else {
            byte[] privateLabel = this.getToken();
            // Label is 64 chars wide, check length.
            if (privateLabel.length > 64) {
                RuntimeException e = new RuntimeException
                        (strings[35]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[27], e);
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[27]);
                }
                throw e;
            }
            KeyPairUtils.deletePKDSEntry(privateLabel);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[27]);
        }
        return;
    }

    @Override
    public void destroy() throws DestroyFailedException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[33]);
        }
        if (null != this.keyLabel) {
            for (int i = 0; i < this.keyLabel.length; i++) {
                this.keyLabel[i] = (byte) 0;
            }
            this.keyLabel = null;
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[33],
                        strings[4]);
            }
        }
        if (null != this.externalKeyToken) {
            for (int i = 0; i < this.externalKeyToken.length; i++) {
                this.externalKeyToken[i] = (byte) 0;
            }
            this.externalKeyToken = null;
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[33],
                        strings[31]);
            }
        }

        this.hasBeenDestroyed = true;
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[33]);
        }
    }

    @Override
    public boolean isDestroyed() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[33], "" + hasBeenDestroyed);
        }
        return hasBeenDestroyed;
    }
}
