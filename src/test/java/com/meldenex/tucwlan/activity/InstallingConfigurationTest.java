/*
 * Robolectric tests of InstallingConfiguration against the fixture server. They cover a new
 * device, a reset of a listed device, resuming after login, build and apply failures, and
 * deployment errors and network changes during polling. They also cover a configuration without a
 * check URL and an unreachable server. Each test starts the activity with an intent and waits on
 * the main looper until the title shows the expected string resource.
 */
package com.meldenex.tucwlan.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.meldenex.tucwlan.R;
import com.meldenex.tucwlan.utils.Helper;
import com.meldenex.tucwlan.utils.WifiConfig;

import de.belvono.wlan.LoginActivity;
import de.belvono.wlan.ServerFixture;
import de.belvono.wlan.LoginActivityTest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallingConfigurationTest extends ServerFixture {

    private static Intent newDevice(String name) {
        // Carries only the device name and leaves out NEW_CONFIGURATION, so the activity's own
        // default applies.
        return new Intent(RuntimeEnvironment.getApplication(), InstallingConfiguration.class).putExtra("DEVICE_NAME", name);
    }

    private ActivityController<InstallingConfiguration> controller;

    private InstallingConfiguration install(Intent intent) {
        // Kept in a field so a test can drive the lifecycle, as the pause and resume in the
        // deployment test do.
        controller = Robolectric.buildActivity(InstallingConfiguration.class, intent).setup();
        return controller.get();
    }

    /** Whether a polling tick is scheduled. */
    private static boolean polling(InstallingConfiguration activity) {
        // Reads the private handler by reflection, so renaming mHandler or mLongPollingCheck
        // breaks this helper.
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        return handler.hasCallbacks(activity.mLongPollingCheck);
    }

    private static String text(InstallingConfiguration activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean showsTitle(InstallingConfiguration activity, int title) {
        // Waits until the title equals the string resource; callers assert on the result.
        return idleUntil(() -> context.getString(title).equals(text(activity, R.id.title_view)));
    }

    @Test
    public void newDeviceIsInstalled() throws Exception {
        logIn("rita");
        InstallingConfiguration activity = install(newDevice("phone"));
        assertTrue(showsTitle(activity, R.string.eduroam_configured));
        assertEquals("Gerätename: phone", text(activity, R.id.subtitle_view));
        assertEquals("Beenden", text(activity, R.id.button_2));
        String password = new JSONObject(Helper.ReadConfigPreferences(context, "wifi_json", null)).getString("password");
        // The password comes from the stored configuration JSON and must not appear in any log
        // line.
        assertFalse("the password is not logged", logged(password));

        // network changes after the installation start no polling again and leave the result
        ShadowLog.clear();
        // After success, a connectivity broadcast must not log a polling tick, and a lost network
        // must not replace the configured title.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(logged("LongPollingCheck()"));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(context.getString(R.string.eduroam_configured), text(activity, R.id.title_view));
        activity.findViewById(R.id.button_2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackSheetOnAndroid10() throws Exception {
        // The test expects the feedback sheet at SDK level 29; the field is set by reflection
        // because it is final.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        logIn("sam");
        InstallingConfiguration activity = install(newDevice("phone"));
        assertTrue(showsTitle(activity, R.string.eduroam_configured));
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Not cancelable, so only its buttons close it; yes must store "true" and remove the
        // fragment.
        assertFalse(sheet.isCancelable());
        sheet.getDialog().findViewById(R.id.button_yes).performClick();
        idle();
        assertEquals("true", Helper.readSharedPreferences(context, "network_suggestion_approved", "false"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void resetOfAListedDevice() throws Exception {
        String cookie = logIn("tom");
        String old = newConfiguration(cookie, "laptop");
        JSONObject device = firstDevice(cookie);
        InstallingConfiguration activity = install(new Intent(context, InstallingConfiguration.class)
                .putExtra("NEW_CONFIGURATION", false).putExtra("DEVICE_NAME", "laptop")
                .putExtra("PRIMARY_KEY", device.getInt("primaryKey")).putExtra("RESET_URI", device.getString("resetUri")));
        assertTrue(showsTitle(activity, R.string.eduroam_configured));
        String installed = Helper.ReadConfigPreferences(context, "wifi_json", null);
        // A reset must install a configuration whose password differs from the one created first.
        assertNotEquals(new JSONObject(old).getString("password"), new JSONObject(installed).getString("password"));
    }

    @Test
    public void loginResumesTheInstallation() throws Exception {
        InstallingConfiguration activity = install(newDevice("phone"));
        // Without a session the activity finishes and starts LoginActivity; after the login, the
        // device name is carried on and installing from that intent succeeds.
        assertTrue(idleUntil(activity::isFinishing));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity loggedIn = LoginActivityTest.webLogin(login, "una");
        Intent resumed = shadowOf(loggedIn).getNextStartedActivity();
        assertEquals("phone", resumed.getStringExtra("DEVICE_NAME"));
        assertTrue(showsTitle(install(resumed), R.string.eduroam_configured));
    }

    @Test
    public void buildAndApplyErrors() throws Exception {
        String cookie = logIn("vera");
        // the deployment status is JSON, but no configuration
        String status = WifiConfig.getCheckURL(newConfiguration(cookie, "phone"));
        // The reset URI points at the deployment status URL, whose JSON is not a configuration, so
        // building must fail.
        InstallingConfiguration activity = install(newDevice("x").putExtra("NEW_CONFIGURATION", false).putExtra("RESET_URI", status));
        assertTrue(showsTitle(activity, R.string.error));
        assertEquals(context.getString(R.string.msg_failed_to_build_config), text(activity, R.id.subtitle_view));

        // A nonzero suggestions result is one of WifiManager's error statuses, so applying the
        // next configuration must fail.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setAddNetworkSuggestionsResult(1);
        activity = install(newDevice("tablet"));
        assertTrue(showsTitle(activity, R.string.error));
        assertEquals(context.getString(R.string.msg_failed_to_apply_config), text(activity, R.id.subtitle_view));
    }

    @Test
    public void deploymentErrorsAndResumedPolling() throws Exception {
        String cookie = logIn("walt");
        // A long deployment time keeps the activity polling for this part of the test.
        server.deployMillis = 60000;
        InstallingConfiguration activity = install(newDevice("phone"));
        assertTrue(showsTitle(activity, R.string.msg_deploying_configuration_on_device));
        // paused and resumed, it listens with one receiver; a network change keeps one polling loop
        controller.pause().resume();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        ShadowLog.clear();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds must yield five ticks, one per second from a single loop; a second loop
        // started by the broadcast would double the count.
        assertEquals(5, ShadowLog.getLogsForTag("InstallingConfiguration").stream()
                .filter(log -> log.msg.equals("LongPollingCheck()")).count());
        // Resetting the device on the server while it is deploying must end in
        // installation_failed.
        resetFirstDevice(cookie);
        assertTrue(showsTitle(activity, R.string.installation_failed));

        activity = install(newDevice("tablet"));
        assertTrue(showsTitle(activity, R.string.msg_deploying_configuration_on_device));
        // Logging out on the server must turn the next poll into a login error.
        send("GET", "/sso/logout", cookie, null);
        assertTrue(showsTitle(activity, R.string.login_error));

        // signed in again, a network change resumes the polling
        logIn("walt");
        server.deployMillis = 0;
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(showsTitle(activity, R.string.eduroam_configured));
    }

    @Test
    public void configurationWithoutCheckURLEndsPolling() throws Exception {
        JSONObject configuration = new JSONObject(newConfiguration(logIn("yves"), "phone"));
        configuration.remove("deploy_status");
        byte[] answer = configuration.toString().getBytes();
        // Port 0 lets the system pick a free port; the handler answers every path with the same
        // configuration body.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        plain.start();
        InstallingConfiguration activity = install(newDevice("phone").putExtra("NEW_CONFIGURATION", false)
                .putExtra("RESET_URI", "http://127.0.0.1:" + plain.getAddress().getPort() + "/"));
        // Without deploy_status there is nothing to poll, so the result must be
        // installation_failed with no tick scheduled.
        assertTrue(showsTitle(activity, R.string.installation_failed));
        assertFalse(polling(activity));
        plain.stop(0);
    }

    @Test
    public void unreachableServerMeansNoInternet() {
        // Port 1 on the loopback is expected to have no listener, so the reset request fails to
        // connect and the activity must report no internet.
        InstallingConfiguration activity = install(newDevice("phone").putExtra("NEW_CONFIGURATION", false)
                .putExtra("RESET_URI", "http://127.0.0.1:1/api/wifi/1/reset"));
        assertTrue(showsTitle(activity, R.string.no_internet_connection));
    }
}
