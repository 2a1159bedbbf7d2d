package de.belvono.wlan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.app.KeyguardManager;
import android.widget.Button;
import android.widget.LinearLayout;


import com.meldenex.tucwlan.utils.Helper;

import java.io.File;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerFixture {
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() {
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static boolean loginStarted(MainActivity activity) {
        return idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    private static String screen(Activity activity) {
        return texts(activity.findViewById(R.id.main));
    }

    private static Button button(Activity activity, int index) {
        return (Button) ((LinearLayout) activity.findViewById(R.id.main)).getChildAt(index);
    }

    @Test
    public void startShowsTheDeviceChecks() {
        String screen = screen(launch());
        for (String row : new String[]{"Konfiguration erneut starten", "Mit Internet verbunden", "WLAN eingeschaltet",
                "eduroam-Konfiguration änderbar", "Sperrbildschirm gesetzt", "1.3.1"}) {
            assertTrue(screen, screen.contains(row));
        }
    }

    @Test
    public void fixingTheEnvironment() {
        wifi.setWifiEnabled(false);
        MainActivity activity = launch();
        button(activity, 0).performClick();
        idle();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(screen(activity).contains("WLAN eingeschaltet"));

        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        activity = launch();
        assertTrue(screen(activity).startsWith("Fehler lösen"));
        button(activity, 0).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        reset();
        setUp();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = launch();
        assertTrue(screen(activity).contains("Kein Internetzugang"));
        button(activity, 0).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Uni-Gast, Uni-Setup"));

        WifiConfiguration foreign = new WifiConfiguration();
        foreign.SSID = "\"eduroam\"";
        wifi.addNetwork(foreign);
        activity = launch();
        assertTrue(screen(activity).contains("Bestehende eduroam-Konfiguration nicht änderbar"));
        button(activity, 0).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.dlg_wifi_fix_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void configuringEduroam() throws Exception {
        MainActivity activity = launch();
        button(activity, 0).performClick();
        idle();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gerätename", shadowOf(nameDialog).getTitle().toString());
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(loginStarted(activity));

        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(LoginActivityTest.webLogin(login, "alice").isFinishing());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(screen(activity).contains("Angemeldet als alice\n"));
        assertTrue(screen(activity).contains("Konfiguration erhalten"));
        // resumed while configuring, the earlier redraw timer is cancelled
        controller.pause().resume();
        Timer redraw = activity.pollTimer;
        controller.pause().resume();
        assertThrows(IllegalStateException.class, () -> redraw.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));

        assertTrue(screen(activity), idleUntil(() -> screen(activity).contains("Installation abgeschlossen!")));
        assertTrue(screen(activity).endsWith("Verlassen\n"));
        button(activity, 4).performClick();
        idle();
        assertTrue(screen(activity).startsWith("Konfiguration erneut starten"));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private MainActivity startWithLoadedConfiguration(String configuration) {
        EduroamSetup.importConfiguration(context, configuration);
        MainActivity activity = launch();
        button(activity, 0).performClick();
        idle();
        assertEquals("Neue Konfiguration anfordern?", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    @Test
    public void configuringErrors() throws Exception {
        MainActivity activity = launch();
        button(activity, 0).performClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(loginStarted(activity));
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Loginfehler", title(dialog()));

        // while the login status is unknown the flow waits without blocking, then gives up
        button(activity, 0).performClick();
        idle();
        EduroamSetup.installItems = new CopyOnWriteArrayList<>();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Gerätename", title(dialog()));
        assertTrue(idleUntil(() -> "Loginfehler".equals(title(dialog()))));

        String cookie = logIn("carol");
        String configuration = newConfiguration(cookie, "tablet");
        resetFirstDevice(cookie);
        MainActivity again = startWithLoadedConfiguration(configuration);
        assertTrue(idleUntil(() -> screen(again).contains("Nicht ausführbar!")));
        assertFalse(EduroamSetup.hasAccess(context));
    }

    @Test
    public void connectionCheckAfterInstallingOnAndroid8() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        MainActivity activity = startWithLoadedConfiguration(newConfiguration(logIn("bob"), "phone"));
        assertTrue(idleUntil(() -> dialog() != null && "Verbindungsprüfung".equals(title(dialog()))));
        assertTrue(screen(activity).contains("Installation abgeschlossen!"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionTestActivity.class.getName(), started.getComponent().getClassName());
        ConnectionTestActivity test = Robolectric.buildActivity(ConnectionTestActivity.class, started).setup().get();
        NetworkInfo eduroam = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(eduroam).setExtraInfo("\"eduroam\"");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(eduroam);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(test.isFinishing());
        assertEquals("Verbindung erfolgreich hergestellt!", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void importingAConfigurationFile() throws Exception {
        File file = File.createTempFile("eduroam", ".json");
        Files.writeString(file.toPath(), newConfiguration(signIn("dave"), "laptop"));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        assertEquals("Konfiguration geladen", ShadowToast.getTextOfLatestToast());
        assertTrue(EduroamSetup.hasAccess(context));

        Files.writeString(file.toPath(), "{\"type\": \"wifi_config\"}");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        assertEquals(EduroamSetup.IMPORT_FAILED, ShadowToast.getTextOfLatestToast());
        file.delete();
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        assertEquals(EduroamSetup.IMPORT_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadingAConfiguration() throws Exception {
        String cookie = logIn("erin");
        String configuration = newConfiguration(cookie, "watch");
        Uri url = Uri.parse(base + "/api/wifi/" + firstDevice(cookie).getInt("primaryKey"));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, url)).setup();
        assertTrue(idleUntil(() -> "Konfiguration geladen".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(configuration, Helper.ReadConfigPreferences(context, "wifi_json", null));
    }
}
