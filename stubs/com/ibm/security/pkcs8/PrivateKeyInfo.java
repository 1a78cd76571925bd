/*
 * Stand-in for the vendor JDK's com.ibm.security.pkcs8.PrivateKeyInfo: a private key held as its
 * PKCS#8 PrivateKeyInfo parts (version 0, AlgorithmIdentifier, key octets). Subclasses set algid/key,
 * or call decode() and read the key octets in parseKeyBits().
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

public class PrivateKeyInfo implements PrivateKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;

    public PrivateKeyInfo() {
    }

    protected void parseKeyBits() throws IOException, InvalidKeyException {
    }

    public byte[] encode() throws IOException, InvalidKeyException {
        if (algid == null || key == null) {
            throw new InvalidKeyException("private key has no algorithm or key octets");
        }
        DerOutputStream info = new DerOutputStream();
        info.putInteger(0);
        algid.encode(info);
        info.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, info);
        return out.toByteArray();
    }

    public void decode(byte[] encoded) throws IOException, InvalidKeyException {
        DerValue info = new DerValue(encoded);
        if (info.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        }
        DerInputStream in = info.getData();
        if (in.getInteger().signum() != 0) {
            throw new IOException("PrivateKeyInfo version is not 0");
        }
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        if (in.available() != 0) {
            throw new IOException("extra data in PrivateKeyInfo");
        }
        parseKeyBits();
    }

    public byte[] getKeyBytes() {
        return key.clone();
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            return encode();
        } catch (IOException | InvalidKeyException e) {
            return null;
        }
    }
}
