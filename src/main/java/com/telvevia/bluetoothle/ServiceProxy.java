/*
 * Exposes one BluetoothGattService to JavaScript as Kroll properties: UUID, primary flag, included
 * services and characteristics. The list getters build new proxies on every read and pass on the
 * owning PeripheralProxy, so child proxies can reach their peripheral.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

@Kroll.proxy
public class ServiceProxy extends KrollProxy {

	private BluetoothGattService mService;
	private PeripheralProxy mPeripheralProxy;
	
	public ServiceProxy(PeripheralProxy peripheralProxy, BluetoothGattService service) {
		super();
		mPeripheralProxy = peripheralProxy;
		mService = service;
	}
	
	@Kroll.getProperty
	public PeripheralProxy getPeripheral() {
		return mPeripheralProxy;
	}
	
	@Kroll.getProperty
	public String getUUID() {
		return mService.getUuid().toString();
	}
	
	@Kroll.getProperty
	public boolean getIsPrimary() {
		// True only for SERVICE_TYPE_PRIMARY; any other type reads as not primary.
		if (mService.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
			return true;
		} else {
			return false;
		}
	}
	
	@Kroll.getProperty
	public Object[] getIncludedServices() {
		List<ServiceProxy> proxyList = new ArrayList<ServiceProxy>();
		List<BluetoothGattService> services = mService.getIncludedServices();
        for (BluetoothGattService service : services) {
			proxyList.add(new ServiceProxy(mPeripheralProxy, service));
		}
		return proxyList.toArray();
	}
	
	@Kroll.getProperty
	public Object[] getCharacteristics() {
		List<CharacteristicProxy> proxyList = new ArrayList<CharacteristicProxy>();
		List<BluetoothGattCharacteristic> characteristics = mService.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
			proxyList.add(new CharacteristicProxy(mPeripheralProxy, characteristic));
		}
		return proxyList.toArray();
	}
	
}
