/*
 * Stand-in for the vendor JDK's com.ibm.security.x509.X509Key: a public key held as its X.509
 * SubjectPublicKeyInfo parts (AlgorithmIdentifier and key bits). Subclasses set algid/key, or call
 * decode() and read the key bits in parseKeyBits().
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;
import java.util.Arrays;

public class X509Key implements PublicKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;

    public X509Key() {
    }

    /**
     * This stub's body is empty, so decode() keeps whatever key bits it read unless a subclass
     * overrides this; the JDK's X509Key calls encode() here instead.
     */
    protected void parseKeyBits() throws IOException, InvalidKeyException {
    }

    public byte[] encode() throws InvalidKeyException {
        if (algid == null || key == null) {
            throw new InvalidKeyException("public key has no algorithm or key bits");
        }
        try {
            DerOutputStream spki = new DerOutputStream();
            algid.encode(spki);
            spki.putBitString(key);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, spki);
            return out.toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot encode public key: " + e.getMessage(), e);
        }
    }

    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue spki = new DerValue(encoded);
            if (spki.getTag() != DerValue.tag_Sequence) {
                throw new IOException("SubjectPublicKeyInfo is not a SEQUENCE");
            }
            DerInputStream in = spki.getData();
            algid = AlgorithmId.parse(in.getDerValue());
            key = in.getBitString();
            if (in.available() != 0) {
                throw new IOException("extra data in SubjectPublicKeyInfo");
            }
            parseKeyBits();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot decode public key: " + e.getMessage(), e);
        }
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            return encode();
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof Key && Arrays.equals(getEncoded(), ((Key) obj).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
