/*
 * Holds process-wide HTTP and TLS client settings loaded from SpasConfigLoader when the class
 * loads, and builds a shared TLS socket factory on demand. Static accessors read or override the
 * timeouts and flags. The first getSSLSocketFactory call builds the factory once. It trusts
 * certificates from trustCertPath only when client auth is on, and it installs a JVM-wide default
 * hostname verifier. Later changes to clientAuthEnabled or trustCertPath do not rebuild the
 * factory.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.utils;

import com.alibaba.dts.shade.com.taobao.spas.sdk.common.config.SpasConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SpasHttpUtils {

    /**
     * These are fallbacks for absent config properties, turned into strings so the static block
     * can parse them like any property value.
     */
    private static int CONN_TIMEOUT_DEFAULT = 3000;
    private static int READ_TIMEOUT_DEFAULT = 10000;

    /**
     * Volatile, so a value written by a setter on one thread is seen by readers on other threads.
     */
    private static volatile int connTimeout = (CONN_TIMEOUT_DEFAULT);
    private static volatile int readTimeout = (READ_TIMEOUT_DEFAULT);
    private static volatile boolean httpsEnabled = false;
    private static volatile boolean clientAuthEnabled = false;
    private static volatile String trustCertPath;
    /**
     * Both fields are assigned only inside checkInitHttps.
     */
    private static SSLSocketFactory ssf;
    private static HostnameVerifier hv;
    private static Boolean httpsInited = false;

    static {
        // Integer.valueOf throws on a non-numeric property, and that failure aborts class
        // initialization.
        connTimeout = Integer.valueOf(SpasConfigLoader.getProperty("spas.http.conn.timeout",
            String.valueOf(CONN_TIMEOUT_DEFAULT)));
        readTimeout = Integer.valueOf(SpasConfigLoader.getProperty("spas.http.read.timeout",
            String.valueOf(READ_TIMEOUT_DEFAULT)));
        // spas.https.enable wins, and tls.enable is read only when it is absent. Either accepts
        // "Y" or "true" in any case, so "yes" leaves HTTPS off.
        String httpsConfig = SpasConfigLoader.getProperty("spas.https.enable");
        if (httpsConfig == null) {
            httpsConfig = SpasConfigLoader.getProperty("tls.enable");
        }
        httpsEnabled = "Y".equalsIgnoreCase(httpsConfig) || "true".equalsIgnoreCase(httpsConfig);
        // Only "true", in any case, turns client auth on; unlike the HTTPS flag, "Y" does not.
        clientAuthEnabled = "true".equalsIgnoreCase(SpasConfigLoader.getProperty("tls.client.authServer"));
        trustCertPath = SpasConfigLoader.getProperty("tls.client.trustCertPath");
    }

    /**
     * The unlocked check skips the lock once init is done, and the second check under the lock
     * stops two threads from both building the context.
     */
    private static void checkInitHttps() {
        if (httpsInited) {
            return;
        }
        synchronized (httpsInited) {
            if (httpsInited) {
                return;
            }
            try {
                TrustManager[] trustManagers = null;
                // When client auth is off, trustManagers stays null, and SSLContext.init then
                // falls back to the default trust managers.
                if (clientAuthEnabled) {
                    Collection<X509Certificate> certs = null;
                    if (trustCertPath != null) {
                        File file = new File(trustCertPath);
                        // A missing path, a directory or an empty file skips loading. An
                        // unparseable file leaves certs null, so the default trust is used.
                        if ((file.exists()) && (file.isFile()) && (file.length() > 0L)) {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            InputStream caInput = new FileInputStream(trustCertPath);
                            try {
                                certs = (Collection<X509Certificate>) cf.generateCertificates(caInput);
                            } catch (CertificateException e) {
                                // ignore
                            } finally {
                                caInput.close();
                            }
                        }
                    }
                    if ((certs != null) && (!certs.isEmpty())) {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                        // Builds an in-memory JKS store that holds only the provided certificates,
                        // as entries "provided-cert-0", "provided-cert-1" and so on, and the trust
                        // managers then trust just those.
                        KeyStore ks = KeyStore.getInstance("JKS");
                        ks.load(null, null);

                        int index = 0;
                        for (X509Certificate cert : certs) {
                            ks.setCertificateEntry("provided-cert-" + index++, cert);
                        }
                        tmf.init(ks);

                        trustManagers = tmf.getTrustManagers();
                    }
                }
                // Key managers are null, so no client certificate is offered during the handshake.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, new SecureRandom());
                ssf = sc.getSocketFactory();
                // Saves the current default verifier and installs a wrapper that delegates to it.
                // This replaces the default for every HttpsURLConnection in the JVM.
                hv = HttpsURLConnection.getDefaultHostnameVerifier();
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

                    public boolean verify(String hostname, SSLSession session) {
                        return hv.verify(hostname, session);
                    }
                });
            } catch (Exception e) {
                // Any failure propagates unchecked while httpsInited stays false, so the next call
                // tries the build again.
                throw new RuntimeException(e);
            }
            // Set only after the factory and verifier are both in place.
            httpsInited = true;
        }
    }

    public static int getConnTimeout() {
        return connTimeout;
    }

    public static void setConnTimeout(int timeout) {
        connTimeout = timeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    public static void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public static boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public static void setHttpsEnabled(boolean enabled) {
        httpsEnabled = enabled;
    }

    public static boolean isClientAuthEnabled() {
        return clientAuthEnabled;
    }

    /**
     * Affects the socket factory only if called before the first getSSLSocketFactory.
     */
    public static void setClientAuthEnabled(boolean enabled) {
        clientAuthEnabled = enabled;
    }

    public static String getTrustCertPath() {
        return trustCertPath;
    }

    /**
     * Like the client-auth flag, it is read only while the factory is first built.
     */
    public static void setTrustCertPath(String path) {
        trustCertPath = path;
    }

    /**
     * The first call builds the factory; every later call returns that same instance.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        checkInitHttps();
        return ssf;
    }
}
