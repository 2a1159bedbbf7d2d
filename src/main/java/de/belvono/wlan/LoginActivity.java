/*
 * Runs a login in a web view until the config can be fetched, then stores or hands off the result.
 * onCreate sets up the web view and calls loadConfig, which GETs CONFIG_URL; when that response
 * cannot be parsed, the API page is loaded in the web view so the user can sign in. When a page
 * under API_URL finishes loading, handleApiCookies copies the web view's cookies into EduroamSetup
 * and calls loadConfig again. The pageFinishing and apiReached flags carry state between these
 * callbacks.
 */
package de.belvono.wlan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldenex.tucwlan.activity.InstallingConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    /**
     * Alternates on each failed parse: the first failure sets it and loads the API page, and the
     * next failure only clears it without loading anything.
     */
    private boolean pageFinishing = false;
    /**
     * Lets exactly one navigation to an API_URL address through; later ones fall through to the
     * filter in shouldStopLoading.
     */
    private boolean apiReached = false;

    /**
     * Acts only on finished pages whose URL contains API_URL, then restarts loadConfig with the
     * copied cookies.
     */
    private void handleApiCookies(String url) {
        if (url.contains(EduroamSetup.API_URL)) {
            Log.d("checkUrl", "in API check " + url);
            // Flushes the web view's cookies to storage before CookieManager reads them.
            CookieSyncManager.getInstance().sync();
            CookieManager manager = CookieManager.getInstance();
            Log.d("checkUrl", "got cookie manager");
            String cookie = null;
            if (manager.hasCookies()) {
                Log.d("checkAPIUrl", "has cookies");
                cookie  = manager.getCookie(EduroamSetup.API_URL);
                Log.d("checkUrl", "got cookie");
            }
            // A missing cookie becomes an empty string, so the split below has no null to call on.
            if (cookie == null) {
                cookie = "";
            }
            Log.d("checkUrl", "Cookies read");
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            // Packs the cookie string into a header map, split at each ';', as the input that
            // setCookies takes.
            headers.put("set-cookie", Arrays.asList(cookie.split(";")));
            EduroamSetup.setCookies(headers);
            loadConfig();
        } else {
            Log.d("checkUrl", "not in API check " + url);
        }
    }

    private boolean shouldStopLoading(Uri url) {
        boolean stop = false;
        String str = url.toString();
        Log.d("checkUrl", str);
        if (str.contains(EduroamSetup.API_URL) && !apiReached) {
            apiReached = true;
        } else if (!str.contains(".js") && !str.contains(".css") && !str.contains(".png") && !str.contains(".svg") && !str.contains(".gif")
            && !str.contains(".ico") && !str.contains("hibboleth") && !str.contains("krb") && !str.contains("sso") && !str.contains("?") && !str.contains(".woff2")) {
            Log.d("checkUrl", "Going to stop loading...");
            stop = true;
        }
        return stop;
    }

    private void loadConfig() {
        EduroamSetup.requestUrl(getApplicationContext(), EduroamSetup.CONFIG_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // parseConfig returning null is treated as not logged in yet.
                EduroamSetup.config = EduroamSetup.parseConfig(response);

                if (EduroamSetup.config == null) {
                    // Load the API page in the web view once, on the next failure only reset the flag
                    if (pageFinishing) {
                        pageFinishing = false;
                    } else {
                        pageFinishing = true;
                        WebView webView = findViewById(R.id.webView_login);
                        webView.loadUrl(EduroamSetup.API_URL);
                    }
                } else if (getIntent().getBooleanExtra("INSTALL_FLAG", false)) {
                    // Logged in for InstallingConfiguration: resume that installation
                    startActivity(new Intent(LoginActivity.this, InstallingConfiguration.class).putExtras(getIntent()));
                    finish();
                } else if (!EduroamSetup.hasAccess(LoginActivity.this)) {
                    // Fetch the WiFi config from the API, store it and finish activity
                    EduroamSetup.requestUrl(getApplicationContext(), EduroamSetup.API_URL, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Only a response that passes isValidConfig is kept in the private
                            // preferences, under the key "wifi_json"; otherwise the caller gets
                            // RESULT_CANCELED.
                            if (EduroamSetup.isValidConfig(response, getApplicationContext())) {
                                SharedPreferences.Editor editPrefs = getApplicationContext().getSharedPreferences(
                                        "de.belvono.de.wlan.config", Context.MODE_PRIVATE)
                                        .edit();
                                editPrefs.putString("wifi_json", response);
                                editPrefs.apply();
                                setResult(RESULT_OK);
                            } else {
                                setResult(RESULT_CANCELED);
                            }
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("LoginActivity", "getConfig", error);
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }, Request.Method.POST);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LoginActivity", "getConfig", error);
                setResult(RESULT_CANCELED);
                finish();
            }
        }, Request.Method.GET);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Creates the sync manager that handleApiCookies calls sync on.
        CookieSyncManager.createInstance(this);

        WebView webView = findViewById(R.id.webView_login);

        // Login pages shown in the web view need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handleApiCookies(url);
            }

            // Newer API levels pass a request object, older ones a string; both go through
            // shouldStopLoading.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                return shouldStopLoading(url.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return shouldStopLoading(uri);
            }
        });

        // Start login process
        loadConfig();
    }
}
