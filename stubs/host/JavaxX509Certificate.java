// Stand-in for what Android has and the JDK lacks: an implementation of javax.security.cert.X509Certificate.
package host;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * The JDK keeps javax.security.cert.X509Certificate but no implementation of it, and Robolectric's
 * android-all has none either, so {@code X509Certificate.getInstance(byte[])} fails on the JVM that
 * stands in for Android here. The build names this class in the security property
 * cert.provider.x509v1 and puts it on the boot class path (the JDK loads it from there). It reads
 * the DER with the X.509 CertificateFactory of the "BC" provider, which the callers use too (it
 * reads SM2 keys), and answers the getters the eID code calls: the version counted from 0, and the
 * issuer and subject as RFC 1779 names (the issuer's serial number as OID.2.5.4.5), the form the
 * eID code parses.
 */
public class JavaxX509Certificate extends X509Certificate {
    private final java.security.cert.X509Certificate certificate;

    public JavaxX509Certificate(byte[] encoded) throws CertificateException {
        try {
            certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", "BC")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new CertificateException(e.toString());
        }
    }

    private static Principal rfc1779(X500Principal name) {
        return new Principal() {
            @Override
            public String getName() {
                return name.getName(X500Principal.RFC1779);
            }

            @Override
            public String toString() {
                return getName();
            }
        };
    }

    @Override
    public int getVersion() {
        return certificate.getVersion() - 1;
    }

    @Override
    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return rfc1779(certificate.getIssuerX500Principal());
    }

    @Override
    public Principal getSubjectDN() {
        return rfc1779(certificate.getSubjectX500Principal());
    }

    @Override
    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    @Override
    public String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return certificate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return certificate.getSigAlgParams();
    }

    @Override
    public String toString() {
        return certificate.toString();
    }

    // Not called by the app.

    @Override
    public byte[] getEncoded() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key, String sigProvider) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PublicKey getPublicKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkValidity() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkValidity(Date date) {
        throw new UnsupportedOperationException();
    }
}
