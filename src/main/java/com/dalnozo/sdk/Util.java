/*
 * Helper routines for the certificate checks: lowercase hex digests of byte arrays, conversion
 * between the two X509Certificate types, a self-signature test, subject DN parsing into a map
 * keyed by short attribute names, and loading a certificate from Android assets. Failures are
 * treated in different ways: the converters and isSelfSigned swallow exceptions and return null or
 * false, reportCertAnomalyError either throws or logs a warning through the configured Logger, and
 * logException picks the most useful message it can find.
 */
package com.dalnozo.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.dalnozo.sdk.exceptions.CertificateAnomalyException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class Util {

	/**
	 * Uses SHA-1, so the result has 40 hex characters (20 digest bytes, two characters each).
	 */
	public static String getThumbPrint(byte[] bytes) throws NoSuchAlgorithmException {
		return getThumbPrintSHA1(bytes);
	}

	public static String getThumbPrintSHA1(byte[] bytes) throws NoSuchAlgorithmException {
		return getThumbPrintForDigest(bytes, "SHA-1");
	}

	public static String getThumbPrintSHA256(byte[] bytes) throws NoSuchAlgorithmException {
		return getThumbPrintForDigest(bytes, "SHA-256");
	}

	public static String getThumbPrintSHA512(byte[] bytes) throws NoSuchAlgorithmException {
		return getThumbPrintForDigest(bytes, "SHA-512");
	}

	public static String getThumbPrintForDigest(byte[] bytes, String digest) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(digest);
		md.update(bytes);
		return hexify(md.digest());
	}

	public static String hexify(byte[] bytes) {

		char[] hexDigits = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

		StringBuilder buf = new StringBuilder(bytes.length * 2);

		for (byte aByte : bytes) {
			// The mask keeps only the high nibble even for negative bytes, so the index always
			// stays between 0 and 15; for example, byte -1 (0xff) gives 0xf0 >> 4 = 15, which is
			// 'f'.
			buf.append(hexDigits[(aByte & 0xf0) >> 4]);
			// For example, 0xab gives 'a' from the line above and then 'b' here.
			buf.append(hexDigits[aByte & 0x0f]);
		}

		return buf.toString();
	}

	/**
	 * convert converts from javax.security.cert.X509Certificate to java.security.cert.X509Certificate
	 * @param cert the certificate to convert
	 * @return the converted certificate or null if an error ocurred
	 */
	public static X509Certificate convert(javax.security.cert.X509Certificate cert) {
		// Any failure, including a null argument or bytes that will not parse, leaves this null,
		// so callers must check for null.
		X509Certificate certificate = null;
		try {
			byte[] encoded = cert.getEncoded();
			ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate) cf.generateCertificate(bis);
		} catch (Exception ignored) {
		}
		return certificate;
	}

	/**
	 * convert converts from java.security.cert.X509Certificate to javax.security.cert.X509Certificate
	 * @param cert the certificate to convert
	 * @return the converted certificate or null if an error ocurred
	 */
	public static javax.security.cert.X509Certificate convert(java.security.cert.X509Certificate cert) {
		javax.security.cert.X509Certificate certificate = null;
		try {
			byte[] encoded = cert.getEncoded();
			certificate = javax.security.cert.X509Certificate.getInstance(encoded);
		} catch (Exception ignored) {
		}
		return certificate;
	}

	/**
	 * isSelfSigned checks whether the given certificate is self-signed verifying it agaisnt its public key
	 * @param cert the certificate to verify
	 * @return true if the certificate is self-signed., false otherwise.
	 */
	public static boolean isSelfSigned(X509Certificate cert) {
		// Passes only when the signature verifies with the certificate's own public key; any
		// exception, including a null certificate, gives false.
		boolean selfSigned = false;
		try {
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			selfSigned = true;
		} catch (Exception ignored) {
		}
		return selfSigned;
	}

	public static String lookupMnemonicByOID(String oid) {
		// Maps the six known attribute OIDs to their short names, so "CN" is returned for the
		// commonName OID. Any other OID is returned unchanged.
		if(oid.equals(X509ObjectIdentifiers.organization.getId())) {
			oid = "O";
		} else if(oid.equals(X509ObjectIdentifiers.organizationalUnitName.getId())) {
			oid = "OU";
		} else if(oid.equals(X509ObjectIdentifiers.commonName.getId())) {
			oid = "CN";
		} else if(oid.equals(X509ObjectIdentifiers.countryName.getId())) {
			oid = "C";
		} else if(oid.equals(X509ObjectIdentifiers.stateOrProvinceName.getId())) {
			oid = "ST";
		} else if(oid.equals(X509ObjectIdentifiers.localityName.getId())) {
			oid = "L";
		}
		return oid;
	}

	public static Map<String,String> mapFromSubjectDN(String subject) {
		HashMap<String, String> certIdentifiers = new HashMap<>();
		X500Name x500name = new X500Name(subject);
		RDN rdns[] = x500name.getRDNs();
		// Only the first attribute of each RDN is kept, and a later RDN with the same key
		// overwrites an earlier one. For example, "CN=a, O=b" becomes {CN=a, O=b}.
		for (RDN rdn : rdns) {
			String key = lookupMnemonicByOID(rdn.getFirst().getType().getId());
			String value = IETFUtils.valueToString(rdn.getFirst().getValue());
			certIdentifiers.put(key, value);
		}
		return certIdentifiers;
	}

	public static String getSubjectField(String oid, Map<String,String> certIdentifiers) {
		// The key is looked up as given first, so a short name such as "CN" works; after that it
		// is looked up again as an OID mapped to its short name. The result is null when neither
		// is found.
		String value = certIdentifiers.get(oid);
		if(value == null ) {
			value = certIdentifiers.get(lookupMnemonicByOID(oid));
		}
		return value;
	}

	public static void reportCertAnomalyError(String TAG, String message, X509Certificate certificate, boolean isCritical) throws CertificateAnomalyException {
		// A critical anomaly throws without logging; a non-critical one is only logged. This needs
		// Dalnozo's config and its logger to be set.
		if (isCritical) {
			throw new CertificateAnomalyException(TAG, message, certificate);
		}
		Logger logger = Dalnozo.getConfig().getLogger();
		logger.logWarning(TAG, message);
	}

	public static X509Certificate getCertFromFile (Context ctx, String path) throws Exception {
		AssetManager assetManager = ctx.getResources().getAssets();
		// The path is relative to the app's assets. try-with-resources closes the buffered stream
		// first and then the asset stream, even when parsing fails.
		try (InputStream inputStream = assetManager.open(path);
			 InputStream caInput = new BufferedInputStream(inputStream)) {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			return (X509Certificate) cf.generateCertificate(caInput);
		}
	}

	public static String logException(String TAG, Exception e) {
		String message = e.getMessage();
		// Falls back first to the cause's message and then to toString(), so a non-null string is
		// always logged and returned.
		if (message == null && e.getCause() != null) {
			message = e.getCause().getMessage();
		}
		if (message == null) {
			message = e.toString();
		}
		// Writes straight to android.util.Log, not to the Logger set in Config.
		Log.e(TAG, message);
		return message;
	}
}
