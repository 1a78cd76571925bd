/*
 * Stand-in for the vendor JDK's com.ibm.security.x509.AlgorithmId: an AlgorithmIdentifier (OID plus
 * optional DER parameters). The name comes from the installed providers' OID aliases; the parameters
 * are read by an installed provider's AlgorithmParameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

public class AlgorithmId implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String[] NAME_TYPES = {
        "MessageDigest", "Mac", "Signature", "KeyFactory", "KeyPairGenerator", "AlgorithmParameters"
    };

    public static final ObjectIdentifier EC_oid = oid(1, 2, 840, 10045, 2, 1);

    private final ObjectIdentifier oid;
    private byte[] encodedParams;
    private transient AlgorithmParameters params;

    protected AlgorithmId(ObjectIdentifier oid, byte[] encodedParams) {
        this.oid = oid;
        this.encodedParams = encodedParams == null ? null : encodedParams.clone();
    }

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters params) {
        this.oid = oid;
        this.params = params;
    }

    public static AlgorithmId parse(DerValue val) throws IOException {
        if (val.getTag() != DerValue.tag_Sequence) {
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        }
        DerInputStream in = val.getData();
        in.reset();
        ObjectIdentifier oid = in.getOID();
        byte[] encodedParams = in.available() == 0 ? null : in.getDerValue().toByteArray();
        if (in.available() != 0) {
            throw new IOException("extra data in AlgorithmIdentifier");
        }
        AlgorithmId id = new AlgorithmId(oid, encodedParams);
        id.decodeParams();
        return id;
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.putOID(oid);
        byte[] p = paramBytes();
        if (p != null) {
            seq.write(p, 0, p.length);
        }
        out.write(DerValue.tag_Sequence, seq);
    }

    public ObjectIdentifier getOID() {
        return oid;
    }

    public String getName() {
        String dotted = oid.toString();
        for (Provider p : Security.getProviders()) {
            for (String type : NAME_TYPES) {
                Provider.Service s = p.getService(type, dotted);
                if (s != null) {
                    return s.getAlgorithm();
                }
            }
        }
        return dotted;
    }

    public AlgorithmParameters getAlgParameters() {
        try {
            return decodeParams();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /* The parameters from the first installed provider (other than this one) that reads them; null if none. */
    private AlgorithmParameters decodeParams() throws IOException {
        if (params != null || encodedParams == null || encodedParams[0] == DerValue.tag_Null) {
            return params;
        }
        String name = getName();
        for (Provider p : Security.getProviders()) {
            if (!p.getName().equals("IBMJCECCA") && p.getService("AlgorithmParameters", name) != null) {
                try {
                    AlgorithmParameters ap = AlgorithmParameters.getInstance(name, p);
                    ap.init(encodedParams.clone());
                    return params = ap;
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
        }
        return null;
    }

    private byte[] paramBytes() throws IOException {
        if (encodedParams == null && params != null) {
            encodedParams = params.getEncoded();
        }
        return encodedParams;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        paramBytes();
        out.defaultWriteObject();
    }

    static ObjectIdentifier oid(int... arcs) {
        try {
            return new ObjectIdentifier(arcs);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
