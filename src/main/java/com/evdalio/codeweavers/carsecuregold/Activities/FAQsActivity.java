/*
 * Shows the FAQ screen: it inflates the layout and sets a toolbar titled "FAQs" as the action bar.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.evdalio.codeweavers.carsecuregold.R;

/**
 * Frequently asked questions, shown from the layout.
 */
public class FAQsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("FAQs");
        setSupportActionBar(toolbar);
        // Valid only after setSupportActionBar above. Up returns to the screen that opened this
        // one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
