/*
 * Runs the main screen of a Bluetooth LE car-security app. It shows the connection and protection
 * state, turns broadcasts from the connection layer into preference and UI updates, and sends text
 * commands to the paired unit through ConnectionService. GATT broadcasts arrive in
 * commandReceiver, which scans each payload for markers and passes it to the handle* methods;
 * these update AppPreferences and the static flags in StaticVariables and close the dialogs that
 * MasterKeyDialogs owns. StaticVariables.isConnected is shared with other classes and decides
 * whether refreshUiState enables or greys out the controls. Both broadcast receivers are
 * registered in onResume and unregistered in onPause, so they deliver only while this screen is in
 * the foreground.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdalio.codeweavers.carsecuregold.AppPreferences;
import com.evdalio.codeweavers.carsecuregold.BLE.BaseBleActivity;
import com.evdalio.codeweavers.carsecuregold.BLE.ConnectionService;
import com.evdalio.codeweavers.carsecuregold.MasterKeyDialogs;
import com.evdalio.codeweavers.carsecuregold.MiniKeySender;
import com.evdalio.codeweavers.carsecuregold.R;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;
import com.evdalio.codeweavers.carsecuregold.adapter.DeviceListNavAdapter;
import com.evdalio.codeweavers.carsecuregold.listener.DeviceActionListener;
import com.evdalio.codeweavers.carsecuregold.listener.Marker;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

/**
 * Also acts as the DeviceActionListener for the navigation device list, through select, rename and
 * delete, and as the Marker that onCreate hands to connectionService.
 */
public class MainActivity extends BaseBleActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DeviceActionListener, Marker {
    private final static String TAG = "Main";
    /**
     * Static flag set by the switch's touch listener just before its checked state changes. Calls
     * to setChecked from code leave it false, so they never resend the auto-protection command.
     */
    static Boolean switchTouched = false;
    ImageButton menuRightButton;
    Button connectButton;
    Button addDeviceButton;
    SwitchCompat switchButton;
    /**
     * Reverts the switch to autoProtectionState five seconds after a user toggle, unless
     * handleAutoProtectionState cancels it first because a reply arrived.
     */
    CountDownTimer autoProtectionTimer;
    /**
     * Owns every dialog this screen shows. It is created in onCreate after setContentView, and
     * most handlers call it, so it must exist before any receiver is registered.
     */
    MasterKeyDialogs deviceController;
    public ImageButton secureButton;
    ProgressBar progressBar;
    ObjectAnimator progressAnimator;
    CountDownTimer holdTimer;
    public AppPreferences prefManager;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    NavigationView navigationView2;
    ImageView immobilizerTextImage;
    private BluetoothAdapter bluetoothAdapter = null;
    BluetoothDevice bluetoothDevice = null;
    private AlphaAnimation blinkAnimation = new AlphaAnimation(1, 0.3f);
    /**
     * The hold timing follows from this value: the progress bar fills over 1000 ms, the countdown
     * runs 1010 ms so it ends just after the bar is full, and its tick interval is 1010 / 2 = 505
     * ms.
     */
    int holdDurationMs = 1000;
    int countdownMs = holdDurationMs + 10;
    int tickIntervalMs = countdownMs / 2;
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * Battery percentage from the most recent one-shot battery reading. It stays 0 until the first
     * reading arrives, and the low-battery check in the hold timer compares against it.
     */
    int batteryLevel = 0;
    /**
     * Last auto-protection state the unit reported: true for P1, false for P0. The revert timer
     * restores the switch to it.
     */
    Boolean autoProtectionState = false;
    /**
     * Set to true after the hold timer sends an A1 command and to false after it sends an A0
     * command.
     */
    boolean isHolding = false;
    /**
     * Builds a new adapter from the saved device list on every call. rename, select and delete
     * call it again so the drawer matches the stored list, whose indexes they then use.
     */
    private void setupNavDeviceList() {
        DeviceListNavAdapter deviceListNavAdapter = new DeviceListNavAdapter(this, prefManager.loadDeviceList());
        deviceListNavAdapter.listener = this;
        RecyclerView deviceListRecyclerView = findViewById(R.id.device_list_recyclerview_navigation);
        deviceListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceListRecyclerView.setAdapter(deviceListNavAdapter);
    }

    ConnectionService connectionService;

    /**
     * Runtime permission checks apply only from API 23. The three permissions are requested with
     * request code 1 when none of the three checks returns PERMISSION_GRANTED.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "checked build version");
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_PRIVILEGED) != PackageManager.PERMISSION_GRANTED) {


                String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_PRIVILEGED};
                requestPermissions(PERMISSIONS, 1);
            }
        }
    }


    BatteryManager batteryManager;
    Handler handler;

    /**
     * Registers a receiver for the sticky ACTION_BATTERY_CHANGED broadcast. The receiver
     * unregisters itself on its first delivery, so each call yields exactly one reading.
     */
    private void registerBatteryReceiver() {
        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);


                // Level is scaled to a percentage. For example, level 45 with scale 100 gives 45,
                // and level 90 with scale 200 also gives 45. A missing level, or a scale of zero
                // or less, leaves batteryLevel unchanged and logs -1.
                int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = -1;
                if (currentLevel >= 0 && scale > 0) {
                    level = (currentLevel * 100) / scale;
                    batteryLevel = level;
                }
                Log.i(TAG, "Battery Level Remaining: " + level + "%");
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Reacts to the $NOMOREUSER# marker. It turns proximity off, swaps the connecting dialog for
     * the session-expired dialog, and removes the current default device from the saved list.
     */
    private void handleNotUserReceived() {
        Log.d(TAG, "NOTUSERreceived: ");
        prefManager.setProximityEnabled(false);
        deviceController.dismissConnectingDialog();
        deviceController.showSessionExpiredDialog();
        prefManager.removeDevice(prefManager.getDefaultDevice());
    }

    /**
     * refreshUiState runs before setSecure(true), so updateConnectButtonText still reads the old
     * secure state. The setEnabledImages call at the end then overwrites the immobilizer image
     * with the active version.
     */
    private void handleOnReceived() {
        Log.d(TAG, "ONNReceived: ");
        refreshUiState();
        prefManager.setSecure(true);
        deviceController.dismissConnectingDialog();
        deviceController.dismissWaitDialog();
        setEnabledImages();

    }

    private void handleCargReceived(String data) {

    }

    /**
     * Mirrors handleOnReceived. The secure flag is cleared after the refresh, and
     * setDisabledImages applies the final images.
     */
    private void handleOffReceived() {
        Log.d(TAG, "OFFreceived: ");
        refreshUiState();
        prefManager.setSecure(false);
        deviceController.dismissConnectingDialog();
        deviceController.dismissWaitDialog();
        setDisabledImages();
    }

    BroadcastReceiver localReceiver;

    /**
     * Creates a new receiver on each call and stores it in localReceiver, so
     * unregisterLocalReceiver in onPause removes the same instance that the matching onResume
     * registered. An echo-not-received broadcast shows the Bluetooth driver restart dialog.
     */
    private void registerLocalReceiver() {
        localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: echoReplyNotReceivedBroadcast");
                deviceController.showBluetoothDriverRestartDialog();
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(localReceiver,
                        new IntentFilter(StaticVariables.echoNotReceivedAction));

        Log.d(TAG, "registerLocalBroadcastReceiver: ");
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(localReceiver);
        Log.d(TAG, "unregisterLocalBroadcastReceiver: ");
    }

    /**
     * Closes the data-sync dialog that the GATT-connected branch opened, then stores the master
     * key.
     */
    private void handleMasterKeyReceived(String data) {
        Log.d(TAG, "MASTERKEYreceived: ");
        deviceController.dismissDataSyncDialog();

        try {
            // Takes the text between the first '%' and the first '#'. For "$MAS%1234#" the result
            // is "1234". When '#' is missing or comes before '%', substring throws, the catch logs
            // it, and the previous masterKey is kept.
            StaticVariables.masterKey = data.substring(data.indexOf("%") + 1, data.indexOf("#"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "MASTERKEYreceived: StaticVariables.MasterKeyReceived stored");
        refreshUiState();
    }

    private void handleMinReceived(String data) {
    }

    /**
     * Cancelling the revert timer lets the unit's reported state win over the five-second
     * fallback. The setChecked calls below leave switchTouched false, so they do not send a new
     * command.
     */
    private void handleAutoProtectionState(String data) {
        Log.d(TAG, "AutoProtectionStateReceived: ");
        try {
            if (autoProtectionTimer != null) {
                autoProtectionTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceController.dismissConnectingDialog();
        deviceController.dismissWaitDialog();

        // "P1" is checked before "P0", so a payload containing both counts as on. A payload
        // containing neither leaves the switch and autoProtectionState unchanged.
        if (data.contains("P1")) {
            switchButton.setChecked(true);
            autoProtectionState = true;
        } else if (data.contains("P0")) {
            switchButton.setChecked(false);
            autoProtectionState = false;
        }
    }

    private void handleDeletedUser(String data) {
        // Reads the integer between the first '(' and the first ')', so "$OKDEL(30)#" stores a
        // delay time of 30.
        int deletedSignBefore = Integer.parseInt(data.substring(data.indexOf("(") + 1, data.indexOf(")")));
        prefManager.setDelayTime(deletedSignBefore);
    }

    /**
     * Registered in onResume with createGattIntentFilter and unregistered in onPause. It maps
     * connection-state actions onto StaticVariables.isConnected and parses the data payloads.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                StaticVariables.isConnected = true;
                // The data-sync dialog opened here stays up until a $MAS reply reaches
                // handleMasterKeyReceived.
                deviceController.showDataSyncDialog();
                Log.d(TAG, "onReceive: ACTION_GATT_CONNECTED");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                StaticVariables.isConnected = false;
                StaticVariables.isLockEnabled = false;
                Log.d(TAG, "onReceive: ACTION_GATT_DISCONNECTED");
                // A disconnect clears both static flags before the refresh, so the controls grey
                // out and any connecting dialog is dismissed.
                updateConnectionState();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "onReceive: ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "onReceive: ACTION_DATA_AVAILABLE");
                StaticVariables.isConnected = true;
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                Log.d(TAG, "onReceive: data:" + data);

                // Each marker is tested on its own rather than in an else-if chain. A payload
                // holding several markers runs every matching handler, in the order listed. Every
                // branch except $NOMOREUSER# sets isLockEnabled.
                if (data.contains("$NOMOREUSER#")) {
                    StaticVariables.isLockEnabled = false;
                    handleNotUserReceived();
                }
                if (data.contains("CARG_")) {
                    StaticVariables.isLockEnabled = true;
                    handleCargReceived(data);
                }
                if (data.contains("$MAS")) {
                    StaticVariables.isLockEnabled = true;
                    StaticVariables.echoReceived = true;
                    handleMasterKeyReceived(data);
                }
                if (data.contains("$MIN")) {
                    StaticVariables.isLockEnabled = true;
                    handleMinReceived(data);
                }
                if (data.contains("$[USER][PON]#")) {
                    StaticVariables.isLockEnabled = true;
                    handleOnReceived();
                }
                if (data.contains("$[USER][POFF]#")) {
                    StaticVariables.isLockEnabled = true;
                    handleOffReceived();
                }
                // "$[USER]%" does not match "$[USER][PON]#" or "$[USER][POFF]#", because those
                // have '[' after "$[USER]". On/off replies therefore never reach the
                // auto-protection handler.
                if (data.contains("$[USER]%")) {
                    StaticVariables.isLockEnabled = true;
                    handleAutoProtectionState(data);
                }
                if (data.contains("$OKDEL")) {
                    StaticVariables.isLockEnabled = true;
                    handleDeletedUser(data);
                }
            }
        }
    };

    /**
     * The index refers to a freshly loaded device list. This relies on the adapter having been
     * built from the same stored order in setupNavDeviceList.
     */
    @Override
    public void rename(int index, String name) {
        Log.d(TAG, "onNavItemNameEditClicked: position:" + index + "|name:" + name);
        DeviceInfo device = prefManager.loadDeviceList().get(index);
        device.setCustomName(name);
        prefManager.updateDevice(device);
        setupNavDeviceList();
    }

    void showSnackbar(String message, int duration) {
        Snackbar.make(findViewById(R.id.mainActivity_coordinator_layout), message, duration)
                .show();
    }


    /**
     * Serves both navigation views. Items that talk to the unit run only when
     * StaticVariables.isConnected is true; otherwise the not-connected dialog appears. Both
     * drawers are always closed afterwards, and returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent navItemIntent;
        if (id == R.id.faqs) {
            navItemIntent = new Intent(this, FAQsActivity.class);
            startActivity(navItemIntent);
        } else if (id == R.id.contact) {
            navItemIntent = new Intent(this, ContactActivity.class);
            startActivity(navItemIntent);
        } else if (id == R.id.other_smart_devices) {
            navItemIntent = new Intent(this, OtherDevicesActivity.class);
            startActivity(navItemIntent);
        } else if (id == R.id.applicatiion_settings) {
            navItemIntent = new Intent(this, ApplicationSettingsActivity.class);
            startActivity(navItemIntent);
        } else if (id == R.id.device_settings) {
            if (StaticVariables.isConnected) {
                deviceController.promptMasterKey();
            } else {
                deviceController.showDeviceNotConnectedDialog();
            }
        } else if (id == R.id.backup_keys_nav) {
            if (StaticVariables.isConnected) {
                deviceController.promptMasterKeyForBackup();
            } else {
                deviceController.showDeviceNotConnectedDialog();
            }
        } else if (id == R.id.share_device_nav) {
            if (StaticVariables.isConnected) {
                MiniKeySender keySender = new MiniKeySender(this);
                keySender.shareMiniKey();
            } else {
                deviceController.showDeviceNotConnectedDialog();
            }
        } else if (id == R.id.facebook_icon) {
            // Tries the app deep link first. If no activity can handle it, startActivity throws
            // and the catch opens the same page in a browser instead.
            try {
                navItemIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodel/f?href=" + "http://www.facebook.com/examplecompany/"));
                startActivity(navItemIntent);
            } catch (Exception e) {
                navItemIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplecompany/"));
                startActivity(navItemIntent);
            }
        } else if (id == R.id.urdu) {
            // The two language items act as a radio pair: the chosen one gets the checked icon,
            // the other gets the empty box, and the button text is refreshed at once.
            prefManager.setUrdu(true);
            updateConnectButtonText();
            item.setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else if (id == R.id.english) {
            prefManager.setUrdu(false);
            updateConnectButtonText();
            item.setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else if (id == R.id.about) {
            navItemIntent = new Intent(this, UnicornDevicesActivity.class);
            startActivity(navItemIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        drawer.closeDrawer(Gravity.END);
        return true;
    }

    /**
     * Devices are compared by name. Tapping the device already connected does nothing. Any other
     * choice becomes the default device, a reconnect starts with the connecting dialog shown, and
     * the list is rebuilt to reflect the new default.
     */
    @Override
    public void select(int index) {
        Log.d(TAG, "onNavItemClicked: position:" + index);
        DeviceInfo selectedDevice = prefManager.loadDeviceList().get(index);

        if (StaticVariables.isConnected && selectedDevice.getName().equals(prefManager.getDefaultDevice().getName())) {
            Log.d(TAG, "onNavItemClicked: device already connected");
        } else {
            prefManager.setDefaultDevice(selectedDevice);
            reconnectWithDevice(selectedDevice, true);
            deviceController.showConnectingDialog();
            setupNavDeviceList();
            Log.d(TAG, "onNavItemClicked: prefManager.getDefaultDeviceToConnect_pref():" + prefManager.getDefaultDevice().getName()
                    + "\nprefManager.getDefaultDeviceToConnect_pref().address:" + prefManager.getDefaultDevice().getAddress());
        }
    }


    /**
     * Aligns the message to the view's end edge; these calls are used for the Urdu messages.
     * Before API 17, where text alignment is unavailable, right gravity is used instead.
     */
    void showColoredSnackbar(String message, int duration) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.mainActivity_coordinator_layout), message, duration);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
        } else {
            tv.setGravity(Gravity.RIGHT);
        }

        snackbar.show();
    }

    /**
     * If the entry being deleted has the same name as the default device, it is disconnected
     * first. Removal then uses the stored entry at the same index, and the drawer is rebuilt.
     */
    @Override
    public void delete(int index) {
        Log.d(TAG, "onNavItemDeleteClicked: position:" + index);
        DeviceInfo defaultDevice = prefManager.getDefaultDevice();
        if (defaultDevice != null && defaultDevice.getName().equals(prefManager.loadDeviceList().get(index).getName())) {
            disconnectDevice();
        }
        prefManager.removeDevice(prefManager.loadDeviceList().get(index));
        setupNavDeviceList();
    }


    /**
     * Back closes the left drawer first, then the right one. The activity is left only when both
     * drawers are already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts the refresh to the UI thread, so callers on other threads can use it.
     */
    public void updateConnectionState() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "updateConnectionState: StaticVariables.ConnectedBool:" + StaticVariables.isConnected);
                refreshUiState();
            }
        });
    }


    /**
     * Order matters here. Preferences and the service object come first. setContentView must run
     * before MasterKeyDialogs and bindViews, and bindViews before any method that touches the
     * views. The service itself starts only after StaticVariables.serviceStartDelayMs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new AppPreferences(this);
        connectionService = new ConnectionService();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startConnectionService();
            }
        }, StaticVariables.serviceStartDelayMs);
        checkPermissions();
        Log.i(TAG, "Number 1");
        setContentView(R.layout.activity_main);
        deviceController = new MasterKeyDialogs(this, this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        bindViews();

        checkSwitchState();

        if (prefManager.isSecure()) {
            secureButton.setBackgroundResource(R.drawable.enabled);
        }

        refreshUiState();

        // With more than one saved device, the right drawer opens so the user can pick one.
        // Otherwise the connecting dialog is shown straight away.
        if (prefManager.loadDeviceList().size() > 1) {
            drawerLayout.openDrawer(Gravity.END);
        } else {
            deviceController.showConnectingDialog();
        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        navigationView2.setNavigationItemSelectedListener(this);

        setupNavDeviceList();
        Log.i(TAG, "Number 2");
        setupListeners();
        updateLanguageIcons();

        batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        connectionService.marker = this;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Dismisses the connecting dialog while the screen is hidden, and unregisters both receivers
     * that onResume registered. The two methods must stay paired, or unregisterReceiver is called
     * on a receiver that was never registered.
     */
    @Override
    protected void onPause() {
        deviceController.dismissConnectingDialog();
        if (handler != null)
            handler.removeMessages(0);
        unregisterReceiver(commandReceiver);
        unregisterLocalReceiver();
        super.onPause();
    }

    /**
     * Registers the receivers, refreshes the UI, then confirms the link with an echo command. With
     * a device code of A7, the command is "^CM(A7)#".
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        registerLocalReceiver();
        refreshState();
        // After a new device is added, the echo is delayed 250 ms and the flag is cleared inside
        // the runnable, so the command is sent once per addition. An already-connected device gets
        // the echo immediately, together with the data-sync dialog.
        if (StaticVariables.isNewDeviceAdded) {
            deviceController.showConnectingDialog();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Log.d(TAG, "run: Data Synchronizing");
                    connectionService.startEchoConfirmation("^CM(" + prefManager.getDefaultDevice().getDeviceCode() + ")#");
                    StaticVariables.isNewDeviceAdded = false;
                }
            }, 250);

        } else if (StaticVariables.isConnected && !StaticVariables.isNewDeviceAdded) {
            connectionService.startEchoConfirmation("^CM(" + prefManager.getDefaultDevice().getDeviceCode() + ")#");
            deviceController.showDataSyncDialog();
        }
        registerReceiver(commandReceiver, createGattIntentFilter());
        Log.d(TAG, "onResume: StaticVariables.ConnectedBool:" + StaticVariables.isConnected);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Same as refreshUiState except that it never dismisses the connecting dialog. onResume uses
     * this one, so a dialog opened elsewhere survives the refresh.
     */
    public void refreshState() {
        updateConnectButtonText();
        updateBatteryImages();
        if (StaticVariables.isConnected) {
            enableControls();
        } else if (!StaticVariables.isConnected) {
            disableControls();
        }
    }

    public void refreshUiState() {
        updateConnectButtonText();
        updateBatteryImages();
        if (StaticVariables.isConnected) {
            enableControls();
        } else if (!StaticVariables.isConnected) {
            deviceController.dismissConnectingDialog();
            disableControls();
        }
    }

    /**
     * Full opacity and an enabled state for the secure button and the switch mark the connected
     * state. disableControls uses alpha 0.4 and disables both.
     */
    void enableControls() {
        Log.d(TAG, "EnableBtn_Status: called");
        secureButton.setEnabled(true);
        secureButton.setAlpha(1f);
        connectButton.setBackgroundColor(getResources().getColor(R.color.colorConnectBtn));
        connectButton.setTextColor(getResources().getColor(R.color.white));
        switchButton.setEnabled(true);
        switchButton.setAlpha(1f);
    }

    void disableControls() {
        Log.d(TAG, "DisableBtn_Status: called");
        secureButton.setEnabled(false);
        secureButton.setAlpha(0.4f);
        connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
        connectButton.setTextColor(getResources().getColor(R.color.colorRed));
        switchButton.setEnabled(false);
        switchButton.setAlpha(0.4f);
    }

    void setDisabledImages() {
        secureButton.setBackgroundResource(R.drawable.disabled);
        if (!prefManager.isUrdu()) {
            immobilizerTextImage.setImageResource(R.drawable.disabled_text_english);
        } else {
            immobilizerTextImage.setImageResource(R.drawable.disabled_text_urdu);
        }
    }

    void setEnabledImages() {
        secureButton.setBackgroundResource(R.drawable.enabled);
        if (!prefManager.isUrdu()) {
            immobilizerTextImage.setImageResource(R.drawable.active_text_english);
        } else {
            immobilizerTextImage.setImageResource(R.drawable.active_text_urdu);
        }
    }

    /**
     * Swaps the secure images only while connected. When disconnected, the images are left as they
     * were.
     */
    void updateBatteryImages() {
        if (prefManager.isSecure() && StaticVariables.isConnected) {
            setEnabledImages();
        } else if (!prefManager.isSecure() && StaticVariables.isConnected) {
            setDisabledImages();
        }
    }

    /**
     * Clears isConnected right away instead of waiting for the GATT-disconnected broadcast, so the
     * controls grey out immediately.
     */
    void disconnectDevice() {
        Log.d(TAG, "disconnectWithDevice: ");
        disconnectConnectedDevice();
        StaticVariables.isConnected = false;
        refreshUiState();
    }

    void checkSwitchState() {
        switchButton.isChecked();
    }

    /**
     * Besides the button text, sets the immobilizer image from the secure flag. Each language
     * branch has its own English or Urdu resources and strings.
     */
    void updateConnectButtonText() {
        if (!prefManager.isUrdu()) {
            if (prefManager.isSecure()) {
                immobilizerTextImage.setImageResource(R.drawable.active_text_english);
            } else {
                immobilizerTextImage.setImageResource(R.drawable.disabled_text_english);
            }
            if (!StaticVariables.isConnected) {
                connectButton.setText("Connect to device");
            } else {
                connectButton.setText("Connected");
            }
        } else if (prefManager.isUrdu()) {
            if (prefManager.isSecure()) {
                immobilizerTextImage.setImageResource(R.drawable.active_text_urdu);
            } else {
                immobilizerTextImage.setImageResource(R.drawable.disabled_text_urdu);
            }
            if (!StaticVariables.isConnected) {
                connectButton.setText("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06a9\u0631\u06cc\u06ba");
            } else {
                connectButton.setText("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06be\u06d2");
            }
        }
    }

    /**
     * Registering a null receiver for the sticky battery intent returns the last battery status
     * synchronously. Only BATTERY_STATUS_CHARGING counts as charging; a full battery does not.
     */
    public boolean isBatteryCharging() {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    /**
     * Must run after setContentView. Every other method that touches these fields depends on it.
     */
    void bindViews() {
        secureButton = findViewById(R.id.secureBtn);
        progressBar = findViewById(R.id.circular_progress_bar);
        navigationView = findViewById(R.id.nav_view);
        navigationView2 = findViewById(R.id.nav_view2);
        immobilizerTextImage = findViewById(R.id.immobilzer_text_imageview);
        menuRightButton = findViewById(R.id.menuRight);
        drawerLayout = findViewById(R.id.drawer_layout);
        switchButton = findViewById(R.id.switch_button);
        addDeviceButton = findViewById(R.id.add_new_device_footer_nav);
        connectButton = findViewById(R.id.connect_btn_id);
    }

    void setupListeners() {
        final Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        blinkAnimation.setDuration(600);
        blinkAnimation.setRepeatCount(2);
        // ACTION_DOWN starts the progress animation, asks for a fresh battery reading and starts
        // holdTimer. Releasing before the 1010 ms countdown ends cancels both, so nothing is sent.
        // Returning true consumes the gesture so the UP event reaches this listener.
        secureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 1000);
                    progressAnimator.setDuration(holdDurationMs);
                    progressAnimator.start();
                    Log.i(TAG, "Yes111111111111111" + progressBar.getProgress());
                    registerBatteryReceiver();

                    holdTimer = new CountDownTimer(countdownMs, tickIntervalMs) {
                        public void onTick(long millisUntilFinished) {
                        }

                        // Decides what to send once the hold completes. When secure, the A0
                        // command is sent regardless of battery. When not secure, A1 is sent if
                        // the phone is charging or batteryLevel is at least the limit. For
                        // example, with a limit of 20, a level of 25 sends A1, while a level of 15
                        // with no charger shows the low-battery dialog.
                        public void onFinish() {
                            Log.i(TAG, "low battery limit= " + prefManager.getBatteryLimit());
                            try {
                                if (prefManager.isSecure()) {
                                    connectionService.sendData("^[M(" + prefManager.getDefaultDevice().getDeviceCode() + ")][A0]#");
                                    deviceController.showWaitDialog();
                                    isHolding = false;

                                    vibrator.vibrate(800);
                                } else if (!prefManager.isSecure() && isBatteryCharging()) {
                                    connectionService.sendData("^[M(" + prefManager.getDefaultDevice().getDeviceCode() + ")][A1]#");
                                    deviceController.showWaitDialog();
                                    isHolding = true;
                                    vibrator.vibrate(800);
                                } else if (!prefManager.isSecure() && batteryLevel >= prefManager.getBatteryLimit()) {
                                    connectionService.sendData("^[M(" + prefManager.getDefaultDevice().getDeviceCode() + ")][A1]#");
                                    deviceController.showWaitDialog();
                                    isHolding = true;
                                    vibrator.vibrate(800);
                                } else if (batteryLevel < prefManager.getBatteryLimit()) {
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                                    if (!prefManager.isUrdu()) {
                                        dialogBuilder.setTitle("Low Battery Alert!");
                                        dialogBuilder.setMessage("According to your device_settings, " +
                                                "you cannot turn Smart Security On when mobile phone's " +
                                                "battery level is below " + prefManager.getBatteryLimit() + "%!");
                                    } else {
                                        dialogBuilder.setMessage("\u0622\u067e \u0645\u0648\u0628\u0627\u0626\u0644 \u06a9\u0627 \u0628\u06cc\u0679\u0631\u06cc \u0644\u06cc\u0648\u0644 " + prefManager.getBatteryLimit() + "% \u0633\u06d2 \u06a9\u0645 \u06be\u0648\u0646\u06d2 \u067e\u0631" +
                                                " \u0633\u0645\u0627\u0631\u0679 \u0633\u06a9\u06cc\u0648\u0631\u0679\u06cc \u0622\u0646 \u0646\u06be\u06cc\u06ba \u06a9\u0631 \u0633\u06a9\u062a\u06d2!");
                                    }
                                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialogBuilder.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.i(TAG, "progress is" + progressBar.getProgress());
                    progressBar.setProgress(0);
                    progressAnimator.cancel();
                    holdTimer.cancel();
                    return true;
                }
                return true;
            }
        });
        menuRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        // Returns false so the switch still handles the touch and toggles. The flag lets
        // onCheckedChanged tell a user toggle apart from setChecked calls made in code.
        switchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switchTouched = true;
                return false;
            }
        });

        // Only a user toggle sends a command. The command ends in P1 or P0 to match the new
        // checked state, and the revert timer restores the switch if the unit does not reply
        // within five seconds.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchTouched) {
                    switchTouched = false;

                    autoProtectionTimer = new CountDownTimer(5000, 1000) {

                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            switchButton.setChecked(autoProtectionState);
                            Log.d(TAG, "onFinish: autoProtectionReceiveWaitTimer finished");
                        }
                    }.start();

                    try {
                        if (switchButton.isChecked()) {
                            connectionService.sendData("^[M(" + prefManager.getDefaultDevice().getDeviceCode() + ")]*L0U0P1");
                            deviceController.showWaitDialog();
                            if (prefManager.isUrdu()) {
                                showColoredSnackbar("\u0633\u06a9\u06cc\u0648\u0631 \u0688\u0631\u0627\u0626\u06cc\u0648 \u0622\u0646 \u06be\u06d2\u06d4", Snackbar.LENGTH_SHORT);
                            } else {
                                showSnackbar("Secure Drive Activated.", Snackbar.LENGTH_SHORT);
                            }
                        } else {
                            connectionService.sendData("^[M(" + prefManager.getDefaultDevice().getDeviceCode() + ")]*L0U0P0");
                            deviceController.showWaitDialog();
                            if (prefManager.isUrdu()) {
                                showColoredSnackbar("\u0633\u06a9\u06cc\u0648\u0631 \u0688\u0631\u0627\u0626\u06cc\u0648 \u0622\u0641 \u06be\u06d2\u06d4", Snackbar.LENGTH_SHORT);
                            } else {
                                showSnackbar("Secure Drive Deactivated.", Snackbar.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // Opens the scan screen. When it returns, onResume checks StaticVariables.isNewDeviceAdded
        // to start syncing with the new device.
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent selectDeviceIntent = new Intent(MainActivity.this, DeviceScanActivity.class);
                startActivity(selectDeviceIntent);
            }
        });

        // Acts only while disconnected. It shows the connecting dialog, starts a reconnect and
        // greys the button at once. The GATT-connected broadcast later opens the data-sync dialog.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: connect btn pressed");
                Log.d(TAG, "onClick: StaticVariables.ConnectedBool:" + StaticVariables.isConnected);
                if (!StaticVariables.isConnected) {
                    Log.d(TAG, "connecting with car: ");
                    deviceController.showConnectingDialog();
                    reconnectDevice();

                    connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
                    connectButton.setTextColor(getResources().getColor(R.color.colorRed));
                }
            }
        });
    }

    /**
     * Sets the language checkboxes from the saved preference when the screen is created, using the
     * same radio-pair icons as the menu handler.
     */
    void updateLanguageIcons() {
        if (prefManager.isUrdu()) {
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else {
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        }
    }

    /**
     * finishAffinity closes this task's activities, then System.exit ends the process.
     */
    public void killApp() {
        Log.d(TAG, "killing app: ");
        finishAffinity();
        System.exit(0);
    }
}
