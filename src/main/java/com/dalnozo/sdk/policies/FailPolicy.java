/*
 * Defines the yes-or-no decisions a certificate checker can ask of a policy, each given whether
 * the certificate is a CA and whether it is a root CA, and a default list of TLS cipher suite
 * names chosen by the running Android API level. Subclasses decide every check's answer and may
 * replace the cipher lists. PolicyManager picks which subclass is used from the configured
 * security setting.
 */
package com.dalnozo.sdk.policies;

import android.os.Build;

/**
 * Fifteen abstract checks must be implemented by every subclass; only getCipherList has a default.
 */
public abstract class FailPolicy {

    /**
     * Each check returns a single boolean for a certificate of the given kind; the subclasses
     * shown all return a constant and ignore both flags.
     */
    public abstract boolean isBasicConstraintsCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isKeyUsageCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isCertPoliciesCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isEVCheckCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isCAPathLenCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isExtKeyUsageCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isCertVersionCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isCRLValidationCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isAuthorityInfoAccessCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isNameConstraintsCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isValidityDurationCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isCertificateDigestValidationCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isCertKeyVerificationCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isAuthKeyIdCritical(boolean isCA, boolean isRootCA);
    public abstract boolean isSubjectValidationCritical(boolean isCA, boolean isRootCA);

    /**
     * Returns a new array on each call, so a caller may change it without affecting later calls.
     * Every suite listed uses AES; the newest list adds GCM and SHA-256 or SHA-384 suites, the
     * middle one holds only SHA-1 CBC suites, and the oldest has no elliptic-curve suites.
     */
    public String[] getCipherList() {
        // Levels are tested from newest down, so API 21 takes the first list of 42 suites, API 19
        // fails this test and gets the 14 suites of the middle list, and API 10 falls through to
        // the last list of 6.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)
            // API 20 and later
            return new String[] {
                "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
                "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_RSA_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
                 "TLS_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
            };
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            // from Honeycomb to Kitkat
            return new String[] {
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
            };
        else
            // pre Honeycomb
            return new String[] {
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA",
            };
    }
}
