/*
 * Tests PeripheralProxy against Robolectric's GATT shadow: connecting, discovering services,
 * reading and writing characteristics and descriptors, subscribing, RSSI and connection priority.
 * `connectAndDiscover` connects one peripheral, builds a service tree in the shadow and runs
 * discovery, with listeners on every module and peripheral event the tests check. The tests then
 * either call the proxies or invoke the shadow's GATT callback directly to play the peripheral's
 * side. The proxies' results are checked through the recorded events and through the shared
 * characteristic and descriptor objects that the shadow reads and writes.
 */
package com.telvevia.bluetoothle;

import static com.telvevia.bluetoothle.TestApp.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ti.modules.titanium.BufferProxy;

@RunWith(RobolectricTestRunner.class)
public class PeripheralProxyTest {

    /**
     * Two addresses that differ only in the last digit, so the equality and failed-connection
     * checks use distinct devices.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final String OTHER_ADDRESS = "00:11:22:33:AA:BC";
    /**
     * Full 128-bit UUID strings, in the same lower-case form the proxies are expected to report
     * back.
     */
    private static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String LOCATION = "00002a38-0000-1000-8000-00805f9b34fb";
    private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Set by connectAndDiscover, or directly by tests that skip discovery.
     */
    private TestApp t;
    private PeripheralProxy peripheral;
    private BluetoothGatt gatt;
    /**
     * JUnit creates a fresh instance for each test, so these GATT objects, and any values and
     * descriptors added to them, start new in every test.
     */
    private final BluetoothGattService service = new BluetoothGattService(UUID.fromString(HEART_RATE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic location = new BluetoothGattCharacteristic(UUID.fromString(LOCATION),
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(UUID.fromString(CCCD),
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

    /** The app connects to the peripheral, and its services are discovered. */
    private void connectAndDiscover() throws Exception {
        t = TestApp.start();
        t.module.enable();
        peripheral = t.module.createPeripheral(args("address", ADDRESS));
        // All listeners are added before connecting, so no event from the connection or from
        // discovery is missed.
        t.listen(t.module, "connectedPeripheral", "disconnectedPeripheral", "failedToConnectPeripheral");
        t.listen(peripheral, "discoveredServices", "discoveredCharacteristics", "discoveredIncludedServices",
                "discoveredDescriptorsForCharacteristics", "updatedValueForCharacteristic", "wroteValueForCharacteristic",
                "updatedNotificationStateForCharacteristics", "updatedValueForDescriptor", "wroteValueForDescriptor", "updatedRSSI");
        t.module.connectPeripheral(args("peripheral", peripheral, "autoConnect", true));
        // Takes the first GATT client Robolectric recorded for the device; this works only because
        // connectPeripheral has just opened one.
        gatt = shadowOf(t.adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // Reports the connection through the GATT callback, which fires connectedPeripheral and
        // marks the proxy as connected.
        shadowOf(gatt).notifyConnection(ADDRESS);

        // The tree is built before discoverServices, so the shadow can hand it to the proxy: the
        // CCCD under measurement, two characteristics, and one included secondary service.
        measurement.addDescriptor(cccd);
        service.addCharacteristic(measurement);
        service.addCharacteristic(location);
        service.addService(new BluetoothGattService(UUID.fromString(LOCATION), BluetoothGattService.SERVICE_TYPE_SECONDARY));
        shadowOf(gatt).addDiscoverableService(service);
        peripheral.discoverServices();
    }

    /**
     * Index 0 is measurement and index 1 is location, in the order they were added to the service.
     */
    private CharacteristicProxy characteristic(int index) {
        return (CharacteristicProxy) ((ServiceProxy) peripheral.getServices()[0]).getCharacteristics()[index];
    }

    private DescriptorProxy descriptor() {
        return (DescriptorProxy) characteristic(0).getDescriptors()[0];
    }

    /**
     * createPeripheral needs an address; a lookup by name alone returns null.
     */
    @Test
    public void createPeripheralByAddress() throws Exception {
        t = TestApp.start();
        shadowOf(t.adapter.getRemoteDevice(ADDRESS)).setName("Pulse");
        PeripheralProxy p = t.module.createPeripheral(args("address", ADDRESS));

        assertEquals(ADDRESS, p.getAddress());
        assertEquals("Pulse", p.getName());
        assertFalse(p.getIsConnected());
        // Equality goes by device address: two proxies for one address are equal, and proxies for
        // different addresses are not.
        assertTrue(p.equals(t.module.createPeripheral(args("address", ADDRESS))));
        assertFalse(p.equals(t.module.createPeripheral(args("address", OTHER_ADDRESS))));
        assertNull(t.module.createPeripheral(args("name", "Pulse")));
    }

    @Test
    public void connectCancelAndFailedConnection() throws Exception {
        connectAndDiscover();
        assertTrue(peripheral.getIsConnected());
        assertSame(peripheral, t.last("connectedPeripheral").get("peripheral"));

        // Cancelling alone fires no event; the disconnection reported by the shadow fires
        // disconnectedPeripheral.
        t.module.cancelPeripheralConnection(peripheral);
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertSame(peripheral, t.last("disconnectedPeripheral").get("peripheral"));
        assertFalse(peripheral.getIsConnected());

        PeripheralProxy other = t.module.createPeripheral(args("address", OTHER_ADDRESS));
        t.module.connectPeripheral(args("peripheral", other));
        // A disconnected state arriving before any connection is reported as a failed connection,
        // with Android's status passed on as errorCode.
        shadowOf(t.adapter.getRemoteDevice(OTHER_ADDRESS)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(133, t.last("failedToConnectPeripheral").get("errorCode"));
        assertFalse(other.getIsConnected());
        // Only names ending in "Peripheral" are kept, which leaves out the discovery events
        // recorded in connectAndDiscover.
        assertEquals(List.of("connectedPeripheral", "disconnectedPeripheral", "failedToConnectPeripheral"),
                t.names().stream().filter(n -> n.endsWith("Peripheral")).toList());
    }

    @Test
    public void discoveryGivesServicesCharacteristicsAndDescriptors() throws Exception {
        connectAndDiscover();
        // The discovery event names the peripheral under "source".
        assertSame(peripheral, t.last("discoveredServices").get("source"));

        ServiceProxy s = (ServiceProxy) peripheral.getServices()[0];
        assertEquals(HEART_RATE, s.getUUID());
        assertTrue(s.getIsPrimary());
        assertSame(peripheral, s.getPeripheral());
        assertFalse(((ServiceProxy) s.getIncludedServices()[0]).getIsPrimary());
        CharacteristicProxy c = (CharacteristicProxy) s.getCharacteristics()[0];
        assertEquals(MEASUREMENT, c.getUUID());
        // Android's property and permission bit flags come out as the module's own constants,
        // combined with the same bitwise or.
        assertEquals(BluetoothleModule.CHAR_PROP_READ | BluetoothleModule.CHAR_PROP_WRITE | BluetoothleModule.CHAR_PROP_NOTIFY, c.getPropertiesX());
        assertEquals(BluetoothleModule.CHAR_PERM_READABLE | BluetoothleModule.CHAR_PERM_WRITEABLE, c.getPermissions());
        // No value is read before any read request, so the buffer holds null.
        assertNull(c.getValue().getBuffer());
        assertEquals(HEART_RATE, c.getService().getUUID());
        DescriptorProxy d = (DescriptorProxy) c.getDescriptors()[0];
        assertEquals(CCCD, d.getUUID());
        assertEquals(MEASUREMENT, d.getCharacteristic().getUUID());

        peripheral.discoverCharacteristics(args("service", s));
        peripheral.discoverIncludedServices(args("service", s));
        peripheral.discoverDescriptorsForCharacteristic(c);
        assertSame(s, t.last("discoveredCharacteristics").get("service"));
        assertSame(c, t.last("discoveredDescriptorsForCharacteristics").get("characteristic"));
        // Index 0 is connectedPeripheral, so indexes 1 to 4 are the four discovery events in the
        // order they were requested.
        assertEquals(List.of("discoveredServices", "discoveredCharacteristics", "discoveredIncludedServices",
                "discoveredDescriptorsForCharacteristics"), t.names().subList(1, 5));
    }

    @Test
    public void readCharacteristicGivesItsValueOrAnError() throws Exception {
        connectAndDiscover();
        // The shadow answers a read with the value stored on this object.
        measurement.setValue(new byte[] {72});
        peripheral.readValueForCharacteristic(characteristic(0));
        KrollDict read = t.last("updatedValueForCharacteristic");
        assertEquals(MEASUREMENT, ((CharacteristicProxy) read.get("characteristic")).getUUID());
        assertArrayEquals(new byte[] {72}, ((BufferProxy) read.get("value")).getBuffer());

        // Not readable once outside its service: Android refuses the request.
        BluetoothGattCharacteristic loose = new BluetoothGattCharacteristic(UUID.fromString(LOCATION), 0, 0);
        // A read that Android refuses still fires the read event, with errorCode -1 and the
        // characteristic that was asked for.
        peripheral.readValueForCharacteristic(new CharacteristicProxy(peripheral, loose));
        KrollDict refused = t.last("updatedValueForCharacteristic");
        assertEquals(-1, refused.get("errorCode"));
        assertEquals(LOCATION, ((CharacteristicProxy) refused.get("characteristic")).getUUID());
    }

    @Test
    public void writesRunInOrderAndReportRefusalsAndFailures() throws Exception {
        connectAndDiscover();
        // Three writes are queued; the first targets location, which has only the read property.
        peripheral.writeValueForCharacteristic(args("characteristic", characteristic(1), "data", new BufferProxy(new byte[] {9})));
        peripheral.writeValueForCharacteristic(args("characteristic", characteristic(0), "data", new BufferProxy(new byte[] {1}),
                "type", BluetoothleModule.CHARACTERISTIC_TYPE_WRITE_WITH_RESPONSE));
        peripheral.writeValueForCharacteristic(args("characteristic", characteristic(0), "data", new BufferProxy(new byte[] {2})));

        List<KrollDict> writes = t.all("wroteValueForCharacteristic");
        // Each write yields exactly one event, whether it was refused, succeeded or failed.
        assertEquals(3, writes.size());
        // The location characteristic has no write property: refused, reported, and the queue goes on.
        assertEquals(-1, writes.get(0).get("errorCode"));
        assertEquals(LOCATION, ((CharacteristicProxy) writes.get(0).get("characteristic")).getUUID());
        // A successful write carries no errorCode key.
        assertNull(writes.get(1).get("errorCode"));
        assertEquals(MEASUREMENT, ((CharacteristicProxy) writes.get(2).get("characteristic")).getUUID());
        // The last bytes written are those of the third request, so the writes went out in the
        // order they were queued.
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());

        // A failing status in the write callback is reported with a fixed text description.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, measurement, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        assertEquals("Error while writing characteristic.", t.last("wroteValueForCharacteristic").get("errorDescription"));
    }

    @Test
    public void subscribeWritesTheConfigurationDescriptorAndPushedValuesArrive() throws Exception {
        connectAndDiscover();
        CharacteristicProxy c = characteristic(0);
        // The shadow refuses notification for a characteristic not yet allowed, so this first
        // subscribe reports errorCode -1.
        peripheral.subscribeToCharacteristic(c, null, null);
        assertEquals(-1, t.last("updatedNotificationStateForCharacteristics").get("errorCode"));

        shadowOf(gatt).allowCharacteristicNotification(measurement);
        peripheral.subscribeToCharacteristic(c, null, null);
        // Subscribing writes the standard enable value to the CCCD, and that write also fires
        // wroteValueForDescriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        assertNull(t.last("updatedNotificationStateForCharacteristics").get("errorCode"));
        assertEquals(CCCD, ((DescriptorProxy) t.last("wroteValueForDescriptor").get("descriptor")).getUUID());

        measurement.setValue(new byte[] {80});
        // A value the peripheral pushes arrives as the same event as a read result.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, new byte[] {80});
        assertArrayEquals(new byte[] {80}, ((BufferProxy) t.last("updatedValueForCharacteristic").get("value")).getBuffer());

        peripheral.unsubscribeFromCharacteristic(c, null, null);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd.getValue());
        // Three state events: the refused subscribe, the subscribe that succeeded, and the
        // unsubscribe.
        assertEquals(3, t.all("updatedNotificationStateForCharacteristics").size());
        // Only the two subscriptions that went through wrote the CCCD, so there are two descriptor
        // write events.
        assertEquals(2, t.all("wroteValueForDescriptor").size());
    }

    @Test
    public void descriptorsAreReadAndWritten() throws Exception {
        connectAndDiscover();
        DescriptorProxy d = descriptor();
        // Robolectric refuses to read a descriptor that holds no value yet.
        peripheral.readValueForDescriptor(d);
        KrollDict refused = t.last("updatedValueForDescriptor");
        assertEquals(-1, refused.get("errorCode"));
        assertEquals(CCCD, ((DescriptorProxy) refused.get("descriptor")).getUUID());

        // A write without data fires no event: the count below is 1, from the second write only.
        peripheral.writeValueForDescriptor(args("descriptor", d));
        peripheral.writeValueForDescriptor(args("descriptor", d, "data", new BufferProxy(new byte[] {1, 0})));
        assertEquals(1, t.all("wroteValueForDescriptor").size());
        assertArrayEquals(new byte[] {1, 0}, cccd.getValue());

        // Once the CCCD holds a value, the read succeeds and the proxy exposes the written bytes.
        peripheral.readValueForDescriptor(d);
        KrollDict read = t.last("updatedValueForDescriptor");
        assertNull(read.get("errorCode"));
        assertArrayEquals(new byte[] {1, 0}, ((DescriptorProxy) read.get("descriptor")).getValue().getBuffer());
        // Read, write and read events arrive in call order, the first being the refusal.
        assertEquals(List.of("updatedValueForDescriptor", "wroteValueForDescriptor", "updatedValueForDescriptor"),
                t.names().stream().filter(n -> n.endsWith("Descriptor")).toList());
    }

    @Test
    public void readRssiAndRequestConnectionPriority() throws Exception {
        connectAndDiscover();
        shadowOf(gatt).setRssi(-61);
        peripheral.readRSSI();
        // The RSSI set on the shadow is passed on under the "RSSI" key.
        assertEquals(-61, t.last("updatedRSSI").get("RSSI"));

        // The requested priority is passed straight to Android, where the shadow records it.
        assertTrue(peripheral.requestConnectionPriority(BluetoothleModule.CONNECTION_PRIORITY_HIGH));
        assertEquals(BluetoothleModule.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).getConnectionPriority());
    }

    /**
     * Only one GATT request is in flight at a time; the others wait until its callback arrives.
     */
    @Test
    public void queuedRequestsWaitForTheCallbackOfTheOneInFlight() throws Exception {
        connectAndDiscover();
        // A read of a characteristic with no value gets no answer from Robolectric: it stays in flight.
        peripheral.readValueForCharacteristic(characteristic(1));
        peripheral.writeValueForCharacteristic(args("characteristic", characteristic(0), "data", new BufferProxy(new byte[] {3})));
        peripheral.readRSSI();
        // Neither the queued write nor the RSSI read has run while the read is unanswered.
        assertTrue(t.all("wroteValueForCharacteristic").isEmpty());
        assertTrue(t.all("updatedRSSI").isEmpty());

        // The peripheral answers the read; the next requests then run.
        location.setValue(new byte[] {1});
        // Invoking the read callback by hand completes the in-flight request, and the queue then
        // sends the write and the RSSI read.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, location, new byte[] {1}, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(new byte[] {3}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(t.names().containsAll(List.of("updatedValueForCharacteristic", "wroteValueForCharacteristic", "updatedRSSI")));
    }
}
