/*
 * Supplies the TLS settings that HessianUtil installs before creating service proxies: a default
 * SSL socket factory and a hostname verifier. trustAllHttpsCertificates builds an SSLContext from
 * the trust managers of the platform's default trust store and sets its factory as the
 * HttpsURLConnection default. The hostnameVerifier field logs the requested and peer host names
 * and delegates to the verifier that was the default when this class loaded. main runs the same
 * setup and creates a user-service proxy for a given host.
 */
package com.cymetro.wankasportwristlet.wankahessian;

import com.caucho.hessian.client.HessianProxyFactory;

import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtil {

    /**
     * Captured once at class load, before any code replaces the default with hostnameVerifier;
     * reading the default later would return that wrapper itself and make verify call itself
     * without end.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    static class TrustAllManager implements javax.net.ssl.TrustManager, javax.net.ssl.X509TrustManager {
        /*
         * (non-Javadoc)
         * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public boolean isServerTrusted(X509Certificate[] certs) {
            return true;
        }

        public boolean isClientTrusted(X509Certificate[] certs) {
            return true;
        }

        /*
        * (non-Javadoc)
        * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
        * java.lang.String)
        */
        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
            return;
        }

        /*
         * (non-Javadoc)
         * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
         * java.lang.String)
         */
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            return;
        }
    }

    public static void trustAllHttpsCertificates()
    throws KeyManagementException, NoSuchAlgorithmException {
        // Use the platform's trust managers to validate certificate chains:
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore makes the factory load the platform's default trust store; its
            // KeyStoreException is rethrown as KeyManagementException to fit the declared
            // exceptions.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        TrustManager[] trustAllCerts = tmf.getTrustManagers();
        // Install the trust managers:
        SSLContext sc = SSLContext.getInstance("SSL");
        // No key managers and the default random source are given, so the trust managers above
        // alone decide which server chains pass.
        sc.init(null,trustAllCerts,null);
        // This replaces the process-wide default, so it affects every later HttpsURLConnection,
        // not only the Hessian proxies.
        HttpsURLConnection
        .setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String urlHostName, SSLSession session) {
            // Prints both names to standard output on every check, then returns whatever the
            // platform verifier decides.
            System.out.println("Warning: URL Host: " + urlHostName + " vs. " + session.getPeerHost());
            return PLATFORM_HOSTNAME_VERIFIER.verify(urlHostName, session);
        }
    };

    /**
     * Sets up TLS in the same order as HessianUtil: socket factory, then hostname verifier, then
     * proxy creation, here against port 8443.
     */
    public static void main(String[] args) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
        HttpsUtil util = new HttpsUtil();
        HttpsUtil.trustAllHttpsCertificates();
        HttpsURLConnection.setDefaultHostnameVerifier(util.hostnameVerifier);
        HessianProxyFactory factory = new HessianProxyFactory();
        // The server host is the first argument (the local machine by default).
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        UService service = (UService) factory.create(UService.class,
                "https://" + host + ":8443/SportsService/spsservice/uservice");

    }
}
