package de.belvono.wlan;

import static de.belvono.wlan.ServerFixture.*;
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
import android.provider.Settings;
import android.app.KeyguardManager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @BeforeClass
    public static void startServer() throws Exception {
        start();
    }

    @Before
    public void setUp() {
        reset();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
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
        idle();

        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(LoginActivityTest.webLogin(login, "alice").isFinishing());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(screen(activity).contains("Angemeldet als alice\n"));
        assertTrue(screen(activity).contains("Konfiguration erhalten"));

        assertTrue(screen(activity), idleUntil(() -> screen(activity).contains("Installation abgeschlossen!")));
        assertTrue(screen(activity).endsWith("Verlassen\n"));
        button(activity, 4).performClick();
        idle();
        assertTrue(screen(activity).startsWith("Konfiguration erneut starten"));
    }
}
