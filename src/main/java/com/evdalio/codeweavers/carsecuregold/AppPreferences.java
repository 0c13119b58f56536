/*
 * Reads and writes app settings in a private SharedPreferences file, committing each change
 * synchronously. The saved device list is kept in a static list shared by all instances. Each
 * constructor call reloads that list from SharedPrefsListStore and replaces the static reference.
 * The add, remove and update methods change the list in memory and then write the whole list back.
 * The default device is stored separately as Gson JSON, and removing or updating a device may also
 * rewrite it.
 */
package com.evdalio.codeweavers.carsecuregold;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

import java.util.ArrayList;

public class AppPreferences {
    private static String logTag = "prefMenager";
    Context context;
    int privateMode = Context.MODE_PRIVATE;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    public static ArrayList<DeviceInfo> deviceList;
    SharedPrefsListStore storage;

    public AppPreferences(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("car_secure_pref", privateMode);
        editor = preferences.edit();
        storage = new SharedPrefsListStore(context);
        loadDeviceList();
    }


    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install counts as a first launch until false is stored.
        return preferences.getBoolean("IsFirstTimeLaunch", true);
    }

    public void setDefaultDevice(DeviceInfo device) {
        Log.d(logTag, "set_DefaultDeviceToConnect_pref: ");
        if (device != null)
            Log.d(logTag, "getDefaultDeviceToConnect_pref: defaultDevice" + device.getName() + "|" + device.getAddress());
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // A null device is stored as Gson's JSON null, so the key stays present and
        // getDefaultDevice reads it back as null.
        String json = gson.toJson(device);
        editor.putString("default_device", json);
        editor.commit();
    }

    public DeviceInfo getDefaultDevice() {
        // Returns null both when the key was never written and when a null device was stored.
        if (preferences.contains("default_device")) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            DeviceInfo device = gson.fromJson(preferences.getString("default_device", null), DeviceInfo.class);
            if (device != null)
                Log.d(logTag, "getDefaultDeviceToConnect_pref: device" + device.getName() + "|" + device.getAddress());
            return device;
        }
        return null;
    }

    public void addDevice(DeviceInfo device) {
        // Duplicates are judged by DeviceInfo.equals, and the list is written back only when a
        // device was actually added.
        if (!deviceList.contains(device)) {
            Log.d(logTag, "addNewDeviceIn_pref: " + device.getName() + "|" + device.getAddress());
            deviceList.add(device);
            saveDeviceList(deviceList);
        }
    }

    public void removeDevice(DeviceInfo device) {
        Log.d(logTag, "removeDeviceIn_pref: ");
        // Entries are matched by name here, not by equals as in addDevice.
        for (int i = 0; i < deviceList.size(); i++) {
            if (device.getName().equals(deviceList.get(i).getName())) {
                deviceList.remove(i);
            }
        }
        DeviceInfo deviceInfo;
        DeviceInfo defaultDevice = getDefaultDevice();
        // Example: with list [A, B] and default A, removing A leaves [B] and makes B the default.
        // If the default was some other device it is kept. If the list is now empty, the default
        // is set to null.
        if (deviceList.size() > 0 && (defaultDevice == null || defaultDevice.getName().equals(device.getName()))) {
            deviceInfo = deviceList.get(0);
            setDefaultDevice(deviceInfo);
        } else if (deviceList.size() == 0) {
            deviceInfo = null;
            setDefaultDevice(deviceInfo);
        }
        saveDeviceList(deviceList);
    }

    public void updateDevice(DeviceInfo device) {
        Log.d(logTag, "updateDeviceIn_pref: ");
        for (int i = 0; i < deviceList.size(); i++) {
            // On each name match the entry is replaced, the list is saved and the updated device
            // becomes the default, even if it was not the default before.
            if (device.getName().equals(deviceList.get(i).getName())) {
                deviceList.set(i, device);
                saveDeviceList(deviceList);
                setDefaultDevice(device);
                Log.d(logTag, "updateDeviceIn_pref: default device updated");
            }
        }
    }

    public void saveDeviceList(ArrayList<DeviceInfo> devices) {
        Log.d(logTag, "saveDeviceList: ");
        storage.putObjectList("myDeviceList", devices);
    }

    public ArrayList<DeviceInfo> loadDeviceList() {
        Log.d(logTag, "getDeviceList: ");
        // Replaces the static list, so a reference taken from an earlier load no longer sees later
        // changes.
        deviceList = storage.getObjectList("myDeviceList", DeviceInfo.class);
        return deviceList;
    }

    public void setVisible(boolean isVisible) {
        editor.putBoolean("is_visible", isVisible);
        editor.commit();
    }

    public boolean isVisible() {
        return preferences.getBoolean("is_visible", true);
    }

    public void setUrdu(boolean isUrdu) {
        editor.putBoolean("is_urdu", isUrdu);
        editor.commit();
    }

    public boolean isUrdu() {
        return preferences.getBoolean("is_urdu", false);
    }

    public void setBatteryLimit(int limit) {
        editor.putInt("battery_limit", limit);
        editor.commit();
    }

    public int getBatteryLimit() {
        // Returns 15 until a limit has been saved.
        return preferences.getInt("battery_limit", 15);
    }

    public void setProximityEnabled(boolean isEnabled) {
        editor.putBoolean("is_proximity_enabled", isEnabled);
        editor.commit();
    }

    public boolean isProximityEnabled() {
        return preferences.getBoolean("is_proximity_enabled", false);
    }

    public void setSecure(boolean isSecure) {
        editor.putBoolean("IsSecure", isSecure);
        editor.commit();
    }

    public boolean isSecure() {
        return preferences.getBoolean("IsSecure", false);
    }

    public void setDelayTime(int delayTime) {
        editor.putInt("delay_time", delayTime);
        editor.commit();
    }

    public Integer getDelayTime() {
        // Stored as int but returned boxed; the default is 1.
        return preferences.getInt("delay_time", 1);
    }

    public void setPatternLock(String patternlock) {
        editor.putString("pattern_lock", patternlock);
        editor.commit();
    }

    public String getPatternLock() {
        // Returns an empty string when no pattern has been saved.
        return preferences.getString("pattern_lock", "");
    }
}
