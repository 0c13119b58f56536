/*
 * Drives MainActivity the way a user reaches it: the stored pattern is drawn on the launcher with
 * one unit saved as the default device, and then five seconds pass for connect and sync. Two units
 * are in range through Host. Assertions read what each unit received, the app's static state,
 * preferences, the views and the latest dialog. Frames are paused after launch, so animations
 * advance only as idleFor moves the clock. That keeps hold durations meaningful. The helpers are
 * start, hold, touch and link; each test calls start first and then acts on the screen.
 */
package com.evdalio.codeweavers.carsecuregold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.andrognito.patternlockview.PatternLockView;
import com.evdalio.codeweavers.carsecuregold.Activities.MainActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.PatternLockUseActivity;
import com.evdalio.codeweavers.carsecuregold.BLE.ConnectionService;
import com.evdalio.codeweavers.carsecuregold.BLE.ServiceRestartBroadcastRecever;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import carunit.CarUnit;

/** The main screen from the app's start with one unit saved as default. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Only this unit is saved. Its mini key is what start(unit.miniKey) stores, so the saved
     * device matches it.
     */
    private final CarUnit unit = new CarUnit("CarSecure-01", "00:11:22:33:44:55", "123456", "654321");
    /**
     * In range but unsaved; only the restart-receiver test connects to it.
     */
    private final CarUnit other = new CarUnit("CarSecure-02", "00:11:22:33:44:66", "222222", "777777");
    /**
     * A new test instance per test method means a new Host, so static state is reset every time.
     */
    private final Host host = new Host(unit, other);
    private final AppPreferences prefs = new AppPreferences(host.app);
    private MainActivity main;
    private CompoundButton secureDrive;

    /** Launcher, pattern drawn, MainActivity, 5 s for the connect and sync; the unit saved with the given mini key. */
    private void start(String savedMiniKey) {
        // Matches the dots 0, 1, 2, 3 drawn below, so the launcher opens MainActivity.
        prefs.setPatternLock("0123");
        DeviceInfo saved = new DeviceInfo(unit.name, unit.address, savedMiniKey);
        prefs.addDevice(saved);
        prefs.setDefaultDevice(saved);
        PatternLockUseActivity lock = Robolectric.buildActivity(PatternLockUseActivity.class).setup().get();
        Screens.draw((PatternLockView) lock.findViewById(R.id.patter_lock_view), 0, 1, 2, 3);
        main = Screens.follow(lock, MainActivity.class);
        // Once laid out, frames only as time passes: else one idle() runs a whole animation (the hold's progress bar) and moves the clock on.
        ShadowChoreographer.setPaused(true);
        secureDrive = main.findViewById(R.id.switch_button);
        // After this, tests expect exactly one message in unit.received, which is the sync; later
        // commands sit at index 1 and up.
        host.idleFor(Duration.ofSeconds(5));
    }

    /**
     * Press for ms, release, then give 100 ms for the result. The battery test contrasts 1100 ms
     * with 500 ms: only the long hold sends a command.
     */
    private void hold(View view, long ms) {
        touch(view, MotionEvent.ACTION_DOWN);
        host.idleFor(Duration.ofMillis(ms));
        touch(view, MotionEvent.ACTION_UP);
        host.idleFor(Duration.ofMillis(100));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at the view's centre. The event is recycled once
        // dispatched, since the view does not keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private String connectText() {
        return ((TextView) main.findViewById(R.id.connect_btn_id)).getText().toString();
    }

    private static String latestTitle() {
        // Works only when the newest dialog is an appcompat AlertDialog with a title.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private BluetoothGatt link(CarUnit car) {
        List<BluetoothGatt> gatts = shadowOf(host.adapter.getRemoteDevice(car.address)).getBluetoothGatts();
        // Each connect adds a gatt for the device, and older ones stay in the list, so the last is
        // the current link.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void connectsSyncsAndConnectButtonReconnectsAfterLinkDrops() {
        start(unit.miniKey);
        assertEquals(Collections.singletonList("^CM(123456)#"), unit.received);
        assertEquals("654321", StaticVariables.masterKey);
        // Connecting and syncing leave no dialog on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertEquals("Connected", connectText());
        assertTrue(main.secureButton.isEnabled() && secureDrive.isEnabled());

        ConnectionService first = host.service(ConnectionService.class);
        // The link to the unit drops; after LINK_DOWN_MS the screen must show it disconnected and
        // disable both controls.
        shadowOf(link(unit)).notifyDisconnection(unit.address);
        host.idleFor(Duration.ofMillis(CarUnit.LINK_DOWN_MS));
        assertEquals("Connect to device", connectText());
        assertFalse(main.secureButton.isEnabled() || secureDrive.isEnabled());
        // Reconnecting gives a new ConnectionService instance and repeats the same sync message,
        // so received holds it twice.
        main.findViewById(R.id.connect_btn_id).performClick();
        host.idleFor(Duration.ofSeconds(2));
        assertNotSame(first, host.service(ConnectionService.class));
        assertEquals(Arrays.asList("^CM(123456)#", "^CM(123456)#"), unit.received);
        assertEquals("Connected", connectText());
        assertTrue(main.secureButton.isEnabled() && secureDrive.isEnabled());
    }

    @Test
    public void echoConfirmationStopsOnMasterKeyElseEndsInRestartDialog() {
        start(unit.miniKey);
        // A pause and resume starts echo confirmation. With the unit replying, it stops after one
        // more message, making 2.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        host.idleFor(Duration.ofSeconds(3));
        assertEquals(2, unit.received.size());

        // Without replies the confirmation keeps sending: 11 s brings the count from 2 to 12, then
        // it gives up with the restart dialog and a closed link.
        unit.replying = false;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        host.idleFor(Duration.ofSeconds(11));
        assertEquals(12, unit.received.size());
        assertEquals("Application restart required!!", latestTitle());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(link(unit)).isConnected());
        assertEquals("Connect to device", connectText());
    }

    @Test
    public void holdingSecureButtonTurnsImmobiliserOnAndOff() {
        // The level equals the limit, which is not below it, so no low-battery alert stops the
        // command.
        host.battery(prefs.getBatteryLimit(), false);
        start(unit.miniKey);
        // A unit may list a service without the TX/RX characteristic after the one that has it.
        List<BluetoothGattService> services = new ArrayList<>(link(unit).getServices());
        services.add(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        host.service(ConnectionService.class).displayGattServices(services);
        // 1100 ms is long enough to send; index 1 follows the sync at 0.
        hold(main.secureButton, 1100);
        assertEquals("^[M(123456)][A1]#", unit.received.get(1));
        assertTrue(unit.immobiliserOn && prefs.isSecure());
        // The button's background shows the state: enabled while secure, disabled after the second
        // hold.
        assertEquals(R.drawable.enabled, shadowOf(main.secureButton.getBackground()).getCreatedFromResId());

        hold(main.secureButton, 1100);
        assertEquals("^[M(123456)][A0]#", unit.received.get(2));
        assertFalse(unit.immobiliserOn || prefs.isSecure());
        assertEquals(R.drawable.disabled, shadowOf(main.secureButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void immobiliserBelowBatteryLimitAlertsUnlessChargingAndEarlyReleaseSendsNothing() {
        // One below the limit and discharging: the hold alerts, and the size stays 1, so nothing
        // was sent.
        host.battery(prefs.getBatteryLimit() - 1, false);
        start(unit.miniKey);
        hold(main.secureButton, 1100);
        assertEquals("Low Battery Alert!", latestTitle());
        assertEquals(1, unit.received.size());

        // Charging lifts the limit. A 500 ms hold still sends nothing; only the 1100 ms hold does.
        host.battery(prefs.getBatteryLimit() - 1, true);
        hold(main.secureButton, 500);
        assertEquals(1, unit.received.size());
        hold(main.secureButton, 1100);
        assertEquals("^[M(123456)][A1]#", unit.received.get(1));
        assertTrue(prefs.isSecure());
    }

    @Test
    public void secureDriveSwitchSendsAndGoesBackWithoutAnswer() {
        start(unit.miniKey);
        hold(secureDrive, 100);
        assertEquals("^[M(123456)]*L0U0P1", unit.received.get(1));
        assertEquals("Secure Drive Activated.", ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertTrue(unit.secureDriveOn && secureDrive.isChecked());

        // With no answer the switch first shows the new unchecked state, then returns to checked
        // within 5 s.
        unit.replying = false;
        hold(secureDrive, 100);
        assertEquals("^[M(123456)]*L0U0P0", unit.received.get(2));
        assertFalse(secureDrive.isChecked());
        host.idleFor(Duration.ofSeconds(5));
        assertTrue(secureDrive.isChecked());
    }

    @Test
    public void noMoreUserExpiresSessionAndOkDelStoresDelayTime() {
        // A saved mini key that differs from the unit's makes the sync end in "Session Expired!",
        // with the saved devices and the default cleared.
        start("999999");
        assertEquals("Session Expired!", latestTitle());
        assertTrue(prefs.loadDeviceList().isEmpty());
        assertNull(prefs.getDefaultDevice());

        // The data broadcast is sent straight to the app's receiver. The number in it is stored as
        // the delay time.
        host.app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.example.bluetooth.le.EXTRA_DATA", "$OKDEL(7)#"));
        host.idle();
        assertEquals(7, (int) prefs.getDelayTime());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertEquals("Application restart required!!", latestTitle());
        assertNull(host.service(ConnectionService.class));
        assertFalse(shadowOf(link(unit)).isConnected());
    }

    @Test
    public void restartReceiverRestartsServiceConnectedToGivenDevice() {
        start(unit.miniKey);
        ConnectionService first = host.service(ConnectionService.class);
        // An explicit broadcast to the restart receiver with the other unit as extra. Within 1 s a
        // new ConnectionService links to that unit and drops the first.
        host.app.sendBroadcast(new Intent(host.app, ServiceRestartBroadcastRecever.class)
                .putExtra("device", new DeviceInfo(other.name, other.address, other.miniKey)));
        host.idleFor(Duration.ofSeconds(1));
        assertNotSame(first, host.service(ConnectionService.class));
        assertFalse(shadowOf(link(unit)).isConnected());
        assertTrue(shadowOf(link(other)).isConnected());
    }
}
