/*
 * Drives the module end to end under Robolectric, acting as both the host app and the Bluetooth
 * radio. It binds the module to a ScanService, registers one printing listener per event, then
 * starts region monitoring, ranging and a general scan on one region. Next it feeds two raw
 * advertisements to every registered LE scan callback and waits for their background processing.
 * Finally it advances the main looper past one scan cycle, so cycle-end events are printed as
 * well. Output goes to standard output through `show`, which turns proxies, maps and arrays into
 * short readable text.
 */
package com.telvevia.bluetoothle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import ti.modules.titanium.BufferProxy;

/**
 * The module's example app: what a Titanium app's script (app.js) does with the module, run on
 * the stand-in host under Robolectric, which stands in for Android and the radio.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * The same UUID is used for the region and inside the advertisement below, so the beacon falls
     * inside the region.
     */
    private static final String LOBBY_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    @Test
    public void run() throws Exception {
        TiApplication app = TiApplication.getInstance();
        // The host's part: Android creates ScanService and hands its binder to the module.
        ServiceController<ScanService> scanService = Robolectric.buildService(ScanService.class);
        // The binder is registered before the module exists, so the module's bind request to
        // ScanService is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScanService.class), scanService.get().onBind(null));

        // var ble = require('com.telvevia.bluetoothle');
        BluetoothleModule ble = new BluetoothleModule();
        // The service is created only after the module is constructed, and before any listener is
        // added.
        scanService.create();
        // One listener per event name, each printing the name and its data, so every event the
        // module fires here appears in the output.
        for (String name : List.of("moduleReady", "discoveredPeripheral", "regionStateUpdated", "enteredRegion",
                "exitedRegion", "rangedBeacons")) {
            ble.addEventListener(name, event -> System.out.println(name + " " + show(event)));
        }
        // Running the main looper delivers the queued service connection and the events waiting
        // for a listener, such as moduleReady.
        shadowOf(Looper.getMainLooper()).idle();

        // After moduleReady: monitor and range a region, and scan for everything.
        ble.enable();
        // Major 1 with no minor: any minor matches, so the beacon below with major 1 and minor 42
        // belongs to this region.
        BeaconRegionProxy lobby = ble.createBeaconRegion(args("identifier", "lobby", "UUID", LOBBY_UUID, "major", 1));
        ble.startRegionMonitoring(args("beaconRegion", lobby));
        ble.startRangingBeacons(args("beaconRegion", lobby));
        ble.startScan(null);

        // The radio: an iBeacon advertisement of the region, then one that is no beacon.
        UUID uuid = UUID.fromString(LOBBY_UUID);
        // Thirty bytes: 9 prefix bytes, then 16 UUID bytes (high 8 bytes, then low 8 bytes), major
        // 1 and minor 42 as 2-byte big-endian values, and one transmit-power byte of -59.
        byte[] beacon = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) 42).put((byte) -59).array();
        // A short record without the beacon layout; the general scan still reports it, but no
        // beacon or region event should come from it.
        byte[] notABeacon = {2, 1, 6, 5, 9, 'T', 'h', 'e', 'r'};
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The loop runs over a copy of the callback list, so a callback that changes the adapter's
        // registrations cannot disturb the iteration.
        for (BluetoothAdapter.LeScanCallback radio : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            radio.onLeScan(adapter.getRemoteDevice("C4:7C:8D:6A:00:01"), -62, beacon);
            radio.onLeScan(adapter.getRemoteDevice("C4:7C:8D:6A:00:02"), -75, notABeacon);
        }
        // An empty task on the serial executor finishes only after every task submitted to it
        // earlier, so waiting on it waits for the advertisement processing.
        FutureTask<Void> processed = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(processed);
        processed.get();

        // The scan cycle ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Builds an argument map from alternating keys and values; a later duplicate key overwrites an
     * earlier one, an odd count throws an index error, and a non-String key throws a cast error.
     */
    private static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Formats a value recursively for printing; maps print in HashMap iteration order, and values
     * of other types fall back to String.valueOf, which also covers null.
     */
    private static String show(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder text = new StringBuilder("{");
            map.forEach((key, entry) -> text.append(' ').append(key).append(": ").append(show(entry)));
            return text.append(" }").toString();
        } else if (value instanceof Object[] array) {
            // Each array element is formatted by the same method, so nested proxies inside arrays
            // print in their short form.
            return Arrays.stream(array).map(ExampleApp::show).toList().toString();
        } else if (value instanceof PeripheralProxy peripheral) {
            return "Peripheral(" + peripheral.getAddress() + ")";
        } else if (value instanceof BeaconRegionProxy region) {
            return "BeaconRegion(" + region.getIdentifier() + ")";
        } else if (value instanceof BeaconProxy b) {
            return "Beacon(UUID " + b.getUUID() + ", major " + b.getMajor() + ", minor " + b.getMinor()
                    + ", proximity " + b.getProximity() + ")";
        } else if (value instanceof BufferProxy buffer) {
            // Only the byte count of a buffer is printed, not its contents.
            return buffer.getBuffer().length + " bytes";
        }
        return String.valueOf(value);
    }
}
