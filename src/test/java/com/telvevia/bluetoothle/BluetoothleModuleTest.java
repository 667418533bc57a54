/*
 * Tests the module's own calls under Robolectric through the TestApp helper: calls made before the
 * scan service connects, adapter calls and state-change broadcasts, the notification configuration
 * values, the app-launch intent settings, and the queue that holds events until a listener for
 * their name exists. Each test builds its own TestApp: `create` without a connection, or `start`,
 * which the first test's steps suggest also connects. `names`, `last` and `all` read back the
 * events in the order the listeners received them.
 */
package com.telvevia.bluetoothle;

import static com.telvevia.bluetoothle.TestApp.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothleModuleTest {

    /**
     * Until connect, the module has no service: the region list is null rather than empty, and app
     * launch reports false.
     */
    @Test
    public void startBindsScanServiceAndQueuesModuleReadyForTheFirstListener() throws Exception {
        TestApp t = TestApp.create();
        // Until the service connects, calls that need it log and return.
        assertNull(t.module.getMonitoredRegions());
        assertFalse(t.module.isAppLaunchConfigured());

        // moduleReady fires only after the connection, and it waits in the queue until a listener
        // for it is added.
        t.connect();
        t.listen(t.module, "moduleReady");

        assertEquals(List.of("moduleReady"), t.names());
        // After connecting, the module reads the region list from the service and finds it empty.
        assertEquals(0, t.module.getMonitoredRegions().length);
    }

    @Test
    public void adapterCallsAndStateChanges() throws Exception {
        TestApp t = TestApp.start();
        t.listen(t.module, "stateChanged");
        // Robolectric reports the feature as absent unless it is set, so isSupported depends on
        // this line.
        shadowOf(t.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        assertTrue(t.module.isSupported());
        assertTrue(t.module.enable());
        assertTrue(t.module.isEnabled());
        // getState returns the module's own constant, not Android's raw adapter state.
        assertEquals(BluetoothleModule.STATE_ON, t.module.getState());
        assertTrue(t.module.disable());
        assertFalse(t.module.isEnabled());

        // Only the broadcast, and not the disable call above, fires stateChanged; idle delivers it
        // on the main looper.
        t.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        t.idle();
        assertEquals(BluetoothleModule.STATE_TURNING_OFF, t.last("stateChanged").get("state"));
    }

    /**
     * Each value is two bytes with the low byte first: 1 enables notification, 2 enables
     * indication, and 0 disables both.
     */
    @Test
    public void notificationValuesForTheClientConfigurationDescriptor() throws Exception {
        TestApp t = TestApp.start();
        assertArrayEquals(new byte[] {1, 0}, t.module.getEnableNotificationValue().getBuffer());
        assertArrayEquals(new byte[] {2, 0}, t.module.getEnableIndicationValue().getBuffer());
        assertArrayEquals(new byte[] {0, 0}, t.module.getDisableNotificationValue().getBuffer());
    }

    @Test
    public void appLaunchIntentIsSetAndCleared() throws Exception {
        TestApp t = TestApp.start();
        // A package name alone is not enough: launch counts as configured only once a class name
        // is also given.
        t.module.setAppLaunchIntent(args("packageName", "com.example.app"));
        assertFalse(t.module.isAppLaunchConfigured());

        t.module.setAppLaunchIntent(args("packageName", "com.example.app", "className", "AppActivity"));
        assertTrue(t.module.isAppLaunchConfigured());

        t.module.clearAppLaunchIntent();
        assertFalse(t.module.isAppLaunchConfigured());
    }

    /**
     * Each event queued before a listener exists is delivered once, when a listener for its name
     * is added, and in the order the events were queued.
     */
    @Test
    public void queuedEventsReplayOnlyForTheNewListenersNameInOrder() throws Exception {
        TestApp t = TestApp.create();
        KrollDict first = new KrollDict();
        KrollDict second = new KrollDict();
        ArrayList<JavaScriptEvent> early = new ArrayList<>();
        early.add(new JavaScriptEvent("enteredRegion", first));
        // An event may carry null data.
        early.add(new JavaScriptEvent("exitedRegion", null));
        early.add(new JavaScriptEvent("enteredRegion", second));
        t.module.queueEvents(early);
        t.connect();

        // Adding this listener replays both enteredRegion events; exitedRegion stays queued
        // because no listener for it exists yet.
        t.listen(t.module, "enteredRegion");
        assertEquals(List.of("enteredRegion", "enteredRegion"), t.names());
        // Identity checks show the queued dictionaries are passed on as they are, in queue order.
        assertTrue(t.all("enteredRegion").get(0) == first && t.all("enteredRegion").get(1) == second);

        // Both names are replayed in the order the listeners are added; moduleReady has been
        // waiting since connect.
        t.listen(t.module, "moduleReady", "exitedRegion");
        assertEquals(List.of("enteredRegion", "enteredRegion", "moduleReady", "exitedRegion"), t.names());

        // With a listener in place, an event fires at once, and no second time later.
        t.module.queueEvent(new JavaScriptEvent("exitedRegion", null));
        t.listen(t.module, "exitedRegion");
        // The count rises from 4 to 5: the event fired once on arrival, and the later listener did
        // not replay it.
        assertEquals(5, t.names().size());
    }
}
