package de.belvono.wlan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerFixture {
    /** Starts LoginActivity and signs in on its login page, as the host's WebView would. */
    public static LoginActivity webLogin(Intent intent, String user) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView_login);
        assertTrue(idleUntil(() -> EduroamSetup.API_URL.equals(shadowOf(webView).getLastLoadedUrl())));
        CookieManager.getInstance().setCookie(EduroamSetup.API_URL, signIn(user));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, EduroamSetup.API_URL);
        idleUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void webLoginStoresTheConfiguration() throws Exception {
        EduroamSetup.deviceName = "phone";
        LoginActivity activity = webLogin(new Intent(context, LoginActivity.class), "frank");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("frank", EduroamSetup.userName);
        assertFalse("the session cookie is not logged", logged("session="));
        assertTrue(EduroamSetup.hasAccess(activity));
    }

    @Test
    public void existingSessionAndConfiguration() throws Exception {
        String cookie = logIn("gina");
        EduroamSetup.deviceName = "tablet";
        for (int run = 0; run < 2; run++) {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertTrue(idleUntil(activity::isFinishing));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertNull(shadowOf((WebView) activity.findViewById(R.id.webView_login)).getLastLoadedUrl());
        }
        // the second run found the stored configuration and asked for none
        assertEquals(1, new JSONArray(send("GET", "/api/wifi", cookie, null).body()).length());
    }

    @Test
    public void refusedConfigurationCancels() throws Exception {
        logIn("hank");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(idleUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(EduroamSetup.hasAccess(activity));
    }
}
