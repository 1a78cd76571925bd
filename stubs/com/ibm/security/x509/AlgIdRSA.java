/*
 * Stand-in for the vendor JDK's com.ibm.security.x509.AlgIdRSA: the rsaEncryption AlgorithmIdentifier
 * (1.2.840.113549.1.1.1) with NULL parameters.
 */
package com.ibm.security.x509;

public final class AlgIdRSA extends AlgorithmId {
    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super(oid(1, 2, 840, 113549, 1, 1, 1), new byte[] {5, 0});
    }
}
