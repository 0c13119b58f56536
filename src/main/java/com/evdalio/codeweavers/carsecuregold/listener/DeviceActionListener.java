/*
 * Callback from the device drawer. Each action names a row by its position in the saved list.
 */
package com.evdalio.codeweavers.carsecuregold.listener;

/**
 * Actions on a saved device, by its index in the stored list.
 */
public interface DeviceActionListener {
    void select(int index);

    void rename(int index, String name);

    void delete(int index);
}
