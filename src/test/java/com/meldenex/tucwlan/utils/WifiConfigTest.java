package com.meldenex.tucwlan.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.meldenex.tucwlan.model.ConfigurationResponse;

import de.belvono.wlan.ServerFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest extends ServerFixture {
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void networkSuggestionOnAndroid10AndLater() throws Exception {
        String configuration = newConfiguration(signIn("olga"), "phone");
        assertNull(WifiConfig.getConfigurationStatus(context));
        assertTrue(WifiConfig.build(configuration, context));
        assertTrue(WifiConfig.apply(context));
        assertEquals(1, wifi.getNetworkSuggestions().size());
        assertEquals(configuration, Helper.ReadConfigPreferences(context, "wifi_json", null));

        ConfigurationResponse status = WifiConfig.getConfigurationStatus(context);
        assertEquals("olga", status.getIdentity());
        assertEquals("PEAP with Phase2: MSCHAPv2", status.getEapMethod());
        assertEquals("OK", status.getSubjectMatch());
        assertTrue(WifiConfig.getCheckURL(configuration).startsWith(base + "/api/deploy/"));
    }

    @Test
    public void addedNetworkOnAndroid9() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(WifiConfig.build(newConfiguration(signIn("paul"), "phone"), context));
        assertTrue(WifiConfig.apply(context));

        ConfigurationResponse status = WifiConfig.getConfigurationStatus(context);
        assertTrue(status.getSsid().startsWith("\"eduroam\""));
        assertEquals("paul", status.getIdentity());
        assertEquals("PEAP with Phase2: MSCHAPv2", status.getEapMethod());
    }

    @Test
    public void badConfigurationsAreNotBuilt() throws Exception {
        String configuration = newConfiguration(signIn("quinn"), "phone");
        assertFalse(WifiConfig.build(configuration.replace("\"PEAP\"", "\"PWD\""), context));
        assertFalse(WifiConfig.build(configuration.replace("\"MSCHAPV2\"", "\"CHAP\""), context));
        assertFalse(WifiConfig.build(configuration.replace("wifi_config", "vpn_config"), context));
        assertFalse(WifiConfig.build("<html>", context));
        assertNull(WifiConfig.getCheckURL("{}"));
    }

    @Test
    public void readyStates() {
        assertEquals(0, Helper.getReadyState("{\"ready_state\": 0}"));
        assertEquals(1, Helper.getReadyState("{\"ready_state\": 1}"));
        assertEquals(-1, Helper.getReadyState("{\"ready_state\": -1}"));
        assertEquals(-1, Helper.getReadyState("<html>Anmeldung</html>"));
    }
}
