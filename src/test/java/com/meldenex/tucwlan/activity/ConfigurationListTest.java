/*
 * Robolectric tests of the About screen and the device lists, run against ServerFixture's server.
 * They log in, create configurations, open ExistingConfiguration or AllConfiguration, and wait on
 * the main looper until the RecyclerView shows the expected rows.
 */
package com.meldenex.tucwlan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.meldenex.tucwlan.R;

import de.belvono.wlan.ServerFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationListTest extends ServerFixture {
    @Test
    public void aboutShowsTheVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.version_layout).getVisibility());
        // The version text must be exactly 2.0.0, so a version change means changing this value
        // too.
        assertEquals("2.0.0", ((TextView) about.findViewById(R.id.version_no)).getText().toString());
    }

    @Test
    public void configuredDevicesAndTheirReset() throws Exception {
        String cookie = logIn("xena");
        newConfiguration(cookie, "phone");
        newConfiguration(cookie, "tablet");
        ExistingConfiguration existing = Robolectric.buildActivity(ExistingConfiguration.class).setup().get();
        RecyclerView list = existing.findViewById(R.id.recyclerView);
        // Rows appear only after the server's answer is delivered, hence the wait; the first row
        // is the device configured first.
        assertTrue(idleUntil(() -> list.getChildCount() == 2));
        assertTrue(texts(list).startsWith("phone\n"));

        list.getChildAt(0).findViewById(R.id.item_reset).performClick();
        // Robolectric records the started activity instead of launching it; its extras must match
        // the first device the server lists.
        Intent reset = shadowOf(existing).getNextStartedActivity();
        JSONObject device = firstDevice(cookie);
        assertEquals(InstallingConfiguration.class.getName(), reset.getComponent().getClassName());
        assertFalse(reset.getBooleanExtra("NEW_CONFIGURATION", true));
        assertEquals(device.getInt("primaryKey"), reset.getIntExtra("PRIMARY_KEY", -1));
        assertEquals(device.getString("resetUri"), reset.getStringExtra("RESET_URI"));

        AllConfiguration all = Robolectric.buildActivity(AllConfiguration.class).setup().get();
        assertEquals("Deine konfigurierten Geräte", ((Toolbar) all.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView allList = all.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> allList.getChildCount() == 2));
        assertTrue(texts(allList).contains("tablet\n"));
    }

    @Test
    public void withoutSessionTheListStaysEmpty() {
        ExistingConfiguration existing = Robolectric.buildActivity(ExistingConfiguration.class).setup().get();
        long answered = System.currentTimeMillis() + 1000;
        // The condition only serves as a one-second clock and its result is ignored; the test
        // relies on the answer arriving within that second.
        idleUntil(() -> System.currentTimeMillis() > answered);
        // The static adapter is the one this activity's onCreate created; an answer that is not
        // JSON leaves it empty.
        assertEquals(0, ExistingConfiguration.adapter.getItemCount());
    }
}
