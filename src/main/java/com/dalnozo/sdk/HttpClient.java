package com.dalnozo.sdk;

import com.dalnozo.sdk.exceptions.InsecureEnvironmentException;
import com.dalnozo.sdk.validation.HostnameVerifier;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * DefaultHttpClient whose https scheme opens its sockets through the SDK's SSLSocketFactory and
 * checks them with the SDK's HostnameVerifier.
 */
public class HttpClient extends DefaultHttpClient {

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        ClientConnectionManager manager = super.createClientConnectionManager();
        SchemeRegistry registry = manager.getSchemeRegistry();
        try {
            org.apache.http.conn.ssl.SSLSocketFactory socketFactory =
                    new org.apache.http.conn.ssl.SSLSocketFactory(new SSLSocketFactory());
            socketFactory.setHostnameVerifier(new HostnameVerifier());
            registry.register(new Scheme("https", socketFactory, 443));
        } catch (InsecureEnvironmentException e) {
            // the https scheme is dropped, so no https request goes out unchecked
            registry.unregister("https");
        }
        return manager;
    }
}
