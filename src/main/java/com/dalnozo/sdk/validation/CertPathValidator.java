/*
 * Checks an X.509 chain ordered leaf first. The last certificate must be a trusted CA or be signed
 * by one whose subject name matches its issuer. Walking down from the top, each certificate must
 * then be signed by the one above it, whose basic constraints must mark it a CA. Path-length
 * conflicts are reported through Util with the fail policy's criticality, while other failures
 * throw CertificateException or the signature exceptions of verify.
 */
package com.dalnozo.sdk.validation;

import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.policies.PolicyManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Encapsulates functionality of a certificate chain validator.
 */
public class CertPathValidator {

    private static final String TAG = CertPathValidator.class.getSimpleName();

    public static void verifyChain(X509Certificate[] chain) throws CertificateException, NoSuchProviderException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		/* Check that the root certificate is trusted */
        int i = chain.length - 1;
        // Membership uses certificate equality. Otherwise the first trusted CA whose subject name
        // matches and whose key verifies the top certificate's signature is accepted; verification
        // failures just move on to the next candidate.
        if (!Arrays.asList(Dalnozo.getTrustedCAs()).contains(chain[i])) {
            String issuer = chain[i].getIssuerDN().getName();
            boolean isCAListed = false;
            for (X509Certificate cert : Dalnozo.getTrustedCAs()) {
                if (cert.getSubjectDN().getName().equals(issuer)) {
					/* Check that root certificate is actually signed by trusted CA */
                    try {
                        chain[i].verify(cert.getPublicKey());
                        isCAListed = true;
                        break;
                    } catch (Exception e) {
						/* Ignore validation exception */
                    }
                }
            }
            if (!isCAListed) {
                throw new CertificateException("Could not validate certificate chain");
            }
        }

        for (; i > 0; i--) {
            X509Certificate issuer = chain[i];
            X509Certificate cert = chain[i - 1];
            // getBasicConstraints is -1 for a non-CA and otherwise the path-length limit,
            // Integer.MAX_VALUE when unlimited; only a trusted top certificate may lack the CA
            // flag.
            int authorityLength = issuer.getBasicConstraints();
            int subordinateLength = cert.getBasicConstraints();
            boolean isTrustAnchor = i == chain.length - 1 && Arrays.asList(Dalnozo.getTrustedCAs()).contains(issuer);
            if (authorityLength == -1 && !isTrustAnchor) {
                throw new CertificateException("Issuing certificate is not a certificate authority");
            }
            // An issuer limit of 1 with a subordinate CA limit of 1 or more is reported; a leaf
            // has -1 and never meets the >= test.
            if (authorityLength > -1 && subordinateLength >= authorityLength && (authorityLength != Integer.MAX_VALUE && subordinateLength != Integer.MAX_VALUE)) {
                boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isCAPathLenCritical(false, false);
                Util.reportCertAnomalyError(TAG, "Subordinate certificate path length cannot exceed issuing certificate path length", chain[0], isVerificationCritical);
            }
            cert.verify(issuer.getPublicKey());
        }
    }
}
