package com.dalnozo.sdk.trustnet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dalnozo.sdk.Config;
import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.Dalnozo;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * TrustNetClient service request handler abstract
 *
 */
public abstract class TrustNetServiceRequest {
	/**
	 * Service's base URL
	 */
	private static final String TRUSTNET_BASE_URL = "https://svc.trustnet.dalnozo.com";
	
	/**
	 * Service's URL version 
	 */
	private static final String TRUSTNET_VERSION = "1";
	
	/**
	 * SHA-1 digest of the request body, sent along with the request
	 */
	protected String nonce;
	
	/**
	 * service's full URL
	 */
	protected String baseURL;
	
	
	/**
	 * Creates a new service request. 
	 */
	public TrustNetServiceRequest(){
		Config cfg = Dalnozo.getConfig();
		String baseServer = null;
		if (cfg != null){
			baseServer = cfg.getServerUrl();
		}
		// A missing config, a null URL or a blank URL all fall back to the default service host.
		if (baseServer == null || baseServer.trim().length() == 0){
			baseServer = TRUSTNET_BASE_URL;
		}
		this.baseURL = String.format("%s/v%s/", baseServer, TRUSTNET_VERSION);		
	}
	
	
	/**
	 * Blocks the calling thread for the whole HTTP round trip, and answers through the listener on
	 * that same thread.
	 */
	public void execute(RequestListener listener){
		if (Dalnozo.getConfig() == null) {
			listener.failure("Dalnozo client was not initialized properly, use Dalnozo.init(...) before any call is made via the SDK", -1);
			return;
		}
		DefaultHttpClient httpclient = new DefaultHttpClient();
		String json = this.toJSON();
		
		HttpPost httppost = new HttpPost(this.baseURL + this.getMethod());
		httppost.setHeader("Content-Type", "application/json");
		httppost.setHeader("tn-api-key", Dalnozo.getConfig().getDevKey());		
		try {
			// The nonce is the hex SHA-1 of the UTF-8 body before the nonce is added.
			this.nonce = Util.getThumbPrintSHA1(json.getBytes("UTF-8"));
			
			
			Gson gson = new Gson();
			// Parsing into a JSON tree and re-serializing puts nonce at the top level; the other
			// members keep their order and numbers their text.
			JsonObject jsonObj = gson.fromJson(json, JsonObject.class);
			jsonObj.addProperty("nonce", this.nonce);
			json = gson.toJson(jsonObj);
			
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			HttpResponse httpresponse = httpclient.execute(httppost);
			int statusCode = httpresponse.getStatusLine().getStatusCode();
			// Only status 200 counts as success. Any other code, including other 2xx codes, goes
			// to failure with the reason phrase.
			if (statusCode == HttpStatus.SC_OK){
				 String jsonResponse = EntityUtils.toString(httpresponse.getEntity());
				 this.parseResponse(jsonResponse);
				 listener.success(this.getResponse());
			}else{
				listener.failure(httpresponse.getStatusLine().getReasonPhrase(), statusCode);
			}
		} catch (IOException | NoSuchAlgorithmException  e) {
			// I/O errors and a missing SHA-1 provider are both reported with status -1 and the
			// exception message.
			listener.failure(e.getMessage(), -1);
		} finally {
			// releases the connection of every outcome, whether or not its response was read
			httpclient.getConnectionManager().shutdown();
		}
		
	}
	
	/**
	 * The service to send a request to
	 * @return
	 */
	public abstract String getMethod();
	
	/**
	 * Parses the json response
	 * @param response
	 * @throws IOException
	 */
	protected abstract void parseResponse(String response) throws IOException;
	
	/**
	 * Returns the json service request ready to be sent to the server
	 * @return
	 */
	public abstract String toJSON();
	
	/**
	 * Returns the response from the server if any
	 * @return
	 */
	public abstract TrustNetServiceResponse getResponse();
	
	public interface RequestListener {
		/**
		 * Called when the request returns a successful response
		 * @param response
		 */
		public void success(TrustNetServiceResponse response);
		
		/**
		 * Called when the request fails for some reason
		 * @param message
		 * @param status the HTTP status code, or -1
		 */
		public void failure(String message, int status);		
	}
}
