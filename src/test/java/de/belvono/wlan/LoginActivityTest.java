package de.belvono.wlan;

import static de.belvono.wlan.ServerFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        start();
    }

    @Before
    public void setUp() {
        reset();
    }

    /** Starts LoginActivity and signs in on its login page, as the host's WebView would. */
    static LoginActivity webLogin(Intent intent, String user) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView_login);
        assertTrue(idleUntil(() -> EduroamSetup.API_URL.equals(shadowOf(webView).getLastLoadedUrl())));
        CookieManager.getInstance().setCookie(EduroamSetup.API_URL, signIn(user));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, EduroamSetup.API_URL);
        idleUntil(activity::isFinishing);
        return activity;
    }
}
