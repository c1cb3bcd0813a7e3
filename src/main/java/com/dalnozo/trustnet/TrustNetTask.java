/*
 * Sends a certificate chain and server host name to the TrustNet reputation service from an
 * AsyncTask background call. It reports the first reputation entry, or an error message, to a
 * callback. Results never pass through onPostExecute; the callback is called directly from the
 * request listener, so callers must post any UI work themselves.
 */
package com.dalnozo.trustnet;

import android.os.AsyncTask;

import com.dalnozo.sdk.trustnet.ReputationRequest;
import com.dalnozo.sdk.trustnet.ReputationResponse;
import com.dalnozo.sdk.trustnet.TrustNetServiceRequest;
import com.dalnozo.sdk.trustnet.TrustNetServiceResponse;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

public class TrustNetTask extends AsyncTask<ArrayList, Void, Void>
{
    private static final String TAG = TrustNetTask.class.getSimpleName();
    private TrustNetTaskCallback callback;
    private String serverFqdn;

    public interface TrustNetTaskCallback
    {
        public void onSuccess(ReputationResponse.ReputationValues values);
        public void onFailure(String error);
    }

    /**
     * A null callback is rejected up front, because every outcome is reported only through it.
     */
    public TrustNetTask(TrustNetTaskCallback callback)
    {
        if (callback == null)
        {
            throw new IllegalArgumentException("Callback parameter must be specified");
        }

        this.callback = callback;
    }

    public void setFqdn(String fqdn) {
        serverFqdn = fqdn;
    }

    @Override
    protected Void doInBackground(ArrayList... params)
    {
        try
        {
            // params[0] is the certificate list given to execute; serverFqdn is null unless
            // setFqdn was called first.
            ReputationRequest request = new ReputationRequest(params[0], serverFqdn);
            request.execute(new TrustNetServiceRequest.RequestListener()
            {
                @Override
                public void success(TrustNetServiceResponse response)
                {
                    // Only the first element of the reputation values is passed on.
                    callback.onSuccess(((ReputationResponse)response).getReputationValues()[0]);
                }

                @Override
                public void failure(String errorMessage, int errorCode)
                {
                    callback.onFailure(errorMessage);
                }
            });
        }
        catch (CertificateEncodingException e)
        {
            // An encoding error becomes a failure carrying the message that logException returns.
            callback.onFailure(com.dalnozo.sdk.Util.logException(TAG, e));
        }

        return(null);
    }
}
