package de.belvono.wlan;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class ConnectionTestActivity extends AppCompatActivity {

    // Receiver and timer of the running connection test, shared across instances
    public static BroadcastReceiver receiver = null;
    /**
     * Static, so they outlive one activity instance; onCreate registers whatever receiver is set
     * here at that moment.
     */
    public static Timer timer = null;

    public void btn_cancel_Click(View v) {
        // Cancel timer and receiver, when they are still registered
        if (timer != null) {
            timer.cancel();
        }
        if (receiver != null) {
            // The receiver may have been set after onCreate ran, so it may never have been
            // registered here.
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
        }
        // Set all the test members to null
        timer = null;
        // Cleared so that a later onCreate registers nothing.
        receiver = null;

        // Exit this activity
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the site for testing the connection
        setContentView(R.layout.activity_connection_test);

        // Store reference to this activity
        MainActivity.connectionTestActivity = new WeakReference<>(this);

        // Register the broadcast receiver for the connectivity action, when one is set
        if (receiver != null) {
            registerReceiver(receiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister the receiver from this instance; a recreated activity registers it again
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
        }
    }
}
