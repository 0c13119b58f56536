/*
 * Holds process-wide mutable flags, the received master key, and fixed timings and reply strings
 * as public static fields. Screens and services read and write them directly, and the values
 * return to these defaults only when the process starts again.
 */
package com.evdalio.codeweavers.carsecuregold;

/**
 * State and settings shared across the app's screens and services.
 */
public class StaticVariables {
    public static boolean isConnected = false;
    public static boolean isLockEnabled = false;
    public static boolean isNewDeviceAdded = false;
    // Set when the unit's $MAS echo arrives; ConnectionService.startEchoConfirmation reads it.
    public static boolean echoReceived = false;
    public static boolean openPatternLock = false;
    // The master key the unit sent in its $MAS%<key># answer.
    public static String masterKey = null;
    /**
     * All three timings are in milliseconds.
     */
    public static int connectTimeoutMs = 10000;
    public static int echoIntervalMs = 1000;
    public static int serviceStartDelayMs = 1000;
    public static String echoNotReceivedAction = "com.evdalio.codeweavers.carsecuregold.ECHO_REPLY_NOT_RECEIVED";
    /**
     * AddUnitTest's scan lists CarSecure-01 but not a unit named Headset.
     */
    public static String bluetoothNamePrefix = "CarSecure";
    /**
     * The three reply strings share the $...# framing seen in the $MAS% answer.
     */
    public static String authSuccessResponse = "$AUTHOK#";
    public static String invalidPinResponse = "$INVALIDPIN#";
    public static String enterPinResponse = "$ENTERPIN#";
}
