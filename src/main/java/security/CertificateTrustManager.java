package security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers for the API's TLS connections, over the platform's trusted certificate store.
 */
public class CertificateTrustManager {
    private TrustManager[] trustManagers;

    public void load() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        trustManagers = factory.getTrustManagers();
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
