/*
 * Started service that owns the BLE link. onStartCommand reads the chosen device from the intent,
 * binds to BluetoothLeService and registers a receiver for its GATT broadcasts; once bound,
 * onServiceConnected connects to that device or to the saved default. The receiver drives the
 * rest: on connect it sends a sync command, and on service discovery it stores the TX/RX
 * characteristics that sendData writes through. State is shared through statics, chiefly
 * StaticVariables.isConnected and echoReceived, the static characteristics and the
 * BluetoothLeService reference, which sendData and the echo timer read. onDestroy unregisters,
 * disconnects and unbinds.
 */
package com.evdalio.codeweavers.carsecuregold.BLE;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evdalio.codeweavers.carsecuregold.AppPreferences;
import com.evdalio.codeweavers.carsecuregold.R;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;
import com.evdalio.codeweavers.carsecuregold.listener.Marker;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectionService extends Service {
    /**
     * Intent used to bind BluetoothLeService; it is rebuilt on each onStartCommand.
     */
    public static Intent serviceIntent;
    /**
     * Written only by displayGattServices and read by sendData and the echo timer. Being static,
     * they keep the last discovered values across service instances.
     */
    public static BluetoothGattCharacteristic characteristicTX;
    public static BluetoothGattCharacteristic characteristicRX;
    static BluetoothAdapter bluetoothAdapter;
    private static String TAG = "ConnectionService";
    private static AppPreferences deviceManager;
    /**
     * Set when the bind completes and cleared in onServiceDisconnected; while it is null,
     * connectDevice sends no connect request.
     */
    private static BluetoothLeService bluetoothLeService;
    private static ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Message resent by each echo timer tick; it is replaced only when a new confirmation starts.
     */
    private static String pendingEchoMessage;
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    CountDownTimer echoTimer;
    public Marker marker;
    int totalTimeout = 10000000;
    int tickInterval = 10000;
    long lastTime = 0;
    /**
     * Ticks of the current echo timer, reset to zero on each start.
     */
    int attemptCount;
    /**
     * Both come from the start intent. With a device and autoConnect false, onServiceConnected
     * connects that device without saving it as default; otherwise it uses the saved default.
     */
    DeviceInfo selectedDevice = null;
    Boolean autoConnect = true;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // The cast expects BluetoothLeService to return its LocalBinder; any exception
                // lands in the catch below and no connection is attempted.
                bluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
                Log.d(TAG, "onServiceConnected: ");
                Log.d(TAG, "onServiceConnected: mBluetoothLeService:" + bluetoothLeService.toString());
                if (!bluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    Toast.makeText(bluetoothLeService, "Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show();
                }

                // Automatically connects to the device upon successful start-up initialization.

                if (selectedDevice != null && !autoConnect) {
                    connectDevice(selectedDevice);
                } else {

                    // The default is used only when some device is saved and the link is not
                    // already up. A start intent with a device but "default" true also lands here,
                    // since autoConnect is true.
                    if (AppPreferences.deviceList != null && AppPreferences.deviceList.size() != 0 && !StaticVariables.isConnected) {
                        Log.d(TAG, "onServiceConnected: Automatically Connecting with device");
                        connectDevice(deviceManager.getDefaultDevice());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected: ");
            // Android calls this when the bound service's process dies, not on unbindService.
            // After that, connectDevice sends nothing until a new bind.
            bluetoothLeService = null;
        }
    };
    public int retryCount = 0;
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                StaticVariables.isConnected = true;

                Log.d(TAG, "onReceive: ACTION_GATT_CONNECTED");
                // The sync command goes out only when autoConnect is true; a deviceCode of 1234
                // gives ^CM(1234)#. The receiver runs on the main thread, so the 500 ms delay uses
                // the main looper, and the default device is read again when it fires.
                if (deviceManager.getDefaultDevice() != null) {
                    if (autoConnect) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                String deviceCode = deviceManager.getDefaultDevice().getDeviceCode();
                                if (deviceCode != null) {
                                    Log.d(TAG, "run: Data Synchronizing");
                                    sendData("^CM(" + deviceCode + ")#");
                                }
                            }
                        }, 500);
                    }
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                StaticVariables.isConnected = false;

                Log.d(TAG, "onReceive: ACTION_GATT_DISCONNECTED");
                Log.d(TAG, "onReceive: StaticVariables.ConnectedBool:" + StaticVariables.isConnected);

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Every discovery broadcast that finds SERVICE_UUID replaces the static TX/RX
                // characteristics.
                displayGattServices(bluetoothLeService.getSupportedGattServices());
                Log.d(TAG, "onReceive: ACTION_GATT_SERVICES_DISCOVERED");

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "onReceive: ACTION_DATA_AVAILABLE");

                // The payload is only logged here.
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                Log.d(TAG, "onReceive: data:" + data);

            }

        }
    };

    /**
     * System.exit ends the whole app process, not only this service.
     */
    private void showErrorAndExit(String title, String msg) {
        Toast.makeText(getBaseContext(), title + " - " + msg, Toast.LENGTH_SHORT).show();
        Log.i(TAG, "Exiting Due to error");
        System.exit(1);
    }

    /**
     * Same class-name scan as in BaseBleActivity; onStartCommand uses the result to pick bind
     * flags.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i(TAG + ":isMyServiceRunning?", true + "");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", false + "");
        return false;
    }

    /**
     * Static, so it needs no instance; each call returns a new filter.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        Log.d(TAG, "makeGattUpdateIntentFilter: ");
        return intentFilter;
    }

    //disconnect with connected device
    public void disconnectDevice() {
        // When bound, the flag is cleared before disconnecting so that timer ticks and sendData
        // stop writing. The service unbinds either way.
        if (bluetoothLeService != null) {
            try {
                StaticVariables.isConnected = false;
                bluetoothLeService.disconnect();
                Log.d(TAG, "disconnectWithDevice: ");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        unbindBleService();
    }

    public void connectDevice(DeviceInfo device) {
        // Does nothing for a null device or while the flag says connected, so a second request
        // during an open link is ignored. The default is overwritten only when autoConnect is
        // true. The connect request needs a bound BluetoothLeService and is skipped otherwise; a
        // false result is only logged.
        if (device != null && !StaticVariables.isConnected) {
            try {
                Log.d(TAG, "connectWithDevice: device:" + device.getName() + "|" + device.getAddress());
                Log.d(TAG, "connectWithDevice: mBluetoothLeService:" + bluetoothLeService);
                if (autoConnect)
                    deviceManager.setDefaultDevice(device);
                if (bluetoothLeService != null) {
                    final boolean result = bluetoothLeService.connect(device.getAddress());
                    Log.d(TAG, "Connect request result=" + result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resends the message every echoIntervalMs until the echo flag is set or the link drops, for at
     * most connectTimeoutMs. Example: 10000 ms timeout and 1000 ms interval give about ten sends.
     * While a timer exists, later calls are ignored.
     */
    public void startEchoConfirmation(String message) {
        Log.d(TAG, "sendEchoConfirmationMessage: countDownTimer:" + echoTimer);
        if (echoTimer != null) {
            Log.d(TAG, "sendEchoConfirmationMessage: countDowntimer already running so new countDownTimer is not created");
            return;
        }
        // Cleared before the timer starts, so an echo flag left from an earlier exchange does not
        // cancel it at the first tick.
        StaticVariables.echoReceived = false;
        pendingEchoMessage = message;
        attemptCount = 0;
        // CountDownTimer delivers callbacks through a Handler on the creating thread, so this must
        // be called from a looper thread such as the main thread.
        echoTimer = new CountDownTimer(StaticVariables.connectTimeoutMs, StaticVariables.echoIntervalMs) {
            @Override
            public void onFinish() {
                Log.d(TAG, "sendEchoConfirmationMessage timer onFinish: ");
                // Reaching onFinish means no echo arrived in time. It broadcasts
                // echoNotReceivedAction locally, drops the link, and clears the timer so a new
                // confirmation can start.
                Intent intent = new Intent(StaticVariables.echoNotReceivedAction);
                // LocalBroadcastManager delivers only inside this process, so only receivers
                // registered with it hear the failure.
                android.support.v4.content.LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
                disconnectDevice();
                echoTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                attemptCount++;
                // Total time is attemptCount times echoIntervalMs, for example 3 ticks at 1000 ms give
                // 3000.
                Log.d(TAG, "onTick: attempt number =" + attemptCount + "|Total Time =" + (attemptCount * StaticVariables.echoIntervalMs));
                Log.d(TAG, "onTick: StaticVariables.echoReceived:" + StaticVariables.echoReceived);
                Log.d(TAG, "onTick: StaticVariables.ConnectedBool:" + StaticVariables.isConnected);
                // Sends only while no echo has come and the link is up. A tick before TX has been
                // discovered skips the send but keeps the timer running.
                if (!StaticVariables.echoReceived && StaticVariables.isConnected) {
                    Log.d(TAG, "onTick: characteristicTX:" + characteristicTX);
                    if (characteristicTX != null) {
                        sendData(pendingEchoMessage);
                        Log.d(TAG, "onTick: echo sent");
                    }
                } else {
                    Log.d(TAG, "onTick: countDownTimer canceled");
                    // Cancelling here means onFinish never runs, so there is no failure broadcast
                    // and no disconnect. Nulling the field lets the next startEchoConfirmation
                    // create a timer.
                    echoTimer.cancel();
                    echoTimer = null;
                }
            }
        }.start();

    }

    // Collects the GATT services and picks the TX/RX characteristics from them.
    public void displayGattServices(List<BluetoothGattService> gattServices) {
        Log.d(TAG, "displayGattServices: ");
        // A null list leaves both characteristics as they were.
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            // The name comes from GattAttributes.lookup, with the unknown-service string passed as
            // the second argument.
            currentServiceData.put(nameKey, GattAttributes.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, GattAttributes.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            // Characteristic(s) under a Service. A service without SERVICE_UUID leaves both fields
            // as an earlier service set them. Both use the same UUID.
            if (gattService.getCharacteristic(BluetoothLeService.SERVICE_UUID) == null) continue;
            characteristicTX = gattService.getCharacteristic(BluetoothLeService.SERVICE_UUID);
            characteristicRX = gattService.getCharacteristic(BluetoothLeService.SERVICE_UUID);
            Log.d(TAG, "displayGattServices: characteristicTX:" + characteristicTX);
            Log.d(TAG, "displayGattServices: characteristicRX:" + characteristicRX);

        }

    }


    /**
     * Asks once for the adapter to be turned on and returns without waiting for it. With no
     * adapter, the process exits.
     */
    public void checkBluetoothState() {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.i(TAG, "Checking bluetooth state");
        if (bluetoothAdapter == null) {
            showErrorAndExit("Fatal Error", "Bluetooth Not supported. Aborting.");
            return;
        } else {
            Log.d(TAG, "checkBTState: btAdapter.isEnabled:" + bluetoothAdapter.isEnabled());
            // Requests enabling once if the adapter is off
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                Log.d(TAG, "...Enabling Bluetooth...");
            }
        }
    }

    public void sendData(String message) {

        Log.d(TAG, "Sending result=" + message);
        // String.getBytes() with no charset uses the platform default, which is UTF-8 on Android.
        byte[] send = message.getBytes();
        // While the flag says disconnected, the message is dropped without error. A null
        // characteristicTX or a null service throws inside the try, and the exception is printed.
        if (StaticVariables.isConnected) {
            try {
                Log.d(TAG, "sendData: characteristicTX:" + characteristicTX);
                // The value has to be set on the characteristic before writeCharacteristic sends
                // it.
                characteristicTX.setValue(send);
                bluetoothLeService.writeCharacteristic(characteristicTX);
                // Notifications on RX are enabled again after every write.
                bluetoothLeService.setCharacteristicNotification(characteristicRX, true);
                Log.d(TAG, "sendData: mBluetoothLeService:" + bluetoothLeService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unregisterGattReceiver() {
        Log.d(TAG, "unRegistermGattReceiver: ");
        if (gattUpdateReceiver != null) {
            try {
                // Caught because unregistering a receiver that was never registered, for example
                // when onStartCommand failed before registering, throws IllegalArgumentException.
                unregisterReceiver(gattUpdateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unbindBleService() {
        Log.d(TAG, "unBindService: ");

        if (serviceConnection != null) {
            try {
                // unbindService throws IllegalArgumentException when no binding is held. For
                // example, the echo timer's onFinish runs disconnectDevice and unbinds; a later
                // onDestroy unbinds again, and this catch absorbs it.
                unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceManager = new AppPreferences(this);
        // Asks for Bluetooth to be turned on, or exits the process if there is no adapter.
        checkBluetoothState();
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy!");


        try {
            // The flag is cleared first so that ticks and sendData stop writing. The receiver is
            // removed before disconnecting, so this service does not handle the disconnect
            // broadcast that follows.
            StaticVariables.isConnected = false;
            unregisterGattReceiver();
            disconnectDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind: ");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(TAG, "onStartCommand:");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getBoolean returns false when "default" is absent, so an intent carrying only a
                // device sets autoConnect to false.
                selectedDevice = (DeviceInfo) bundle.getSerializable("device");
                autoConnect = bundle.getBoolean("default");
            } else {
                // With no extras and exactly one saved device, that device becomes the default;
                // with two or more, the saved default is left unchanged.
                if (AppPreferences.deviceList != null && AppPreferences.deviceList.size() == 1) {
                    Log.d(TAG, "onCreate: Because device list ");
                    deviceManager.setDefaultDevice(AppPreferences.deviceList.get(0));
                }
            }

            serviceIntent = new Intent(this, BluetoothLeService.class);
            // Flag 0 binds only to an instance that is already running, while BIND_AUTO_CREATE
            // creates one. Each start command binds and registers the receiver again.
            if (isServiceRunning(BluetoothLeService.class)) {
                bindService(serviceIntent, serviceConnection, 0);
            } else {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }

            registerReceiver(gattUpdateReceiver, createGattIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_NOT_STICKY: after killing this service, the system does not recreate it unless a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        return super.onUnbind(intent);
    }

}
