/*
 * Process-wide holder that lazily creates and caches one permission policy and one fail policy.
 * The fail policy is chosen from the configured security setting on its first request and kept
 * afterward, so a later change to that setting does not change which policy is returned.
 */
package com.dalnozo.sdk.policies;

import com.dalnozo.sdk.Dalnozo;

public class PolicyManager {
    private static volatile PolicyManager singleton;

    private PolicyManager() { }

    /**
     * The whole method is synchronized, so two threads cannot both see null and create separate
     * instances.
     */
    public static synchronized PolicyManager getInstance() {
        if (singleton == null) {
            synchronized (PolicyManager.class) {
                singleton = new PolicyManager();
            }
        }
        return singleton;
    }

    private CertificatePermissionPolicy certificatePermissionPolicy;

    public CertificatePermissionPolicy getCertificatePermissionPolicy() {
        if(certificatePermissionPolicy == null) {
            certificatePermissionPolicy = new CertificatePermissionPolicy();
        }

        return certificatePermissionPolicy;
    }

    private FailPolicy failPolicy;

    public FailPolicy getFailPolicy() {
        if(failPolicy == null) {
            // Any setting other than the two named here falls to the custom policy.
            switch (Dalnozo.getConfig().getSecurityPolicy()) {
                case SecurityPolicyFailSafe:
                    failPolicy = new FailPolicySafe();
                    break;
                case SecurityPolicyFailSecure:
                    failPolicy = new FailPolicySecure();
                    break;
                default:
                    failPolicy = new FailPolicyCustom();
                    break;
            }
        }

        return failPolicy;
    }
}
