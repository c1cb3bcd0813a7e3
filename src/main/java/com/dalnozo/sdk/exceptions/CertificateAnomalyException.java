/*
 * Builds a certificate exception whose message starts with the kind of certificate involved, and
 * logs the plain message under the caller's tag as it is constructed. The kind is worked out from
 * the certificate's basic constraints, its self-signed status and its signature.
 */
package com.dalnozo.sdk.exceptions;

import com.dalnozo.sdk.Logger;
import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.Dalnozo;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateAnomalyException extends CertificateException {

    public CertificateAnomalyException(String TAG, String message, X509Certificate certificate) {
        super(formatMessage(message, certificate));
        Logger logger = Dalnozo.getConfig().getLogger();
        logger.logError(TAG, message);
    }

    private static String formatMessage(String errorMessage, X509Certificate certificate) {
        // getBasicConstraints returns -1 for a certificate that is not a CA, so any value of 0 or
        // more marks a CA; a null certificate is never a CA.
        boolean isCA = certificate != null && certificate.getBasicConstraints() > -1;
        boolean isRootCA = false;

        if(isCA) {
            isRootCA = Util.isSelfSigned(certificate);

            if (!isRootCA) {
                byte[] signature = certificate.getSignature();
                // A CA that is not self-signed but has no signature is also labelled a root CA.
                if(signature == null) {
                    isRootCA = true;
                }
            }
        }

        String certificateType = "Endpoint Cert";

        if(isRootCA) {
            certificateType = "Root CA";
        } else if (isCA) {
            certificateType = "Subordinate CA";
        }

        // A null certificate gets the generic label, e.g. null with "expired" gives "[Certificate]
        // expired"; a self-signed CA gives "[Root CA] expired".
        return String.format("[%s] %s",
                certificate == null? "Certificate" : certificateType,
                errorMessage);
    }
}
