/*
 * Wraps a GATT descriptor for JavaScript, reading its UUID and value from the Android object. It
 * keeps the peripheral so it can build a proxy for the owning characteristic.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothGattDescriptor;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

import ti.modules.titanium.BufferProxy;

@Kroll.proxy
public class DescriptorProxy extends KrollProxy {

    private PeripheralProxy mPeripheralProxy;
    private BluetoothGattDescriptor mDescriptor;

    public DescriptorProxy(PeripheralProxy peripheral, BluetoothGattDescriptor descriptor) {
        mPeripheralProxy = peripheral;
        mDescriptor = descriptor;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return mDescriptor;
    }

    @Kroll.getProperty
    public CharacteristicProxy getCharacteristic() {
        // A new CharacteristicProxy is built on each access; use equals to compare it with another
        // one.
        return new CharacteristicProxy(mPeripheralProxy, mDescriptor.getCharacteristic());
    }

    @Kroll.getProperty
    public String getUUID() {
        return mDescriptor.getUuid().toString();
    }

    @Kroll.getProperty
    public BufferProxy getValue() {
        return new BufferProxy(mDescriptor.getValue());
    }
}
