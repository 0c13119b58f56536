/*
 * Holds one saved unit: its scanned name and address, the code given when it was added, and an
 * optional user-chosen name. It is Serializable, so it can travel in an Intent extra, as the
 * ConnectionService start intent in AddUnitTest shows.
 */
package com.evdalio.codeweavers.carsecuregold.model;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private String name;
    private String address;
    /**
     * AddUnitTest expects the unit's mini key to be stored here.
     */
    private String deviceCode;
    /**
     * Null until the unit is renamed; DeviceListNavAdapter then falls back to name.
     */
    private String customName;

    public DeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public DeviceInfo(String name, String address, String deviceCode) {
        this(name, address);
        this.deviceCode = deviceCode;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }
}
