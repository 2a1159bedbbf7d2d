/*
 * Lists the devices from the server's answer and lets each one be reset. onCreate puts a fresh
 * adapter into the static field, then sends a GET to the API URL through Helper's shared queue. A
 * JSON array in the answer replaces the adapter's data. Each row shows a device's name and date.
 * Its reset button starts InstallingConfiguration with the device's name, primary key and reset
 * URI, marked as not a new configuration.
 */
package com.meldenex.tucwlan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldenex.tucwlan.R;
import com.meldenex.tucwlan.utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's configured devices, read with the session of an earlier login; a device's reset
 * installs a new configuration for it.
 */
public class ExistingConfiguration extends AppCompatActivity {
    private final String TAG = ExistingConfiguration.class.getSimpleName();

    /**
     * Shared with AllConfiguration.
     */
    public static DeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_configurations);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // onCreate always makes a new adapter, so the static field points at the list of the
        // latest instance; until an answer arrives it reports zero items.
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);

        // Volley delivers the answer on the main thread, so the listener may change the adapter
        // directly.
        Helper.buildHTTPRequest(Helper.API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    adapter.setDevices(new JSONArray(response));
                } catch (JSONException e) {
                    // not logged in: the server answered its login page
                    Log.d(TAG, "no device list", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "getDevices", error);
            }
        }, Request.Method.GET, false, null);
    }

    public static class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {
        /**
         * Starts empty, so getItemCount is 0 before any answer and after one that was not JSON.
         */
        private JSONArray devices = new JSONArray();

        void setDevices(JSONArray devices) {
            this.devices = devices;
            notifyDataSetChanged();
        }

        static class DeviceHolder extends RecyclerView.ViewHolder {
            DeviceHolder(View view) {
                super(view);
            }
        }

        @NonNull
        @Override
        public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DeviceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
            // Declared final so the click listener can capture it; optString and optInt give an
            // empty string and 0 when a key is missing, so a device without a name shows a blank
            // row.
            final JSONObject device = devices.optJSONObject(position);
            ((TextView) holder.itemView.findViewById(R.id.item_name)).setText(device.optString("name"));
            ((TextView) holder.itemView.findViewById(R.id.item_date)).setText(device.optString("date"));
            holder.itemView.findViewById(R.id.item_reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, InstallingConfiguration.class);
                    // false marks a reset of an existing device rather than a new configuration;
                    // the list test checks this flag with the primary key and reset URI.
                    intent.putExtra("NEW_CONFIGURATION", false);
                    intent.putExtra("DEVICE_NAME", device.optString("name"));
                    intent.putExtra("PRIMARY_KEY", device.optInt("primaryKey"));
                    intent.putExtra("RESET_URI", device.optString("resetUri"));
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return devices.length();
        }
    }
}
