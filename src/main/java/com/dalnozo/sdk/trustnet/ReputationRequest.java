package com.dalnozo.sdk.trustnet;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.Dalnozo;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ReputationRequest request handler class
 *
 */
public class ReputationRequest extends TrustNetServiceRequest {
	
	/**
	 * The Base64 encoded DER certificate
	 */	
	@Expose
	private String certificate;
	
	/**
	 * The certificate's fingerprint give the SHA1 of the certificate
	 */
	private FingerPrint certificateFingerprint;
	
	/**
	 * The Base64 encoded chain of der certificates
	 */
	@Expose
	private ArrayList<String> certificates;
	
	/**
	 * The response returned by the server
	 */
	private ReputationResponse response;

	/**
	 * specifies if the service should sign the response
	 */
	@Expose
	private boolean sign;
	
	/**
	 * The additional static context detail
	 */
	@Expose
	private HashMap<String, Object> contextDetail = new HashMap<String, Object>();
	
	/**
	 * The fully qualified server name
	 */
	@Expose
	private String serverFqdn;
	

	/**
	 * specifies if the server requires that the response
	 * includes additional static detail
	 */
	@Expose
	private boolean includeDetail;
	
	/**
	 * Creates a new request for the reputation of a given certificate
	 * for the given server. The server name should be fully qualified
	 * @param certificate
	 * @param serverCN
	 * @throws CertificateEncodingException
	 */
	public ReputationRequest(X509Certificate certificate, String serverCN)
			throws CertificateEncodingException {
		// This constructor leaves certificates null and the chain constructor leaves certificate
		// null. Gson skips null fields by default, so only one of the two is sent.
		this.serverFqdn = serverCN;
		this.includeDetail = true;
		setCertificate(certificate);
	}
	
	/**
	 * Creates a new request based on the given chain and for the given server
	 * @param chain
	 * @param serverCN
	 * @throws CertificateEncodingException
	 */
	public ReputationRequest(List<X509Certificate> chain, String serverCN)
			throws CertificateEncodingException {
		this.serverFqdn = serverCN;
		this.includeDetail = true;
		setCertificates(chain);
	}
	
	/**
	 * NO_WRAP keeps the Base64 text on one line, so no newlines end up inside the JSON string
	 * value.
	 */
	public void setCertificate(X509Certificate cert) throws CertificateEncodingException {
		this.certificate = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);

		try {
			// The fingerprint has no @Expose, so it is never written into the request body. It
			// stays null if SHA1 is unavailable, and the request is still sent.
			this.certificateFingerprint = new FingerPrint("SHA1", Util.getThumbPrint(cert.getEncoded()));
		} catch (NoSuchAlgorithmException e) {
			// the fingerprint is left unset
		}		
	}
	
	/**
	 * Each call replaces any earlier chain. Order is kept as given, and an empty list yields an
	 * empty array.
	 */
	public void setCertificates(List<X509Certificate> chain) throws CertificateEncodingException {
		this.certificates = new ArrayList<String>();
		for (X509Certificate x : chain){
			this.certificates.add(Base64.encodeToString(x.getEncoded(), Base64.NO_WRAP));
		}
		
	}
	
	/**
	* The chosen cryptographic protocol as detected by your application.
	* @param chosenProtocol the chosen protocol as detected by the application
	*
	*/
	public void setChosenProtocol(String chosenProtocol){
		contextDetail.put("cryptoChosenProtocol", chosenProtocol);
	}
	/**
	* The chosen cipher suite as detected by your application.
	* @param cipherSuite the chosen cipher suite as detected by the application
	*
	*/
	public void setCipherSuite(String cipherSuite){
		contextDetail.put("cryptoChosenCiphersuite", cipherSuite);
	}
	
	/**
	 * Returns the json request ready to be served to the service
	 */
	@Override
	public String toJSON(){
		// The version is written on every call, so repeated calls overwrite it. Entries from the
		// protocol and cipher setters persist between calls.
		contextDetail.put("appSDKVersion", Dalnozo.VERSION); 
		// Only @Expose fields are serialized, which keeps certificateFingerprint and response out
		// of the request.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}

	@Override
	public String getMethod() {
		return "reputation";
	}

	@Override
	public ReputationResponse getResponse() {
		return this.response;
	}

	@Override
	protected void parseResponse(String jsonResponse) throws IOException {
		Gson gson = new Gson();	
		// A plain Gson is used because the response classes carry no @Expose. Excluding
		// unannotated fields would leave every value unset.
		this.response = gson.fromJson(jsonResponse, ReputationResponse.class);
	}



}
