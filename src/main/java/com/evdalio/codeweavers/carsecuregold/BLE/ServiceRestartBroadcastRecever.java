/*
 * On any broadcast it stops ConnectionService and starts it again, copying only the "device"
 * extra. With no "default" extra, the new start sets autoConnect to false. A null device still
 * creates the extras bundle, so selectedDevice is null and the saved default is used.
 */
package com.evdalio.codeweavers.carsecuregold.BLE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceRestartBroadcastRecever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            context.stopService(new Intent(context, ConnectionService.class));

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("ContentValues", "onReceive: context:" + context + "|intent:" + intent);
        Log.i(ServiceRestartBroadcastRecever.class.getSimpleName(), "Service Stops! Oooooooooooooppppssssss!!!!");
        Intent intent1 = new Intent(context, ConnectionService.class);
        intent1.putExtra("device", intent.getSerializableExtra("device"));
        context.startService(intent1);
    }
}
