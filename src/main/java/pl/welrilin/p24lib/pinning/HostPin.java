package pl.welrilin.p24lib.pinning;

import java.util.Locale;

/**
 * One certificate pin: a host name and the SHA-1 fingerprint (colon-separated hex) of a
 * certificate that the host's chain may contain. Both are kept in lower case.
 */
public class HostPin {

    private final String host;
    private final String sha1Fingerprint;

    public HostPin(String host, String sha1Fingerprint) {
        this.host = host.toLowerCase(Locale.US);
        this.sha1Fingerprint = sha1Fingerprint.trim().toLowerCase(Locale.US);
    }

    String getHost() {
        return host;
    }

    String getSha1Fingerprint() {
        return sha1Fingerprint;
    }
}
