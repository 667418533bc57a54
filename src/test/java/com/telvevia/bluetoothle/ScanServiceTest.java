/*
 * Tests scanning and beacons through the module and ScanService under Robolectric: the general
 * scan, parsing beacon records, creating and matching regions, region monitoring and ranging
 * across scan cycles, scan timers, and the service starting on boot or without the app.
 * Advertisements are passed in through TestApp, and scan cycles are run by advancing the main
 * looper. Region state is also checked in the shared preferences file "BLEScanService", under the
 * key "monitoredRegions". The last two tests start from a new process, so the service runs before
 * or without any module.
 */
package com.telvevia.bluetoothle;

import static com.telvevia.bluetoothle.TestApp.args;
import static com.telvevia.bluetoothle.TestApp.iBeacon;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ti.modules.titanium.BufferProxy;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    /**
     * Given in lower case; beacons and regions report UUIDs in upper case, as the assertions below
     * show.
     */
    private static final String DOOR_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private static final String HALL_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final String OTHER_ADDRESS = "00:11:22:33:AA:BC";
    /**
     * Milliseconds of main-looper time that the tests use to end one scan cycle under the default
     * timers.
     */
    private static final long CYCLE = 1100;

    private TestApp t;

    private void startEnabled() throws Exception {
        t = TestApp.start();
        t.module.enable();
    }

    /**
     * major and minor are optional and are passed as given; a string such as "2" still comes back
     * as the number 2.
     */
    private BeaconRegionProxy region(String identifier, String uuid, Object... majorMinor) {
        HashMap<String, Object> a = args("identifier", identifier, "UUID", uuid);
        if (majorMinor.length > 0) a.put("major", majorMinor[0]);
        if (majorMinor.length > 1) a.put("minor", majorMinor[1]);
        return t.module.createBeaconRegion(a);
    }

    private static Object[] beacons(KrollDict ranged) {
        return (Object[]) ranged.get("beacons");
    }

    @Test
    public void generalScanReportsEachAdvertisement() throws Exception {
        startEnabled();
        t.listen(t.module, "discoveredPeripheral");
        t.module.startScan(null);
        byte[] beacon = iBeacon(5, DOOR_UUID, 1, 2, -59);
        t.advertise(ADDRESS, -50, beacon);
        // A three-byte record that is no beacon is still reported by the general scan.
        t.advertise(OTHER_ADDRESS, -70, new byte[] {2, 1, 6});

        List<KrollDict> seen = t.all("discoveredPeripheral");
        assertEquals(2, seen.size());
        assertEquals(ADDRESS, ((PeripheralProxy) seen.get(0).get("peripheral")).getAddress());
        assertArrayEquals(beacon, ((BufferProxy) seen.get(0).get("rawAdvertisementData")).getBuffer());
        assertEquals(-70, seen.get(1).get("RSSI"));

        t.module.stopScan();
        assertFalse(t.scanning());
        // A single string is not accepted as the UUID list, so no scan starts; an array is.
        t.module.startScan(args("UUIDs", "180D"));
        assertFalse(t.scanning());
        t.module.startScan(args("UUIDs", new Object[] {"180D", "0000180F-0000-1000-8000-00805f9b34fb"}));
        assertTrue(t.scanning());
        // A short UUID is padded with zeros to 8 hex digits, placed into the base UUID and
        // upper-cased: "0d" becomes "0000000D-…".
        assertEquals("0000180D-0000-1000-8000-00805F9B34FB", BluetoothleModule.normalizeUUID("180d"));
        assertEquals("0000000D-0000-1000-8000-00805F9B34FB", BluetoothleModule.normalizeUUID("0d"));

        // Destroying the service stops both scans, the general one too.
        t.module.stopScan();
        t.module.startScan(null);
        t.module.startRegionMonitoring(args("beaconRegion", region("door", DOOR_UUID)));
        // Destroying the service ends the general scan as well as the monitoring scan.
        t.service.onDestroy();
        assertFalse(t.scanning());
    }

    @Test
    public void createBeaconParsesAnIBeaconAdvertisement() throws Exception {
        t = TestApp.start();
        BeaconProxy b = t.module.createBeacon(args("rawAdvertisementData",
                new BufferProxy(iBeacon(5, DOOR_UUID, 0x0102, 0xFFFF, 0xC5)), "RSSI", -59));

        assertEquals(DOOR_UUID.toUpperCase(), b.getUUID());
        assertEquals(258, b.getMajor());
        assertEquals(65535, b.getMinor());
        assertEquals(-59, b.getTransmitPower());
        assertEquals(-59, b.getRSSI());
        // With RSSI equal to the transmit power, the computed distance is about 1.01 and the
        // proximity is near.
        assertEquals(1.01, b.getDistance(), 0.001);
        assertEquals(BluetoothleModule.BEACON_PROXIMITY_NEAR, b.getProximity());
        assertNotNull(b.getLastSeen());
        // Thirty zero bytes do not contain the beacon prefix, so no beacon is created.
        assertNull(t.module.createBeacon(args("rawAdvertisementData", new BufferProxy(new byte[30]), "RSSI", -59)));
        // This record parses at offset 0, as the next test shows, so the null here comes from the
        // missing RSSI.
        assertNull(t.module.createBeacon(args("rawAdvertisementData", new BufferProxy(iBeacon(0, DOOR_UUID, 1, 2, -59)))));
    }

    @Test
    public void beaconPrefixAtOffsetsZeroToFiveAndProximityBands() {
        // The prefix is accepted at offsets 0 to 5 only; a record cut to 24 bytes, or with one
        // prefix byte changed, gives null.
        assertNotNull(BeaconProxy.fromScanData(iBeacon(0, DOOR_UUID, 1, 2, -59), -59));
        assertNull(BeaconProxy.fromScanData(iBeacon(6, DOOR_UUID, 1, 2, -59), -59));
        assertNull(BeaconProxy.fromScanData(Arrays.copyOf(iBeacon(0, DOOR_UUID, 1, 2, -59), 24), -59));
        byte[] otherType = iBeacon(0, DOOR_UUID, 1, 2, -59);
        otherType[2] = 0x03;
        assertNull(BeaconProxy.fromScanData(otherType, -59));

        byte[] record = iBeacon(2, DOOR_UUID, 1, 2, -59);
        // At transmit power -59: RSSI -30 is immediate, -70 is near at about 3.47, and -75 is far.
        assertEquals(BeaconProxy.PROXIMITY_IMMEDIATE, BeaconProxy.fromScanData(record, -30).getProximity());
        assertEquals(BeaconProxy.PROXIMITY_NEAR, BeaconProxy.fromScanData(record, -70).getProximity());
        assertEquals(3.47, BeaconProxy.fromScanData(record, -70).getDistance(), 0.01);
        assertEquals(BeaconProxy.PROXIMITY_FAR, BeaconProxy.fromScanData(record, -75).getProximity());
    }

    @Test
    public void createBeaconRegionNeedsIdentifierAndUUID() throws Exception {
        t = TestApp.start();
        BeaconRegionProxy r = region("door", DOOR_UUID, 1, "2");
        assertEquals("door", r.getIdentifier());
        assertEquals(DOOR_UUID.toUpperCase(), r.getUUID());
        assertEquals(Integer.valueOf(1), r.getMajor());
        assertEquals(Integer.valueOf(2), r.getMinor());
        assertNull(t.module.createBeaconRegion(args("UUID", DOOR_UUID)));
        assertNull(t.module.createBeaconRegion(args("identifier", "door")));
    }

    @Test
    public void regionMatchesOnUuidMajorAndMinor() {
        BeaconProxy b = BeaconProxy.fromScanData(iBeacon(0, DOOR_UUID, 1, 2, -59), -59);
        // A null major or minor matches any value; UUID, major and minor must all agree wherever
        // they are given.
        assertTrue(new BeaconRegionProxy("r", DOOR_UUID, null, null).matchesBeacon(b));
        assertTrue(new BeaconRegionProxy("r", DOOR_UUID, 1, 2).matchesBeacon(b));
        assertFalse(new BeaconRegionProxy("r", DOOR_UUID, 1, 3).matchesBeacon(b));
        assertFalse(new BeaconRegionProxy("r", DOOR_UUID, 2, null).matchesBeacon(b));
        assertFalse(new BeaconRegionProxy("r", HALL_UUID, null, null).matchesBeacon(b));
    }

    @Test
    public void monitoringTwoRegionsReportsEnterAndExitAndSavesThem() throws Exception {
        startEnabled();
        t.listen(t.module, "regionStateUpdated", "enteredRegion", "exitedRegion", "retrievedMonitoredRegions");
        BeaconRegionProxy door = region("door", DOOR_UUID);
        BeaconRegionProxy hall = region("hall", HALL_UUID);
        t.module.startRegionMonitoring(args("beaconRegion", door));
        t.module.startRegionMonitoring(args("beaconRegion", hall));
        // A call without a region adds nothing, so the count stays at 2.
        t.module.startRegionMonitoring(args());
        assertEquals(2, t.module.getMonitoredRegions().length);
        t.module.retrieveMonitoredRegions();
        assertEquals(2, ((Object[]) t.last("retrievedMonitoredRegions").get("beaconRegions")).length);
        // Both monitored regions are saved as a JSON array, which is what lets the service restore
        // them later.
        JSONArray saved = new JSONArray(t.app.getSharedPreferences("BLEScanService", 0).getString("monitoredRegions", ""));
        assertEquals(2, saved.length());

        t.advertise(ADDRESS, -59, iBeacon(5, DOOR_UUID, 1, 2, -59));
        t.idleFor(CYCLE);
        t.module.requestRegionState(args("beaconRegion", door));

        // One regionStateUpdated for each region when monitoring starts; after the cycle, door is
        // entered and hall, never seen, is exited, each following its state update; the final
        // update answers requestRegionState.
        assertEquals(List.of("regionStateUpdated", "regionStateUpdated", "retrievedMonitoredRegions", "regionStateUpdated",
                "enteredRegion", "regionStateUpdated", "exitedRegion", "regionStateUpdated"), t.names());
        assertSame(door, t.last("enteredRegion").get("region"));
        assertSame(hall, t.last("exitedRegion").get("region"));
        assertEquals(BluetoothleModule.REGION_STATE_INSIDE, t.last("regionStateUpdated").get("state"));
    }

    @Test
    public void regionIsEnteredOnceAndExitedAfterItsBeaconIsUnseenForTenSeconds() throws Exception {
        startEnabled();
        t.listen(t.module, "enteredRegion", "exitedRegion", "rangedBeacons");
        BeaconRegionProxy door = region("door", DOOR_UUID);
        t.module.startRegionMonitoring(args("beaconRegion", door));
        t.module.startRangingBeacons(args("beaconRegion", door));
        t.advertise(ADDRESS, -59, iBeacon(5, DOOR_UUID, 1, 2, -59));
        // A second sighting of the same beacon updates its RSSI instead of adding a second beacon
        // or a second entry.
        t.advertise(ADDRESS, -60, iBeacon(5, DOOR_UUID, 1, 2, -59));
        t.idleFor(CYCLE);
        BeaconProxy seen = (BeaconProxy) beacons(t.last("rangedBeacons"))[0];
        assertEquals(-60, seen.getRSSI());

        // Backdating the last sighting by more than ten seconds makes the next cycle drop the
        // beacon.
        seen.getLastSeen().setTime(System.currentTimeMillis() - 10_001);
        t.idleFor(CYCLE);
        assertEquals(0, beacons(t.last("rangedBeacons")).length);
        t.idleFor(CYCLE);
        // The exit is reported on the cycle after the beacon dropped out of the ranged list, just
        // before that cycle's ranging event.
        assertEquals(List.of("enteredRegion", "rangedBeacons", "rangedBeacons", "exitedRegion", "rangedBeacons"), t.names());
    }

    @Test
    public void rangingReportsTheBeaconsInRangeEachCycle() throws Exception {
        startEnabled();
        t.listen(t.module, "rangedBeacons");
        BeaconRegionProxy door = region("door", DOOR_UUID);
        // Hall requires major 7, so the hall beacon with major 8 below is not ranged.
        BeaconRegionProxy hall = region("hall", HALL_UUID, 7);
        t.module.startRangingBeacons(args("beaconRegion", door));
        t.module.startRangingBeacons(args("beaconRegion", hall));
        // With duplicates filtered, the repeated door beacon with minor 1 is counted once: door
        // ranges 2 beacons.
        t.module.setFilterDuplicateBeacons(true);
        assertEquals(2, t.module.getRangedRegions().length);

        t.advertise(ADDRESS, -30, iBeacon(5, DOOR_UUID, 1, 1, -59));
        t.advertise(OTHER_ADDRESS, -59, iBeacon(5, DOOR_UUID, 1, 2, -59));
        t.advertise(ADDRESS, -30, iBeacon(5, DOOR_UUID, 1, 1, -59));
        t.advertise(OTHER_ADDRESS, -59, iBeacon(5, HALL_UUID, 8, 1, -59));
        t.idleFor(CYCLE);

        List<KrollDict> ranged = t.all("rangedBeacons");
        assertEquals(2, ranged.size());
        KrollDict atDoor = ranged.get(0).get("region") == door ? ranged.get(0) : ranged.get(1);
        KrollDict inHall = ranged.get(0) == atDoor ? ranged.get(1) : ranged.get(0);
        assertEquals(0, beacons(inHall).length);
        assertEquals(2, beacons(atDoor).length);
        for (Object o : beacons(atDoor)) {
            BeaconProxy b = (BeaconProxy) o;
            assertEquals(DOOR_UUID.toUpperCase(), b.getUUID());
            assertEquals(1, b.getMajor());
            // Minor 1 was seen at -30, so it is immediate; minor 2, seen at -59, is near.
            assertEquals(b.getMinor() == 1 ? BeaconProxy.PROXIMITY_IMMEDIATE : BeaconProxy.PROXIMITY_NEAR, b.getProximity());
        }
    }

    @Test
    public void stoppingOneRegionOrAllKeepsWhatTheOtherModeObserves() throws Exception {
        startEnabled();
        BeaconRegionProxy door = region("door", DOOR_UUID);
        t.module.startRegionMonitoring(args("beaconRegion", door));
        // Ranging and monitoring take separate region objects; stopping below matches a region by
        // its identifier, not by object.
        t.module.startRangingBeacons(args("beaconRegion", region("door", DOOR_UUID)));
        t.module.startRangingBeacons(args("beaconRegion", region("hall", HALL_UUID)));

        t.module.stopRangingBeacons(args("beaconRegion", region("door", DOOR_UUID)));
        assertEquals("hall", ((BeaconRegionProxy) t.module.getRangedRegions()[0]).getIdentifier());
        assertEquals(1, t.module.getRangedRegions().length);
        assertEquals("door", ((BeaconRegionProxy) t.module.getMonitoredRegions()[0]).getIdentifier());

        // Null stops ranging for every region, while the monitored region keeps the scan running.
        t.module.stopRangingBeacons(null);
        assertEquals(0, t.module.getRangedRegions().length);
        assertEquals(1, t.module.getMonitoredRegions().length);
        assertTrue(t.scanning());

        t.module.stopRegionMonitoring(null);
        assertEquals(0, t.module.getMonitoredRegions().length);
        assertFalse(t.scanning());
        // Stopping all monitoring saves an empty JSON array in place of the earlier list.
        assertEquals("[]", t.app.getSharedPreferences("BLEScanService", 0).getString("monitoredRegions", ""));
    }

    @Test
    public void scanTimersSetTheCycleAndPauseOfARunningScan() throws Exception {
        startEnabled();
        t.listen(t.module, "rangedBeacons");
        t.module.startRangingBeacons(args("beaconRegion", region("door", DOOR_UUID)));
        t.module.setScanTimers(args("scanPeriod", 500, "scanPausePeriod", 1000));
        // The timing below fits a 500 ms cycle with a 1000 ms pause, so this call with scanPeriod
        // alone left both timers unchanged.
        t.module.setScanTimers(args("scanPeriod", 100));

        t.idleFor(500);
        assertEquals(1, t.all("rangedBeacons").size());
        assertFalse(t.scanning());
        t.idleFor(999);
        assertFalse(t.scanning());
        // The pause ends exactly at 500 + 1000 = 1500 ms, and scanning resumes.
        t.idleFor(1);
        assertTrue(t.scanning());

        // A general scan goes on through the pause.
        t.module.startScan(null);
        t.idleFor(500);
        // With a general scan running, the radio stays on through the ranging pause.
        assertTrue(t.scanning());
    }

    @Test
    public void bootStartsScanServiceWhichStopsUnlessAppLaunchIsConfigured() throws Exception {
        // A new process with no module, as after a reboot.
        TestApp.newProcess();
        t = new TestApp();
        t.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        t.idle();
        Intent started = shadowOf(t.app).getNextStartedService();
        assertEquals(ScanService.class.getName(), started.getComponent().getClassName());

        ScanService service = Robolectric.buildService(ScanService.class, started).create().get();
        // With no app launch configured, the service started on boot stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStartedAloneRestoresSavedRegionsLaunchesTheAppAndKeepsItsEvents() throws Exception {
        TestApp.newProcess();
        t = new TestApp();
        t.adapter.enable();
        // Saved launch target and regions, in the same preference keys the module writes.
        t.app.getSharedPreferences("BLEScanService", 0).edit()
                .putString("packageName", "com.example.app").putString("className", "AppActivity")
                .putString("monitoredRegions", "[{\"identifier\":\"door\",\"uuid\":\"" + DOOR_UUID + "\"},"
                        + "{\"identifier\":\"hall\",\"uuid\":\"" + HALL_UUID + "\"}]").commit();

        ScanService service = Robolectric.buildService(ScanService.class).create().get();
        // The service restores both saved regions on create, before any module binds to it.
        assertEquals(2, service.getMonitoredRegions().size());
        t.advertise(ADDRESS, -59, iBeacon(5, DOOR_UUID, 1, 2, -59));
        // Entering a region with no module present launches the configured activity and names the
        // event in an extra.
        Intent launch = shadowOf(t.app).getNextStartedActivity();
        assertEquals("com.example.app.AppActivity", launch.getComponent().getClassName());
        assertEquals("enteredRegion", launch.getStringExtra("eventName"));

        t.startWith(service);
        t.listen(t.module, "regionStateUpdated", "enteredRegion");
        // Events the service fired while alone are replayed to the new module's listeners: three
        // state updates, then the door entry.
        assertEquals(List.of("regionStateUpdated", "regionStateUpdated", "regionStateUpdated", "enteredRegion"), t.names());
        assertEquals("door", ((BeaconRegionProxy) t.last("enteredRegion").get("region")).getIdentifier());
    }
}
