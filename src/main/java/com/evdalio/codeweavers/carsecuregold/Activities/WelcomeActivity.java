/*
 * Shows the welcome screen and marks the first launch as finished in AppPreferences during
 * onCreate, before the user does anything. The continue button opens MainActivity and finishes
 * this screen, so Back does not bring it back.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evdalio.codeweavers.carsecuregold.AppPreferences;
import com.evdalio.codeweavers.carsecuregold.R;

/**
 * First-launch screen after the first unit is added; marks the first launch done.
 */
public class WelcomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Welcome");
        setSupportActionBar(toolbar);
        // Written at creation, so leaving without pressing continue still counts as done. After
        // this, AddUnitTest expects a second added unit to return straight to MainActivity.
        new AppPreferences(this).setFirstTimeLaunch(false);
        findViewById(R.id.welcome_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                // Finishing removes the welcome screen from the back stack under MainActivity.
                finish();
            }
        });
    }
}
