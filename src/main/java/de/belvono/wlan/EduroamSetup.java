/*
 * Static state and steps behind the launcher's setup screen. Loading the class installs one
 * CookieManager as the process-wide cookie handler, so the login session goes with each request to
 * the server. checkEnvironment and isEnvironmentValid build and judge rows about the device.
 * loadInstallItems builds rows about login, configuration and deployment, partly on a background
 * thread. install, importConfiguration and resetConfiguration act on the configuration JSON stored
 * under wifi_json.
 */
package de.belvono.wlan;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldenex.tucwlan.utils.Helper;
import com.meldenex.tucwlan.utils.WifiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State and steps of the launcher flow: the configuration server and its session, the device
 * checks, the install rows and the stored Wi-Fi configuration, which WifiConfig validates and
 * installs.
 */
public class EduroamSetup {
    /**
     * The configuration server; the system property "eduroam.server" points the app at another one.
     */
    static final String SERVER = System.getProperty("eduroam.server", "https://wlan.university.example");
    public static final String API_URL = SERVER + "/api/wifi";
    public static final String CONFIG_URL = SERVER + "/api/account";

    /**
     * The session cookies: as the default CookieHandler it serves every HttpURLConnection, Volley's
     * included.
     */
    public static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    static {
        // Runs once at class load and replaces any earlier default handler; only connections
        // opened after this carry the session.
        CookieHandler.setDefault(cookies);
    }

    static final String IMPORT_FAILED = "Konnte Datei nicht lesen oder ungültiges Format!";

    /**
     * findItem and isEnvironmentValid match rows by these strings, so the spelling must agree with
     * the code that reads the rows.
     */
    static final String[] environmentTags = {"wifi_on", "internet", "lock_screen"};
    static final String[] installTags = {"login", "configuration", "deployment", "installation"};

    /**
     * Written by the loader thread of loadInstallItems; null when the account answer could not be
     * read or was not JSON.
     */
    static JSONObject config;
    static String userName;
    static String deviceName = "";
    static int networkId = -1;
    static boolean internetAvailable = false;
    /**
     * Replaced by each loadInstallItems call and set to null by a valid import, so readers must
     * handle null.
     */
    static List<MainActivity.StatusItem> installItems;

    static void setCookies(Map<String, List<String>> headers) {
        try {
            // Parses the Set-Cookie headers and stores them for the API URL's host under the
            // store's rules; a failure is only logged.
            cookies.put(URI.create(API_URL), headers);
        } catch (IOException e) {
            Log.e("EduroamSetup", "setCookies", e);
        }
    }

    /**
     * A POST carries the device name.
     */
    static void requestUrl(Context context, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, int method) {
        // The flag is always true, so a POST body holds deviceName, which is the empty string
        // until it is set.
        Helper.buildHTTPRequest(url, listener, errorListener, method, true, deviceName);
    }

    /**
     * The account answer, or null for anything else (such as the login page).
     */
    static JSONObject parseConfig(String response) {
        try {
            JSONObject account = new JSONObject(response);
            // Setting userName is a side effect; if userName is missing, the JSONException path
            // returns null and userName keeps its old value.
            userName = account.getString("userName");
            return account;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String storedConfig(Context context) {
        return Helper.ReadConfigPreferences(context, "wifi_json", "{}");
    }

    static boolean hasAccess(Context context) {
        return isValidConfig(storedConfig(context), context);
    }

    static boolean isValidConfig(String config, Context context) {
        return WifiConfig.build(config, context);
    }

    private static MainActivity.StatusItem item(String tag, boolean ticked, String text, String subtext) {
        MainActivity.StatusItem item = new MainActivity.StatusItem(ticked, text, subtext, false);
        item.tag = tag;
        return item;
    }

    /**
     * Rows for Wi-Fi on and for whether this app can write the configuration of the SSID: there is
     * none, or it is the one this app added.
     */
    static List<MainActivity.StatusItem> checkEnvironment(Context context, String ssid) {
        List<MainActivity.StatusItem> items = new CopyOnWriteArrayList<>();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiOn = wifiManager.isWifiEnabled();
        items.add(item(environmentTags[0], wifiOn, wifiOn ? "WLAN eingeschaltet" : "WLAN ausgeschaltet", "WLAN"));

        boolean writable = true;
        String ownNetwork = Helper.readSharedPreferences(context, "lastAddedWifi", "-1");
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                // Android reports SSIDs in quotes, so ssid must be quoted to match. A network with
                // the same SSID keeps the row ticked only if its id equals lastAddedWifi: with the
                // network saved as id 7, "7" gives true and "-1" gives false. A null network list
                // leaves it true.
                writable &= !ssid.equals(network.SSID) || ownNetwork.equals(String.valueOf(network.networkId));
            }
        }
        items.add(item(context.getString(R.string.tick_tag_wifi_writable), writable,
                writable ? "eduroam-Konfiguration änderbar" : "Bestehende eduroam-Konfiguration nicht änderbar", "WLAN-Konfiguration"));
        return items;
    }

    static boolean isEnvironmentValid(List<MainActivity.StatusItem> items, Context context) {
        // A missing row counts as unmet, so the result is false unless the list has ticked rows
        // tagged internet and lock_screen besides the two rows from checkEnvironment.
        for (String tag : new String[]{environmentTags[0], environmentTags[1], environmentTags[2], context.getString(R.string.tick_tag_wifi_writable)}) {
            MainActivity.StatusItem item = findItem(items, tag);
            if (item == null || !item.ticked) {
                return false;
            }
        }
        return true;
    }

    static MainActivity.StatusItem findItem(List<MainActivity.StatusItem> items, String tag) {
        if (items != null) {
            for (MainActivity.StatusItem item : items) {
                if (tag.equals(item.tag)) {
                    return item;
                }
            }
        }
        return null;
    }

    static void fixEnvironment(Activity activity) {
        Helper.enableWifi(activity);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static String read(String url) throws IOException {
        // The \\A delimiter makes the whole body one token, and an empty body gives ""; an HTTP
        // error status makes getInputStream throw IOException.
        try (Scanner scanner = new Scanner(open(url).getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Whether the configuration server can be reached; blocks, so not on the UI thread.
     */
    static boolean hasInternet(Context context) {
        boolean reached = false;
        try {
            // Asks the server only when a network is connected. Any HTTP status, 404 or 500
            // included, counts as reached, because getResponseCode gives -1 only for an answer
            // that is not valid HTTP.
            reached = Helper.hasInternet(context) && open(CONFIG_URL).getResponseCode() > 0;
        } catch (IOException e) {
            Log.d("EduroamSetup", "hasInternet", e);
        }
        internetAvailable = reached;
        return reached;
    }

    /**
     * Rebuilds the install rows: the stored configuration and the installation row at once, then
     * the login and the deployment from the server in the background, without the main looper.
     */
    static void loadInstallItems(Context context) {
        final List<MainActivity.StatusItem> items = new CopyOnWriteArrayList<>();
        // Published before it is filled: readers see the configuration and installation rows at
        // once, and the login and deployment rows once the thread adds them; CopyOnWriteArrayList
        // allows this during iteration.
        installItems = items;
        final String stored = storedConfig(context);
        final boolean hasConfig = isValidConfig(stored, context);
        items.add(item(installTags[1], hasConfig, hasConfig ? "Konfiguration erhalten" : "Keine Konfiguration", "Konfiguration"));
        items.add(item(installTags[3], false, "Installation ausstehend", "Installation"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    config = parseConfig(read(CONFIG_URL));
                } catch (IOException e) {
                    Log.e("EduroamSetup", "account", e);
                    config = null;
                }
                items.add(item(installTags[0], config != null, config != null ? "Angemeldet als " + userName : "Nicht angemeldet", "Anmeldung"));

                int readyState = -1;
                String checkUrl = WifiConfig.getCheckURL(stored);
                if (hasConfig && checkUrl != null) {
                    try {
                        readyState = Helper.getReadyState(read(checkUrl));
                    } catch (IOException e) {
                        Log.e("EduroamSetup", "deployment", e);
                    }
                }
                // readyState 2 gives a ticked row and 0 an unticked row marked working. -1 gives
                // an unticked row; it comes from no answer, no valid configuration, no check URL
                // or no ready_state.
                MainActivity.StatusItem deployment = item(installTags[2], readyState > 0,
                        readyState > 0 ? "Konfiguration bereitgestellt" : readyState == 0 ? "Konfiguration wird bereitgestellt" : "Nicht bereitgestellt", "Bereitstellung");
                deployment.working = readyState == 0;
                items.add(deployment);
            }
        }).start();
    }

    static boolean install(Context context) {
        // Short-circuits: with no valid stored configuration, apply is not called and the result
        // is false.
        boolean installed = hasAccess(context) && WifiConfig.apply(context);
        // Read even after a failed install; a non-numeric stored value would throw
        // NumberFormatException.
        networkId = Integer.parseInt(Helper.readSharedPreferences(context, "lastAddedWifi", "-1"));
        return installed;
    }

    static void resetConfiguration(Context context) {
        // A null value removes the key, so storedConfig falls back to "{}".
        Helper.SaveConfigInPreferences(context, "wifi_json", null);
    }

    /**
     * Stores a valid configuration as the loaded one, which the next start offers to use.
     */
    static void importConfiguration(Context context, String configuration) {
        boolean valid = isValidConfig(configuration, context);
        if (valid) {
            Helper.SaveConfigInPreferences(context, "wifi_json", configuration);
            // Drops the rows built for the previous configuration; an invalid import changes
            // neither the stored value nor the rows.
            installItems = null;
        }
        Toast.makeText(context, valid ? "Konfiguration geladen" : IMPORT_FAILED, Toast.LENGTH_LONG).show();
    }

    static void downloadConfiguration(final Context context, String url, Response.Listener<String> listener, int method) {
        // The listener gets the raw body and must import it itself; errors are only logged and
        // shown as a toast.
        requestUrl(context, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("EduroamSetup", "downloadConfiguration", error);
                Toast.makeText(context, IMPORT_FAILED, Toast.LENGTH_LONG).show();
            }
        }, method);
    }
}
