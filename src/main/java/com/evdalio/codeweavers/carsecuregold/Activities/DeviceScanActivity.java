/*
 * Scans for nearby Bluetooth LE devices that are not yet saved, lists them, and adds a tapped
 * device after a PIN handshake. onResume rebuilds the list, starts a scan that stops itself after
 * 10 seconds, and registers gattReceiver; onPause stops the scan and unregisters it, so the two
 * must stay paired. Tapping a row stops the scan, shows a timed progress dialog and hands the
 * device to the inherited reconnectWithDevice. GATT broadcasts then drive the exchange: "^NEW#" is
 * sent once services are found, and the device's replies open the PIN dialog or the invalid-PIN
 * dialog, or set authenticated. The PIN dialog sends "^MIN(pin)#" and starts authTimer, which
 * polls authenticated, saves the device and opens the next screen.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evdalio.codeweavers.carsecuregold.BLE.BaseBleActivity;
import com.evdalio.codeweavers.carsecuregold.BLE.BleDeviceFilter;
import com.evdalio.codeweavers.carsecuregold.BLE.ConnectionService;
import com.evdalio.codeweavers.carsecuregold.R;
import com.evdalio.codeweavers.carsecuregold.AppDialogs;
import com.evdalio.codeweavers.carsecuregold.AppPreferences;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;
import com.evdalio.codeweavers.carsecuregold.adapters.DevicesListAdapter;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

import java.util.ArrayList;

public class DeviceScanActivity extends BaseBleActivity {

    private static final String TAG = "DeviceScanActivity";
    android.support.v7.app.AlertDialog.Builder pinDialogBuilder;
    /**
     * Set when a list row is tapped; the auth timer reads it to build the saved DeviceInfo once
     * authentication succeeds.
     */
    BluetoothDevice selectedDevice;
    Button discoverButton;
    ProgressBar progressBar;
    /**
     * authTimer polls for a successful PIN reply and reports a timeout; discoveryTimer only exists
     * to stop the scan when it runs out.
     */
    CountDownTimer authTimer, discoveryTimer;
    /**
     * Used both as the input's maximum length and as the exact length the OK handler accepts; the
     * prompt text states six digits separately and does not follow this value.
     */
    int pinLength = 6;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private Handler handler;

    ListView deviceListView;
    DevicesListAdapter deviceAdapter;

    /**
     * Backing list for every DevicesListAdapter built here, so a row position in the ListView is
     * the index of the same device in this list.
     */
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    BleDeviceFilter deviceFilter;
    /**
     * Written by gattReceiver: true on a GATT connect broadcast, false on disconnect.
     */
    Boolean gattConnected = false;
    AppDialogs statusHelper;
    Boolean unusedFlag = false;
    ConnectionService connectionService;
    AppPreferences deviceRepository;
    /**
     * Set to true only by gattReceiver on the success response, reset to false just before each
     * PIN is sent, and polled by authTimer every 100 ms.
     */
    boolean authenticated = false;
    /**
     * Last PIN the user entered; it is stored in the DeviceInfo saved on success.
     */
    String pin = null;
    String startLabel = "Start Discovery";
    String stopLabel = "Stop Discovery";
    /**
     * Scan results arrive off the UI thread, so the callback reposts its work with runOnUiThread
     * before touching foundDevices or the views.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback
            = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Adds a device only when the filter reports it as unsaved and it is not
                    // already listed; BluetoothDevice equality compares addresses, so repeated
                    // advertisements from one device add a single row.
                    if (deviceFilter.isUnsavedDevice(device) && !foundDevices.contains(device)) {
                        if (deviceFilter.isUnsavedDevice(device)) {
                            Log.d(TAG, "run: BLE device found: " + device.getName() + "|" + rssi);
                            foundDevices.add(device);

                            //pass the updated list
                            deviceAdapter = new DevicesListAdapter(DeviceScanActivity.this, R.layout.item_scan_devces_listview, foundDevices);
                            // The adapter just built wraps the same foundDevices list, so
                            // positions passed to the item click handler keep indexing this list.
                            deviceListView.setAdapter(deviceAdapter);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    // handles GATT connection state changes and data received from the device
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched as literal strings, so they must match exactly what the
            // connection service broadcasts and what createGattIntentFilter lists.
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "onReceive: ACTION_GATT_CONNECTED");
                gattConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "onReceive: ACTION_GATT_DISCONNECTED");
                gattConnected = false;
                // Closing the wait dialog on disconnect keeps the screen from staying on the
                // connecting progress after the link drops.
                statusHelper.dismissDialog(statusHelper.waitDialog);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "onReceive: ACTION_GATT_SERVICES_DISCOVERED");
                // The command is sent only while the wait dialog is still up, and then after a
                // 1000 ms delay; if the dialog has been dismissed, nothing is sent for this
                // discovery.
                if (statusHelper.isDialogShowing(statusHelper.waitDialog)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectionService.sendData("^NEW#");
                        }
                    }, 1000);
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                Log.d(TAG, "onReceive: ACTION_DATA_AVAILABLE data= " + data);
                // Replies are matched by substring in a fixed order (success, invalid PIN, enter
                // PIN), so data containing several markers takes the first matching branch.
                if (data.contains(StaticVariables.authSuccessResponse)) {
                    authenticated = true;
                } else if (data.contains(StaticVariables.invalidPinResponse)) {
                    authenticated = false;
                    statusHelper.dismissDialog(statusHelper.waitDialog);
                    showInvalidPinDialog();
                    // Cancelling here stops the timer before onFinish, so the "Authentication
                    // Problem!" message does not follow the invalid-PIN dialog.
                    if (authTimer != null) {
                        authTimer.cancel();
                    }
                } else if (data.contains(StaticVariables.enterPinResponse)) {
                    statusHelper.dismissDialog(statusHelper.waitDialog);
                    showPinEntryDialog();
                }
            }
        }
    };

    /**
     * Success dialog shown by the auth timer; its OK button marks a new device as added, cancels
     * authTimer, opens WelcomeActivity on first launch or MainActivity with extra "scan"="true"
     * otherwise, and finishes this screen.
     */
    private void showDialog(String title, String message) {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.cancel();

                            //success
                            StaticVariables.isNewDeviceAdded = true;
                            if (authTimer != null) {
                                authTimer.cancel();
                            }
                            Intent intent;
                            if(deviceRepository.isFirstTimeLaunch()){
                                intent = new Intent(DeviceScanActivity.this,WelcomeActivity.class);
                            }else{
                                intent = new Intent(DeviceScanActivity.this,MainActivity.class);
                                intent.putExtra("scan","true");
                            }

                            startActivity(intent);

                            finish();

                    }
                });
        statusHelper.dismissDialog(statusHelper.waitDialog);
        dialog.show();
        // The neutral button only exists once the dialog has been shown, so it is fetched after
        // show() and then widened to fill the dialog's button row.
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
        neutralButton.setLayoutParams(layoutParams);
    }

    /**
     * On API 23 and later, asks for both location permissions with request code 1, and only when
     * neither is granted yet; Android requires location permission for LE scan results from that
     * level on.
     */
    private void requestLocationPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "checked build version");
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final String PERMISSION_REQ = Manifest.permission.ACCESS_COARSE_LOCATION;
                final String PERMISSION_REQ_ACCESS = Manifest.permission.ACCESS_FINE_LOCATION;
                final String[] PERMS_INITIAL = {PERMISSION_REQ, PERMISSION_REQ_ACCESS};

                requestPermissions(PERMS_INITIAL,
                        1);
            }

        }
    }

    /**
     * Builds and starts a fresh timer of the given length that checks every 100 ms; with 10000 ms
     * that is up to about 100 checks. The first tick that sees authenticated saves the device,
     * makes it the default, swaps the wait dialog for the success dialog and cancels the timer, so
     * onFinish never runs after success.
     */
    void startAuthTimer(int duration) {
        authTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long l) {

                if (authenticated) {
                    if (selectedDevice != null) {
                        Log.d(TAG, "receivedCorrectPasswordAuthentication: New device added: " + selectedDevice.getName() + " " + selectedDevice.getAddress());
                        DeviceInfo info = new DeviceInfo(selectedDevice.getName(), selectedDevice.getAddress(), pin);
                        Log.d(TAG, "onTick: device added in list:" + info.getName() + "/" + info.getAddress());
                        deviceRepository.addDevice(info);
                        deviceRepository.setDefaultDevice(info);
                        Log.d(TAG, "receivedCorrectPasswordAuthentication: device list length:" + AppPreferences.deviceList.size());
                    }
                    statusHelper.dismissDialog(statusHelper.waitDialog);

                        showDialog("Successfully Added!", "Device is now authenticated.");


                    authTimer.cancel();
                }
            }

            @Override
            public void onFinish() {
                statusHelper.dismissDialog(statusHelper.waitDialog);

                // Reached only when the full duration passed without a tick seeing success, or
                // when success was not yet seen at the very end.
                if(!authenticated){
                    statusHelper.showMessageDialog("Authentication Problem!","Could not authenticate. Please try again.");
                }
            }
        };
        authTimer.start();
    }

    /**
     * Shared by onResume and the discover button: starts the LE scan with leScanCallback, switches
     * the button to its stop label, shows the spinner and starts a new 10-second stop timer.
     */
    public void startDiscovery() {

        Log.d(TAG, "startDiscovery: ");
        scanning = true;
        bluetoothAdapter.startLeScan(leScanCallback);
        discoverButton.setText(stopLabel);
        progressBar.setVisibility(View.VISIBLE);
        //auto stop discovery process after some time
        startDiscoveryTimer();
    }

    /**
     * Called by the button, by the discovery timer's onFinish and by onPause; it resets the button
     * label and spinner and cancels any pending stop timer.
     */
    public void stopDiscovery() {
        Log.d(TAG, "stopDiscovery: ");
        scanning = false;
        bluetoothAdapter.stopLeScan(leScanCallback);
        discoverButton.setText(startLabel);
        progressBar.setVisibility(View.GONE);
        cancelDiscoveryTimer();
    }

    void startDiscoveryTimer(){
        // Runs for 10000 ms; ticks every 10 ms do nothing, and only onFinish matters.
        discoveryTimer = new CountDownTimer(10000,10) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                stopDiscovery();
                Log.d(TAG, "onFinish: timer finished");

            }
        };
        discoveryTimer.start();
    }
    void cancelDiscoveryTimer(){
        if(discoveryTimer!=null){
            discoveryTimer.cancel();
        }
    }
    /**
     * Reports location as on when either the GPS or the network provider is enabled; an exception
     * from either query leaves that provider counted as off.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Order matters: the filter and views must exist before listeners and scanning use them, and
     * initBluetooth must run before checkBluetoothAvailable reads bluetoothAdapter. finish()
     * inside that check does not return from onCreate, so the later steps still run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_scan_layout);

        deviceRepository = new AppPreferences(this);
        connectionService = new ConnectionService();
        statusHelper = new AppDialogs(this);

        initBleFilter();
        bindViews();
        setListeners();
        initBluetooth();
        checkBluetoothAvailable();

        requestLocationPermissions();

        checkLocation();
        handler = new Handler();

        // Tints the indeterminate spinner white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the scan and unregisters the receiver registered in onResume; unregistering a receiver
     * that was never registered throws, so both calls must stay paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopDiscovery();
        deviceAdapter.clear();
        unregisterReceiver(gattReceiver);
    }

    /**
     * Each resume starts from a fresh adapter and a new scan, registers for GATT broadcasts and
     * turns the proximity preference off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //start ble scanning
        resetDeviceList();
        startDiscovery();
        registerReceiver(gattReceiver, createGattIntentFilter());
        deviceRepository.setProximityEnabled(false);
    }

    /**
     * Offers only an OK button, which opens the system location settings; the dialog can still be
     * dismissed without enabling location.
     */
    public void promptEnableLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanActivity.this);

        builder.setTitle("Location Not Enabled!");

        builder.setMessage("Press OK to enable GPS location. ");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        builder.show();

    }

    /**
     * Non-cancelable dialog whose input accepts only digits and at most pinLength characters. On
     * OK, "12345" fails the exact-length check and shows the invalid-PIN dialog, while "123456"
     * sends "^MIN(123456)#", shows the Authenticating progress and starts a 10 s auth timer.
     * CANCEL disconnects the device. The return value is always null; the PIN travels through the
     * pin field.
     */
    String showPinEntryDialog() {

        pinDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        pinDialogBuilder.setTitle("Enter Mini Key!");
        pinDialogBuilder.setMessage("Enter 6 digit Mini Key provided with device.");
        pinDialogBuilder.setCancelable(false);

        final EditText pinInput = new EditText(DeviceScanActivity.this);
        pinInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinLength)});
        pinInput.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        pinDialogBuilder.setView(pinInput);

        pinDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                pin = pinInput.getText().toString();

                if (pin.length() != pinLength) {
                    showInvalidPinDialog();
                } else {
                    //send pin to device
                    connectionService.sendData("^MIN(" + pin + ")#");
                    statusHelper.showProgressDialog("Authenticating");
                    // The receiver runs on the main thread, like this handler, so clearing the
                    // flag here takes effect before any reply to this PIN is processed.
                    authenticated = false;
                    //show Authentication Timer
                    startAuthTimer(10000);
                }
            }
        });

        pinDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                disconnectConnectedDevice();
                dialog.cancel();
            }
        });

        // create an alert dialog
        pinDialogBuilder.show();
        return null;
    }

    /**
     * Its OK button disconnects the device, so a retry starts again by tapping the device in the
     * list.
     */
    void showInvalidPinDialog(){
        final android.support.v7.app.AlertDialog dialog=new android.support.v7.app.AlertDialog.Builder(this).create();
        dialog.setTitle("Invalid PIN Code!");
        dialog.setMessage("Please enter valid PIN code provided with device.");
        dialog.setCancelable(false);
        dialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        disconnectConnectedDevice();
                        dialog.dismiss();
                        dialogInterface.dismiss();
                    }
                });

        dialog.show();
    }

    void bindViews() {
        deviceListView = findViewById(R.id.devices_scan_listview);
        discoverButton = findViewById(R.id.discover_btn);
        progressBar = findViewById(R.id.progressBar_scanning);
    }

    /**
     * Empties and refreshes the old adapter if there is one, then installs a new adapter over
     * foundDevices.
     */
    void resetDeviceList() {
        //clear Devices list
        if (deviceAdapter != null) {
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
        }

        //add devices list
        deviceAdapter = new DevicesListAdapter(this, R.layout.item_scan_devces_listview, foundDevices);
        deviceListView.setAdapter(deviceAdapter);

    }

    void initBluetooth() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    void checkLocation() {
        if (!isLocationEnabled()) {
            promptEnableLocation();
        }
    }

    /**
     * A null adapter means the phone has no Bluetooth; a missing LE feature means it cannot scan
     * here. Either way the user is told and the activity finishes.
     */
    void checkBluetoothAvailable() {
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not available!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Your device does not support Bluetooth 4.0", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * The discover button toggles on the scanning flag and clears the list before a new scan
     * starts.
     */
    void setListeners() {
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scanning) {
                    stopDiscovery();
                } else {
                    deviceAdapter.clear();
                    startDiscovery();
                }
            }
        });

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "onItemClick: position:" + i);

                // The tapped position indexes foundDevices directly, which holds because every
                // adapter set on the list is built over that list.
                selectedDevice = foundDevices.get(i);
                if (selectedDevice == null) {
                    return;
                }

                if (scanning) {
                    stopDiscovery();
                }
                //show connection dialog

                statusHelper.showTimedProgressDialog("Connecting...",
                        "Unable to connect!",
                        "Could not connect with device. Try Again.",
                        StaticVariables.connectTimeoutMs + 5000);

                // The progress dialog opened just above times out 5000 ms after
                // StaticVariables.connectTimeoutMs, leaving extra time before it reports failure.
                DeviceInfo info = new DeviceInfo(selectedDevice.getName(), selectedDevice.getAddress());
                reconnectWithDevice(info, false);

            }
        });

    }

    /**
     * Builds the filter that leScanCallback uses to skip devices that are already saved.
     */
    void initBleFilter() {
        getIntent();
        deviceFilter = new BleDeviceFilter(this);
    }

}
