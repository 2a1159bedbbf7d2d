package de.belvono.wlan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldenex.tucwlan.utils.Helper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import server.ConfigServer;

/**
 * Base of the tests: the server stand-in, started once before the app's classes read its address,
 * and the steps a user or the host takes outside the app: the web sign-in, waiting, reading the
 * screen.
 */
public abstract class ServerFixture {
    public static ConfigServer server;
    public static String base;
    // no default CookieHandler: the app's cookie store only gets what the app itself hands on
    private static final HttpClient http = HttpClient.newHttpClient();

    protected final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws IOException {
        if (server == null) {
            server = new ConfigServer(0);
            server.start();
            base = "http://127.0.0.1:" + server.port();
            System.setProperty("eduroam.server", base);
        }
        server.deployMillis = 300;
    }

    /** Forgets what an earlier test left in the app's static state. */
    @Before
    public void reset() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        Helper.resetCookies();
        EduroamSetup.installItems = null;
        EduroamSetup.config = null;
        EduroamSetup.deviceName = "";
    }

    public static HttpResponse<String> send(String method, String path, String cookie, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) request.header("Cookie", cookie);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The web sign-in: returns the session cookie "session=...". */
    public static String signIn(String user) throws Exception {
        String setCookie = send("POST", "/sso/login", null, "user=" + user).headers().firstValue("set-cookie").get();
        return setCookie.substring(0, setCookie.indexOf(';'));
    }

    /** Signs in and hands the session to the app, as LoginActivity does after the web login. */
    public static String logIn(String user) throws Exception {
        String cookie = signIn(user);
        EduroamSetup.setCookies(Map.of("set-cookie", List.of(cookie)));
        return cookie;
    }

    /** A new device's configuration from the server. */
    public static String newConfiguration(String cookie, String device) throws Exception {
        return send("POST", "/api/wifi", cookie, "deviceName=" + device).body();
    }

    /** The first device of the signed-in user, as the server lists it. */
    public static JSONObject firstDevice(String cookie) throws Exception {
        return new JSONArray(send("GET", "/api/wifi", cookie, null).body()).getJSONObject(0);
    }

    /** Resets the user's first device, which ends the deployment of its earlier configuration. */
    public static String resetFirstDevice(String cookie) throws Exception {
        JSONObject device = firstDevice(cookie);
        return send("POST", device.getString("resetUri"), cookie, "primaryKey=" + device.getInt("primaryKey")).body();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    public static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    /** Whether the app wrote the text to the device log. */
    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains(text));
    }

    /** The texts of the visible views, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
