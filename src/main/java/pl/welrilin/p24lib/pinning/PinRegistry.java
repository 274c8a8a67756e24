package pl.welrilin.p24lib.pinning;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Keeps certificate pins by host and enforces them on HttpsURLConnection. The first
 * {@link #register} makes the default SSLSocketFactory one whose trust manager runs the
 * platform's normal checks (chain and host name) and then, for a pinned host, also requires a
 * certificate of the server's chain to have one of the host's SHA-1 fingerprints. A pin check in
 * the trust manager is used rather than a default HostnameVerifier because the JVM's
 * HttpsURLConnection consults that verifier only when its own host name check fails.
 * Connections given their own SSLSocketFactory are not covered.
 */
public class PinRegistry {

    /** Fingerprints (lower-case colon hex) by lower-case host. */
    private static final Map<String, Set<String>> sPins = new HashMap<>();
    private static boolean sFactoryInstalled = false;

    public static void register(HostPin[] pins) {
        synchronized (sPins) {
            for (HostPin pin : pins) {
                Set<String> fingerprints = sPins.get(pin.getHost());
                if (fingerprints == null) {
                    fingerprints = new HashSet<>();
                    sPins.put(pin.getHost(), fingerprints);
                }
                fingerprints.add(pin.getSha1Fingerprint());
            }
            if (sFactoryInstalled)
                return;
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                X509ExtendedTrustManager platform = null;
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509ExtendedTrustManager)
                        platform = (X509ExtendedTrustManager) trustManager;
                }
                if (platform == null)
                    throw new IllegalStateException("no X509 trust manager to pin on");
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new PinningTrustManager(platform)}, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("certificate pins cannot be installed", e);
            }
            sFactoryInstalled = true;
        }
    }

    /**
     * The pinning rule: true when host is not pinned, or when a certificate of chain has one of
     * the host's fingerprints.
     */
    static boolean isChainAllowed(String host, Certificate[] chain) {
        synchronized (sPins) {
            Set<String> fingerprints = host == null ? null : sPins.get(host.toLowerCase(Locale.US));
            if (fingerprints == null)
                return true;
            if (chain == null)
                return false;
            for (Certificate certificate : chain) {
                if (fingerprints.contains(sha1Fingerprint(certificate)))
                    return true;
            }
            return false;
        }
    }

    /** SHA-1 of the certificate's DER encoding as lower-case colon hex, null if not encodable. */
    static String sha1Fingerprint(Certificate certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0)
                    hex.append(':');
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static void checkPins(SSLSession handshake, X509Certificate[] chain) throws CertificateException {
        String host = handshake == null ? null : handshake.getPeerHost();
        if (!isChainAllowed(host, chain))
            throw new CertificateException("certificate chain of " + host + " matches no pin");
    }

    /** Runs the platform's trust checks, then the pins of the peer host. */
    private static class PinningTrustManager extends X509ExtendedTrustManager {

        private final X509ExtendedTrustManager mPlatform;

        PinningTrustManager(X509ExtendedTrustManager platform) {
            mPlatform = platform;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            mPlatform.checkServerTrusted(chain, authType, socket);
            checkPins(socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null, chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            mPlatform.checkServerTrusted(chain, authType, engine);
            checkPins(engine == null ? null : engine.getHandshakeSession(), chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mPlatform.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            mPlatform.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            mPlatform.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mPlatform.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mPlatform.getAcceptedIssuers();
        }
    }
}
