package de.belvono.wlan;

import static de.belvono.wlan.EduroamSetup.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.meldenex.tucwlan.utils.Helper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EduroamSetupTest extends ServerFixture {
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    private MainActivity.StatusItem check(String tag) {
        return findItem(checkEnvironment(context, "\"eduroam\""), tag);
    }

    @Test
    public void environmentRules() {
        String writable = context.getString(R.string.tick_tag_wifi_writable);
        List<MainActivity.StatusItem> items = checkEnvironment(context, "\"eduroam\"");
        assertTrue(findItem(items, environmentTags[0]).ticked);
        assertTrue(findItem(items, writable).ticked);
        assertFalse("internet and lock screen rows are missing", isEnvironmentValid(items, context));
        for (String tag : new String[]{environmentTags[1], environmentTags[2]}) {
            MainActivity.StatusItem item = new MainActivity.StatusItem(true, tag, "", false);
            item.tag = tag;
            items.add(item);
        }
        assertTrue(isEnvironmentValid(items, context));
        findItem(items, environmentTags[2]).ticked = false;
        assertFalse(isEnvironmentValid(items, context));
        assertNull(findItem(null, writable));

        // the eduroam network this app added stays writable, one of another app's is not
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"eduroam\"";
        Helper.saveSharedPreferences(context, "lastAddedWifi", String.valueOf(wifi.addNetwork(network)));
        assertTrue(check(writable).ticked);
        wifi.addNetwork(network);
        assertFalse(check(writable).ticked);

        wifi.setWifiEnabled(false);
        assertFalse(check(environmentTags[0]).ticked);
    }

    private MainActivity.StatusItem row(int index) {
        return findItem(installItems, installTags[index]);
    }

    private void loadRows() {
        loadInstallItems(context);
        assertTrue(idleUntil(() -> installItems.size() == 4));
    }

    @Test
    public void installRowsFollowTheServer() throws Exception {
        loadRows();
        assertEquals("Nicht angemeldet", row(0).text);
        assertFalse(row(0).ticked || row(1).ticked || row(2).ticked || row(2).working);

        String cookie = logIn("ivan");
        server.deployMillis = 60000;
        Helper.SaveConfigInPreferences(context, "wifi_json", newConfiguration(cookie, "phone"));
        loadRows();
        assertEquals("Angemeldet als ivan", row(0).text);
        assertTrue(row(0).ticked && row(1).ticked && row(2).working);
        assertFalse(row(2).ticked);

        server.deployMillis = 0;
        loadRows();
        assertTrue(row(2).ticked);

        // an ended session: the deployment status answers 403
        send("GET", "/sso/logout", cookie, null);
        loadRows();
        assertFalse(row(0).ticked || row(2).ticked || row(2).working);
        assertTrue(row(1).ticked);
    }
}
