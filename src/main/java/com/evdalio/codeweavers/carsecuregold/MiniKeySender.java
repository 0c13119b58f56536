/*
 * Opens a chooser for a plain-text share message with the default device's name and device code,
 * both read through a new AppPreferences; a default device must already be saved.
 */
package com.evdalio.codeweavers.carsecuregold;

import android.content.Context;
import android.content.Intent;

public class MiniKeySender {
    Context context;

    public MiniKeySender(Context context) {
        this.context = context;
    }
    public void shareMiniKey(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Car Secure MiniKey");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Device Name:     "+new AppPreferences(context).getDefaultDevice().getName()+"\nMini Key    :"+new AppPreferences(context).getDefaultDevice().getDeviceCode());
        context.startActivity(Intent.createChooser(emailIntent, "Select Email Service!"));

    }
}
