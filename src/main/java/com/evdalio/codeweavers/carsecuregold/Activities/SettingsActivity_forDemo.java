/*
 * Empty activity with no layout or behavior beyond what AppCompatActivity provides.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.support.v7.app.AppCompatActivity;

public class SettingsActivity_forDemo extends AppCompatActivity {
}
