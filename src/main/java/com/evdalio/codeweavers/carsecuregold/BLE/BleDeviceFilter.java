/*
 * Helps a scan decide which found Bluetooth devices to offer. It checks whether the saved device
 * list in AppPreferences is empty, and whether a found device carries
 * StaticVariables.bluetoothNamePrefix yet is not saved. Matching is by name only.
 */
package com.evdalio.codeweavers.carsecuregold.BLE;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evdalio.codeweavers.carsecuregold.AppPreferences;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

public class BleDeviceFilter {

    Context context;
    AppPreferences deviceManager;

    public BleDeviceFilter(Context context) {
        this.context = context;
        deviceManager = new AppPreferences(this.context);
    }

    public boolean isDeviceListEmpty() {
        if (AppPreferences.deviceList == null) {
            return true;
        } else {
            return AppPreferences.deviceList.size() == 0;
        }

    }

    /**
     * Returns true only when the name is non-null, contains the prefix, and equals no saved
     * device's name. A null deviceList throws inside the loop and is caught, so the result is
     * false.
     */
    public boolean isUnsavedDevice(BluetoothDevice bluetoothDevice) {

        try {
            if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains(StaticVariables.bluetoothNamePrefix)) {
                for (DeviceInfo device : AppPreferences.deviceList) {
                    if (device.getName().equals(bluetoothDevice.getName())) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }
}
