/*
 * Lists the devices the user has configured in a vertical RecyclerView. The screen creates no
 * adapter of its own; it takes the one held in the static field ExistingConfiguration.adapter.
 */
package com.meldenex.tucwlan.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldenex.tucwlan.R;

public class AllConfiguration extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_configurations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.msg_your_configured_devices));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // Fixed size tells RecyclerView that item changes never resize the list view itself, so it
        // can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The list shows whatever this shared adapter holds, so changes made to it through
        // ExistingConfiguration appear here as well.
        recyclerView.setAdapter(ExistingConfiguration.adapter);
    }
}
