/*
 * Policy that PolicyManager creates for the fail-secure setting: all fifteen checks answer true
 * for every certificate kind, and it replaces FailPolicy's cipher lists with shorter ones. On API
 * 20 and later only AES-GCM suites remain, exactly the 14 GCM entries of the base list with every
 * CBC suite removed. Older API levels get subsets of the base CBC lists.
 */
package com.dalnozo.sdk.policies;

import android.os.Build;

/**
 * Since no check looks at isCA or isRootCA, an endpoint certificate and a root CA get the same
 * answers here.
 */
public class FailPolicySecure extends FailPolicy {
    /**
     * Each override returns a constant true; changing one changes that check for every certificate
     * under this setting.
     */
    @Override
    public boolean isBasicConstraintsCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isKeyUsageCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isCertPoliciesCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isEVCheckCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isCAPathLenCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isExtKeyUsageCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isCertVersionCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isCRLValidationCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isAuthorityInfoAccessCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isNameConstraintsCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isValidityDurationCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isCertificateDigestValidationCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isCertKeyVerificationCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isAuthKeyIdCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    @Override
    public boolean isSubjectValidationCritical(boolean isCA, boolean isRootCA) {
        return true;
    }

    /**
     * Overrides the base lists but keeps the same API thresholds and the same AES-256 before
     * AES-128 order.
     */
    @Override
    public String[] getCipherList() {
        // For example API 19 gets 10 suites: all seven AES-256 CBC suites of the base middle list,
        // plus only the DHE_RSA, ECDHE_ECDSA and ECDHE_RSA AES-128 ones; pre-Honeycomb gets 4 of
        // the base's 6, dropping DHE_DSS and plain RSA with AES-128.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)
            // API 20 and later
            return new String[] {
                "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
                "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
                "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_RSA_WITH_AES_128_GCM_SHA256",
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
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            };
        else
            // pre Honeycomb
            return new String[] {
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            };
    }
}
