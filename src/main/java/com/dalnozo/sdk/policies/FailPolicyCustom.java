/*
 * Policy whose every check returns false whatever the CA and root flags, and which keeps
 * FailPolicy's cipher lists unchanged. PolicyManager picks it for any security setting other than
 * fail-safe and fail-secure, so it is also the fallback for new settings. Its answers are
 * currently the same as FailPolicySafe's.
 */
package com.dalnozo.sdk.policies;

/**
 * Each override returns a constant, so changing one changes that check for every certificate, CA
 * or endpoint alike; to treat kinds differently, branch on isCA and isRootCA inside the method.
 */
public class FailPolicyCustom extends FailPolicy {
    @Override
    public boolean isBasicConstraintsCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isKeyUsageCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isCertPoliciesCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isEVCheckCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isCAPathLenCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isExtKeyUsageCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isCertVersionCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isCRLValidationCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isAuthorityInfoAccessCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isNameConstraintsCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isValidityDurationCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isCertificateDigestValidationCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isCertKeyVerificationCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isAuthKeyIdCritical(boolean isCA, boolean isRootCA) {
        return false;
    }

    @Override
    public boolean isSubjectValidationCritical(boolean isCA, boolean isRootCA) {
        return false;
    }
}
