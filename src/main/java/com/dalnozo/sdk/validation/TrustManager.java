/*
 * Wraps the platform's default X509TrustManager and, for server chains, adds checks after it: the
 * chain must pass platform validation, then an anomaly check of each certificate against the whole
 * chain, then chain validation. The delegate is loaded once in the constructor. If loading fails
 * it stays null, both check methods throw CertificateException, and getAcceptedIssuers returns
 * null.
 */
package com.dalnozo.sdk.validation;

import com.dalnozo.sdk.Logger;
import com.dalnozo.sdk.Dalnozo;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManager implements X509TrustManager
{
	private static final String TAG = TrustManager.class.getSimpleName();
    private X509TrustManager origTrustManager;

    public TrustManager()
    {
        // Any failure here is swallowed and leaves origTrustManager null, which the check methods
        // turn into a CertificateException.
        try
        {	// fetch the OS specific X509TrustManager - which is used for verifying the certificate's trust chain
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            // Only the first trust manager is used, and the cast requires it to be an
            // X509TrustManager.
            origTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        }
        catch (Exception ignore)
        {  }
	}

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
    {
        if (origTrustManager == null) {
            throw new CertificateException("System trust manager is not available");
        } else {
            origTrustManager.checkClientTrusted(x509Certificates, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
    {
        Logger logger = Dalnozo.getConfig().getLogger();
        logger.logDebug(TAG, "Verifying certificate chain using OS validation");
        if (origTrustManager == null) {
            throw new CertificateException("System trust manager is not available");
        } else {
            // This throws when the platform rejects the chain, so anomaly detection and chain
            // validation run only on chains the platform accepts.
            origTrustManager.checkServerTrusted(x509Certificates, authType);
            logger.logDebug(TAG, "OS validation succeeded");

            logger.logDebug(TAG, "Starting anomaly detection");

            // Each certificate is checked with the full chain as context; any exception thrown
            // here is not wrapped.
            for (X509Certificate cert : x509Certificates)
                AnomalyDetector.verifyCertificate(cert, x509Certificates);
            logger.logDebug(TAG, "Checking certificate's trust chain");
            try {
                CertPathValidator.verifyChain(x509Certificates);
            }
            catch (Exception exception) {
                // Any exception from chain validation is rethrown as a CertificateException,
                // keeping its message or, when that is null, its toString.
                String exceptionMessage = exception.getMessage();
                if (exceptionMessage == null)
                    exceptionMessage = exception.toString();
                throw new CertificateException(exceptionMessage);
            }
            logger.logDebug(TAG, "Certificate is valid");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Stays null when the platform trust manager could not be loaded.
        X509Certificate[] acceptedIssuers = null;
        if (origTrustManager != null)
            acceptedIssuers = origTrustManager.getAcceptedIssuers();

        return acceptedIssuers;
    }
}
