/*
 * X509TrustManager that hands every call to the platform's default trust manager. That manager is
 * built lazily from the default TrustManagerFactory initialised with a null KeyStore, which
 * selects the system default trust store. If it cannot be built, getAcceptedIssuers returns an
 * empty array and the check methods throw IllegalStateException.
 */
package ru.talvovan.saharprom.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class IgnoreSSLTrustManager  implements X509TrustManager {
    private volatile X509TrustManager systemManager;

    private X509TrustManager getSystemManager() throws GeneralSecurityException
    {
        // Reads the volatile field once. Threads racing here may each build a manager, and the
        // last write is kept.
        X509TrustManager manager = systemManager;
        if (manager == null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Takes the first X509TrustManager the factory returns; if there is none,
            // KeyStoreException is thrown.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    manager = (X509TrustManager) tm;
                    break;
                }
            }
            if (manager == null) {
                throw new KeyStoreException("X509TrustManager not available");
            }
            systemManager = manager;
        }
        return manager;
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // Издатели из системного хранилища сертификатов
        try {
            return getSystemManager().getAcceptedIssuers();
        } catch (GeneralSecurityException e) {
            return new X509Certificate[] {};
        }
    }

    public void checkClientTrusted( X509Certificate[] x509Certificates, String s )
    {
        // Проверка сертификата системным хранилищем
        try {
            getSystemManager().checkClientTrusted(x509Certificates, s);
        } catch (GeneralSecurityException e) {
            // CertificateException extends GeneralSecurityException, so a rejected chain as well
            // as a failed setup is caught here and leaves as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public void checkServerTrusted( X509Certificate[] x509Certificates, String s )
    {
        // Проверка сертификата системным хранилищем
        try {
            getSystemManager().checkServerTrusted(x509Certificates, s);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

}
