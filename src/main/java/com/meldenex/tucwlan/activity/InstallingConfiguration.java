/*
 * Fetches a wifi configuration from a server, installs it on the device, then polls a status URL
 * until deployment ends, showing each stage on one screen. onCreate sends a POST: to
 * Helper.API_URL with the device name for a new configuration, or to the intent's reset URI with
 * the primary key otherwise. A reply that is not JSON sends the user to LoginActivity. A JSON
 * reply passes through WifiConfig.build, WifiConfig.apply and WifiConfig.getCheckURL before
 * polling starts. Polling ticks run on mHandler, and deploymentEnded plus stopLongPollingCheck end
 * them. A receiver registered between onResume and onPause restarts polling when the network
 * changes.
 */
package com.meldenex.tucwlan.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldenex.tucwlan.R;
import com.meldenex.tucwlan.fragments.FeedbackBottomSheet;
import com.meldenex.tucwlan.utils.Helper;
import com.meldenex.tucwlan.utils.WifiConfig;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.belvono.wlan.LoginActivity;

import java.text.DateFormat;
import java.util.Date;

public class InstallingConfiguration extends AppCompatActivity {
    private final String TAG = InstallingConfiguration.class.getSimpleName();

    /**
     * Defaults to true when the intent lacks the extra. It selects the request URL and parameter
     * and is forwarded to LoginActivity.
     */
    private boolean isNewConfiguration;
    private TextView titleView, subtitleView, caption_view, datetime_view;
    private Button button_1, button_2;
    private LottieAnimationView animationView;
    /**
     * Null until a successful poll; it must be set before updateUI(SUCCESS), which formats it.
     */
    private Date installed_date;
    private String inputDeviceName;

    private boolean isFeedbackFragmentOpen = false;

    /**
     * Stays null until a configuration has been applied. While it is null, updateLayout never
     * restarts polling, and a polling tick ends the deployment with an error.
     */
    private String checkURL = null;
    // Set once the deployment has a result (success, failure or no status to check); polling and
    // network changes then leave it on the screen.
    private boolean deploymentEnded = false;
    /**
     * Screen states passed to updateUI, which compares each one with ==. Negative values are
     * non-final (no internet, loading), 0 is success and positive values are failures; they are
     * unrelated to the server's ready state.
     */
    private final int STATUS_CONFIGURATION_NO_INTERNET = -2;
    private final int STATUS_CONFIGURATION_LOADING = -1;
    private final int STATUS_CONFIGURATION_SUCCESS = 0;
    private final int STATUS_CONFIGURATION_ERROR_FAILED_TO_APPLY = 1;
    private final int STATUS_CONFIGURATION_ERROR_FAILED_TO_BUILD = 2;
    private final int STATUS_CONFIGURATION_ERROR_DEPLOYMENT = 3;
    private final int STATUS_CONFIGURATION_ERROR_SESSION_EXPIRE = 4;
    /**
     * Created anew in each onResume; null until the first resume.
     */
    private NetworkChangeReceiver networkChangeReceiver = null;

    // for long polling check
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between the end of one polling tick and the start of the next.
     */
    private int mInterval = 1000; // 1 second

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initLayout();

        isNewConfiguration = getIntent().getBooleanExtra("NEW_CONFIGURATION", true);
        inputDeviceName = getIntent().getStringExtra("DEVICE_NAME");
        Log.v(TAG, "Is a New Config: " + isNewConfiguration);

        String requestURL;
        String requestParameter;

        if (isNewConfiguration) {
            inputDeviceName = getIntent().getStringExtra("DEVICE_NAME");
            requestURL = Helper.API_URL;
            requestParameter = inputDeviceName;
        } else {
            inputDeviceName = getIntent().getStringExtra("DEVICE_NAME");
            // A missing PRIMARY_KEY extra falls back to -1, so the string "-1" is sent as the
            // parameter.
            String primaryKey = String.valueOf(getIntent().getIntExtra("PRIMARY_KEY", -1));
            requestURL = getIntent().getStringExtra("RESET_URI");
            requestParameter = primaryKey;
        }
        Helper.buildHTTPRequest(requestURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response Received");

                // A body not starting with "{" is not treated as a configuration. The user is sent
                // to LoginActivity with INSTALL_FLAG, the device name and the mode, and this
                // activity closes.
                if (!response.startsWith("{")) {
                    Intent intent = new Intent(InstallingConfiguration.this, LoginActivity.class);
                    intent.putExtra("INSTALL_FLAG", true);
                    intent.putExtra("DEVICE_NAME", inputDeviceName);
                    intent.putExtra("NEW_CONFIGURATION", isNewConfiguration);
                    Log.d(TAG, getResources().getString(R.string.msg_installing_configuration_on_device));
                    startActivity(intent);
                    finish();
                } else {
                    titleView.setText(getResources().getString(R.string.msg_installing_configuration_on_device));

                    Log.d(TAG, "Configuration Received!");
                    Log.d(TAG, "WifiConfig.build");
                    // Build and apply each map their failure to a separate error state. Polling
                    // starts only when both return true.
                    if (WifiConfig.build(response, InstallingConfiguration.this)){
                        Log.d(TAG, "WifiConfig.applyWifiConfig");
                        if (WifiConfig.apply(InstallingConfiguration.this)){
                            // apply wifi configuration
                            Log.d(TAG, "WifiConfig.getCheckURL");

                            // If the response yields no check URL, the first polling tick shows
                            // the deployment error and ends the loop.
                            checkURL = WifiConfig.getCheckURL(response);
                            startLongPollingCheck();

                        } else {
                            // failed apply wifi configuration
                            updateUI(STATUS_CONFIGURATION_ERROR_FAILED_TO_APPLY);
                        }
                    } else {
                        updateUI(STATUS_CONFIGURATION_ERROR_FAILED_TO_BUILD);
                    }
                }
                }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "getConfig", error);
                // Network, server and timeout errors all show the no-internet state; every other
                // error is shown as a failure to apply.
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof TimeoutError) {
                    // network error, can't connect to server, timeout error
                    updateUI(STATUS_CONFIGURATION_NO_INTERNET);

                } else {
                    // any other error
                    updateUI(STATUS_CONFIGURATION_ERROR_FAILED_TO_APPLY);
                }
            }
        }, Request.Method.POST, isNewConfiguration, requestParameter);
    }

    /**
     * Sends one GET to checkURL and reads the ready state from the reply. A value above 0 means
     * success and -1 means failure. Any other value (0 or below -1) changes nothing, so the next
     * tick asks again a second later. Example: ready_state 0 → no branch taken → repeat.
     */
    private void longPollingCheck() {
        Log.d(TAG, "LongPollingCheck()");

        if (checkURL != null) {
            Helper.buildHTTPRequest(checkURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    int ready_state = Helper.getReadyState(response);

                    Log.d(TAG, "Long Polling Response: " + response);
                    if (ready_state > 0) {
                        // Installation Successful (ready state above 0)
                        stopLongPollingCheck();
                        deploymentEnded = true;
                        installed_date = new Date();
                        // Stores the full status reply, the device name and the formatted install
                        // time under these keys.
                        Helper.saveSharedPreferences(InstallingConfiguration.this, "de.belvono.de.wlan.config", response);
                        Helper.saveSharedPreferences(InstallingConfiguration.this, "device_name", inputDeviceName);
                        Helper.saveSharedPreferences(InstallingConfiguration.this, "last_installed_date", DateFormat.getDateTimeInstance().format(installed_date));

                        // installed_date has to be set first, because the success state formats it.
                        updateUI(STATUS_CONFIGURATION_SUCCESS);
                    } else if (ready_state == -1) {
                        // Handle Error from Server Side (Status Code: -1)
                        stopLongPollingCheck();
                        deploymentEnded = true;
                        updateUI(STATUS_CONFIGURATION_ERROR_DEPLOYMENT);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "getInstallStatus - checkURL", error);
                    // deploymentEnded stays false here, so once the network changes, updateLayout
                    // can restart polling from the stored checkURL.
                    stopLongPollingCheck();
                    // The 403 check comes before the type checks, so an expired session is
                    // reported whatever error class Volley used.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                        updateUI(STATUS_CONFIGURATION_ERROR_SESSION_EXPIRE);
                    } else if (error instanceof NetworkError || error instanceof ServerError || error instanceof TimeoutError) {
                        // network error, can't connect to server, timeout error
                        updateUI(STATUS_CONFIGURATION_NO_INTERNET);
                    } else {
                        updateUI(STATUS_CONFIGURATION_ERROR_DEPLOYMENT);
                    }
                }
            }, Request.Method.GET, false, null);
        } else {
            // show errors, invalid install status response
            deploymentEnded = true;
            // A null checkURL is final: the deployment error stays and polling is not re-posted.
            updateUI(STATUS_CONFIGURATION_ERROR_DEPLOYMENT);
        }
    }

    /**
     * Sets the initial "logging in" screen with a looping animation and hidden buttons. It must
     * run after setContentView and before any updateUI, since updateUI uses these fields.
     */
    private void initLayout() {
        // have activity_main.xml present while loading
        animationView = findViewById(R.id.animation_view);
        titleView = findViewById(R.id.title_view);
        subtitleView = findViewById(R.id.subtitle_view);
        caption_view = findViewById(R.id.caption_view);
        datetime_view = findViewById(R.id.datetime_view);
        button_1 = findViewById(R.id.button_1);
        button_2 = findViewById(R.id.button_2);

        titleView.setText(getResources().getString(R.string.msg_logging_in));
        caption_view.setVisibility(View.VISIBLE);
        caption_view.setText(getResources().getString(R.string.msg_installing_subtitle));
        animationView.setAnimation("loading_animation.json");
        animationView.playAnimation();
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        button_1.setVisibility(View.GONE);
        button_2.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
        datetime_view.setVisibility(View.GONE);
    }

    /**
     * Exactly one branch matches a given state, and it changes only the views it names; all other
     * views keep what earlier states set. Example: NO_INTERNET then LOADING changes the title and
     * animation, but the caption still shows the no-internet text.
     */
    private void updateUI(final int state) {
        if (state == STATUS_CONFIGURATION_SUCCESS) {
            // A static drawable replaces the running Lottie animation.
            animationView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_check_circle));
            titleView.setText(getResources().getString(R.string.eduroam_configured));
            caption_view.setText(getResources().getText(R.string.installed_device_configuration));
            subtitleView.setText(getResources().getString(R.string.device_name, inputDeviceName));
            datetime_view.setText(getResources().getString(R.string.msg_installed_on, DateFormat.getDateTimeInstance().format(installed_date)));
            button_2.setText(getResources().getString(R.string.exit));

            animationView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            caption_view.setVisibility(View.VISIBLE);
            datetime_view.setVisibility(View.INVISIBLE);
            button_2.setVisibility(View.VISIBLE);
            button_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes this activity together with the activities below it in the same task.
                    ActivityCompat.finishAffinity(InstallingConfiguration.this);
                }
            });

            // Runs only on Android 10 exactly, not on later versions.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // The flag is stored as a string; any value other than "true" (case ignored)
                // parses to false.
                Boolean isApproved = Boolean.valueOf(Helper.readSharedPreferences(this, "network_suggestion_approved", "false"));

                // show the feedback sheet once, unless the network suggestion was approved
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag keeps the sheet from opening twice if the success state is
                        // shown again within the session.
                        if (!isFeedbackFragmentOpen && !isApproved) {
                            FeedbackBottomSheet bottomSheet = new FeedbackBottomSheet();
                            bottomSheet.show(getSupportFragmentManager(), "dialog");
                            bottomSheet.setCancelable(false);
                            isFeedbackFragmentOpen = true;
                        }
                    }
                }, 500);
            }
        }
        if (state == STATUS_CONFIGURATION_ERROR_FAILED_TO_APPLY) {
            // Failed to Apply Configuration
            titleView.setText(getResources().getString(R.string.error));
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(getResources().getString(R.string.msg_failed_to_apply_config));
            caption_view.setText(getResources().getString(R.string.installation_failed));
            // Applying and building failures differ only in the subtitle text.
            animationView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_error));
        }
        if (state == STATUS_CONFIGURATION_ERROR_FAILED_TO_BUILD) {
            // Failed to Build Configuration
            titleView.setText(getResources().getString(R.string.error));
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(getResources().getString(R.string.msg_failed_to_build_config));
            caption_view.setText(getResources().getString(R.string.installation_failed));
            animationView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_error));
        }
        if (state == STATUS_CONFIGURATION_LOADING) {
            titleView.setText(getResources().getString(R.string.msg_deploying_configuration_on_device));
            // have loading animation
            animationView.setAnimation("loading_animation.json");
            animationView.playAnimation();
            animationView.setRepeatCount(LottieDrawable.INFINITE);
        }
        if (state == STATUS_CONFIGURATION_ERROR_DEPLOYMENT) {
            // Leaves the caption and subtitle as they were; only the icon and title change.
            animationView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cancel));
            titleView.setText(getResources().getString(R.string.installation_failed));
        }
        if (state == STATUS_CONFIGURATION_ERROR_SESSION_EXPIRE) {
            // show session expire
            Helper.resetCookies();
            Log.d(TAG, "resetCookies()");
            titleView.setText(getResources().getString(R.string.login_error));
            caption_view.setText(getResources().getString(R.string.login_error_subtitle));
            animationView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_error));
        }
        if (state == STATUS_CONFIGURATION_NO_INTERNET) {
            // show no network and retry
            animationView.setAnimation("no_internet.json");
            animationView.playAnimation();
            animationView.setRepeatCount(LottieDrawable.INFINITE);
            titleView.setText(getString(R.string.no_internet_connection));
            caption_view.setText(R.string.caption_no_internet);
        }
    }

    /**
     * The finally block reschedules even if the check throws, so the loop continues until
     * stopLongPollingCheck removes the pending post or the deployment has ended.
     */
    Runnable mLongPollingCheck = new Runnable() {
        @Override
        public void run() {
            try {
                // Each tick first resets the title and animation to loading, which replaces a
                // no-internet screen shown earlier.
                updateUI(STATUS_CONFIGURATION_LOADING);
                longPollingCheck();
            } finally {
                // The GET is not awaited, so the next tick is queued before this tick's reply
                // arrives. A reply slower than mInterval overlaps the next request.
                if (!deploymentEnded) mHandler.postDelayed(mLongPollingCheck, mInterval);
            }
        }
    };

    void stopLongPollingCheck() {
        // Removes only queued ticks; a tick that is already running still finishes its body.
        mHandler.removeCallbacks(mLongPollingCheck);
    }

    void startLongPollingCheck() {
        // A pending tick is dropped, so only one loop runs. The first tick runs at once on the
        // calling thread; later ticks come from mHandler.
        stopLongPollingCheck();
        mLongPollingCheck.run();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued ticks so that no poll runs after the activity is gone.
        stopLongPollingCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the receiver is only active while the screen is
        // in front.
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register the receiver for network change
        IntentFilter intentFilter = new IntentFilter();
        // specify action
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // Both connectivity changes and supplicant connection changes trigger updateLayout.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // A new receiver is created on every resume and unregistered in onPause.
        networkChangeReceiver = new NetworkChangeReceiver();

        Log.d("networkChange_broadcast", "register receiver");
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    /**
     * Called for each network broadcast. If deployment has ended, it does nothing. If there is
     * internet and a check URL, it restarts polling; without internet it shows the no-internet
     * state. With internet but no check URL, it also does nothing.
     */
    private void updateLayout() {
        if (deploymentEnded) {
            return;
        }
        if (Helper.hasInternet(this)) {
            if (checkURL != null) {
                // Restarting drops any queued tick and runs one at once, so a network change polls
                // without waiting for the interval.
                startLongPollingCheck();
            }
        } else {
            // show no network and retry
            updateUI(STATUS_CONFIGURATION_NO_INTERNET);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Broad Cast Receiver for Network Change Event
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                Log.d("networkChange_broadcast", "Get action: " + intent.getAction());
                updateLayout();
            } catch (Exception e) {
                Log.d("networkChange_broadcast", "Error while recompute ticklist", e);
            }
        }
    }
}
