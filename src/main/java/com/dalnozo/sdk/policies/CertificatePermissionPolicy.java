/*
 * Keeps an in-memory map from thumbprint strings to allow and deny flags, and answers whether a
 * given certificate is on either list. Entries are added, moved between lists or removed by
 * thumbprint string, while lookups compute the thumbprint from the certificate's encoded bytes
 * through Util, so stored strings must be in that same format to match. Marking the same
 * thumbprint both ways leaves only the later mark set. The map has no locking of its own.
 */
package com.dalnozo.sdk.policies;

import com.dalnozo.sdk.Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class CertificatePermissionPolicy {
    /**
     * Flags for one thumbprint; the two setters below always leave exactly one of them true.
     */
    private class CertificatePermission {
        public boolean isWhitelisted;
        public boolean isBlacklisted;
    }

    private HashMap<String, CertificatePermission> permissions;

    public CertificatePermissionPolicy() {
        permissions = new HashMap<>();
    }

    public void blacklistCertificate(String thumbPrint) {
        CertificatePermission permission;
        if(permissions.containsKey(thumbPrint)) {
            permission = permissions.get(thumbPrint);
        } else {
            permission = new CertificatePermission();
        }

        permission.isBlacklisted = true;
        permission.isWhitelisted = false;

        // The put is needed because a newly created entry is not stored anywhere above; for an
        // existing entry it simply replaces it with itself.
        permissions.put(thumbPrint, permission);
    }

    public void whitelistCertificate(String thumbPrint) {
        CertificatePermission permission;
        if(!permissions.containsKey(thumbPrint)) {
            permission = new CertificatePermission();
            permissions.put(thumbPrint, permission);
        } else {
            permission = permissions.get(thumbPrint);
        }

        permission.isBlacklisted = false;
        permission.isWhitelisted = true;
    }

    public void removeCertificate(String thumbPrint) {
        if(permissions.containsKey(thumbPrint)) {
            permissions.remove(thumbPrint);
        }
    }

    public void removeAllCertificates() {
        permissions.clear();
    }

    /**
     * A thumbprint that has no entry returns false.
     */
    public boolean isCertificateBlacklisted(X509Certificate certificate) {
        try {
            String thumbPrint = Util.getThumbPrint(certificate.getEncoded());

            if(permissions.containsKey(thumbPrint)) {
                CertificatePermission permission = permissions.get(thumbPrint);

                return permission.isBlacklisted;
            }

            return false;
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
        }

        // a certificate whose thumbprint cannot be computed counts as blacklisted
        return true;
    }

    /**
     * Unlike the blacklist check, a thumbprint that cannot be computed falls through to false
     * here, so an unreadable certificate is never reported as whitelisted.
     */
    public boolean isCertificateWhitelisted(X509Certificate certificate) {
        try {
            String thumbPrint = Util.getThumbPrint(certificate.getEncoded());

            if(permissions.containsKey(thumbPrint)) {
                CertificatePermission permission = permissions.get(thumbPrint);

                return permission.isWhitelisted;
            }
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
        }

        return false;
    }
}
