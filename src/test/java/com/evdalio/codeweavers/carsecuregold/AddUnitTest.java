/*
 * Drives the add-unit flow under Robolectric. It draws the stored pattern to reach MainActivity,
 * opens the scan from the right drawer's footer, taps a listed unit, answers the mini-key dialog
 * and follows the screens that result. Host is built from CarUnit objects: their received lists
 * record what the app wrote, and their replying and connectable flags steer whether and how they
 * answer. Helpers pause the covered screen before following to the next one, and they idle the
 * host for fixed spans before checking the latest dialog.
 */
package com.evdalio.codeweavers.carsecuregold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.andrognito.patternlockview.PatternLockView;
import com.evdalio.codeweavers.carsecuregold.Activities.DeviceScanActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.MainActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.PatternLockUseActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.WelcomeActivity;
import com.evdalio.codeweavers.carsecuregold.BLE.ConnectionService;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import carunit.CarUnit;

/** Adding a car unit from the right drawer's footer: scan, connect, mini key, save, welcome. */
@RunWith(RobolectricTestRunner.class)
public class AddUnitTest {
    /**
     * CarUnit takes name, address, mini key and master key in that order. Entering 123456 sends
     * ^MIN(123456)#, and DrawersMenuTest sends 654321 as ^PMAS(654321)#.
     */
    private final CarUnit unit = new CarUnit("CarSecure-01", "00:11:22:33:44:55", "123456", "654321");
    private Host host;

    @Test
    public void scanListsUnsavedPrefixedUnitsAndStopsByButtonOrTimer() {
        // The second unit is saved before the scan. The third has a name without the CarSecure
        // prefix, so only unit should be listed.
        CarUnit saved = new CarUnit("CarSecure-02", "00:11:22:33:44:66", "222222", "1");
        host = new Host(unit, saved, new CarUnit("Headset", "00:11:22:33:44:77", "333333", "1"));
        new AppPreferences(host.app).addDevice(new DeviceInfo(saved.name, saved.address, saved.miniKey));
        DeviceScanActivity scan = scan(main());
        Button discover = scan.findViewById(R.id.discover_btn);
        // listed collects every text in the list view, so one row reads as its name followed by
        // its address.
        assertEquals(List.of(unit.name, unit.address), listed(scan));
        assertEquals("Stop Discovery", discover.getText().toString());
        // Pressing while the scan runs stops it: no LE scan callback stays registered and the
        // label flips back.
        discover.performClick();
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        assertEquals("Start Discovery", discover.getText().toString());
        discover.performClick();
        // Starting again clears the earlier rows before new results arrive.
        assertEquals(0, ((ListView) scan.findViewById(R.id.devices_scan_listview)).getCount());
        host.idle();
        assertEquals(1, shadowOf(host.adapter).getLeScanCallbacks().size());
        assertEquals(List.of(unit.name, unit.address), listed(scan));
        // Without any press, the scan stops on its own within ten seconds of idling.
        host.idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        assertEquals("Start Discovery", discover.getText().toString());
    }

    @Test
    public void tappedUnitIsConnectedAskedForPinAndSavedWithItsMiniKey() {
        host = new Host(unit);
        DeviceScanActivity scan = scan(main());
        tap(scan, unit.name);
        // The tap starts ConnectionService with the tapped address and the default extra set to
        // false.
        Intent started = host.running.get(ConnectionService.class).getIntent();
        assertEquals(unit.address, ((DeviceInfo) started.getSerializableExtra("device")).getAddress());
        assertFalse(started.getBooleanExtra("default", true));
        // Exactly one ^NEW# reaches the unit, so the connect path must not send it twice.
        assertEquals(1, Collections.frequency(unit.received, "^NEW#"));
        assertTrue(shown().contains("Enter Mini Key!"));
        // Mini key 123456 goes out as ^MIN(123456)#, and the unit's acceptance brings up the
        // success dialog.
        enterKey("123456");
        assertTrue(unit.received.contains("^MIN(123456)#"));
        assertTrue(shown().contains("Successfully Added!"));
        // The stored entry keeps the scanned name and address, with the mini key as deviceCode,
        // and becomes the default device.
        DeviceInfo stored = new AppPreferences(host.app).loadDeviceList().get(0);
        assertEquals(List.of(unit.name, unit.address, unit.miniKey), List.of(stored.getName(), stored.getAddress(), stored.getDeviceCode()));
        assertEquals(unit.address, new AppPreferences(host.app).getDefaultDevice().getAddress());
        // button3 is the neutral button. Here it finishes the scan and, on a first launch, opens
        // WelcomeActivity.
        press(android.R.id.button3);
        assertTrue(scan.isFinishing());
        next(scan, WelcomeActivity.class);
    }

    @Test
    public void welcomeMarksFirstLaunchDoneSoTheNextUnitGoesStraightToMain() {
        CarUnit second = new CarUnit("CarSecure-02", "00:11:22:33:44:66", "222222", "1");
        host = new Host(unit, second);
        // New preferences start as a first launch.
        assertTrue(new AppPreferences(host.app).isFirstTimeLaunch());
        DeviceScanActivity scan = scan(welcomeToMain(add(scan(main()), unit)));
        assertFalse(new AppPreferences(host.app).isFirstTimeLaunch());
        // Once the first launch is over, OK after the second unit returns to MainActivity with the
        // string extra scan set to "true", not to WelcomeActivity.
        add(scan, second);
        assertEquals("true", next(scan, MainActivity.class).getIntent().getStringExtra("scan"));
        // Both units stay saved; adding a unit does not replace the one before it.
        assertEquals(2, new AppPreferences(host.app).loadDeviceList().size());
    }

    @Test
    public void wrongLengthRefusedOrUnansweredKeyAndUnreachableUnitShowTheirErrors() {
        host = new Host(unit);
        DeviceScanActivity scan = scan(main());
        tap(scan, unit.name);
        // Three digits are refused before anything is sent: Invalid PIN Code! appears and no ^MIN
        // frame reaches the unit.
        enterKey("123");
        assertTrue(shown().contains("Invalid PIN Code!"));
        assertFalse(unit.received.toString().contains("^MIN"));
        // Each case closes its dialog before the next tap, so the latest dialog is always the new
        // one.
        press(android.R.id.button3);

        tap(scan, unit.name);
        // A six-digit key that the unit rejects is sent, shows the same message and saves nothing.
        enterKey("111111");
        assertTrue(unit.received.contains("^MIN(111111)#"));
        assertTrue(shown().contains("Invalid PIN Code!"));
        assertTrue(new AppPreferences(host.app).loadDeviceList().isEmpty());
        press(android.R.id.button3);

        tap(scan, unit.name);
        // With replies switched off the key goes unanswered, and Authentication Problem! appears
        // after ten seconds.
        unit.replying = false;
        enterKey("123456");
        host.idleFor(Duration.ofSeconds(10));
        assertTrue(shown().contains("Authentication Problem!"));
        assertTrue(new AppPreferences(host.app).loadDeviceList().isEmpty());
        press(android.R.id.button3);

        // A unit that cannot be connected gives Unable to connect! once fifteen seconds have
        // passed.
        unit.connectable = false;
        tap(scan, unit.name);
        host.idleFor(Duration.ofSeconds(15));
        assertTrue(shown().contains("Unable to connect!"));
    }

    @Test
    public void savedListSurvivesNewPreferencesAndHidesTheUnitFromANewScan() {
        host = new Host(unit);
        MainActivity main = welcomeToMain(add(scan(main()), unit));
        // The static deviceList field is reset, so the entry read next has to come from what was
        // stored.
        AppPreferences.deviceList = null;
        DeviceInfo stored = new AppPreferences(host.app).loadDeviceList().get(0);
        assertEquals(List.of(unit.name, unit.address, unit.miniKey), List.of(stored.getName(), stored.getAddress(), stored.getDeviceCode()));
        DeviceScanActivity scan = scan(main);
        // A new scan is running yet lists nothing, because the only advertising unit is already
        // saved.
        assertEquals(1, shadowOf(host.adapter).getLeScanCallbacks().size());
        assertEquals(List.of(), listed(scan));
    }

    /** The launcher with a stored pattern, drawn, opens MainActivity. */
    private MainActivity main() {
        // The pattern 0123 stored here matches the dots 0, 1, 2, 3 drawn two lines below.
        new AppPreferences(host.app).setPatternLock("0123");
        PatternLockUseActivity lock = Robolectric.buildActivity(PatternLockUseActivity.class).setup().get();
        Screens.draw((PatternLockView) lock.findViewById(R.id.patter_lock_view), 0, 1, 2, 3);
        return next(lock, MainActivity.class);
    }

    /** The add-device footer in the right drawer opens the scan, which runs while the units advertise. */
    private DeviceScanActivity scan(MainActivity main) {
        main.findViewById(R.id.add_new_device_footer_nav).performClick();
        return next(main, DeviceScanActivity.class);
    }

    /** Opens the screen the given one started; Android pauses the one it covers, which stops hearing broadcasts. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Pausing through the instrumentation runs the activity's real onPause before the next
        // screen is taken.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        T to = Screens.follow(from, type);
        host.idle();
        return to;
    }

    /** OK on "Successfully Added!" of the first unit, then on from the welcome screen. */
    private MainActivity welcomeToMain(DeviceScanActivity scan) {
        WelcomeActivity welcome = next(scan, WelcomeActivity.class);
        welcome.findViewById(R.id.welcome_continue_btn).performClick();
        return next(welcome, MainActivity.class);
    }

    private List<String> listed(DeviceScanActivity scan) {
        List<String> texts = new ArrayList<>();
        Screens.texts(scan.findViewById(R.id.devices_scan_listview), texts);
        return texts;
    }

    /** Taps the listed unit and waits for the connection and the unit's first answer. */
    private void tap(DeviceScanActivity scan, String name) {
        ListView list = scan.findViewById(R.id.devices_scan_listview);
        // Clicks every row whose device has that name, not only the first; names are unique in
        // these tests.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((BluetoothDevice) list.getAdapter().getItem(i)).getName())) {
                // getChildAt(i) needs the row to be laid out, which holds for the few rows listed
                // here.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        host.idleFor(Duration.ofSeconds(2));
    }

    /** Adds the unit and presses OK on "Successfully Added!". */
    private DeviceScanActivity add(DeviceScanActivity scan, CarUnit unit) {
        tap(scan, unit.name);
        enterKey(unit.miniKey);
        assertTrue(shown().contains("Successfully Added!"));
        press(android.R.id.button3);
        return scan;
    }

    /** Types the key into the mini-key dialog and presses OK. */
    private void enterKey(String key) {
        // Takes the newest dialog, so the mini-key prompt must be the last one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(key);
        // button1 is the dialog's positive button.
        press(android.R.id.button1);
    }

    private void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        host.idleFor(Duration.ofMillis(300));
    }

    /** The texts of the latest dialog. */
    private static String shown() {
        List<String> texts = new ArrayList<>();
        Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        // Joined with List.toString into one string, so callers check it with contains.
        return texts.toString();
    }

    /**
     * Depth-first search: returns the view itself if it matches, otherwise the first match among
     * its descendants in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
