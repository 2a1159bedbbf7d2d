/*
 * Static helpers used by the activities. Every HTTP call goes through one lazily built Volley
 * queue whose HurlStack uses HttpURLConnection, so the cookie handler that EduroamSetup installs
 * sends the session along. Preferences are kept in two files, the app's default file and a
 * separate configuration file, each opened through the application context. The other methods read
 * connectivity and turn Wi-Fi on.
 */
package com.meldenex.tucwlan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import de.belvono.wlan.EduroamSetup;

/**
 * Requests to the configuration server, the app's preferences and the device's connectivity.
 */
public class Helper {
    /**
     * Also loads EduroamSetup, whose cookie store carries the session for every request.
     */
    public static final String API_URL = EduroamSetup.API_URL;

    private static RequestQueue queue;

    /**
     * synchronized, so two first callers on different threads cannot each build a queue; NoCache
     * sends every request to the server, and start launches the dispatcher threads once.
     */
    private static synchronized RequestQueue queue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    /**
     * A POST for a new configuration sends the device name (param), one for a reset the primary
     * key; a GET sends nothing.
     */
    public static void buildHTTPRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                                        int method, final boolean isNewConfiguration, final String param) {
        // Volley encodes getParams as the form body of a POST or PUT, so the key follows the flag:
        // true with "phone" sends deviceName=phone, false with "42" sends primaryKey=42, and a
        // null param sends an empty body.
        Request<String> request = new StringRequest(method, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if (param != null) {
                    params.put(isNewConfiguration ? "deviceName" : "primaryKey", param);
                }
                return params;
            }
        };
        queue().add(request);
    }

    /**
     * The ready state of a deploy status answer; -1 when the answer carries none.
     */
    public static int getReadyState(String response) {
        try {
            // A parse failure, or a missing or non-numeric ready_state, gives -1:
            // {"ready_state":2} yields 2, an HTML page yields -1.
            return new JSONObject(response).getInt("ready_state");
        } catch (JSONException e) {
            return -1;
        }
    }

    private static SharedPreferences preferences(Context context, String name) {
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void saveSharedPreferences(Context context, String key, String value) {
        // packageName plus "_preferences" is the file that Android's default PreferenceManager
        // uses, so both read and write the same values.
        preferences(context, context.getPackageName() + "_preferences").edit().putString(key, value).apply();
    }

    public static String readSharedPreferences(Context context, String key, String defaultValue) {
        return preferences(context, context.getPackageName() + "_preferences").getString(key, defaultValue);
    }

    /**
     * The configuration preferences that LoginActivity writes.
     */
    public static void SaveConfigInPreferences(Context context, String key, String value) {
        // apply writes in the background; a null value removes the key, and
        // EduroamSetup.resetConfiguration relies on that.
        preferences(context, "de.belvono.de.wlan.config").edit().putString(key, value).apply();
    }

    public static String ReadConfigPreferences(Context context, String key, String defaultValue) {
        return preferences(context, "de.belvono.de.wlan.config").getString(key, defaultValue);
    }

    public static void resetCookies() {
        // Ends the session for all later requests, both Volley's and direct connections.
        EduroamSetup.cookies.getCookieStore().removeAll();
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Null means there is no active network; being connected says nothing about whether a
        // server answers.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void enableWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }
}
