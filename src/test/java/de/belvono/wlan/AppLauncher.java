package de.belvono.wlan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one screen of the app as the host does and prints what it shows; not part of the test
 * run (see README). Properties: eduroam.server, app.activity (default: the manifest's launcher),
 * app.action, app.data, app.extras (KEY=VALUE,...), app.wait (milliseconds).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (System.getProperty("app.activity") != null) {
            intent = new Intent().setClassName(context, System.getProperty("app.activity"));
        }
        if (System.getProperty("app.action") != null) {
            intent.setAction(System.getProperty("app.action"));
        }
        if (System.getProperty("app.data") != null) {
            intent.setData(Uri.parse(System.getProperty("app.data")));
        }
        for (String extra : System.getProperty("app.extras", "").split(",")) {
            if (!extra.contains("=")) continue;
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (value.matches("true|false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("app.wait", 3000);
        ServerFixture.idleUntil(() -> System.currentTimeMillis() > end);

        System.out.println("== " + screen.getName() + "\n" + ServerFixture.texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog\n" + ServerFixture.texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast\n" + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("== started\n" + started);
        }
    }
}
