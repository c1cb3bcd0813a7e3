/*
 * Lets the user enter a domain and shows two verdicts on its TLS certificate side by side. One is
 * the platform's own check, made by opening an HTTPS connection with default trust. The other is a
 * TrustNet reputation check, made by reading the server's certificate chain and sending it to the
 * SDK through TrustNetTask. A button or the keyboard's Go action runs startTest on the UI thread,
 * which checks input, resets both icon columns and starts a worker thread; that thread calls
 * checkTrustNet and then the platform check. View changes from background work are posted with
 * runOnUiThread.
 */
package com.dalnozo.trustnet;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnozo.sdk.Config;
import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.trustnet.ReputationResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MainActivity extends Activity
{
    static int touchCount = 0;
    static long lastTouchEvent = 0L;

    /**
     * Hides the soft keyboard for whichever view of this activity has focus. The act parameter
     * only supplies the input method service, and nothing happens when no view is focused.
     */
    public void hideSoftKeyboard(Activity act)
    {
        InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null)
        {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Runs on the worker thread started by startTest, so the blocking socket handshake stays off
     * the UI thread while view changes are posted. It fetches the peer certificate chain of the
     * URL's host and hands it to a TrustNetTask, whose callbacks fill the TrustNet icon column. It
     * returns as soon as the task is started, before any verdict arrives. domain must be a full
     * URL with a scheme, or new URL throws MalformedURLException, which is an IOException and
     * lands in the IOException branch below.
     */
    public void checkTrustNet(String domain)
    {
        final ImageView validSSLIcon = (ImageView)findViewById(R.id.dalnozo_valid_ssl_cert_icon);
        final ImageView validEVSSLIcon = (ImageView)findViewById(R.id.dalnozo_valid_ev_ssl_cert_icon);
        final ImageView keyStrengthIcon = (ImageView)findViewById(R.id.dalnozo_key_strength_icon);
        final ImageView caSigStrengthIcon = (ImageView)findViewById(R.id.dalnozo_ca_sig_strength_icon);
        final ImageView authCAIcon = (ImageView)findViewById(R.id.dalnozo_authorized_ca_icon);
        final ImageView revocationStatusIcon = (ImageView)findViewById(R.id.dalnozo_revocation_status_icon);
        final ImageView blackListIcon = (ImageView)findViewById(R.id.dalnozo_blacklist_status_icon);
        final ImageView resultIcon = (ImageView)findViewById(R.id.dalnozo_result_icon);
        final ProgressBar dalnozoActivity = (ProgressBar)findViewById(R.id.dalnozo_activity);
        // Swaps the TrustNet verdict icon for the spinner until the success, failure or I/O error
        // path swaps them back.
        runOnUiThread(new Runnable() { public void run() { resultIcon.setVisibility(View.GONE); dalnozoActivity.setVisibility(View.VISIBLE); } });

        final View mainContainer = findViewById(R.id.main_container);
        runOnUiThread(new Runnable() { public void run() {
            // Tapping anywhere in the main container hides the keyboard. Returning false leaves
            // the touch unconsumed, so the container's children still receive it. The listener is
            // set again on each check, replacing the previous one.
            mainContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(MainActivity.this); return(false); }
            });
        } });

        try
        {
            URL url = new URL(domain);
            // Accepts any server chain without checks, so the peer certificates can be read even
            // when the platform would reject them; judging them is left to TrustNet.
            TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return(null); }
                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) { }
                    } };

            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            // Passing null key managers means no client certificate is offered in the handshake.
            sc.init(null, trustAllCerts, new SecureRandom());

            SSLSocketFactory factory = sc.getSocketFactory();
            // Connects to port 443 of the host, whatever port the URL names. getSession performs
            // the handshake; if it fails, getPeerCertificates throws SSLPeerUnverifiedException,
            // an IOException handled by the branch below.
            SSLSocket socket = (SSLSocket)factory.createSocket(url.getHost(), 443);
            Certificate[] certs = socket.getSession().getPeerCertificates();
            socket.close();

            // Copies the chain, leaf first as the handshake delivers it, into the ArrayList that
            // TrustNetTask takes. Each element must be an X509Certificate, or the cast throws
            // ClassCastException into the generic catch.
            ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
            for(int i=0; i<certs.length; i++)
            {
                certList.add((X509Certificate)certs[i]);
            }

            TrustNetTask trustNetTask = new TrustNetTask(new TrustNetTask.TrustNetTaskCallback()
            {
                @Override
                public void onSuccess(final ReputationResponse.ReputationValues values)
                {
                    // TrustNetTask calls this callback directly from its request listener rather
                    // than on the UI thread, so the view updates are posted.
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            // A missing level anywhere in the response counts as no answer: an
                            // alert is shown and the icons keep the unknown images set by
                            // startTest.
                            if((values == null) || (values.getScore() == null) || (values.getScore().getChecks() == null))
                            {
                                Util.showAlert(MainActivity.this, "Error", "No response from TrustNet");
                            }
                            else
                            {
                                // The overall score must exceed 0.3 strictly. For example, 0.31
                                // shows pass, while exactly 0.3 or 0.0 shows fail.
                                boolean extValidationPass = values.getScore().getScore() > 0.3;

                                if(extValidationPass)
                                {
                                    resultIcon.setImageResource(R.drawable.pass);
                                }
                                else
                                {
                                    resultIcon.setImageResource(R.drawable.fail);
                                }

                                List<Map<String, Object>> checks = values.getScore().getChecks();
                                // Each check is a map holding category and outcome strings. A
                                // category matches one icon case-insensitively, categories not
                                // listed here are skipped, and an icon whose category never
                                // appears keeps the unknown image.
                                for(Map<String, Object> check : checks)
                                {
                                    String category = (String)check.get("category");
                                    String result = (String)check.get("outcome");

                                    // Revocation alone has three states: SUCCESS is green,
                                    // UNDETERMINED is the unknown image and any other outcome is
                                    // red. Every other category below has only two states.
                                    if(category.equalsIgnoreCase("REVOCATION_STATUS"))
                                    {
                                        if (result.equalsIgnoreCase("SUCCESS"))
                                        {
                                            revocationStatusIcon.setImageResource(R.drawable.good_green);
                                        }
                                        else if(result.equalsIgnoreCase("UNDETERMINED"))
                                        {
                                            revocationStatusIcon.setImageResource(R.drawable.unknown);
                                        }
                                        else
                                        {
                                            revocationStatusIcon.setImageResource(R.drawable.bad_red);
                                        }
                                    }
                                    else if(category.equalsIgnoreCase("BLACKLIST_STATUS"))
                                    {
                                        if(result.equalsIgnoreCase("SUCCESS"))
                                        {
                                            blackListIcon.setImageResource(R.drawable.good_green);
                                        }
                                        else
                                        {
                                            blackListIcon.setImageResource(R.drawable.bad_red);
                                        }
                                    }
                                    else if(category.equalsIgnoreCase("AUTHORIZED_CA"))
                                    {
                                        if(result.equalsIgnoreCase("SUCCESS"))
                                        {
                                            authCAIcon.setImageResource(R.drawable.good_green);
                                        }
                                        else
                                        {
                                            authCAIcon.setImageResource(R.drawable.bad_red);
                                        }
                                    }
                                    else if(category.equalsIgnoreCase("VALID_SSL_CERTIFICATE"))
                                    {
                                        if(result.equalsIgnoreCase("SUCCESS"))
                                        {
                                            validSSLIcon.setImageResource(R.drawable.good_green);
                                        }
                                        else
                                        {
                                            validSSLIcon.setImageResource(R.drawable.bad_red);
                                        }
                                    }
                                    else if(category.equalsIgnoreCase("VALID_EV_SSL_CERTIFICATE"))
                                    {
                                        if(result.equalsIgnoreCase("SUCCESS"))
                                        {
                                            validEVSSLIcon.setImageResource(R.drawable.good_green);
                                        }
                                        else
                                        {
                                            validEVSSLIcon.setImageResource(R.drawable.bad_red);
                                        }
                                    }
                                    else if(category.equalsIgnoreCase("KEY_STRENGTH"))
                                    {
                                        if(result.equalsIgnoreCase("SUCCESS"))
                                        {
                                            keyStrengthIcon.setImageResource(R.drawable.good_green);
                                        }
                                        else
                                        {
                                            keyStrengthIcon.setImageResource(R.drawable.bad_red);
                                        }
                                    }
                                    else if(category.equalsIgnoreCase("CA_SIGNING_STRENGTH"))
                                    {
                                        if(result.equalsIgnoreCase("SUCCESS"))
                                        {
                                            caSigStrengthIcon.setImageResource(R.drawable.good_green);
                                        }
                                        else
                                        {
                                            caSigStrengthIcon.setImageResource(R.drawable.bad_red);
                                        }
                                    }
                                }
                            }

                            // This already runs on the UI thread, so runOnUiThread executes it at
                            // once. It restores the verdict icon and hides the spinner after
                            // either branch.
                            runOnUiThread(new Runnable() { public void run() { resultIcon.setVisibility(View.VISIBLE); dalnozoActivity.setVisibility(View.GONE);} });
                        }
                    });
                }

                @Override
                public void onFailure(final String error)
                {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            // The SDK's error message is shown as given, and the icons keep the
                            // unknown images set by startTest.
                            Util.showAlert(MainActivity.this, "Error", error);
                            runOnUiThread(new Runnable() { public void run() { resultIcon.setVisibility(View.VISIBLE); dalnozoActivity.setVisibility(View.GONE);} });
                        }
                    });
                }
            });
            // The host must be set before execute, because doInBackground reads it when building
            // the request.
            trustNetTask.setFqdn(url.getHost());
            trustNetTask.execute(certList);
        }
        catch (IOException e)
        {
            // Reached when the URL is malformed, the connection or handshake fails, or the peer is
            // unverified. The three icons named here turn unknown and the overall result fails.
            // The certificate, EV, key and signature icons keep what startTest set.
            runOnUiThread(new Runnable() {
                public void run() {
                    authCAIcon.setImageResource(R.drawable.unknown);
                    revocationStatusIcon.setImageResource(R.drawable.unknown);
                    blackListIcon.setImageResource(R.drawable.unknown);
                    resultIcon.setImageResource(R.drawable.fail);
                    runOnUiThread(new Runnable() { public void run() {resultIcon.setVisibility(View.VISIBLE); dalnozoActivity.setVisibility(View.GONE);} });
                }
            });
        }
        catch(Exception e)
        {
            // Covers SSLContext setup errors and a certificate that is not X.509; only the stack
            // trace is printed.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(Color.parseColor("#404040"));
        }

        final ImageButton testButton = (ImageButton)findViewById(R.id.button);

        ImageView logoImage = (ImageView)findViewById(R.id.imageView);
        // Focusing the logo keeps the domain field from taking focus when the screen opens.
        logoImage.requestFocus();

        final EditText domainEditText = (EditText)findViewById(R.id.domain_text_field);
        final ImageView osAuthCAIcon = (ImageView)findViewById(R.id.os_authorized_ca_icon);
        final ImageView osRevocationStatusIcon = (ImageView)findViewById(R.id.os_revocation_status_icon);
        final ImageView osBlackListIcon = (ImageView)findViewById(R.id.os_blacklist_status_icon);
        final ImageView osValidSSLCert = (ImageView)findViewById(R.id.os_valid_ssl_cert_icon);
        final ImageView osValidEVSSLCert = (ImageView)findViewById(R.id.os_valid_ev_ssl_cert_icon);
        final ImageView osKeyStrengthIcon = (ImageView)findViewById(R.id.os_key_strength_icon);
        final ImageView osCASigStrengthIcon = (ImageView)findViewById(R.id.os_ca_sig_strength_icon);
        final ImageView osResultIcon = (ImageView)findViewById(R.id.os_result_icon);

        final ImageView authCAIcon = (ImageView)findViewById(R.id.dalnozo_authorized_ca_icon);
        final ImageView revocationStatusIcon = (ImageView)findViewById(R.id.dalnozo_revocation_status_icon);
        final ImageView blackListIcon = (ImageView)findViewById(R.id.dalnozo_blacklist_status_icon);
        final ImageView resultIcon = (ImageView)findViewById(R.id.dalnozo_result_icon);
        final ImageView validSSLIcon = (ImageView)findViewById(R.id.dalnozo_valid_ssl_cert_icon);
        final ImageView validEVSSLIcon = (ImageView)findViewById(R.id.dalnozo_valid_ev_ssl_cert_icon);
        final ImageView keyStrengthIcon = (ImageView)findViewById(R.id.dalnozo_key_strength_icon);
        final ImageView caSigStrengthIcon = (ImageView)findViewById(R.id.dalnozo_ca_sig_strength_icon);
        final ProgressBar osActivity = (ProgressBar)findViewById(R.id.os_activity);

        final EditText policyField = (EditText)findViewById(R.id.policy_text_field);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.getString("devId", null);

        // Shared by the button and the keyboard action and run on the UI thread. It checks input
        // and connectivity, saves and applies the developer id, resets both icon columns, then
        // moves all network work to a new thread.
        final Runnable startTest = new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(domainEditText.getWindowToken(), 0);
                if(domainEditText.getText().length() == 0)
                {
                    // show error
                    Util.showAlert(MainActivity.this, "Error", "No domain name specified to test");
                    return;
                }

                // Disabling the field stops edits while the worker thread reads the domain. The
                // no-connection return below and the worker thread's last step enable it again.
                domainEditText.setEnabled(false);

                // if connection available
                ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A connecting network counts as connected; a null active network means there is
                // none.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if(!isConnected)
                {
                    Util.showAlert(MainActivity.this, "Error", "No internet connection");
                    domainEditText.setEnabled(true);
                    return;
                }

                runOnUiThread(new Runnable() { public void run() { osResultIcon.setVisibility(View.GONE); osActivity.setVisibility(View.VISIBLE);}});

                // initialize the config and activate SDK
                String devid = policyField.getText().toString();
                // An empty policy field falls back to the placeholder id, which is saved just like
                // a typed value.
                if(devid.length() == 0)
                {
                    devid = "YOUR_TRUSTNET_DEV_ID";
                }
                // serverUrl is only read here and is null when unset; it is passed to the builder
                // as is.
                String serverUrl = preferences.getString("serverUrl", null);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("devId", devid);
                // commit writes synchronously, so the id is stored before the SDK is initialised.
                editor.commit();

                // The SDK is configured and initialised again on every test, so a changed id takes
                // effect at once. The lists and cached domains are null, and rooted devices are
                // allowed.
                Config config = new Config.ConfigBuilder(devid, Config.SecurityPolicy.SecurityPolicyFailSafe).whiteList(null).blackList(null).cacheDomains(null).allowRooted(true).serverUrl(serverUrl).build();
                Dalnozo.init(config, MainActivity.this);

                // The platform check gives only a single pass or fail. The per-check OS icons
                // therefore show missing, while the certificate and overall icons start as
                // unknown.
                osAuthCAIcon.setImageResource(R.drawable.missing);
                osRevocationStatusIcon.setImageResource(R.drawable.missing);
                osBlackListIcon.setImageResource(R.drawable.missing);
                osValidEVSSLCert.setImageResource(R.drawable.missing);
                osKeyStrengthIcon.setImageResource(R.drawable.missing);
                osCASigStrengthIcon.setImageResource(R.drawable.missing);
                osResultIcon.setImageResource(R.drawable.unknown);
                osValidSSLCert.setImageResource(R.drawable.unknown);

                // The TrustNet icons start as unknown and change only through the callbacks in
                // checkTrustNet.
                validSSLIcon.setImageResource(R.drawable.unknown);
                validEVSSLIcon.setImageResource(R.drawable.unknown);
                keyStrengthIcon.setImageResource(R.drawable.unknown);
                caSigStrengthIcon.setImageResource(R.drawable.unknown);
                authCAIcon.setImageResource(R.drawable.unknown);
                revocationStatusIcon.setImageResource(R.drawable.unknown);
                blackListIcon.setImageResource(R.drawable.unknown);
                resultIcon.setImageResource(R.drawable.unknown);

                new Thread(new Runnable() {
                    public void run() {
                        String domain = domainEditText.getText().toString();
                        if(!domain.startsWith("http://") && !domain.startsWith("https://"))
                        {
                            domain = "https://" + domain;
                        }
                        try
                        {
                            URL url = new URL(domain);
                            // A URL that is not HTTPS is rebuilt from its host alone, so both
                            // checks use HTTPS.
                            if(!url.getProtocol().equalsIgnoreCase("https"))
                            {
                                domain = "https://" + url.getHost();
                                url = new URL(domain);
                            }

                            // Blocks only for the certificate handshake. The TrustNet verdict
                            // arrives later through TrustNetTask, apart from the platform check
                            // below.
                            checkTrustNet(domain);

                            // Opening the input stream connects with the platform's default trust,
                            // so a handshake or certificate failure surfaces as an IOException.
                            // The stream is closed unread because only success matters.
                            URLConnection openConnection = url.openConnection();
                            openConnection.getInputStream().close();

                            runOnUiThread(new Runnable() { public void run() { osValidSSLCert.setImageResource(R.drawable.good_green); osResultIcon.setImageResource(R.drawable.pass); } });

                            // If no exception through at this point the certificate should have been valid
                        }
                        catch (MalformedURLException e)
                        {
                            // MalformedURLException is an IOException, so its catch must come
                            // first. Here only an alert is shown, and the OS icons stay unknown.
                            runOnUiThread(new Runnable() { public void run() { Util.showAlert(MainActivity.this, "Error", "Invalid URL"); } });
                        }
                        catch (IOException e)
                        {
                            // Any connection failure, not only a rejected certificate, marks the
                            // platform check red.
                            runOnUiThread(new Runnable() { public void run() { osValidSSLCert.setImageResource(R.drawable.bad_red); osResultIcon.setImageResource(R.drawable.fail); } });
                        }

                        // Runs after the try and after either caught exception, restoring the
                        // result icon and hiding the spinner before the field is enabled again.
                        runOnUiThread(new Runnable() { public void run() {osResultIcon.setVisibility(View.VISIBLE); osActivity.setVisibility(View.GONE);} });

                        runOnUiThread(new Runnable() { public void run() { domainEditText.setEnabled(true); } });
                    }
                }).start();
            }
        };

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest.run();
            }
        });

        // Go is the requested keyboard action; single-line mode keeps Enter from inserting a
        // newline.
        domainEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        domainEditText.setSingleLine(true);
        domainEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Search is accepted too. Returning true marks the action as consumed, and any
                // other action falls through to default handling.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_GO))
                {
                    startTest.run();
                    handled = true;
                }

                return(handled);
            }
        });
    }
}
