/*
 * Wraps a GATT characteristic for JavaScript, reading its UUID, value, properties, permissions and
 * descriptors directly from the Android object on each access. The peripheral reference is kept
 * only to pass into the service and descriptor proxies it builds.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

import ti.modules.titanium.BufferProxy;

@Kroll.proxy
public class CharacteristicProxy extends KrollProxy {

    // Standard Debugging variables
    private static String TAG = "BluetoothLEModule";

    private PeripheralProxy mPeripheralProxy;
    private BluetoothGattCharacteristic mCharacteristic;

    public CharacteristicProxy(PeripheralProxy peripheral, BluetoothGattCharacteristic characteristic) {
        mPeripheralProxy = peripheral;
        mCharacteristic = characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    @Kroll.getProperty
    public ServiceProxy getService() {
        // Builds a new ServiceProxy on each access, so two reads give different proxy objects for
        // the same service.
        return new ServiceProxy(mPeripheralProxy, mCharacteristic.getService());
    }

    @Kroll.getProperty
    public String getUUID() {
        return mCharacteristic.getUuid().toString();
    }

    /**
     * Exposed to JavaScript as "properties"; the bit mask can be tested against the module's
     * CHAR_PROP constants.
     */
    @Kroll.getProperty(name = "properties")
    public int getPropertiesX() {
        return mCharacteristic.getProperties();
    }

    @Kroll.getProperty
    public BufferProxy getValue() {
        // Wraps the characteristic's currently cached value bytes.
        return new BufferProxy(mCharacteristic.getValue());
    }

    @Kroll.getProperty
    public Object[] getDescriptors() {
        // One new DescriptorProxy per descriptor, in the characteristic's order.
        ArrayList<DescriptorProxy> descriptors = new ArrayList<DescriptorProxy>();
        for (BluetoothGattDescriptor descriptor : mCharacteristic.getDescriptors()) {
            descriptors.add(new DescriptorProxy(mPeripheralProxy, descriptor));
        }
        return descriptors.toArray();
    }

    @Kroll.getProperty
    public int getPermissions() {
        return mCharacteristic.getPermissions();
    }

    @Kroll.method
    public boolean equals(CharacteristicProxy other) {
        return mCharacteristic.equals(other.getCharacteristic());
    }

    @Kroll.method
    public boolean isMutable() {
        return false;
    }
}
