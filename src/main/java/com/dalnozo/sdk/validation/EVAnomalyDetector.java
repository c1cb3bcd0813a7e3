/*
 * Checks an end-entity certificate against extended-validation rules. verifyEVCompliance runs, in
 * order, a subject check, a validity-length check, a serial-entropy check and a check that the
 * certificate is not signed directly by a root. Each check reads the EV criticality flag from the
 * fail policy and passes it with a message to Util.reportCertAnomalyError, while a wildcard in a
 * subject alternative name throws CertificateAnomalyException directly. An exception from one
 * check stops the later ones. The OID list is reached only through isOIdIsInEV, which
 * verifyEVCompliance does not call.
 */
package com.dalnozo.sdk.validation;

import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.exceptions.CertificateAnomalyException;
import com.dalnozo.sdk.policies.PolicyManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.style.BCStyle;

public class EVAnomalyDetector {

    private static final String TAG = EVAnomalyDetector.class.getSimpleName();
    /**
     * Certificate policy OIDs in dotted string form, filled once in the static block; lookups
     * compare whole strings, so callers must pass the same dotted notation.
     */
    private static final ArrayList<String> evPolicyOIDs = new ArrayList<String>();

    static {
        evPolicyOIDs.add("1.3.6.1.4.1.17326.10.14.2.1.2");
        evPolicyOIDs.add("1.3.6.1.4.1.17326.10.14.2.2.2");
        evPolicyOIDs.add("1.3.6.1.4.1.17326.10.8.12.1.2");
        evPolicyOIDs.add("1.3.6.1.4.1.17326.10.8.12.2.2");
        evPolicyOIDs.add("1.3.6.1.4.1.6449.1.2.1.5.1");
        evPolicyOIDs.add("1.3.6.1.4.1.782.1.2.1.8.1");
        evPolicyOIDs.add("1.3.6.1.4.1.34697.2.1");
        evPolicyOIDs.add("1.3.6.1.4.1.34697.2.2");
        evPolicyOIDs.add("1.3.6.1.4.1.34697.2.3");
        evPolicyOIDs.add("1.3.6.1.4.1.34697.2.4");
        evPolicyOIDs.add("2.16.578.1.26.1.3.3");
        evPolicyOIDs.add("2.16.578.1.26.1.3.3");
        evPolicyOIDs.add("1.3.6.1.4.1.22234.2.5.2.3.1");
        evPolicyOIDs.add("1.2.616.1.113527.2.5.1.1");
        evPolicyOIDs.add("1.3.6.1.4.1.29836.1.10");
        evPolicyOIDs.add("1.3.6.1.4.1.6449.1.2.1.5.1");
        evPolicyOIDs.add("1.3.6.1.4.1.6449.1.2.1.5.1");
        evPolicyOIDs.add("1.3.6.1.4.1.6449.1.2.1.5.1");
        evPolicyOIDs.add("1.3.6.1.4.1.6334.1.100.1");
        evPolicyOIDs.add("2.16.840.1.114412.2.1");
        evPolicyOIDs.add("1.3.6.1.4.1.4788.2.202.1");
        evPolicyOIDs.add("2.16.840.1.114028.10.1.2");
        evPolicyOIDs.add("2.16.840.1.114028.10.1.2");
        evPolicyOIDs.add("1.3.6.1.4.1.14370.1.6");
        evPolicyOIDs.add("2.16.792.3.0.4.1.1.4");
        evPolicyOIDs.add("1.3.6.1.4.1.14370.1.6");
        evPolicyOIDs.add("1.3.6.1.4.1.14370.1.6");
        evPolicyOIDs.add("1.3.6.1.4.1.14370.1.6");
        evPolicyOIDs.add("1.3.6.1.4.1.4146.1.1");
        evPolicyOIDs.add("1.3.6.1.4.1.4146.1.1");
        evPolicyOIDs.add("1.3.6.1.4.1.4146.1.1");
        evPolicyOIDs.add("2.16.840.1.114413.1.7.23.3");
        evPolicyOIDs.add("2.16.840.1.114413.1.7.23.3");
        evPolicyOIDs.add("1.3.6.1.4.1.6334.1.100.1");
        evPolicyOIDs.add("1.3.6.1.4.1.14777.6.1.1");
        evPolicyOIDs.add("1.3.6.1.4.1.14777.6.1.2");
        evPolicyOIDs.add("1.3.6.1.4.1.14777.6.1.1");
        evPolicyOIDs.add("1.3.6.1.4.1.14777.6.1.2");
        evPolicyOIDs.add("1.3.6.1.4.1.782.1.2.1.8.1");
        evPolicyOIDs.add("1.3.6.1.4.1.782.1.2.1.8.1");
        evPolicyOIDs.add("1.3.6.1.4.1.8024.0.2.100.1.2");
        evPolicyOIDs.add("2.16.840.1.114404.1.1.2.4.1");
        evPolicyOIDs.add("2.16.840.1.114404.1.1.2.4.1");
        evPolicyOIDs.add("1.2.392.200091.100.721.1");
        evPolicyOIDs.add("1.2.392.200091.100.721.1");
        evPolicyOIDs.add("1.3.6.1.4.1.23223.1.1.1");
        evPolicyOIDs.add("2.16.840.1.114414.1.7.23.3");
        evPolicyOIDs.add("2.16.840.1.114414.1.7.23.3");
        evPolicyOIDs.add("2.16.840.1.114414.1.7.24.3");
        evPolicyOIDs.add("2.16.756.1.89.1.2.1.1");
        evPolicyOIDs.add("2.16.840.1.113733.1.7.48.1");
        evPolicyOIDs.add("2.16.840.1.113733.1.7.48.1");
        evPolicyOIDs.add("2.16.840.1.113733.1.7.48.1");
        evPolicyOIDs.add("2.16.840.1.113733.1.7.48.1");
        evPolicyOIDs.add("1.3.6.1.4.1.40869.1.1.22.3");
        evPolicyOIDs.add("1.3.6.1.4.1.40869.1.1.22.3");
        evPolicyOIDs.add("1.3.6.1.4.1.7879.13.24.1");
        evPolicyOIDs.add("1.3.6.1.4.1.6449.1.2.1.5.1");
        evPolicyOIDs.add("1.3.6.1.4.1.6449.1.2.1.5.1");
        evPolicyOIDs.add("1.3.6.1.4.1.782.1.2.1.8.1");
        evPolicyOIDs.add("2.16.840.1.114413.1.7.23.3");
        evPolicyOIDs.add("2.16.840.1.114414.1.7.23.3");
        evPolicyOIDs.add("2.16.840.1.113733.1.7.23.6");
        evPolicyOIDs.add("2.16.840.1.114171.500.9");
        evPolicyOIDs.add("2.16.840.1.114404.1.1.2.4.1");
    }

    /**
     * Linear search by String equality; true when the OID appears anywhere in the list.
     */
    public static boolean isOIdIsInEV(String oid) {
        return evPolicyOIDs.indexOf(oid) != -1;
    }

    private static void checkSubject(X509Certificate certificate) throws CertificateAnomalyException {
        boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isEVCheckCritical(false, false);
        Principal subjectPrincipal = certificate.getSubjectDN();
        String subject = subjectPrincipal.getName();

        // The DN is split into a map that getSubjectField then queries by attribute OID strings
        // taken from BCStyle.
        Map<String, String> certIdentifiers = Util.mapFromSubjectDN(subject);

		/* Verify that organization name does not exceed 64 characters */
        String organization = Util.getSubjectField(BCStyle.O.getId(), certIdentifiers);
        if (organization != null && organization.length() > 64) {
            Util.reportCertAnomalyError(TAG, "Certificate Organization name cannot exceed 64 characters", certificate, isVerificationCritical);
        }

		/* Verify subject alternative name */
        try {
            // null means the certificate has no subject alternative name extension. Each entry is
            // a list of a type number and a value, and both are checked through their string form.
            Collection<List<?>> collection = certificate.getSubjectAlternativeNames();
            if (collection == null) {
                Util.reportCertAnomalyError(TAG, "Subject alternative names filed must exist", certificate, isVerificationCritical);
            } else {
                for (List<?> list : collection) {
                    for (Object item : list) {
                        if (item.toString().contains("*")) {
                            // This throws regardless of the fail policy and ends the method, so
                            // the CN, category, registration, city and country checks are skipped.
                            throw new CertificateAnomalyException(TAG, "Subject alternative name cannot contain '*'", certificate);
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            Util.reportCertAnomalyError(TAG, "Failed to parse certificate", certificate, isVerificationCritical);
        }
		/* Verify CN */
        String CN = Util.getSubjectField(BCStyle.CN.getId(), certIdentifiers);
        if (CN != null) {
            if (CN.contains("*")) {
                Util.reportCertAnomalyError(TAG, "Wildcard is not allowed for EV certificates", certificate, isVerificationCritical);
            }
            try {
                new URL(String.format("https://%s", CN));
            } catch (MalformedURLException e) {
                Util.reportCertAnomalyError(TAG, "Common name must be a fully qualified domain name", certificate, isVerificationCritical);
            }
        }
		/* Verify Subject Business Category */
        String businessCategory = Util.getSubjectField(BCStyle.BUSINESS_CATEGORY.getId(), certIdentifiers);
        // A missing category and any value outside these four, compared ignoring case, are both
        // reported.
        if (businessCategory == null || !(businessCategory.equalsIgnoreCase("Private Organization") ||
                businessCategory.equalsIgnoreCase("Government Entity") ||
                businessCategory.equalsIgnoreCase("Business Entity") ||
                businessCategory.equalsIgnoreCase("Non-Commercial Entity"))) {
            Util.reportCertAnomalyError(TAG, "Subject Business Category Field must be set properly for EV certificate", certificate, isVerificationCritical);
        }
		/* Verify Registration Number */
        String registration = Util.getSubjectField(BCStyle.SERIALNUMBER.getId(), certIdentifiers);
        if (registration == null) {
            Util.reportCertAnomalyError(TAG, "Registration number field is required for EV certificate", certificate, isVerificationCritical);
        }
		/* Verify City */
        String city = Util.getSubjectField(BCStyle.L.getId(), certIdentifiers);
        if (city == null) {
            Util.reportCertAnomalyError(TAG, "City field is required for EV certificate", certificate, isVerificationCritical);
        }
		/* Verify Country */
        String country = Util.getSubjectField(BCStyle.C.getId(), certIdentifiers);
        if (country == null) {
            Util.reportCertAnomalyError(TAG, "Country field is required for EV certificate", certificate, isVerificationCritical);
        }
    }

    private static void checkValidityDuration(X509Certificate certificate) throws CertificateAnomalyException {
        boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isEVCheckCritical(false, false);
        Date notBefore = certificate.getNotBefore();
        Date notAfter = certificate.getNotAfter();

        Calendar startCalendar = new GregorianCalendar();
        startCalendar.setTime(notBefore);
        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(notAfter);

        // Counts calendar months from the years and months of the two dates, ignoring days, in the
        // default time zone. January of one year to April two years later gives 24 + 3 = 27, which
        // passes, while May gives 28 and is reported.
        int diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
        int diffMonth = diffYear * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
        if (diffMonth > 27) {
            Util.reportCertAnomalyError(TAG, "Endpoint certificate cannot have validity period for more then 27 months", certificate, isVerificationCritical);
        }
    }

    private static void checkSerial(X509Certificate certificate) throws CertificateAnomalyException {
        boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isEVCheckCritical(false, false);
        HashMap<Byte, Integer> probabilities = new HashMap<Byte, Integer>();
        // toByteArray gives the big-endian two's-complement form, which may start with a zero sign
        // byte that is counted like any other byte.
        byte[] serial = certificate.getSerialNumber().toByteArray();
        for (byte ch : serial) {
            int res = 0;
            if (probabilities.containsKey(ch)) {
                res = probabilities.get(ch);
            }
            probabilities.put(ch, res + 1);
        }
        /* Shannon entropy of the serial bytes */
        float H = 0;
        // Sums p times log2 p over the distinct byte values, and the absolute value then gives
        // bits per byte; multiplied by the byte count it estimates total bits.
        for (byte key : probabilities.keySet()) {
            int repeats = probabilities.get(key);
            float p = (float) repeats / serial.length;
            H += p * (Math.log(p) / Math.log(2));
        }
        H = Math.abs(H);

        // Bytes 0x01 0x02 give H = 1 and 2 bits in all, which is reported; eight distinct bytes
        // give H = 3 and 24 bits, which pass.
        if (H * serial.length < 20) {
            Util.reportCertAnomalyError(TAG, "Certificate serial number must have at least 20 bit entropy", certificate, isVerificationCritical);
        }

    }

    private static void checkIfSignedByRoot(X509Certificate certificate, X509Certificate[] chain) throws CertificateAnomalyException {
        boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isEVCheckCritical(false, false);
        // The top of the chain counts as a root when it verifies with its own public key.
        X509Certificate CA = chain[chain.length - 1];
        boolean isRootCA = false;
        try {
            CA.verify(CA.getPublicKey());
            isRootCA = true;
        } catch (Exception e) {
            // Cannot fail here, as we may have root CA among trusted ones
        }
        if (!isRootCA) {
            String issuer = CA.getIssuerDN().getName();
			/* Check if found matching CA among trusted ones */
            CA = null;
            // Without a self-signed top, the root is looked up by matching a trusted subject name
            // to the top certificate's issuer. The loop keeps the last match, and no match leaves
            // CA null, so nothing is reported.
            for (X509Certificate cert : Dalnozo.getTrustedCAs()) {
                if (cert.getSubjectDN().getName().equals(issuer)) {
                    CA = cert;
                }
            }
        }
        if (CA != null) {
			/* Attempt to verify certificates signature */
            try {
                // Verification succeeding means the root's key signed this certificate directly,
                // which is the reported case.
                certificate.verify(CA.getPublicKey());
                Util.reportCertAnomalyError(TAG, "EV certificate must not be signed by a root certificate authority", certificate, isVerificationCritical);
            } catch (CertificateAnomalyException e) {
                // Rethrown so that a critical report is not absorbed by the general catch below,
                // where a signature mismatch is the passing outcome.
                throw e;
            } catch (Exception e) {
                /* Signature cannot be verified - this is good */
            }
        }
    }

    /**
     * chain is used only by the last check and must be non-empty, with the root candidate at its
     * end; an exception from an earlier check skips the rest.
     */
    public static void verifyEVCompliance(X509Certificate certificate, X509Certificate[] chain) throws CertificateAnomalyException {
        checkSubject(certificate);
        checkValidityDuration(certificate);
        checkSerial(certificate);
        checkIfSignedByRoot(certificate, chain);
    }
}
