/*
 * Stand-in for the vendor JDK's com.ibm.security.x509.AlgIdDSA: the DSA AlgorithmIdentifier
 * (1.2.840.10040.4.1) carrying Dss-Parms SEQUENCE { p, q, g }, which it also offers as DSAParams.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public final class AlgIdDSA extends AlgorithmId implements DSAParams {
    private static final long serialVersionUID = 1L;

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(oid(1, 2, 840, 10040, 4, 1), dssParms(p, q, g));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }

    private static byte[] dssParms(BigInteger p, BigInteger q, BigInteger g) {
        try {
            DerOutputStream ints = new DerOutputStream();
            ints.putInteger(p);
            ints.putInteger(q);
            ints.putInteger(g);
            DerOutputStream seq = new DerOutputStream();
            seq.write(DerValue.tag_Sequence, ints);
            return seq.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
