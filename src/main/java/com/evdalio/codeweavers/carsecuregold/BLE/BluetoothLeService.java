/*
 * Keeps one GATT connection to a BLE unit inside a bound service and turns its callbacks into
 * app-wide broadcasts. A client binds, takes the instance from LocalBinder, and calls initialize
 * to get the adapter. It then calls connect with an address. The callback broadcasts
 * GATT_CONNECTED and starts service discovery, broadcasts SERVICES_DISCOVERED on success, and
 * forwards each notified value as text in DATA_AVAILABLE. Writes and notification setup all go
 * through the single bluetoothGatt field, which close sets back to null; unbinding also closes it.
 */
package com.evdalio.codeweavers.carsecuregold.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT link to the car unit and reports it through the four
 * com.example.bluetooth.le.ACTION_* broadcasts.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";
    // The unit's TX/RX characteristic: the app writes commands to it and is notified of answers.
    public final static UUID SERVICE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard client characteristic configuration descriptor. Writing it tells the remote side to
     * send notifications; the local setCharacteristicNotification alone does not.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The only GATT handle. It is null before connect and after close, and every method that uses
     * it checks for null first.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Results reach the rest of the app only through sendBroadcast. Connection states other than
     * connected and disconnected produce no broadcast.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                // Discovery is started only after a successful connect. Its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so a receiver waiting for SERVICES_DISCOVERED
            // hears nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            // The bytes are decoded with the platform default charset. For example, the ASCII
            // bytes of $AUTHOK# arrive as that same string in EXTRA_DATA. Each notification is its
            // own broadcast, so a reply split over two notifications arrives in two pieces.
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", new String(characteristic.getValue()));
            sendBroadcast(intent);
        }
    };

    /**
     * Sends the action alone, with no extras.
     */
    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Lets a client in the same process reach the service object directly once bound.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releasing the GATT client on unbind means a later client must call connect again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must run before connect. It returns false when there is no Bluetooth manager or adapter, and
     * connect then refuses every address.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Closing any earlier client first keeps at most one connection. Every connect builds a
        // fresh client and never reuses the old one.
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes a direct attempt. The outcome arrives later in
        // onConnectionStateChange, so a true return only means the attempt started.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        return bluetoothGatt != null;
    }

    /**
     * Only asks for disconnection. The handle stays open until close, and STATE_DISCONNECTED is
     * reported later through the callback.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * The caller must set the characteristic's value first. Nothing is queued, and with no handle
     * the call does nothing.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null) {
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Turns notifications on locally and then on the unit by writing the configuration descriptor.
     * If the characteristic has no such descriptor, only the local flag changes.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns null, not an empty list, when there is no handle. The list is filled only once
     * service discovery has finished.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }
}
