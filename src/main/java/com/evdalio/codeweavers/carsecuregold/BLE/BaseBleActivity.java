/*
 * Base activity for screens that drive the BLE link through ConnectionService. It starts, stops or
 * restarts that service. While it is in the foreground, it listens for GATT connection broadcasts.
 * Connection state lives in the shared StaticVariables.isConnected flag, which this receiver and
 * ConnectionService both write. The receiver is registered in onResume and removed in onPause, so
 * it only hears broadcasts while the activity is visible. A restart is a stop followed by a start
 * posted 500 ms later on the calling thread's looper.
 */
package com.evdalio.codeweavers.carsecuregold.BLE;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.evdalio.codeweavers.carsecuregold.AppPreferences;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

public class BaseBleActivity extends AppCompatActivity {
    public BluetoothLeService bluetoothLeService;
    public IntentFilter gattIntentFilter = null;
    AppPreferences deviceManager;
    /**
     * Holds the intent last built by a start method; stopConnectionService builds its own, since
     * stopService matches by component, not by extras.
     */
    Intent serviceIntent;

    /**
     * Only the connect and disconnect actions change the shared flag; the other two are only
     * logged. For the same broadcast, this receiver and the one in ConnectionService set the flag
     * to the same value.
     */
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                StaticVariables.isConnected = true;
                Log.d("BaseActivityBle", "onReceive: ACTION_GATT_CONNECTED");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                StaticVariables.isConnected = false;

                Log.d("BaseActivityBle", "onReceive: ACTION_GATT_DISCONNECTED");

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d("BaseActivityBle", "onReceive: ACTION_GATT_SERVICES_DISCOVERED");

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d("BaseActivityBle", "onReceive: ACTION_DATA_AVAILABLE");

            }
        }
    };

    /**
     * Scans every running service for one whose class name equals the full name of serviceClass;
     * Integer.MAX_VALUE puts no cap on the list. It returns false once the service has been
     * stopped and destroyed.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", true + "");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", false + "");
        return false;
    }

    /**
     * Builds a fresh filter on each call and keeps it in gattIntentFilter. The four actions match
     * those ConnectionService registers for.
     */
    public IntentFilter createGattIntentFilter() {
        gattIntentFilter = new IntentFilter();
        gattIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        gattIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        gattIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        gattIntentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        Log.d("BaseActivityBle", "makeGattUpdateIntentFilter: ");
        return gattIntentFilter;
    }

    public void startConnectionService() {
        serviceIntent = new Intent(this, ConnectionService.class);
        // Starts only when no instance exists; if one is running, startService is not called and
        // its onStartCommand does not run again.
        if (!isServiceRunning(ConnectionService.class)) {
            getApplicationContext().startService(serviceIntent);
            Log.d("BaseActivityBle", "onCreate: ConnectionService Started");
        } else {
            Log.d("BaseActivityBle", "onCreate: Service already running");
        }

    }

    public void stopConnectionService() {
        try {
            // Any exception from stopService is printed and ignored, so callers go on to their
            // next step.
            getApplicationContext().stopService(new Intent(this, ConnectionService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reconnectDevice() {
        Log.d("BaseActivityBle", "connectWithDevice: ");
        stopConnectionService();
        // Without the gap, isServiceRunning in startConnectionService could still find the old
        // instance and skip the start. Handler() uses the calling thread's looper, so this must be
        // called from a looper thread such as the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                startConnectionService();
            }
        }, 500);

    }

    public void disconnectConnectedDevice() {

        Log.d("BaseActivityBle", "disconnectWithConnectedDevice: ");
        stopConnectionService();
    }

    /**
     * ConnectionService reads these extras as "device" and "default". If the service is already
     * running, they never reach it, which is why reconnectWithDevice stops it first.
     */
    void startConnectionServiceWithDevice(DeviceInfo device, Boolean isDefault) {
        serviceIntent = new Intent(this, ConnectionService.class);
        serviceIntent.putExtra("device", device);
        serviceIntent.putExtra("default", isDefault);
        if (!isServiceRunning(ConnectionService.class)) {
            getApplicationContext().startService(serviceIntent);
            Log.d("BaseActivityBle", "onCreate: ConnectionService Started");
        } else {
            Log.d("BaseActivityBle", "onCreate: Service already running");
        }

    }

    //Connect with device
    public void reconnectWithDevice(DeviceInfo device, Boolean isDefault) {
        Log.d("BaseActivityBle", "connectWithDevice: ");
        stopConnectionService();
        // The captured device and flag are used when the Runnable fires 500 ms later, with the
        // same delay and reason as in reconnectDevice.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                startConnectionServiceWithDevice(device, isDefault);
            }
        }, 500);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BaseActivityBle", "onCreate: ");
        deviceManager = new AppPreferences(this);

        Log.d("BaseActivityBle","onCreate: StaticVariables.ConnectedBool:"+StaticVariables.isConnected);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("BaseActivityBle", "onDestroy: ");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BaseActivityBle", "onPause: ");
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(connectionStateReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BaseActivityBle", "onResume: ");
        registerReceiver(connectionStateReceiver, createGattIntentFilter());
    }
}
