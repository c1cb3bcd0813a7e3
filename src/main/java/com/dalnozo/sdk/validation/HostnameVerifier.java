/*
 * Decides whether a TLS peer is acceptable for a host by combining a certificate permission
 * policy, a trust check through the shared TrustManager, and strict hostname matching. The first
 * three overloads start with the policy on the leaf certificate: a blacklisted one is rejected,
 * and a whitelisted one is accepted without the trust and hostname checks. Otherwise the chain (or
 * the single certificate) goes to the TrustManager, and only if that passes is the strict hostname
 * check run. The socket overload also obtains a session, forcing a handshake if needed, and sends
 * a reputation request whose outcome is passed on to a globally registered listener.
 */
package com.dalnozo.sdk.validation;

import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.policies.CertificatePermissionPolicy;
import com.dalnozo.sdk.policies.PolicyManager;
import com.dalnozo.sdk.trustnet.ReputationRequest;
import com.dalnozo.sdk.trustnet.TrustNetServiceRequest;
import com.dalnozo.sdk.trustnet.TrustNetServiceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Implements certificate validation.
 */
public class HostnameVerifier implements X509HostnameVerifier
{
	/**
	 * Runs last, and only after the policy and trust checks have passed.
	 */
	final X509HostnameVerifier systemVerifier = new StrictHostnameVerifier();
	/**
	 * One instance is shared by all overloads, so the platform trust manager is loaded once per
	 * verifier.
	 */
	TrustManager trustManager = new TrustManager();
	
	/**
	 * Reports rejection by returning false rather than throwing: for a blacklisted leaf, a failed
	 * trust check, or a peer that was not verified.
	 */
	@Override
	public boolean verify(String host, SSLSession sslSession)
	{
		try {
            X509Certificate chain[] = (X509Certificate[])sslSession.getPeerCertificates();            

            CertificatePermissionPolicy policy =
                    PolicyManager.getInstance().getCertificatePermissionPolicy();
            // Only the leaf at index 0 is checked against the policy; the blacklist is tested
            // first, so a certificate on both lists is rejected.
            if (policy.isCertificateBlacklisted(chain[0]))
            	return false;
            
            if (policy.isCertificateWhitelisted(chain[0]))
            	return true;

            try {
                // The negotiated cipher suite name is passed as the authType.
                String authType = sslSession.getCipherSuite();
                trustManager.checkServerTrusted(chain, authType);
            } catch (Exception e) {
                // Any exception from the trust check, including runtime ones, yields false.
                return false;
            }

            return systemVerifier.verify(host, sslSession);
		} catch (SSLPeerUnverifiedException e) {
            // getPeerCertificates throws this when the peer was not authenticated.
            return false;
        }
	}

	@Override
	public void verify(String host, SSLSocket sslSocket) throws IOException
	{
		/*
                The session may not be available before the handshake has completed.
                In that case the handshake is forced so that the peer certificates
                can be retrieved.
         */
        SSLSession sslSession = sslSocket.getSession();
        if (sslSession == null) {
            // Force handshake to complete if not yet done
            sslSocket.startHandshake();
            sslSession = sslSocket.getSession();
        }

        // A forced handshake can still leave no session, so a second attempt touches the input
        // stream and then handshakes again.
        if (sslSession == null) {
            InputStream inputStream = sslSocket.getInputStream();

            // Reading from the stream lets a pending handshake proceed
            inputStream.available();
            sslSession = sslSocket.getSession();

            // getSession is possibly ready, otherwise force handshake to complete
            if (sslSession == null) {
                sslSocket.startHandshake();
                sslSession = sslSocket.getSession();
            }
        }

		CertificatePermissionPolicy policy =
                PolicyManager.getInstance().getCertificatePermissionPolicy();

		// If the peer was not verified this throws SSLPeerUnverifiedException, an IOException, to
		// the caller.
		X509Certificate chain[] = (X509Certificate[])sslSession.getPeerCertificates();
		
		// Blacklist rejection comes before the reputation request, so blacklisted certificates are
		// never reported.
		if (policy.isCertificateBlacklisted(chain[0]))
            throw new SSLException ("Certificate is blacklisted");
		
		// The listener is read once before the request; if it is null, results are dropped.
		TrustNetServiceRequest.RequestListener listener = Dalnozo.reputationListener;
		try {
            ReputationRequest request = new ReputationRequest(chain[0], host);
            request.setCipherSuite(sslSession.getCipherSuite());
            request.setChosenProtocol(sslSession.getProtocol());
            // The anonymous listener only forwards to the captured listener, so the reputation
            // result never decides whether this method throws.
            request.execute(new TrustNetServiceRequest.RequestListener() {
                @Override
                public void success(TrustNetServiceResponse response) {
                    if (listener != null)
                        listener.success(response);
                }

                @Override
                public void failure(String errorMessage, int errorCode)
                {
                    if (listener != null)
                        listener.failure(errorMessage, errorCode);
                }
            });
        }
        catch (Exception ex) {
            // A failure to build or start the request is reported with code -1 and otherwise
            // ignored, so verification continues.
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();

            if (listener != null)
                listener.failure(message, -1);
        }
		// Whitelisting is checked after the reputation request, so whitelisted certificates are
		// still reported but skip the trust and hostname checks.
		if (policy.isCertificateWhitelisted(chain[0]))
			return;

        try {
            String authType = sslSocket.getSession().getCipherSuite();
            trustManager.checkServerTrusted(chain, authType);
        } catch (Exception e) {
            String message = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() :
                    "Unable to verify server certificate";

            // Trust failures surface as an IOException carrying the underlying message, or a fixed
            // text when there is none.
            throw new IOException (message);
        }

        // Throws SSLException when the host does not match the certificate.
        systemVerifier.verify(host, sslSocket);
	}
	
	@Override
    public void verify(String host, X509Certificate x509Certificate) throws SSLException
    {
		CertificatePermissionPolicy policy =
				PolicyManager.getInstance().getCertificatePermissionPolicy();

		if (policy.isCertificateBlacklisted(x509Certificate))
			throw new SSLException ("Certificate is blacklisted");

		if (policy.isCertificateWhitelisted(x509Certificate))
			return;

        // Only this one certificate is checked, with no issuers; its key algorithm is the authType.
        X509Certificate[] certs = { x509Certificate };

        try {
            trustManager.checkServerTrusted(certs, x509Certificate.getPublicKey().getAlgorithm());
        } catch (CertificateException e) {
            throw new SSLException ("Unable to verify server certificate");
        }

        systemVerifier.verify(host, x509Certificate);
	}
    
    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
    {
        // Always rejects, so bare name lists are never accepted by this verifier.
        throw new SSLException ("Unable to verify server certificate");
    }

}
