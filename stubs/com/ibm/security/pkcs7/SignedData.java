/*
 * Stand-in for the vendor JDK's com.ibm.security.pkcs7.SignedData: a PKCS#7 ContentInfo of type
 * signedData (1.2.840.113549.1.7.2), checked by hand, whose certificates and CRLs are read by the
 * JDK's "SUN" CertificateFactory.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class SignedData {
    private final X509Certificate[] certificates;
    private final X509CRL[] crls;

    public SignedData(byte[] encoded) throws IOException {
        DerValue contentInfo = new DerValue(encoded);
        if (contentInfo.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PKCS#7 ContentInfo is not a SEQUENCE");
        }
        DerInputStream in = contentInfo.getData();
        if (!in.getOID().equals(new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 7, 2}))
                || in.available() == 0 || in.getDerValue().getTag() != (byte) 0xA0 || in.available() != 0) {
            throw new IOException("not PKCS#7 signed data");
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
            X509Certificate[] c = cf.generateCertificates(new ByteArrayInputStream(encoded))
                    .toArray(new X509Certificate[0]);
            X509CRL[] r = cf.generateCRLs(new ByteArrayInputStream(encoded)).toArray(new X509CRL[0]);
            certificates = c.length == 0 ? null : c;
            crls = r.length == 0 ? null : r;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot read PKCS#7 signed data: " + e.getMessage(), e);
        }
    }

    public X509Certificate[] getCertificates() {
        return certificates == null ? null : certificates.clone();
    }

    public X509CRL[] getCRLs() {
        return crls == null ? null : crls.clone();
    }
}
