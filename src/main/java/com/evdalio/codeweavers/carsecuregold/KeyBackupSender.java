/*
 * Builds a plain-text share intent with the default device's name, the master key from
 * StaticVariables and the device code, then opens a chooser so the user can pick a sending app.
 * The default device is read through a new AppPreferences, so one must already be saved.
 */
package com.evdalio.codeweavers.carsecuregold;

import android.content.Context;
import android.content.Intent;

public class KeyBackupSender {

    Context context;

    public KeyBackupSender(Context context) {
        this.context = context;
    }
    public void sendBackup(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Car Secure Key Backup");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Device Name:     "+new AppPreferences(context).getDefaultDevice().getName()+"\nMaster Key:     "+StaticVariables.masterKey+"\nMini Key:    "+new AppPreferences(context).getDefaultDevice().getDeviceCode());
        context.startActivity(Intent.createChooser(emailIntent, "Select Email Service!"));

    }
}
