/*
 * Checks the provider's X.509 CertificateFactory against material built by the JDK. The inputs are
 * certificates made with keytool into a PKCS12 store, a fixed DER CRL, and a PKCS#7 bundle encoded
 * by the SUN factory. Each result is compared with the original encoding or set, and malformed
 * input must raise CertificateException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateFactoryTest {
    /** A CRL of a test CA (made with openssl) that revokes serial number 0x1A2B. */
    private static final String CRL = "MIHBMGgCAQEwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAwwHVGVzdCBDQRcNMjYxMjE0MjAwMTQxWhcNMzYx"
        + "MjExMjAwMTQxWjAVMBMCAhorFw0yNDAxMDEwMDAwMDBaoA4wDDAKBgNVHRQEAwIBATAKBggqhkjOPQQDAgNJADBGAiEAqFYq"
        + "nHacspF1D0eX9EMFSZFan1vEbcKapUb7iXw2v44CIQDD9Fnt1QuwwUCFaNuW54zEyTg6h8oiCPp/+KZt0uBjoA==";

    /**
     * The provider instance is passed straight to getInstance, so it need not be registered in the
     * security configuration.
     */
    private final Provider provider = new IBMJCECCA();

    private static List<X509Certificate> certificates;
    private static Path certificateFile;

    /** Two self-signed certificates made by keytool; the first also written to a DER file. */
    @BeforeAll
    static void makeCertificates(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("store.p12");
        for (String alias : new String[] {"one", "two"}) {
            // keytool is taken from the running JDK's java.home. Each pass of the loop adds one EC
            // key pair under its own alias to the same store.
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storepass", "changeit", "-alias", alias,
                "-keyalg", "EC", "-dname", "CN=" + alias)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, keytool.waitFor());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        certificates = List.of((X509Certificate) keyStore.getCertificate("one"),
            (X509Certificate) keyStore.getCertificate("two"));
        // Only the first certificate goes to a file, in DER form; Files.write returns the path,
        // which is kept for the file test.
        certificateFile = Files.write(dir.resolve("one.der"), certificates.get(0).getEncoded());
    }

    @Test
    void certificateFromDerFile() throws Exception {
        try (InputStream in = Files.newInputStream(certificateFile)) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", provider).generateCertificate(in);
            assertArrayEquals(certificates.get(0).getEncoded(), cert.getEncoded());
            // Verifying with its own public key shows the parsed certificate's signature and
            // signed data came through parsing intact.
            cert.verify(cert.getPublicKey());
        }
    }

    @Test
    void crlFromDer() throws Exception {
        byte[] der = Base64.getDecoder().decode(CRL);
        // The text is decoded from Base64 before parsing, so the factory receives raw DER, not
        // PEM.
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", provider).generateCRL(new ByteArrayInputStream(der));
        assertArrayEquals(der, crl.getEncoded());
        // A null here would mean the revoked entry was lost in parsing.
        assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(0x1A2B)));
    }

    @Test
    void certificatesFromPkcs7() throws Exception {
        // The PKCS#7 bytes come from the SUN factory, not the one under test, so only the parsing
        // side is exercised.
        byte[] pkcs7 = CertificateFactory.getInstance("X.509", "SUN").generateCertPath(certificates).getEncoded("PKCS7");
        // Sets are compared, so the order in which the bundle yields certificates does not matter.
        assertEquals(new HashSet<>(certificates), new HashSet<>(CertificateFactory.getInstance("X.509", provider)
            .generateCertificates(new ByteArrayInputStream(pkcs7))));
    }

    @Test
    void garbageIsRefused() throws Exception {
        // One factory serves both refusals, which go through generateCertificate and
        // generateCertificates, so each entry point is checked.
        CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
        // fewer than 10 bytes: too short to tell DER from PEM
        assertThrows(CertificateException.class,
            () -> factory.generateCertificate(new ByteArrayInputStream(new byte[] {0x30, 3, 2, 1, 1})));
        // neither a certificate nor PKCS#7 signed data
        assertThrows(CertificateException.class,
            () -> factory.generateCertificates(new ByteArrayInputStream("not a certificate at all".getBytes(US_ASCII))));
    }
}
