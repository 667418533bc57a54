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
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for a test: ScanService bound to the module as Android binds it, listeners
 * that keep each event that reaches them in order, and the radio's advertisements.
 */
final class TestApp {

    record Event(String name, KrollDict data) {}

    final TiApplication app = TiApplication.getInstance();
    final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    final List<Event> events = new ArrayList<>();
    ScanService service;
    BluetoothleModule module;
    private ServiceController<ScanService> pending;

    /** A fresh process: no module has run in it yet. */
    static void newProcess() {
        ScanService.mModuleInstance = null;
    }

    /** The app's require: the module created and ScanService bound, not yet created. */
    static TestApp create() throws Exception {
        newProcess();
        ServiceController<ScanService> controller = Robolectric.buildService(ScanService.class);
        TestApp t = new TestApp();
        t.require(controller.get());
        t.pending = controller;
        return t;
    }

    /** Android creates the bound service, which connects and fires moduleReady. */
    void connect() {
        service = pending.create().get();
        idle();
    }

    /** The app's require, with the service connected. */
    static TestApp start() throws Exception {
        TestApp t = create();
        t.connect();
        return t;
    }

    /** The app's require while ScanService already runs, started after boot. */
    void startWith(ScanService running) throws Exception {
        require(running);
        service = running;
        idle();
    }

    private void require(ScanService toBind) throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScanService.class), toBind.onBind(null));
        module = new BluetoothleModule();
    }

    static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** An advertisement with the iBeacon prefix at the given offset. */
    static byte[] iBeacon(int offset, String uuid, int major, int minor, int txPower) {
        UUID u = UUID.fromString(uuid);
        return ByteBuffer.allocate(offset + 25).position(offset)
                .put(new byte[] {0x4C, 0x00, 0x02, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) txPower).array();
    }

    void listen(KrollProxy proxy, String... names) {
        for (String name : names) {
            proxy.addEventListener(name, data -> {
                synchronized (events) {
                    events.add(new Event(name, data));
                }
            });
        }
    }

    List<String> names() {
        synchronized (events) {
            return events.stream().map(Event::name).toList();
        }
    }

    /** The payload of the last event of that name, or null when none came. */
    KrollDict last(String name) {
        List<KrollDict> named = all(name);
        return named.isEmpty() ? null : named.get(named.size() - 1);
    }

    /** Payloads of all events of that name, oldest first. */
    List<KrollDict> all(String name) {
        synchronized (events) {
            return events.stream().filter(e -> e.name().equals(name)).map(Event::data).toList();
        }
    }

    /** The radio sees an advertisement; beacon results are processed before this returns. */
    void advertise(String address, int rssi, byte[] record) throws Exception {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, record);
        }
        FutureTask<Void> processed = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(processed);
        processed.get();
    }

    boolean scanning() {
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
