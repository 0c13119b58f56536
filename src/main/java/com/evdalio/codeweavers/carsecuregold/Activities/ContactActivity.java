/*
 * Shows the contact screen: it inflates the layout and installs a toolbar titled "Contact Us" as
 * the action bar.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.evdalio.codeweavers.carsecuregold.R;

/**
 * Contact details, shown from the layout.
 */
public class ContactActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Contact Us");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only because setSupportActionBar ran on the line before.
        // The up arrow takes the user back to the caller.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
