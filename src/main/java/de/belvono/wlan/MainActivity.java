/*
 * Checks whether the device is ready for an eduroam Wi-Fi profile, shows the results as status
 * rows, and walks the user through the setup: fixing the environment, naming the device, logging
 * in through LoginActivity, waiting for the install status, installing, and an optional connection
 * test. The configuring flag decides which view refresh() draws. When it is false, the view is the
 * environment list in items. When it is true, the view is the install list kept in
 * EduroamSetup.installItems. runFlow is the central step and is entered again from dialogs, a
 * delayed handler and onActivityResult, so it rebuilds its decision from the current state each
 * time. onResume calls refresh, so the status is recomputed whenever the activity comes back into
 * view.
 */
package de.belvono.wlan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult for LoginActivity and compared again in
     * onActivityResult; it stays 0.
     */
    private static int requestCode = 0;
    /**
     * Weak reference read by the broadcast receiver and by the 30-second timeout in
     * runConnectionCheck, which call btn_cancel_Click on it to close the connection-test screen;
     * this class only reads it.
     */
    public static WeakReference<ConnectionTestActivity> connectionTestActivity;

    /**
     * redraws the install status every 2 seconds
     */
    Timer pollTimer;
    /**
     * polls the install status every 5 seconds
     */
    Timer installTimer;

    /**
     * True from the valid branch of runFlow until btn_restart, a login failure or the connection
     * check sets it back; while true, refresh polls and draws the install rows instead of the
     * environment rows.
     */
    boolean configuring = false;
    /**
     * Set by the install timer once installation succeeded or was judged impossible; showItems
     * appends the "Verlassen" button only while it is true.
     */
    boolean finished = false;
    /**
     * 0 means the reuse question has not been answered yet, 1 means go on (reuse, or nothing to
     * reuse), -1 means the user asked for a new configuration; btn_start_click resets it to 0.
     */
    int loginChoice = 0;
    // how often runFlow has looked for the login status in vain
    int loginWait = 0;
    /**
     * Environment status rows rebuilt by loadItems and read by rebuildButtons and runFlow.
     */
    List<StatusItem> items;

    /**
     * One status row: ticked chooses the tick icon and the primary text colour, working shows a
     * spinner while the row is not yet ticked, subentry indents the row, and tag is the key that
     * EduroamSetup.findItem is called with.
     */
    static class StatusItem {
        boolean ticked;
        boolean working;
        String text;
        String subtext;
        String tag;
        boolean subentry;

        /**
         * Leaves working false and tag null; callers that need a lookup set tag afterwards.
         */
        StatusItem(boolean ticked, String text, String subtext, boolean subentry) {
            this.ticked = ticked;
            this.text = text;
            this.subtext = subtext;
            this.subentry = subentry;
        }

        @Override
        public String toString() {
            // Lists every field, for log output.
            return "ticked: " + ticked + "; working: " + working + "; text: " + text + "; subtext: " + subtext + "; subentry: " + subentry + "; _tag: " + tag;
        }
    }

    /**
     * Prepare Linear layout parameter for the status ticks
     *
     * @return LinearLayout.LayoutParams
     */
    private LinearLayout.LayoutParams createParams(boolean gap) {
        // Full-width rows with a 10 px bottom gap; a subentry is indented 50 px from the left.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(gap ? 50 : 0, 0, 0, 10);

        return p;
    }

    /**
     * Add a new Status Item row to the main layout
     *
     * @param item
     * the status we're dealing with
     */
    private void addRow(StatusItem item) {
        // Only appends, so callers clear R.id.main first to avoid duplicate rows.
        LinearLayout main = findViewById(R.id.main);
        main.addView(buildRow(item));
    }

    /**
     * Build a new Status Item row to the main layout
     *
     * @param item
     * the status we're dealing with
     * @return
     * A view containing a tick image followed by the status text
     */
    private View buildRow(StatusItem item) {
        // start with a new LinearLayout for the whole row
        LinearLayout itemrow = new LinearLayout(this);
        itemrow.setOrientation(LinearLayout.HORIZONTAL);

        // start with the tick for the status
        ImageView tick = new ImageView(this);
        // The tick is always added and only hidden with INVISIBLE, so it keeps its width and
        // unticked texts line up with ticked ones.
        tick.setImageResource(R.drawable.ic_tick);
        if (!item.ticked) {
            tick.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layParam.setMargins(0, 0, 20, 0);
        itemrow.addView(tick, layParam);

        // while still working show a progress-bar instead of the tick
        if (!item.ticked && item.working) {
            // The tick drawable is loaded only for its intrinsic size, so the spinner takes the
            // same space as a tick and rows keep the same height.
            Drawable d = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_tick);
            ProgressBar progress = new ProgressBar(this);
            progress.setIndeterminate(true);
            Drawable drawable = progress.getIndeterminateDrawable();
            // Tints the spinner with colorPrimary so it matches the ticked text colour.
            drawable.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.MULTIPLY);
            layParam = new LinearLayout.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight());
            layParam.setMargins(0, 0, 20, 0);
            itemrow.addView(progress, layParam);
            // GONE instead of INVISIBLE removes the tick's space, so the spinner replaces the tick
            // rather than sitting beside an empty slot.
            tick.setVisibility(View.GONE);
        }

        // vertical aligned status-text and sub-status
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        TextView text = new TextView(this);
        text.setText(item.text);
        // Ticked rows use the primary colour; every unticked row, working or not, is red.
        text.setTextColor(item.ticked ? ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null) : Color.RED);
        textColumn.addView(text);

        TextView subtext = new TextView(this);
        subtext.setText(item.subtext);
        textColumn.addView(subtext);

        ImageView seperator = new ImageView(this);
        // 2 px high grey line drawn under the sub-status text as the row divider.
        LinearLayout.LayoutParams sep_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        seperator.setBackgroundColor(Color.GRAY);
        textColumn.addView(seperator, sep_params);

        itemrow.addView(textColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Applies the 50 px indent when the row is a subentry.
        itemrow.setLayoutParams(createParams(item.subentry));

        return itemrow;
    }

    /**
     * reevaluates the current device state (either periodically or on onResume)
     */
    private void refresh() {
        // If currently configuring then just complete the list
        if (configuring) {
            // While configuring, the install items are reloaded once and then only redrawn. The
            // previous poll timer is cancelled first, so at most one redraw timer runs after
            // repeated refresh calls.
            EduroamSetup.loadInstallItems(this);
            if (pollTimer != null) pollTimer.cancel();
            pollTimer = new Timer(true);
            // First redraw after 1 s, then every 2 s; the timer is a daemon thread, so the redraw
            // itself is posted to the UI thread.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showItems();

                            // if we have all the ticks then we are done
                            if (EduroamSetup.installItems.size() >= EduroamSetup.installTags.length) {
                                pollTimer.cancel();
                            }
                        }
                    });
                }
            }, 1000, 2000);

        } else {
            // Re-get the status for the device
            loadItems();

            // and redraw the button-list
            rebuildButtons();
        }
    }

    private void loadItems() {
        // The SSID is passed with its quotes, the form in which Android Wi-Fi configurations store
        // SSIDs.
        items = EduroamSetup.checkEnvironment(this, "\"eduroam\"");

        // The internet check runs on its own thread while the lock-screen and version rows are
        // built here; the join below waits for it before returning.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasInternet = EduroamSetup.hasInternet(MainActivity.this);
                StatusItem internet = new StatusItem(hasInternet, (hasInternet ? "Mit Internet verbunden" : "Kein Internetzugang"), "Verbindung", false);
                // Tagged with environmentTags[1], the key runFlow looks up for the internet
                // condition.
                internet.tag = EduroamSetup.environmentTags[1];
                // Index 0 puts the internet row at the top regardless of the rows that
                // checkEnvironment returned.
                items.add(0, internet);    // insert at first position
            }
        });
        t.start();

        KeyguardManager keyManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardSecure is true only when a PIN, pattern or password protects the device, not
        // for a plain swipe lock.
        boolean isKeySet = keyManager.isKeyguardSecure();
        StatusItem devEnvironment = new StatusItem(isKeySet, (isKeySet ? "Sperrbildschirm gesetzt" : "PIN- oder Passwortsperre erforderlich"), "", false);
        // Tagged with environmentTags[2], the key runFlow checks before asking for a lock screen.
        devEnvironment.tag = EduroamSetup.environmentTags[2];
        items.add(devEnvironment);

        // The version row is always ticked, so it never keeps the list from being fully ticked.
        items.add(new StatusItem(true, "1.3.1", getString(R.string.tickline_category_app_version), false));

        try {
            // Waiting here guarantees the internet row exists before rebuildButtons iterates the
            // list; on interruption the error is only logged and the row may be missing.
            t.join();
        } catch (InterruptedException e) {
            Log.e("MainActivity", "recomputeLayout", e);
        }
    }

    private void rebuildButtons() {
        LinearLayout main = findViewById(R.id.main);
        // Clears the install view, including the 20 px top padding that showItems sets.
        main.removeAllViews();
        main.setPadding(0, 0, 0, 0);

        // Add the button to start the install
        final boolean isEnvValid = EduroamSetup.isEnvironmentValid(items, getApplicationContext());

        // every item has to be present and ticked
        boolean isFullyTicked = true;
        for (StatusItem i : items) {
            // True only if every entry is non-null and ticked; an empty list counts as fully
            // ticked.
            isFullyTicked &= (i != null && i.ticked);
        }
        Button btn = new Button(this);
        // Invalid environment gives "Fehler lösen". A valid one gives "Konfiguration starten", and
        // "Konfiguration erneut starten" when every row is ticked.
        btn.setText(isEnvValid ? ("Konfiguration " + (isFullyTicked ? "erneut " : "") + "starten") : "Fehler lösen");
        btn.setTextSize(18);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both labels lead to the same handler; runFlow chooses between fixing the
                // environment and configuring.
                btn_start_click();
            }
        });
        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layParam.setMargins(0, 0, 0, 20);
        main.addView(btn, layParam);

        ImageView seperator = new ImageView(this);
        LinearLayout.LayoutParams sep_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        sep_params.setMargins(10, 10, 10, 10);
        seperator.setBackgroundColor(Color.GRAY);
        main.addView(seperator, sep_params);

        // Status rows come after the button and the separator, in the order of items.
        for (StatusItem item : items) {
            addRow(item);
        }
    }

    /**
     * Displays all the text-information for the install-process
     */
    private void showItems() {
        LinearLayout main = findViewById(R.id.main);
        main.removeAllViews();
        main.setPadding(0, 20, 0, 0);

        // Rows follow the order of installTags, not the order of installItems; a tag with no
        // loaded item is simply not drawn.
        for (String tag : EduroamSetup.installTags) {
            StatusItem item = EduroamSetup.findItem(EduroamSetup.installItems, tag);
            if (item != null) addRow(item);
        }

        // add button for ending
        if (finished) {
            Button btn = new Button(this);
            btn.setText("Verlassen");
            btn.setTextSize(18);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_restart();
                }
            });
            LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layParam.setMargins(0, 20, 0, 0);
            main.addView(btn, layParam);
        }
    }

    /**
     * Leave the install view and show the device status again
     */
    private void btn_restart() {
        // Leaving configuring first makes refresh rebuild the environment view instead of
        // restarting the install poll.
        configuring = false;
        refresh();
    }

    private void btn_start_click() {
        // Clears the earlier reuse answer and device name, so a new start asks both questions
        // again when they apply.
        loginChoice = 0;
        EduroamSetup.deviceName = "";
        runFlow();
    }

    /**
     * Each call recomputes the environment validity and install state and stops at the first step
     * that needs the user or more time, showing a dialog or scheduling a retry; the dialog
     * handlers, the delayed retry and onActivityResult call it again to continue.
     */
    private void runFlow() {
        // Uses the items from the last loadItems, so a change made in system settings only counts
        // after the next refresh.
        boolean isEnvValid = EduroamSetup.isEnvironmentValid(items, getApplicationContext());

        if (!isEnvValid) {
            // let the setup resolve a failed first check itself
            if ((EduroamSetup.findItem(items, EduroamSetup.environmentTags[0]) == null || !EduroamSetup.findItem(items, EduroamSetup.environmentTags[0]).ticked)) {
                // The setup tries to repair the first condition itself, and refresh reloads the
                // rows to show the outcome.
                EduroamSetup.fixEnvironment(this);
                refresh();
            }
            // no lockscreen, no install
            else if (EduroamSetup.findItem(items, EduroamSetup.environmentTags[2]) == null || !EduroamSetup.findItem(items, EduroamSetup.environmentTags[2]).ticked) {
                // Not cancelable, so the user has to confirm; OK opens the security settings, and
                // onResume re-runs the checks on return.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Sperrbildschirm");
                alertDialog.setMessage("Bitte setze dir einen PIN- oder Passwort-Sperrbildschirm.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss will be performed
                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                });
                alertDialog.show();
            }
            else {
                // no internet access tick
                if ((EduroamSetup.findItem(items, EduroamSetup.environmentTags[1]) == null || !EduroamSetup.findItem(items, EduroamSetup.environmentTags[1]).ticked)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle("Internetzugriff");
                    String[] accesspoints = getResources().getStringArray(R.array.useable_wlans);
                    // The plural form is chosen by the number of configured WLAN names, which are
                    // joined with commas into the message.
                    alertDialog.setMessage(getResources().getQuantityString(R.plurals.connect_to_internet_message, accesspoints.length, TextUtils.join(", ", accesspoints)));
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the dialog rechecks the environment, so the button and
                            // rows update after the user connects.
                            refresh();
                        }
                    });
                    alertDialog.show();
                }

                // check whether the WIFI configuration is writable
                StatusItem _tickWifi = EduroamSetup.findItem(items, getString(R.string.tick_tag_wifi_writable));
                // A missing Wi-Fi-writable row does not trigger this dialog, and it can appear
                // together with the internet dialog in the same call.
                if (_tickWifi != null && !_tickWifi.ticked) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(R.string.dlg_wifi_fix_title);
                    alertDialog.setMessage(getString(R.string.dlg_wifi_fix_message));
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss will be performed
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    });
                    alertDialog.show();
                }
            }

        } else {
            finished = false;
            configuring = true;
            // installItems is loaded on demand; the "Nein" answer sets it to null so that the next
            // call reloads it.
            if (EduroamSetup.installItems == null) EduroamSetup.loadInstallItems(this);

            // a configuration may already have been loaded
            final StatusItem cfgItem = EduroamSetup.findItem(EduroamSetup.installItems, EduroamSetup.installTags[1]);
            boolean gotconf = (cfgItem != null && cfgItem.ticked);

            // The reuse question is asked only while loginChoice is 0. "Ja" sets 1 and continues.
            // "Nein" sets -1, resets the configuration and reloads before continuing.
            if (gotconf && loginChoice == 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Neue Konfiguration anfordern?");
                alertDialog.setMessage("Es wurde bereits eine Konfiguration geladen, soll diese verwendet werden?");
                alertDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loginChoice = 1;
                        runFlow();
                    }
                });
                alertDialog.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loginChoice = -1;
                        EduroamSetup.resetConfiguration(MainActivity.this);
                        EduroamSetup.installItems = null;
                        runFlow();
                    }
                });
                alertDialog.show();
                // Returns so that nothing else runs until the user answers; the answer re-enters
                // runFlow.
                return;
            } else if (loginChoice == 0) {
                // With no configuration to reuse, nothing needs asking, so the flow proceeds as if
                // reuse were confirmed.
                loginChoice = 1;
            }

            // ask for a device name before login
            if (EduroamSetup.deviceName.equals("") && (!gotconf || loginChoice < 0) ) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Gerätename");
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                final TextView text = new TextView(this);
                text.setText("Bitte gib einen Namen für dieses Gerät an!\nDer Name kann später verwendet werden um das gerätespezifische Passwort im IdM-Portal zu verwalten.");
                LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layParam.setMargins(10, 0, 10, 0);
                layout.addView(text, layParam);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                if (EduroamSetup.deviceName.equals("")) {
                    // use device as default
                    input.setText(Build.MANUFACTURER + " - " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")");
                } else {
                    input.setText(EduroamSetup.deviceName);
                }
                layout.addView(input, layParam);
                alertDialog.setView(layout);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EduroamSetup.deviceName = input.getText().toString();
                        runFlow();
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
                // Focuses the text field right after the dialog shows so the proposed name can be
                // edited at once.
                input.requestFocus();
                return;
            }

            // wait a short period of time until the login status is available, looking again
            // from the main looper instead of blocking it
            StatusItem acctItem = EduroamSetup.findItem(EduroamSetup.installItems, EduroamSetup.installTags[0]);
            // installTags[0] is the login row. Retrying every 100 ms through the main looper
            // instead of sleeping keeps the UI responsive. The post-increment allows 100 retries,
            // about 10 s, and skips them once the activity is finishing.
            if (acctItem == null && loginWait++ < 100) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) runFlow();
                    }
                }, 100);
                return;
            }
            // Resets the retry budget so the next runFlow call waits the full 10 s again.
            loginWait = 0;

            // After the budget runs out, OK on the error dialog leaves the install view and shows
            // the environment again.
            if (acctItem == null) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Loginfehler");
                alertDialog.setMessage("Konnte nicht feststellen ob Benutzer eingeloggt ist, bitte später erneut versuchen.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        configuring = false;
                        refresh();
                    }
                });
                alertDialog.show();
                return;
            }

            // Installation starts only when both the login and configuration rows are ticked;
            // otherwise the user logs in through LoginActivity, whose result continues in
            // onActivityResult.
            if (acctItem.ticked && cfgItem != null && cfgItem.ticked) {
                // poll the install status and install as soon as it is ticked
                installTimer = new Timer(true);
                installTimer.schedule(new TimerTask() {
                    public void run() {
                        EduroamSetup.loadInstallItems(MainActivity.this);
                        StatusItem adminItem = null;
                        int wait = 0;
                        while (adminItem == null && wait++ < 100) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e("MainActivity", "timer_install", e);
                            }
                            adminItem = EduroamSetup.findItem(EduroamSetup.installItems, EduroamSetup.installTags[2]);
                        }

                        if (adminItem != null) {
                            if (adminItem.ticked) {
                                // The install runs on the timer thread; only the row redraw is
                                // posted to the UI thread.
                                boolean succes = EduroamSetup.install(MainActivity.this);
                                StatusItem runItem = EduroamSetup.findItem(EduroamSetup.installItems, EduroamSetup.installTags[3]);
                                if (runItem != null) {
                                    runItem.ticked = succes;
                                    // installTags[3] is the result row; its tick and text record
                                    // whether install returned true.
                                    runItem.text = succes ? "Installation abgeschlossen!" : "Fehlgeschlagen, löschen Sie ggf. bestehende eduroam Konfiguration!";
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finished = true;
                                        showItems();
                                    }
                                });

                                // runConnectionCheck posts its own dialog to the UI thread, so
                                // calling it from the timer thread is allowed.
                                if (succes) runConnectionCheck();
                                installTimer.cancel();

                            } else if (!adminItem.working) {
                                StatusItem runItem = EduroamSetup.findItem(EduroamSetup.installItems, EduroamSetup.installTags[3]);
                                if (runItem != null) {
                                    runItem.text = "Nicht ausführbar!";
                                }
                                EduroamSetup.resetConfiguration(MainActivity.this);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        finished = true;
                                        showItems();
                                    }
                                });
                                installTimer.cancel();
                            }
                        }
                    }
                }, 100, 5000);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * After the installation of a profile  check if the connection is really achievable
     */
    private void runConnectionCheck() {
        // The connection test is offered only below Android 9; on newer versions the method does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // set connection hint
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setTitle("Verbindungsprüfung");
                    LinearLayout layout = new LinearLayout(MainActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    final TextView text = new TextView(MainActivity.this);
                    text.setText("Soll jetzt zu \"eduroam\" verbunden werden?\n" +
                            "Dafür müssen Sie in Reichweite des WLANs sein (in Uninähe).\n" +
                            "Die Verbindungsprüfung verläuft im Hintergrund und kann bis zu einer Minute dauern.");
                    LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layParam.setMargins(10, 0, 10, 0);
                    layout.addView(text, layParam);
                    alertDialog.setView(layout);
                    // Result dialog built up front and shown later by the receiver, the timeout or
                    // the enableNetwork failure branch, each with its own message.
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                    dialog.setTitle("Verbindungstest");
                    dialog.setCancelable(false);
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });

                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface actDialog, int which) {
                            actDialog.cancel();
                            // connect now to eduroam
                            WifiManager wfm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // With attemptConnect true, enableNetwork also disables the other
                            // configured networks, so the device switches to the installed
                            // profile.
                            boolean result = wfm.enableNetwork(EduroamSetup.networkId, true);
                            Log.d("postInstallCheck", "enableNetwork: " + result);
                            if (result) {

                                // we connect to eduroam, this may take a while, show new activity informing the user
                                ConnectionTestActivity.timer = new Timer(true);
                                ConnectionTestActivity.receiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
                                        // A broadcast only counts when an active network is
                                        // connected; otherwise the failure message is set.
                                        if (netInfo != null && netInfo.isConnected()) {
                                            // check which network it is and inform the user accordingly
                                            WifiManager wfm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                            WifiInfo connectionInfo = wfm.getConnectionInfo();
                                            String ssid;
                                            // Up to Android 7.1 the SSID is read from WifiInfo,
                                            // later from the network's extra info; both forms are
                                            // compared with the quoted name.
                                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                                                ssid = connectionInfo.getSSID();
                                            } else {
                                                ssid = netInfo.getExtraInfo();
                                            }
                                            Log.d("postInstallCheck", "connected to Wifi: " + ssid);
                                            if ("\"eduroam\"".equals(ssid)) {
                                                connectionTestActivity.get().btn_cancel_Click(null);
                                                // The internet probe runs on a separate thread and
                                                // is joined at once; the message then reads
                                                // EduroamSetup.internetAvailable, which hasInternet
                                                // is expected to have set.
                                                Thread t = new Thread(new Runnable() {
                                                    public void run() {
                                                        Log.d("postInstallCheck", "hasInternet: " + EduroamSetup.hasInternet(getApplicationContext()));
                                                    }
                                                });
                                                t.start();
                                                try {
                                                    t.join();
                                                } catch (InterruptedException e) {
                                                    Log.e("postInstallCheck", "hasInternet join", e);
                                                }
                                                dialog.setMessage(EduroamSetup.internetAvailable ? "Verbindung erfolgreich hergestellt!" : "Kein Internetzugriff.\nProbieren Sie es später erneut.");
                                                dialog.show();
                                            } else {
                                                dialog.setMessage("Konnte eduroam nicht finden.\nProbieren Sie es später erneut.");
                                            }
                                        } else {
                                            dialog.setMessage("Konnte keine Verbindung herstellen.\nProbieren Sie es später erneut.");
                                        }
                                    }
                                };
                                // Fires once after 30 s: closes the test screen and reports that
                                // eduroam was not found.
                                ConnectionTestActivity.timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                connectionTestActivity.get().btn_cancel_Click(null);
                                                dialog.setMessage("Konnte kein \"eduroam\" finden.\n" +
                                                        "Sie müssen sich in Reichweite des WLAN-Zugangs (in Uninähe) befinden.\n" +
                                                        "Versuchen Sie es später erneut.");
                                                dialog.show();
                                            }
                                        });
                                    }
                                }, 30 * 1000);
                                startActivity(new Intent(MainActivity.this, ConnectionTestActivity.class));

                                // Returning to the environment view here lets the status list
                                // refresh while the connection attempt continues in the
                                // background.
                                configuring = false;
                                refresh();

                            } else {
                                dialog.setMessage("Konnte keine Verbindung herstellen.\nProbieren Sie es später erneut.");
                                dialog.show();
                            }
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == MainActivity.requestCode) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // A successful login marks both the login row and the configuration row as ticked,
                // so the next runFlow call finds the conditions for starting the install timer.
                StatusItem _login_status = EduroamSetup.findItem(EduroamSetup.installItems, EduroamSetup.installTags[0]);
                if (_login_status != null) {
                    _login_status.text = "Angemeldet als " + EduroamSetup.userName;
                    _login_status.ticked = true;
                }
                StatusItem _cfg_status = EduroamSetup.findItem(EduroamSetup.installItems, EduroamSetup.installTags[1]);
                if (_cfg_status != null) {
                    _cfg_status.text = "Konfiguration erhalten";
                    _cfg_status.ticked = true;
                }
                showItems();
                // runFlow is called again with loginChoice already non-zero, so the reuse question
                // is skipped.
                runFlow();
            } else {
                // Any result other than RESULT_OK, including the user backing out, is treated as a
                // failed login and leaves the install view.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Loginfehler");
                alertDialog.setMessage("Falls Sie den Login nicht abgebrochen haben, versuchen sie es bitte erneut, es scheint ein Fehler aufgetreten zu sein.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });

                alertDialog.show();
                configuring = false;
                refresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Shows the launcher icon as the action bar logo.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);

        // a configuration opened with this app is imported from a file or downloaded
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only ACTION_VIEW intents carry a configuration; a normal launch skips the import
        // entirely.
        boolean isView = Intent.ACTION_VIEW.equals(action);
        try {
            if (isView) {
                String type = intent.getData().toString();
                // file: URIs are read synchronously through the content resolver; any other scheme
                // is downloaded by EduroamSetup with a GET request and imported in the response
                // listener.
                if (type.startsWith("file:")) {

                    // try-with-resources closes both the reader and the stream, also when
                    // importConfiguration throws.
                    try (InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                         BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {
                        StringBuilder total = new StringBuilder();
                        // Every line, including the last, is appended with a trailing newline.
                        for (String line; (line = r.readLine()) != null; ) {
                            total.append(line).append('\n');
                        }
                        EduroamSetup.importConfiguration(this, total.toString());
                    }

                } else {
                    // we load the file in background to avoid to stall the activity
                    EduroamSetup.downloadConfiguration(this, intent.getDataString(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            EduroamSetup.importConfiguration(MainActivity.this, response);
                        }
                    }, Request.Method.GET);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Konnte Datei nicht lesen oder ungültiges Format!", Toast.LENGTH_LONG).show();
            Log.e("ACTION_VIEW - handler", "Something went wrong!", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and after returning from the settings screens, LoginActivity or
        // ConnectionTestActivity, so the rows reflect what the user changed.
        refresh();
    }
}
