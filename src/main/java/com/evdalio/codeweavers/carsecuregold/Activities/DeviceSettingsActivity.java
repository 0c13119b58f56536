/*
 * Shows the device settings screen with its own toolbar as the action bar. DrawersMenuTest reaches
 * it only after the master key is accepted.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.evdalio.codeweavers.carsecuregold.R;

/**
 * Settings of the connected unit, opened after the master key is given.
 */
public class DeviceSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Device Settings");
        setSupportActionBar(toolbar);
        // This depends on setSupportActionBar having run first; without it, getSupportActionBar
        // would return null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
