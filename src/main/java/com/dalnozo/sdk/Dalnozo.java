/*
 * Holds the process-wide configuration and builds HTTPS clients and connections. init stores the
 * Config that other classes read through getConfig, as the DNSSEC code does for its logger, so
 * init must run first; until then getConfig returns null, which isInitialized reports. init also
 * refills the certificate permission policy from the configured white and black lists and installs
 * an Android log-backed logger when none was given. The static initializer loads the platform's
 * accepted root CAs once, when the class is first used, and logs any whose thumbprint is missing
 * from CertificateReport.hashes.
 */
package com.dalnozo.sdk;

import android.content.Context;
import android.util.Log;

import com.dalnozo.sdk.exceptions.InsecureEnvironmentException;
import com.dalnozo.sdk.policies.CertificatePermissionPolicy;
import com.dalnozo.sdk.policies.PolicyManager;
import com.dalnozo.sdk.trustnet.TrustNetServiceRequest;
import com.dalnozo.sdk.trustnet.data.CertificateReport;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.impl.client.DefaultHttpClient;

public final class Dalnozo {
    private static final String TAG = Dalnozo.class.getSimpleName();

    public static String VERSION = "0.2";

    private static Config config = null;

    public static TrustNetServiceRequest.RequestListener reputationListener = null;

    /**
     * Set by the static initializer. It becomes an empty array when no trust manager could be
     * created.
     */
    private static X509Certificate[] CAs;

    public static X509Certificate[] getTrustedCAs() {
        return CAs;
    }

    public static boolean isInitialized() {
        return config != null;
    }

    // prevent instantiating this
    private Dalnozo() {
    }

    /**
     * Each call replaces the config and clears the policy before adding entries, so lists from an
     * earlier init do not carry over. A file that fails to load or encode is logged and skipped,
     * and the other entries still apply.
     */
    public static void init(Config config, Context ctx) {
        Dalnozo.config = config;

        CertificatePermissionPolicy permissionPolicy = PolicyManager.getInstance().getCertificatePermissionPolicy();
        permissionPolicy.removeAllCertificates();
        String[] whiteList = config.getWhiteList();
        if(whiteList != null) {
            for (String certFileName : whiteList) {
                try {
                    X509Certificate certificate = Util.getCertFromFile(ctx, certFileName);
                    // The policy stores thumbprints, not certificates, so a blacklisted or
                    // whitelisted certificate is recognised by its encoded bytes.
                    String thumbPrint = Util.getThumbPrint(certificate.getEncoded());
                    permissionPolicy.whitelistCertificate(thumbPrint);
                } catch (Exception e) {
                    Log.e(TAG, String.format("Error %s while whitelisting certificate: %s", e.toString(), certFileName));
                }
            }
        }

        String[] blackList = config.getBlackList();
        if(blackList != null) {
            for (String certFileName : blackList) {
                try {
                    X509Certificate certificate = Util.getCertFromFile(ctx, certFileName);
                    String thumbPrint = Util.getThumbPrint(certificate.getEncoded());
                    permissionPolicy.blacklistCertificate(thumbPrint);
                } catch (Exception e) {
                    Log.e(TAG, String.format("Error %s while blacklisting certificate: %s", e.toString(), certFileName));
                }
            }
        }
        Logger logger = config.getLogger();

        // Guarantees a non-null logger after init, so code calling getConfig().getLogger() does
        // not need its own null check.
        if (logger == null) {
            config.setLogger(new Logger() {
                @Override
                public void logDebug(String TAG, String message) {
                    Log.d(TAG, message);
                }

                @Override
                public void logWarning(String TAG, String message) {
                    Log.w(TAG, message);
                }

                @Override
                public void logError(String TAG, String message) {
                    Log.e(TAG, message);
                }
            });
        }
    }

    public static Config getConfig() {
        return config;
    }

    static {
        // Passing a null KeyStore makes the factory use the platform's default trusted CAs. The
        // first trust manager is cast to X509TrustManager, and its accepted issuers become CAs.
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            CAs = ((X509TrustManager)trustManagers[0]).getAcceptedIssuers();
            for (X509Certificate cert : CAs) {
                try {
                    String thumbprint = Util.getThumbPrint(cert.getEncoded());
                    // A certificate missing from the known-hash set is only logged and stays in
                    // CAs.
                    if (!CertificateReport.hashes.contains(thumbprint)) {
                        Log.e(TAG, String.format("Found an extra certificate (%s) in the system certs -> %s", thumbprint, cert.getSubjectDN().getName()));
                    }
                } catch (CertificateEncodingException e) {
                }
            }
            Log.e(TAG, "Static init complete");
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            CAs = new X509Certificate[0];
        }
    }

    /**
     * @return the DefaultHttpClient
     */
    public static DefaultHttpClient getDefaultHttpClient() {
        // A new client is created on each call.
        return new HttpClient();
    }

    /**
     * Only https URLs are accepted. The verifier looks up the platform default at verify time, so
     * a later change of the default still applies. The unqualified SSLSocketFactory is this
     * package's class, because javax.net.ssl.SSLSocketFactory is not imported.
     */
    public static HttpsURLConnection getHttpsURLConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException, InsecureEnvironmentException {
        if (!url.getProtocol().equals("https"))
            throw new IllegalArgumentException("Attempt to construct secure connection for non-https protocol!");
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setHostnameVerifier(new HostnameVerifier()
        {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        });
        urlConnection.setSSLSocketFactory(new SSLSocketFactory());
        return urlConnection;
    }
}
