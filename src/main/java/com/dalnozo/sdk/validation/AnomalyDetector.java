/*
 * Runs policy checks on a single X.509 certificate and reports every deviation through
 * Util.reportCertAnomalyError. The fail policy from PolicyManager sets the severity of each
 * deviation, per certificate role. verifyCertificate is the entry point: it checks the validity
 * dates, decides whether the certificate is a CA or a root CA, then runs the structural extension
 * checks via checkCertificate, then the signature digest check and the public key check.
 * Structural failures are counted per subject name in the shared certErrors object and then
 * rethrown. End-entity certificates with an EV policy OID are also passed, together with the
 * chain, to EVAnomalyDetector.
 */
package com.dalnozo.sdk.validation;

import com.dalnozo.sdk.Logger;
import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.exceptions.CertificateAnomalyException;
import com.dalnozo.sdk.policies.PolicyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class AnomalyDetector {

	private static final String TAG = AnomalyDetector.class.getSimpleName();

	/**
	 * Extension identifiers are kept as dotted OID strings, the same form that
	 * getCriticalExtensionOIDs and getNonCriticalExtensionOIDs return, so set membership tests
	 * compare them directly.
	 */
	private static final String CERT_EXTENSION_BASIC_CONSTRAINTS = X509Extension.basicConstraints.getId();
	private static final String CERT_EXTENSION_KEY_USAGE = X509Extension.keyUsage.getId();
	private static final String CERT_EXTENSION_CERT_POLICIES = X509Extension.certificatePolicies.getId();
	private static final String CERT_EXTENSION_EXT_KEY_USAGE = X509Extension.extendedKeyUsage.getId();
	private static final String CERT_EXTENSION_EXT_CRL_POINTS = X509Extension.cRLDistributionPoints.getId();
	private static final String CERT_EXTENSION_EXT_NAME_CONSTRAINTS = X509Extension.nameConstraints.getId();
	private static final String CERT_EXTENSION_EXT_AUTH_INFO_ACCESS = X509Extension.authorityInfoAccess.getId();
	private static final String CERT_EXTENSION_AUTH_KEY_ID = X509Extension.authorityKeyIdentifier.getId();

	/**
	 * Maps a signature-algorithm OID to the name of its digest. Several OIDs share one name, so
	 * verifyCertificateDigest only deals with the digest and not the signing scheme. The static
	 * block fills it once, and it is only read afterwards.
	 */
	private static final HashMap<String, String> digestAlgs = new HashMap<>();

	/**
	 * Public, static and shared by every verifyCertificate call. It is keyed by subject DN name,
	 * and each value holds the first error message and a running failure count.
	 */
	public static JSONObject certErrors = new JSONObject();

	static {
		digestAlgs.put("1.2.840.10040.4.3", "SHA1");
		digestAlgs.put("1.3.14.3.2.27", "SHA1");
		digestAlgs.put("2.16.840.1.101.3.4.3.2", "SHA256");
		digestAlgs.put("2.16.840.1.101.3.4.3.3", "SHA384");
		digestAlgs.put("2.16.840.1.101.3.4.3.4", "SHA512");
		digestAlgs.put("1.3.14.3.2.3", "MD5");
		digestAlgs.put("1.2.840.113549.1.1.5", "SHA1");
		digestAlgs.put("1.2.840.113549.1.1.11", "SHA256");
		digestAlgs.put("1.2.840.113549.1.1.12", "SHA384");
		digestAlgs.put("1.2.840.113549.1.1.13", "SHA512");
		digestAlgs.put("1.2.840.10045.4.1", "SHA1");
		digestAlgs.put("1.2.840.10045.4.3.2", "SHA256");
		digestAlgs.put("1.2.840.10045.4.3.3", "SHA384");
		digestAlgs.put("1.2.840.10045.4.3.4", "SHA512");
	}

	/**
	 * Returns the OID unchanged when it is not in the table, so the digest switch falls through to
	 * its default case and reports the raw OID as a disallowed algorithm.
	 */
	private static String getDigestAlgName(String digestAlgOID) {
		String algName = digestAlgs.get(digestAlgOID);
		if (algName == null) {
			algName = digestAlgOID;
		}
		return algName;
	}

	/**
	 * Indexes into the boolean array from X509Certificate.getKeyUsage, which follows the bit order
	 * of the X.509 KeyUsage field; only keyCertSign (5) and cRLSign (6) are read here.
	 */
	private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
	private static final int KEY_USAGE_NON_REPUDIATION = 1;
	private static final int KEY_USAGE_KEY_ENCIPHERMENT = 2;
	private static final int KEY_USAGE_DATA_ENCIPHERMENT = 3;
	private static final int KEY_USAGE_KEY_AGREEMENT = 4;
	private static final int KEY_USAGE_KEY_CERT_SIGN = 5;
	private static final int KEY_USAGE_CRL_SIGN = 6;
	private static final int KEY_USAGE_ENCIPHER_ONLY = 7;
	private static final int KEY_USAGE_DECIPHER_ONLY = 8;

	private static void checkBasicConstraints(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException{

		// getBasicConstraints returns -1 for a non-CA, and Integer.MAX_VALUE for a CA with no path
		// length limit. Otherwise it returns the limit itself.
		int pathLenConstraint = cert.getBasicConstraints();
		Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
		if (criticalExtensions == null) {
			criticalExtensions = new HashSet<>();
		}

		boolean isCritical = criticalExtensions.contains(CERT_EXTENSION_BASIC_CONSTRAINTS);
		boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isBasicConstraintsCritical(isCA, isRootCA);

		if (isRootCA) {
			// A root passes only when the extension is critical and has no path length. For
			// example, a critical root with pathLen 0 yields 0, not Integer.MAX_VALUE, and is
			// reported.
			if (!(isCritical && pathLenConstraint == Integer.MAX_VALUE)) {
				Util.reportCertAnomalyError(TAG,
						"Root CA must have basicConstraints extension marked as critical and pathLenConstraint must not be set",
						cert, isVerificationCritical);
			}
		} else if (isCA) {
			if (!isCritical) {
				Util.reportCertAnomalyError(TAG,
						"CA must have basicConstraints extension marked as critical", cert, isVerificationCritical);
			}
		} else {
			// Any value above -1 means the cA flag is set, which an endpoint must not have.
			if (pathLenConstraint > -1) {
				Util.reportCertAnomalyError(TAG,
						"Endpoint certificates can't have CA field set", cert, isVerificationCritical);
			}
		}
	}

	private static void checkKeyUsage(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {
		Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
		if (criticalExtensions == null) {
			criticalExtensions = new HashSet<>();
		}

		boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isKeyUsageCritical(isCA, isRootCA);

		boolean[] keyUsage = cert.getKeyUsage();
		if (isRootCA || isCA) {
			if (!criticalExtensions.contains(CERT_EXTENSION_KEY_USAGE)) {
				Util.reportCertAnomalyError(TAG,
						"Critical extension keyUsage must be present at root CA", cert, isVerificationCritical);
			}
			// A missing keyUsage extension gives a null array, so an absent extension is reported
			// here as well as by the criticality test above.
			if (keyUsage == null || !(keyUsage[KEY_USAGE_KEY_CERT_SIGN] && keyUsage[KEY_USAGE_CRL_SIGN])) {
				Util.reportCertAnomalyError(TAG,
						"Root CA should specify keyCertSign and cRLSign key usage flags", cert, isVerificationCritical);
			}
		} else {
			// A null array is accepted for endpoints; only an explicit keyCertSign or cRLSign bit
			// is reported.
			if (keyUsage != null && (keyUsage[KEY_USAGE_KEY_CERT_SIGN] || keyUsage[KEY_USAGE_CRL_SIGN])) {
				Util.reportCertAnomalyError(TAG,
						"Endpoint certificate should not specify keyCertSign opr cRLSign key usage flags", cert, isVerificationCritical);
			}
		}
	}

	private static void checkCertificatePolicies(X509Certificate cert, boolean isCA, boolean isRootCA, X509Certificate[] chain) throws CertificateAnomalyException {

		Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
		if (criticalExtensions == null) {
			criticalExtensions = new HashSet<>();
		}

		Set<String> nonCriticalExtensions = cert.getNonCriticalExtensionOIDs();
		if (nonCriticalExtensions == null) {
			nonCriticalExtensions = new HashSet<>();
		}

		boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isCertPoliciesCritical(isCA, isRootCA);

		if (isRootCA) {
			if (nonCriticalExtensions.contains(CERT_EXTENSION_CERT_POLICIES) ||
					criticalExtensions.contains(CERT_EXTENSION_CERT_POLICIES)) {
				Util.reportCertAnomalyError(TAG,
						"Root CA must not contain certificatePolicies extension", cert, isVerificationCritical);
			}
		} else {
			// Passes only when the extension is present and non-critical; both absence and a
			// critical marking are reported. Intermediate CAs reach this branch too.
			if (!(nonCriticalExtensions.contains(CERT_EXTENSION_CERT_POLICIES) &&
					!criticalExtensions.contains(CERT_EXTENSION_CERT_POLICIES))) {
				Util.reportCertAnomalyError(TAG,
						"Certificate must have certificatePolicies extension set and it should not be marked as critical", cert, isVerificationCritical);
			}

			try {
				byte[] extensionValue = cert.getExtensionValue(CERT_EXTENSION_CERT_POLICIES);
				if (extensionValue != null && extensionValue.length > 0) {
					// getExtensionValue returns the DER OCTET STRING that wraps the extension. The
					// first parse unwraps it, and the second parses the inner SEQUENCE of
					// PolicyInformation entries.
					DEROctetString oct = (DEROctetString) (new ASN1InputStream(
							new ByteArrayInputStream(extensionValue)).readObject());
					ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(
							new ByteArrayInputStream(oct.getOctets())).readObject();

					Enumeration policies = seq.getObjects();
					while (policies.hasMoreElements()) {
						PolicyInformation pol = new PolicyInformation((ASN1Sequence)policies.nextElement());
						String id = pol.getPolicyIdentifier().getId();

						if (id == null) {
							Util.reportCertAnomalyError(TAG, "Policy identifier must be set", cert, isVerificationCritical);
						}

						// Roots never reach this branch, so a false isCA here means an end-entity
						// certificate. Only those are checked against the EV rules, and they are
						// checked once for each EV-range policy OID they carry.
						if (!isCA) {
							//check if OID is in EV range
							if (EVAnomalyDetector.isOIdIsInEV(id)) {
								EVAnomalyDetector.verifyEVCompliance(cert, chain);
							}
						}
					}
				}
			} catch (IOException e) {
				// An unreadable encoding is reported with the same severity as a missing
				// extension.
				Util.reportCertAnomalyError(TAG, "Could not read Certificate Policies", cert, isVerificationCritical);
			}
		}
	}

	private static void checkExtKeyUsage(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {

		Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
		if (criticalExtensions == null) {
			criticalExtensions = new HashSet<>();
		}

		Set<String> nonCriticalExtensions = cert.getNonCriticalExtensionOIDs();
		if (nonCriticalExtensions == null) {
			nonCriticalExtensions = new HashSet<>();
		}

		boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isExtKeyUsageCritical(isCA, isRootCA);

		if (isRootCA) {
			if (nonCriticalExtensions.contains(CERT_EXTENSION_EXT_KEY_USAGE) ||
					criticalExtensions.contains(CERT_EXTENSION_EXT_KEY_USAGE)) {
				Util.reportCertAnomalyError(TAG,
						"Root CA must not contain extKeyUsage extension", cert, isVerificationCritical);
			}
		} else if (isCA) {
			// An intermediate CA may leave extKeyUsage out; it is reported only when the extension
			// is present and marked critical.
			if (criticalExtensions.contains(CERT_EXTENSION_EXT_KEY_USAGE)) {
				Util.reportCertAnomalyError(TAG,
						"extKeyUsage extension must not be marked critical if it's included in CA certificate", cert, isVerificationCritical);
			}
		} else {
			// Endpoints only need the extension to be present; either criticality is accepted.
			if (!(criticalExtensions.contains(CERT_EXTENSION_EXT_KEY_USAGE) ||
					nonCriticalExtensions.contains(CERT_EXTENSION_EXT_KEY_USAGE))) {
				Util.reportCertAnomalyError(TAG, "extKeyUsage extension must be present in an endpoint certificate", cert, isVerificationCritical);
			}
		}
	}

	private static void checkCertificateVersion(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {
		if (isRootCA || isCA) {
			boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isCertVersionCritical(isCA, isRootCA);

			// getVersion returns the version as a number, 1 to 3, not the zero-based value that is
			// encoded. Only CA certificates are held to version 3.
			if (cert.getVersion() != 3) {
				Util.reportCertAnomalyError(TAG, "Certificate version for CA must 3", cert, isVerificationCritical);
			}
		}
	}

	private static void checkAuthKeyId(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {

		if (!isCA) {
			// isCA is always false inside this branch, so the literal false matches it.
			boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isAuthKeyIdCritical(false, isRootCA);

			Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
			if (criticalExtensions == null) {
				criticalExtensions = new HashSet<>();
			}

			Set<String> nonCriticalExtensions = cert.getNonCriticalExtensionOIDs();
			if (nonCriticalExtensions == null) {
				nonCriticalExtensions = new HashSet<>();
			}

			if (!criticalExtensions.contains(CERT_EXTENSION_AUTH_KEY_ID) &&
					!nonCriticalExtensions.contains(CERT_EXTENSION_AUTH_KEY_ID)) {
				Util.reportCertAnomalyError(TAG,
						"AuthorityKeyIdentifier must be set for EE certificate", cert, isVerificationCritical);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static void checkCRLDistributionPoints(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {
		boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isCRLValidationCritical(isCA, isRootCA);

		Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
		if (criticalExtensions == null) {
			criticalExtensions = new HashSet<>();
		}

		Set<String> nonCriticalExtensions = cert.getNonCriticalExtensionOIDs();
		if (nonCriticalExtensions == null) {
			nonCriticalExtensions = new HashSet<>();
		}

		if (!isRootCA) {
			// The presence test covers both intermediate CAs and endpoints; roots skip this method
			// entirely.
			if (!(nonCriticalExtensions.contains(CERT_EXTENSION_EXT_CRL_POINTS)
				  && !criticalExtensions.contains(CERT_EXTENSION_EXT_CRL_POINTS))) {
				Util.reportCertAnomalyError(TAG,
						"Certificate must have CRLDistributionPoints extension and it should not be marked as critical", cert, isVerificationCritical);
			}

			try {

				byte[] extensionValue = cert.getExtensionValue(CERT_EXTENSION_EXT_CRL_POINTS);
				// With the extension absent, extensionValue is null, and any failure while
				// decoding or walking the points falls into the catch below as a read error.
				CRLDistPoint distPoints = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue));
				DistributionPoint[] points = distPoints.getDistributionPoints();
				if (points.length == 0) {
					Util.reportCertAnomalyError(TAG, "cRLDistributionPoints list cannot be empty", cert, isVerificationCritical);
				}

				for (DistributionPoint p: points) {
					// Only the first GeneralName of each point's full name is taken, and it is
					// cast to an IA5 string. A point built another way fails the cast and is
					// reported by the catch.
					String urlString = ((DERIA5String) ((GeneralNames) p.getDistributionPoint().getName()).getNames()[0].getName()).getString();
					// The URL object is thrown away; building it only checks the string's syntax,
					// since a malformed string throws MalformedURLException.
					new URL(urlString);
				}
			} catch (Exception e) {
				Util.reportCertAnomalyError(TAG, "Could not read cRLDistributionPoints extension", cert, isVerificationCritical);
			}
		}
	}

	private static void checkAuthorityInfoAccess(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {

		boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isAuthorityInfoAccessCritical(isCA, isRootCA);

		Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
		if (criticalExtensions == null) {
			criticalExtensions = new HashSet<>();
		}

		Set<String> nonCriticalExtensions = cert.getNonCriticalExtensionOIDs();
		if (nonCriticalExtensions == null) {
			nonCriticalExtensions = new HashSet<>();
		}

		if (!isRootCA) {
			if (!(nonCriticalExtensions.contains(CERT_EXTENSION_EXT_AUTH_INFO_ACCESS)
					&& !criticalExtensions.contains(CERT_EXTENSION_EXT_AUTH_INFO_ACCESS))) {
				Util.reportCertAnomalyError(TAG,
						"Certificate should have authorityInfoAccess extension and it should not be critical", cert, isVerificationCritical);
			}

			try {

				byte[] extensionValue = cert.getExtensionValue(CERT_EXTENSION_EXT_AUTH_INFO_ACCESS);
				AuthorityInformationAccess authInfoAccess = AuthorityInformationAccess.getInstance(
						X509ExtensionUtil.fromExtensionValue(extensionValue));

				List<String> accessLocations = new ArrayList<>();
				AccessDescription[] accessDescriptions = authInfoAccess.getAccessDescriptions();
				for (AccessDescription accessDescription : accessDescriptions) {
					GeneralName gn = accessDescription.getAccessLocation();
					// Locations that are not URIs are skipped without error, and so do not count
					// toward the non-empty requirement below.
					if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
						String accessLocation = DERIA5String.getInstance(gn.getName()).getString();
						accessLocations.add(accessLocation);
						new URL(accessLocation);
					}
				}

				// For example, an extension whose only access location is a directory name yields
				// an empty list and is reported here.
				if (accessLocations.isEmpty()) {
					Util.reportCertAnomalyError(TAG, "authorityInfoAccess location list cannot be empty", cert, isVerificationCritical);
				}
			} catch (Exception e) {
				Util.reportCertAnomalyError(TAG, "Could not read authorityInfoAccess locations", cert, isVerificationCritical);
			}
		}
	}

    private static void checkNameConstraints(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {
	    boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isNameConstraintsCritical(isCA, isRootCA);

		Set<String> nonCriticalExtensions = cert.getNonCriticalExtensionOIDs();
		if (nonCriticalExtensions == null) {
			nonCriticalExtensions = new HashSet<>();
		}

		// Only intermediate CAs are checked. The extension may be absent, and it is reported only
		// when present as non-critical.
		if (!isRootCA && isCA) {
			if (nonCriticalExtensions.contains(CERT_EXTENSION_EXT_NAME_CONSTRAINTS)) {
				Util.reportCertAnomalyError(TAG,
						"nameConstraints extension must be marked critical if it's included in CA certificate", cert, isVerificationCritical);
			}
		}
	}

	private static void checkValidityDuration(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {
		boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isValidityDurationCritical(isCA, isRootCA);

		if (!isCA) {
			Date notBefore = cert.getNotBefore();
			Date notAfter = cert.getNotAfter();

			// Calendar.set keeps the current time of day, so the cutoff moment falls on that date
			// but at the time the check runs.
			Calendar aprilCalendar = Calendar.getInstance();
			aprilCalendar.set(2015, Calendar.APRIL, 1);
			long millis = aprilCalendar.getTimeInMillis();

			// Endpoints whose notBefore is on or before the cutoff are not held to the duration
			// limit.
			if (notBefore.after(new Date(millis))) {
				Calendar startCalendar = new GregorianCalendar();
				startCalendar.setTime(notBefore);

				Calendar endCalendar = new GregorianCalendar();
				endCalendar.setTime(notAfter);

				int diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);

				// Months are counted from the year and month fields alone, ignoring the day. For
				// example, a start of 31 Jan 2016 and an end of 1 Apr 2019 give 3 * 12 + 3 - 0 =
				// 39, which passes, while an end of 1 May 2019 gives 40, which is reported.
				// Zero-based month numbers cancel out in the subtraction.
				if (diffYear * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH) > 39) {
					Util.reportCertAnomalyError(TAG,
							"Endpoint certificate cannot have validity period for more then 39 months", cert, isVerificationCritical);
				}
			}
		}
	}

	private static void checkSubject(X509Certificate cert, boolean isCA, boolean isRootCA) throws CertificateAnomalyException {
	    if (!isCA) {
	    	boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().isSubjectValidationCritical(false, isRootCA);
		    // The DN string is split into a field map by Util, and the organization is then looked
		    // up by its BCStyle OID.
		    Principal subjectPrincipal = cert.getSubjectDN();
		    String subject = subjectPrincipal.getName();
		    Map<String, String> certIdentifiers = Util.mapFromSubjectDN(subject);

		    String organization = Util.getSubjectField(BCStyle.O.getId(), certIdentifiers);
		    if (organization == null || organization.length() == 0) {
			    Util.reportCertAnomalyError(TAG, "Certificate Organization name is not set", cert, isVerificationCritical);
		    } else if (organization.length() > 64) {
			    Util.reportCertAnomalyError(TAG, "Certificate Organization name cannot exceed 64 characters", cert, isVerificationCritical);
		    }
		    try {
			    // getSubjectAlternativeNames returns null when the certificate has no
			    // subjectAltName extension, which is the case reported here.
			    Collection<List<?>> collection = cert.getSubjectAlternativeNames();
			    if (collection == null) {
				    Util.reportCertAnomalyError(TAG, "Subject alternative names filed must exist", cert, isVerificationCritical);
			    }
		    } catch (CertificateParsingException e) {
			    Util.reportCertAnomalyError(TAG, "Failed to parse certificate", cert, isVerificationCritical);
		    }
	    }
	}

	private static void checkCertificate(X509Certificate cert, boolean isCA, boolean isRootCA, X509Certificate[] chain) throws CertificateAnomalyException {
		Logger logger = Dalnozo.getConfig().getLogger();

		Calendar calendar = Calendar.getInstance();
		// The time of day is left as the current time.
		calendar.set(2012, Calendar.JULY, 1);

		// Certificates whose notBefore is not after 1 July 2012 skip every structural check below;
		// verifyCertificate still checks their digest and key.
		if (cert.getNotBefore().after(new Date(calendar.getTimeInMillis()))) {
			logger.logDebug(TAG, "Checking certificate version");
			checkCertificateVersion(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking basic constraints");
			checkBasicConstraints(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking key usage");
			checkKeyUsage(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking certificate policies");
			// This is the only check that receives the chain, which is passed on to the EV
			// compliance check for end-entity certificates.
			checkCertificatePolicies(cert, isCA, isRootCA, chain);

			logger.logDebug(TAG, "Checking extended key usage");
			checkExtKeyUsage(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking CRL distribution points");
			checkCRLDistributionPoints(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking authority info access");
			checkAuthorityInfoAccess(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking name constraints");
			checkNameConstraints(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking validity duration");
			checkValidityDuration(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking auth info key");
			checkAuthKeyId(cert, isCA, isRootCA);

			logger.logDebug(TAG, "Checking certificate subject");
			checkSubject(cert, isCA, isRootCA);
		}
	}

	/**
	 * isCertIssuedBeforeEnd2010 only relaxes the MD5 rule for roots. For SHA1 the limit depends on
	 * the current year when the check runs, not on the certificate's dates.
	 */
	private static void verifyCertificateDigest(X509Certificate cert, boolean isCertIssuedBeforeEnd2010,
												boolean isCA, boolean isRootCA) throws CertificateAnomalyException {
		String digestAlg = getDigestAlgName(cert.getSigAlgOID());

		boolean isVerificationCritical = PolicyManager.getInstance().getFailPolicy().
				isCertificateDigestValidationCritical(isCA, isRootCA);

		switch(digestAlg) {
			case "SHA256":
			case "SHA384":
			case "SHA512":
				break;
			case "MD5":
				// MD5 is accepted only for a root CA whose notBefore is before the end of 2010;
				// every other MD5 certificate is reported.
				if (isCertIssuedBeforeEnd2010 && isRootCA) {
					break;
				}
				Util.reportCertAnomalyError(TAG, "MD5 digest is not allowed on certificates issued after 31 Dec 2010", cert, isVerificationCritical);
				break;
			case "SHA1":
				Date now = new Date();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(now);
				int year = calendar.get(Calendar.YEAR);

				// Under the current-year test, an end-entity SHA1 certificate is reported from
				// 2015 on, and a CA one from 2017 on. For example, in 2016 a SHA1 intermediate
				// passes but a SHA1 leaf is reported.
				if (!isCA) {
					if (year >= 2015) {
						Util.reportCertAnomalyError(TAG, "EE certificates can't use SHA1 digest after 2015", cert, isVerificationCritical);
					}
				} else {
					if (year >= 2017) {
						Util.reportCertAnomalyError(TAG, "Certificate Authorities can't use SHA1 digest after 2017", cert, isVerificationCritical);
					}
				}
				break;
			default:
				Util.reportCertAnomalyError(TAG, String.format("Digest algorithm %s is not allowed", digestAlg), cert, isVerificationCritical);
		}
	}

	/**
	 * Throws plain CertificateException on failure. verifyCertificate catches it and reports it
	 * with the key verification severity.
	 */
	private static void verifyRSAKey(RSAPublicKey key, boolean isCertIssuedBeforeEnd2010, boolean isCertValidAfterEnd2013,
									 boolean isCA, boolean isRootCA) throws CertificateException {
		int modulusLength = key.getModulus().bitLength();
		int expValue = key.getPublicExponent().intValue();
		// For example, the common exponent 65537 is odd and at least 3, so it passes, while an
		// exponent of 2 fails both tests.
		if (expValue % 2 == 0 || expValue < 3) {
			throw new CertificateException("Public exponent of the key must be an odd number and equal or greater then 3");
		}

		String exceptionMessage = String.format("The RSA modulus bit length is too low: %d", modulusLength);

		// Below 1024 bits always fails. At or above 2048 bits always passes. In between, a root
		// fails, a non-root CA fails unless its notBefore is before the end of 2010, and an
		// endpoint fails if its notAfter is after the end of 2013. For example, a 1024-bit
		// endpoint expiring in 2012 passes.
		if (modulusLength < 1024) {
			throw new CertificateException(exceptionMessage);
		} else if (modulusLength < 2048) {
			if (isRootCA || (isCA && !isCertIssuedBeforeEnd2010)) {
				throw new CertificateException(exceptionMessage);
			} else if (!isCA && isCertValidAfterEnd2013) {
				throw new CertificateException(exceptionMessage);
			}
		}
	}

	private static void verifyECKey(ECPublicKey key) throws CertificateException {

		// Only the field size of the curve is checked, not its name or parameters, so any curve
		// over a field of 256, 384 or 521 bits is accepted.
		int curve = key.getParams().getCurve().getField().getFieldSize();

		if (curve != 256 && curve != 384 && curve != 521) {
			throw new CertificateException(
					String.format("Unsupported ECC curve: P-%d. Supported values are: P-256, P-384, P-521",
					curve));
		}

	}

	private static void verifyDSAKey(DSAPublicKey key) throws CertificateException {

		BigInteger primeModulus = key.getParams().getP();
		BigInteger primeDivisor = key.getParams().getQ();
		// L is the bit length of the prime p and N that of the subgroup order q. A key needs L of
		// at least 2048, with N of exactly 224 or 256.
		int L = primeModulus.bitLength();
		int N = primeDivisor.bitLength();

		String exceptionMessage = String.format("The DSA prime modulus and prime divisor length is too low: %d %d", L, N);
		if (L < 2048) {
			throw new CertificateException(exceptionMessage);
		} else if (N != 224 && N != 256) {
			throw new CertificateException(exceptionMessage);
		}
	}
	
	/**
	 * Throws if the dates are out of range, or rethrows the first structural failure from
	 * checkCertificate. Digest and key problems go only through Util.reportCertAnomalyError.
	 */
	public static void verifyCertificate(X509Certificate cert, X509Certificate[] chain) throws CertificateException {
		Logger logger = Dalnozo.getConfig().getLogger();

		logger.logDebug(TAG, String.format("Checking %s", cert.getSubjectDN().toString()));

		logger.logDebug(TAG, "Checking certificate validity date");
		// checkValidity compares against the current time and throws before any other check runs,
		// so an expired certificate is never counted in certErrors.
		cert.checkValidity();
		logger.logDebug(TAG, "Validity date is correct");

		boolean isCA;
		boolean isCertificateRootCA = false;

		// A certificate is treated as a CA purely from the cA flag of basicConstraints. Root
		// status is then tested only for CAs: either self-signed per Util.isSelfSigned, or having
		// no signature bytes.
		isCA = cert.getBasicConstraints() > -1;
		if (isCA) {
			isCertificateRootCA = Util.isSelfSigned(cert);
			if (!isCertificateRootCA) {
				byte[] signature = cert.getSignature();
				isCertificateRootCA = signature == null;
			}
		}

		try {
			checkCertificate(cert, isCA, isCertificateRootCA, chain);
		} catch (Exception e) {
			String name = cert.getSubjectDN().getName();
			// The first failure for a subject DN stores its message with count 1. Later failures
			// for the same name only increment the count, so the first message is kept. JSON
			// errors while recording are ignored, so recording never hides the original exception.
			if (!certErrors.has(name)) {
				JSONObject obj = new JSONObject();

				String message = e.getMessage();
				if (message == null) {
					message = e.toString();
				}

				try {
					obj.put("error", message);
					obj.put("count", 1);

					certErrors.put(name, obj);
				}
				catch (JSONException e1) {

				}
			} else {
				try {
					JSONObject obj = certErrors.getJSONObject(name);
					obj.put("count", ((Integer)obj.get("count")) + 1);

					certErrors.put(name, obj);
				} catch (Exception e1) {

				}
			}

			// The recorded exception is rethrown, so digest and key checks do not run for a
			// certificate that failed a structural check.
			throw e;
		}

		Date validityBegin = cert.getNotBefore();
		Date validityEnd = cert.getNotAfter();

		Calendar c = Calendar.getInstance();
		// This overload sets the year, month, day, hour and minute; seconds and milliseconds keep
		// the current values. The same calendar is reused for the second cutoff.
		c.set(2010, Calendar.DECEMBER, 31, 0, 0);
		boolean isCertIssuedBeforeEnd2010 = validityBegin.before(c.getTime());

		c.set(2013, Calendar.DECEMBER, 31, 0, 0);
		boolean isCertValidAfterEnd2013 = validityEnd.after(c.getTime());

		verifyCertificateDigest(cert, isCertIssuedBeforeEnd2010, isCA, isCertificateRootCA);

		boolean isKeyVerificationCritical = PolicyManager.getInstance().getFailPolicy().
				isCertKeyVerificationCritical(isCA, isCertificateRootCA);
		try {
			PublicKey key = cert.getPublicKey();
			if (key instanceof RSAPublicKey) {
				verifyRSAKey((RSAPublicKey)key, isCertIssuedBeforeEnd2010, isCertValidAfterEnd2013, isCA, isCertificateRootCA);
			} else if (key instanceof ECPublicKey) {
				verifyECKey((ECPublicKey)key);
			} else if (key instanceof DSAPublicKey) {
				verifyDSAKey((DSAPublicKey)key);
			} else {
				// Other key types are reported through the same catch as weak keys, using the key
				// verification severity.
				throw new CertificateAnomalyException(TAG, "unsupported key algorithm: " + key.getAlgorithm(), cert);
			}
		} catch (Exception exception) {
			// Every key failure, including the unsupported-algorithm exception built just above,
			// is turned into a report using the key verification severity from the fail policy.
			Util.reportCertAnomalyError(TAG, exception.getMessage(), cert, isKeyVerificationCritical);
		}
	}
}
