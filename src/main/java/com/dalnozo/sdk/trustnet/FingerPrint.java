package com.dalnozo.sdk.trustnet;

import com.google.gson.annotations.Expose;

/**
 * Class that holds finger print info for a given certificate
 *
 */
public class FingerPrint {
	/**
	 * The algorithm used to obtain the finger print
	 */
	@Expose 
	private String algorithm;
	
	/**
	 * The string representation of the fingerprint
	 */
	@Expose
	private String fingerprint;
	
	/**
	 * Creates a new fingerprint for the given certificate
	 * @param algorithm
	 * @param fingerprint
	 */
	public FingerPrint(String algorithm, String fingerprint) {
		// Both values are stored as given, with no check that the fingerprint matches the
		// algorithm or that either one is non-null.
		this.algorithm = algorithm;
		this.fingerprint = fingerprint;
	}
	
	/**
	 * Returns the algorithm used to produce the fingerprint
	 * @return
	 */
	public String getAlgorithm() {
		return algorithm;
	}
	
	/**
	 * Returns the fingerprint in string form
	 * @return
	 */
	public String getFingerprint() {
		return fingerprint;
	}
	
}
