/*
 * Stand-in for the car security unit, a Bluetooth LE device that can't be had here. It sits on
 * Robolectric's Bluetooth shadows: it shows up in LE scans, accepts a GATT connection, offers one
 * service holding the app's TX/RX characteristic and answers each text written to it from its own
 * state (mini key, master key, immobiliser, secure drive), through onCharacteristicChanged.
 */
package carunit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.evdalio.codeweavers.carsecuregold.BLE.BluetoothLeService;
import com.evdalio.codeweavers.carsecuregold.StaticVariables;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarUnit {
    private static final UUID UNIT_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final Pattern COMMAND = Pattern.compile(
            "\\^(NEW#|MIN\\((\\d*)\\)#|CM\\((\\d*)\\)#|\\[M\\((\\d*)\\)\\]\\[A([01])\\]#|\\[M\\((\\d*)\\)\\]\\*L0U0P([01])|PMAS\\((\\d*)\\)#)");

    /** How long the link takes to go down once either side ends it. */
    public static final long LINK_DOWN_MS = 50;

    public final String name;
    public final String address;
    public final String miniKey;
    public final String masterKey;
    public boolean immobiliserOn;
    public boolean secureDriveOn;
    public boolean masterMode;
    /** Off: the unit takes no connection. */
    public boolean connectable = true;
    /** Off: the unit hears commands but answers none. */
    public boolean replying = true;
    /** Every text the app wrote to the unit, in order. */
    public final List<String> received = new ArrayList<>();
    private BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());

    public CarUnit(String name, String address, String miniKey, String masterKey) {
        this.name = name;
        this.address = address;
        this.miniKey = miniKey;
        this.masterKey = masterKey;
    }

    public BluetoothDevice putInRange(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return device;
    }

    /** One advertisement: each running LE scan sees the unit. */
    public void advertise(BluetoothAdapter adapter) {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    private void accept(BluetoothGatt gatt) {
        if (!connectable) {
            return;
        }
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UNIT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic txRx = new BluetoothGattCharacteristic(BluetoothLeService.SERVICE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(txRx);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(txRx);
        final BluetoothGattCallback app = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    app.onConnectionStateChange(g, status, newState);
                    return;
                }
                // The link goes down over the air a connection event later; as on a phone, a
                // BluetoothGatt the app has closed by then tells it nothing.
                radio.postDelayed(() -> {
                    if (!shadowOf(g).isClosed()) {
                        app.onConnectionStateChange(g, status, newState);
                    }
                }, LINK_DOWN_MS);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                final String answer = hear(new String(c.getValue()));
                if (answer != null && replying) {
                    radio.post(() -> {
                        c.setValue(answer.getBytes());
                        app.onCharacteristicChanged(g, c);
                    });
                }
            }
        });
        // The link comes up after connectGatt has returned, as over the air.
        radio.post(() -> link.notifyConnection(address));
    }

    /** Acts on one command and returns the unit's answer, or null when it sends none. */
    String hear(String text) {
        received.add(text);
        Matcher m = COMMAND.matcher(text);
        if (!m.find()) {
            return null;
        }
        if (text.startsWith("^NEW#")) {
            return StaticVariables.enterPinResponse;
        } else if (m.group(2) != null) {
            return m.group(2).equals(miniKey) ? StaticVariables.authSuccessResponse : StaticVariables.invalidPinResponse;
        } else if (m.group(3) != null) {
            return m.group(3).equals(miniKey) ? "$MAS%" + masterKey + "#" : "$NOMOREUSER#";
        } else if (m.group(4) != null && m.group(4).equals(miniKey)) {
            immobiliserOn = m.group(5).equals("1");
            return immobiliserOn ? "$[USER][PON]#" : "$[USER][POFF]#";
        } else if (m.group(6) != null && m.group(6).equals(miniKey)) {
            secureDriveOn = m.group(7).equals("1");
            return "$[USER]%P" + m.group(7) + "#";
        } else if (m.group(8) != null) {
            masterMode = m.group(8).equals(masterKey);
        }
        return null;
    }
}
