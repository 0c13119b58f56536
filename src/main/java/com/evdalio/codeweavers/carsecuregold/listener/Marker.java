package com.evdalio.codeweavers.carsecuregold.listener;

/**
 * Marks the screen that ConnectionService is attached to.
 */
public interface Marker {
}
