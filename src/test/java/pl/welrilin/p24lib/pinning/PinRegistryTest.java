/*
 * Tests PinRegistry's host check against certificate chains. A pinned host accepts a chain only if
 * one of its certificates has a pinned SHA-1 fingerprint, and a missing chain fails. Host names
 * compare regardless of case, and hosts without pins accept any chain.
 */
package pl.welrilin.p24lib.pinning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class PinRegistryTest {

    /** Self-signed EC certificate of CN=pinned.example; keytool gives its SHA-1 as PINNED_SHA1. */
    private static final String PINNED_PEM = "MIIBSjCB8aADAgECAggqE8CCa6+YhzAKBggqhkjOPQQDAjAZMRcwFQYDVQQDEw5w"
            + "aW5uZWQuZXhhbXBsZTAgFw0yNjEyMTcwODQ0NTBaGA8yMTI2MTEyMzA4NDQ1MFow"
            + "GTEXMBUGA1UEAxMOcGlubmVkLmV4YW1wbGUwWTATBgcqhkjOPQIBBggqhkjOPQMB"
            + "BwNCAAR4RK5YjkjL4YOO60e9iZrXCXGUJjYsn2B/yCqDvqHI8Y+R4VI6WUDa4QrS"
            + "zFFSHO9b7qN1yqP9HVJ0p4zE+qrtoyEwHzAdBgNVHQ4EFgQUP1adP7ELjA8z8J4O"
            + "BUtXoSLuwhIwCgYIKoZIzj0EAwIDSAAwRQIgV/PSDegjSAvpBxwRGE+clpwI7A4V"
            + "K+Tt9uATUwC9gocCIQDNzCvHHArdfGBP2TmYJhnqBV9Dj6/JuqN/QkG/FY502Q==";
    private static final String PINNED_SHA1 = "A4:52:43:3D:11:02:EE:B7:FE:E4:A6:14:59:16:CE:50:6A:D6:9A:51";

    private static Certificate pinned() throws Exception {
        // The text is the base64 body of a certificate without PEM header lines, so the plain
        // Base64 decoder reads it before the X.509 factory parses it.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(PINNED_PEM)));
    }

    /** A root certificate of the JVM, pinned for none of the hosts used here. */
    private static Certificate root() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store.
        factory.init((KeyStore) null);
        // Takes the first accepted issuer of the first trust manager; an empty trust store would
        // make this throw ArrayIndexOutOfBoundsException.
        return ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];
    }

    @Test
    public void theAppInstallsThePaymentHostPins() throws Exception {
        // This test registers no pin, so these checks rely on pins already present for the two
        // payment hosts, which this certificate does not match; the second name also varies the
        // case.
        assertFalse(PinRegistry.isChainAllowed("secure.payments.example", new Certificate[]{pinned()}));
        assertFalse(PinRegistry.isChainAllowed("SSL.payments.example", new Certificate[]{pinned()}));
        // A host with no pins accepts the chain.
        assertTrue(PinRegistry.isChainAllowed("127.0.0.1", new Certificate[]{pinned()}));
    }

    @Test
    public void aPinnedHostNeedsACertificateOfTheChainWithOneOfItsFingerprints() throws Exception {
        // The host is registered in mixed case and checked below in both lower and upper case.
        PinRegistry.register(new HostPin[]{new HostPin("Pinned.Example", PINNED_SHA1)});
        assertFalse(PinRegistry.isChainAllowed("pinned.example", new Certificate[]{root()}));
        // A null chain fails for a pinned host instead of throwing.
        assertFalse(PinRegistry.isChainAllowed("pinned.example", null));
        // The pinned certificate need not come first; any certificate of the chain may match.
        assertTrue(PinRegistry.isChainAllowed("PINNED.example", new Certificate[]{root(), pinned()}));
        assertTrue(PinRegistry.isChainAllowed("other.example", new Certificate[]{root()}));
    }
}
