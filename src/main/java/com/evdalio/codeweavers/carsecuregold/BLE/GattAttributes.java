/*
 * Maps GATT UUID strings to readable names using a static table filled once when the class loads.
 * lookup falls back to the caller's default name.
 */
package com.evdalio.codeweavers.carsecuregold.BLE;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics the app knows.
 */
public class GattAttributes {
    private static HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put("0000ffe0-0000-1000-8000-00805f9b34fb", "Car Secure Service");
        attributes.put(BluetoothLeService.SERVICE_UUID.toString(), "Car Secure TX/RX");
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
    }

    /**
     * Keys are lowercase, as UUID.toString gives them. An uppercase string therefore misses and
     * gets defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
