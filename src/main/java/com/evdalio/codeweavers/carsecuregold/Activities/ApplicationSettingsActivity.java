/*
 * Builds the settings screen with a toolbar that has an up arrow, and gives one card a click
 * handler that leads into the pattern-change flow. The handler first raises the shared
 * StaticVariables.openPatternLock flag and only then starts PatternLockUseActivity, so the flag is
 * already set when that screen is created.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evdalio.codeweavers.carsecuregold.R;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;

/**
 * Application settings. The pattern lock is changed only after the current pattern is drawn on the
 * lock screen, which then opens PatternLockSetActivity.
 */
public class ApplicationSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Application Settings");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.pattern_lock_settings_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must stay before startActivity. The flag is global and nothing here lowers it
                // again, so whatever reads it owns clearing it.
                StaticVariables.openPatternLock = true;
                startActivity(new Intent(ApplicationSettingsActivity.this, PatternLockUseActivity.class));
            }
        });
    }
}
