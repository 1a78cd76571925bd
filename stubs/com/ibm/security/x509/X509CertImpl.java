/*
 * Stand-in for the vendor JDK's com.ibm.security.x509.X509CertImpl: an X.509 certificate parsed by
 * the JDK's "SUN" CertificateFactory (pinned, so this provider's own factory is not called back);
 * every method is answered by that certificate.
 */
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import javax.security.auth.x500.X500Principal;

public class X509CertImpl extends X509Certificate {
    private static final long serialVersionUID = 1L;

    private final X509Certificate cert;

    public X509CertImpl(byte[] encoded) throws CertificateException {
        // The bytes go through the SUN CertificateFactory, which also accepts Base64 text between
        // PEM markers; the JDK's own X509CertImpl(byte[]) decodes the array as DER only.
        this(new ByteArrayInputStream(encoded));
    }

    public X509CertImpl(InputStream in) throws CertificateException {
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
        } catch (NoSuchProviderException e) {
            throw new CertificateException(e);
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @SuppressWarnings("deprecation")
    public Principal getIssuerDN() {
        return cert.getIssuerDN();
    }

    @SuppressWarnings("deprecation")
    public Principal getSubjectDN() {
        return cert.getSubjectDN();
    }

    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return cert.getExtendedKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return cert.getSubjectAlternativeNames();
    }

    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return cert.getIssuerAlternativeNames();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public void verify(PublicKey key, Provider sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    public String toString() {
        return cert.toString();
    }
}
