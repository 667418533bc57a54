package com.telvevia.bluetoothle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for a test: ScanService bound to the module as Android binds it, and
 * listeners that keep each event that reaches them, in order.
 */
final class TestApp {

    record Event(String name, KrollDict data) {}

    final TiApplication app = TiApplication.getInstance();
    final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    final List<Event> events = new ArrayList<>();
    ScanService service;
    BluetoothleModule module;

    /** The app's require: a module created in a fresh process, its service bound and connected. */
    static TestApp start() throws Exception {
        ScanService.mModuleInstance = null;
        TestApp t = new TestApp();
        ServiceController<ScanService> controller = Robolectric.buildService(ScanService.class);
        shadowOf(t.app).setComponentNameAndServiceForBindService(
                new ComponentName(t.app, ScanService.class), controller.get().onBind(null));
        t.module = new BluetoothleModule();
        t.service = controller.create().get();
        t.idle();
        return t;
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
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).name().equals(name)) return events.get(i).data();
            }
        }
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the beacon scan results handed to the background tasks are processed. */
    void awaitScanResults() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
    }
}
