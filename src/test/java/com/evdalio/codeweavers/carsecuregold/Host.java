/*
 * Stands in for the phone around the app under Robolectric: it resets the app's static flags,
 * turns on Bluetooth, BLE and location, posts a sticky battery status, and puts the given car
 * units in range. One BluetoothLeService is created up front, and its binder answers every
 * bindService for that class. Tests then call idle() or idleFor(). Each pass lets the units
 * advertise, runs the main looper, and has serveServices() play the role of the system: it
 * destroys stopped services, delivers unbinds, creates or reuses started services and publishes
 * the running set to ActivityManager, repeating until a pass changes nothing.
 */
package com.evdalio.codeweavers.carsecuregold;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.evdalio.codeweavers.carsecuregold.BLE.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import carunit.CarUnit;

/**
 * The phone's part that Robolectric leaves undone: started services run, BluetoothLeService is
 * served to bindService, a sticky battery status, location and Bluetooth on, and car units in range.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Keyed by service class, so one instance per class. Insertion order sets the order of the
     * running-services list given to ActivityManager.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final List<CarUnit> inRange = new ArrayList<>();
    /**
     * Shared by all services and only ever increased, so every onStartCommand gets a distinct
     * start id, the first being 1.
     */
    private int startId;
    /**
     * How many entries of the shadow's unbound-connection list have been handled, so each unbind
     * is acted on exactly once.
     */
    private int unbound;

    /**
     * Build this before any activity, since it overwrites the app's static state.
     */
    public Host(CarUnit... units) {
        // A fresh process starts with the app's static state at its defaults.
        StaticVariables.isConnected = false;
        StaticVariables.isLockEnabled = false;
        StaticVariables.isNewDeviceAdded = false;
        StaticVariables.echoReceived = false;
        StaticVariables.openPatternLock = false;
        StaticVariables.masterKey = null;
        adapter.enable();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Default of 80 % and discharging; tests call battery() again to change it before or after
        // start.
        battery(80, false);
        ServiceController<BluetoothLeService> ble = Robolectric.buildService(BluetoothLeService.class).create();
        running.put(BluetoothLeService.class, ble);
        // The binder comes from the single instance in running, so a bound client and
        // host.service(BluetoothLeService.class) reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), ble.get().onBind(new Intent(app, BluetoothLeService.class)));
        for (CarUnit unit : units) {
            unit.putInRange(adapter);
            inRange.add(unit);
        }
    }

    /**
     * Scale is fixed at 100, so level reads as a percentage: battery(79, true) means 79 % and
     * charging. Each call replaces the sticky intent that receivers read.
     */
    public void battery(int level, boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Runs what is due on the main thread, with the services it starts or stops, until all is still. */
    public void idle() {
        // Units advertise on every pass, so a scan started by the previous pass finds them. The
        // loop goes round again whenever a service was started or stopped, since that may have
        // posted new work.
        do {
            for (CarUnit unit : inRange) {
                unit.advertise(adapter);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (serveServices());
    }

    /** Lets time pass in small steps, serving services between them. */
    public void idleFor(Duration duration) {
        // Time moves in 100 ms steps with a full idle() before each one. A duration that is not a
        // multiple rounds up: 250 ms runs steps at 0, 100 and 200, so 300 ms pass. A zero duration
        // only idles.
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Null once a stopped service has been removed, or for a class never started.
        ServiceController<? extends Service> controller = running.get(serviceClass);
        return controller == null ? null : (T) controller.get();
    }

    private boolean serveServices() {
        boolean changed = false;
        // The update clause runs after every drained stop intent, so changed is set even when no
        // such service was running.
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; changed = true) {
            ServiceController<? extends Service> controller = running.remove(classOf(stop));
            if (controller != null) {
                controller.destroy();
            }
        }
        // Once its last client unbinds, Android tells BluetoothLeService (onUnbind), which closes the link.
        for (; unbound < shadowOf(app).getUnboundServiceConnections().size(); unbound++) {
            if (shadowOf(app).getBoundServiceConnections().isEmpty() && service(BluetoothLeService.class) != null) {
                service(BluetoothLeService.class).onUnbind(new Intent(app, BluetoothLeService.class));
            }
        }
        // A repeated start reuses the running instance and only calls onStartCommand again. Only
        // the first start of a class creates it, with that intent.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; changed = true) {
            ServiceController<? extends Service> controller = running.get(classOf(start));
            if (controller == null) {
                controller = Robolectric.buildService(classOf(start), start).create();
                running.put(classOf(start), controller);
            }
            controller.get().onStartCommand(start, 0, ++startId);
        }
        // Rebuilt from running on every pass, so ActivityManager reports exactly what Host runs,
        // always including BluetoothLeService.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> serviceClass : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, serviceClass);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        return changed;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // Only explicit intents naming a component can be served. An unknown class name fails
            // the test as IllegalStateException.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
