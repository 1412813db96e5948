/*
 * Gathers the X509 trust managers from a given key store and from the platform default into one
 * list. Each check then asks them in list order and returns at the first that accepts, or rethrows
 * the last rejection. getAcceptedIssuers merges every member's issuers.
 */
package com.raltatia.ui.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts a certificate chain when any of its member trust managers accepts it;
 * used to trust the bundled CA on top of the platform's default CAs.
 */
public class CompositeX509TrustManager implements X509TrustManager {
    /**
     * Key-store managers come first, then the default ones, so a chain is checked against the
     * given store before the platform CAs. Only X509TrustManager instances are kept.
     */
    private final List<X509TrustManager> trustManagers;

    private CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
    }

    /**
     * Returns a single composite trust manager over the given key store's trust and the platform
     * default trust (the factory initialised with a null key store).
     */
    public static TrustManager[] getTrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        List<X509TrustManager> trustManagers = new ArrayList<>();
        trustManagers.addAll(getX509TrustManagers(keyStore));
        trustManagers.addAll(getX509TrustManagers(null));
        return new TrustManager[]{new CompositeX509TrustManager(trustManagers)};
    }

    private static List<X509TrustManager> getX509TrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With a non-null store the factory's managers trust only that store's certificates; with
        // null they use the platform's default trust source.
        factory.init(keyStore);
        List<X509TrustManager> result = new ArrayList<>();
        for (TrustManager trustManager : factory.getTrustManagers()) {
            // Factories may return other TrustManager kinds; those are skipped because the checks
            // below need the X509 methods.
            if (trustManager instanceof X509TrustManager) {
                result.add((X509TrustManager) trustManager);
            }
        }
        return result;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Holds the most recent rejection. If the list is empty, no manager runs, last stays null
        // and a generic exception is thrown instead.
        CertificateException last = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                // The first acceptance ends the check; later managers are never asked.
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        // When both a key-store manager and a default manager reject, the caller sees the default
        // manager's exception, because it was tried last.
        throw last != null ? last : new CertificateException("No trust manager trusts this chain");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("No trust manager trusts this chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers) {
            // Issuers are appended as returned, so a CA present in both stores appears twice.
            issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
