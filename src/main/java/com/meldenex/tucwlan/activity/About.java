/*
 * Shows the app version by loading the splash-screen layout, making its version row visible and
 * filling it with a fixed version string.
 */
package com.meldenex.tucwlan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.meldenex.tucwlan.R;

public class About extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // display version number of the app
        LinearLayout version_layout = findViewById(R.id.version_layout);
        version_layout.setVisibility(View.VISIBLE);
        AppCompatTextView version_view = findViewById(R.id.version_no);
        // The version is a literal rather than being read from package info, so it changes only
        // when this line is edited.
        version_view.setText("2.0.0");
    }
}
