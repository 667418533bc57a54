package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothGattDescriptor;

import org.appcelerator.kroll.KrollProxy;

import ti.modules.titanium.BufferProxy;

/**
 * Wraps a GATT descriptor for JavaScript, keeping the owning peripheral for new parent proxies.
 */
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

    /**
     * Returns a fresh proxy on every call.
     */
    public CharacteristicProxy getCharacteristic() {
        return new CharacteristicProxy(mPeripheralProxy, mDescriptor.getCharacteristic());
    }

    public String getUUID() {
        return mDescriptor.getUuid().toString();
    }

    public BufferProxy getValue() {
        return new BufferProxy(mDescriptor.getValue());
    }
}
