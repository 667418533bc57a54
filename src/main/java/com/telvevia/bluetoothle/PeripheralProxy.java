/*
 * Wraps one Bluetooth device as a scriptable Peripheral, whose connection runs from connect until
 * close. connect opens a GATT client with an inner callback and a fresh operation queue, and close
 * releases all three. Characteristic and descriptor reads and writes, and RSSI reads, pass through
 * the queue, which sends one request at a time and waits for the matching callback or a refused
 * call before sending the next. Results and local refusals become events fired on this proxy,
 * while connection changes are fired on the module. A null GATT handle marks the disconnected
 * state, and the operations that need a link check it before doing anything.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

import ti.modules.titanium.BufferProxy;

@Kroll.proxy(creatableInModule=BluetoothleModule.class, name="Peripheral")

public class PeripheralProxy extends KrollProxy {

	private static String TAG = "BluetoothLEModule";

	/**
	 * Fixed at construction; equality, address and name all come from it, so they work with or
	 * without a connection.
	 */
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Set by connect and cleared by close; getIsConnected and the guard at the top of each
	 * link-dependent method test only this field.
	 */
	private BluetoothGatt mBluetoothGatt; // Can be null if client is not connected
	private BluetoothleModule mModuleProxy;
	/**
	 * Replaced on each connect and dropped by close, so one instance serves exactly one GATT
	 * connection.
	 */
	private MyBluetoothGattCallback mCallbackHandler;
	/**
	 * Created by connect after connectGatt returns and nulled by close; the callbacks call
	 * operationCompleted on it to release the next request.
	 */
	private GattOpsQueue mQueue;
	
	/**
	 * Maps each GATT callback to a script event. Only the callbacks answering queued requests
	 * (characteristic read and write, descriptor read and write, RSSI) call operationCompleted.
	 */
	class MyBluetoothGattCallback extends BluetoothGattCallback {

		public MyBluetoothGattCallback() {
		}

		/**
		 * Notifications and indications arrive here without any queued request, so this path
		 * leaves the queue alone.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			BluetoothleModule.DLog("Received onCharacteristicChanged callback for " + characteristic.getUuid());
			
			KrollDict event = new KrollDict();
			event.put("source", PeripheralProxy.this);
			// A new wrapper is built for each event, so listeners get a different proxy object on
			// every call for the same characteristic.
			event.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, characteristic));
			event.put("value", new BufferProxy(characteristic.getValue()));
			
			BluetoothleModule.DLog("Firing updatedValueForCharacteristic event."); 
			fireEvent("updatedValueForCharacteristic", event); // Sent E:characteristic, E:value
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			BluetoothleModule.DLog("Received onCharacteristicRead callback for " + characteristic.getUuid());
			
			KrollDict event = new KrollDict();
			event.put("source", PeripheralProxy.this);
			// A failed read carries only errorCode, with no characteristic or value. The event
			// name matches onCharacteristicChanged, so one listener sees both read results and
			// notifications.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				event.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, characteristic));
				event.put("value", new BufferProxy(characteristic.getValue()));
			} else {
				event.put("errorCode", status);
			}
			
			// The queue is released before the event fires, so the next queued request has already
			// been issued by the time listeners run.
			mQueue.operationCompleted();
			
			BluetoothleModule.DLog("Firing updatedValueForCharacteristic event."); 
			fireEvent("updatedValueForCharacteristic", event); // Sent E:characteristic, E:value, X:errorCode
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			BluetoothleModule.DLog("Received onCharacteristicWrite callback for " + characteristic.getUuid());
			
			KrollDict event = new KrollDict();
			event.put("source", PeripheralProxy.this);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				event.put("errorCode", status);
				event.put("errorDescription", "Error while writing characteristic.");
			}
			// The characteristic is attached on both success and failure, so listeners can tell
			// which write the error belongs to.
			if (characteristic != null)
				event.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, characteristic));

			mQueue.operationCompleted();

			BluetoothleModule.DLog("Firing wroteValueForCharacteristic event."); 
			fireEvent("wroteValueForCharacteristic", event); // Sent E:characteristic, X:errorCode, E:errorDescription
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// On a disconnect, close runs before any event fires. Listeners then already see
			// isConnected false, and later script calls take the not-connected path.
			if (newState == BluetoothProfile.STATE_DISCONNECTED)
				close();

			KrollDict event = new KrollDict();
			event.put("peripheral", PeripheralProxy.this);
			// A non-success status is always reported as a failure. If newState is neither
			// connected nor connecting, the event is failedToConnectPeripheral. If it is
			// connecting or connected, the event is disconnectedPeripheral with an
			// errorDescription. No success event follows.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				event.put("errorCode", status);
				if (newState != BluetoothProfile.STATE_CONNECTED && newState != BluetoothProfile.STATE_CONNECTING) { // Connection attempt failed
					event.put("errorDescription", "Connection attempt failed.");
					mModuleProxy.fireEvent("failedToConnectPeripheral", event);
				} else { // Disconnection attempt failed
					event.put("errorDescription", "Disconnect attempt failed.");
					mModuleProxy.fireEvent("disconnectedPeripheral", event);
				}
				return;
			}
		
			// With a success status, only CONNECTED and DISCONNECTED fire events; CONNECTING and
			// DISCONNECTING pass silently.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mModuleProxy.fireEvent("connectedPeripheral", event);

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mModuleProxy.fireEvent("disconnectedPeripheral", event);

			}
		}

		/**
		 * The event holds a wrapper for the descriptor on success but no separate value entry,
		 * unlike the characteristic read event.
		 */
		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			
			KrollDict event = new KrollDict();
			event.put("source", PeripheralProxy.this);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				event.put("descriptor", new DescriptorProxy(PeripheralProxy.this, descriptor));
			} else {
				event.put("errorCode", status);
				event.put("errorDescription", "Error while reading descriptor.");
			}
				
			mQueue.operationCompleted();
			fireEvent("updatedValueForDescriptor", event); // Sent E:descriptor / X-errorCode, X-errorDescription
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

			KrollDict event = new KrollDict();
			event.put("source", PeripheralProxy.this);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				event.put("descriptor", new DescriptorProxy(PeripheralProxy.this, descriptor));
			} else {
				event.put("errorCode", status);
				event.put("errorDescription", "Error while writing descriptor.");
			}

			mQueue.operationCompleted();

			fireEvent("wroteValueForDescriptor", event); // Sent E:descriptor / X-errorCode, X-errorDescription
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			// Not implemented
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			KrollDict event = new KrollDict();
			event.put("source", PeripheralProxy.this);
			// RSSI is attached even when status reports failure, so listeners must check errorCode
			// before trusting it.
			event.put("RSSI", rssi);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				event.put("errorCode", status);
				event.put("errorDescription", "Error while reading RSSI.");
			}
			
			mQueue.operationCompleted();
			
			fireEvent("updatedRSSI", event); // Sent E:RSSI, X:errorCode, X:errorDescription

		}

		/**
		 * Answers discoverServices, which bypasses the queue, so this callback does not call
		 * operationCompleted.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			KrollDict event = new KrollDict();
			event.put("source", PeripheralProxy.this);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				event.put("errorCode", status);
				event.put("errorDescription", "Error while discovering services.");
			}
			fireEvent("discoveredServices", event); // Sent E:errorCode / X-errorDescription
		}

	}

	/**
	 * Keeps one GATT request in flight at a time. The next one is issued only after
	 * operationCompleted runs, either from the matching callback or from the synchronous failure
	 * path in dequeue. If no callback arrives, later operations stay queued. Its methods are
	 * synchronized: callbacks complete operations on a binder thread while the script queues more.
	 */
	class GattOpsQueue {
		// Runs GATT operations one at a time
		
		private Queue<GattOperation> mQueue = new LinkedList<GattOperation>();
		/**
		 * True from the moment dequeue issues a request until operationCompleted clears it; while
		 * true, new requests only wait in mQueue.
		 */
		private boolean inProgress = false;
		
		public GattOpsQueue() { }
		
		public boolean isActive() { return inProgress; }
		public int getDepth() { return mQueue.size(); }
		
		/**
		 * The busy flag is set before the GATT call. A callback or a nested enqueue arriving
		 * meanwhile then finds the queue active and cannot issue a second request. A call that
		 * returns false gets no callback, so each branch fires the error event itself and
		 * completes the operation.
		 */
		private synchronized void dequeue() {		
			// Start next GATT operation
			
			if (isActive() || getDepth() <= 0)
				return;
			
			// Must come before the GATT call: a fast callback runs operationCompleted, which would
			// otherwise find inProgress still false and start a second request.
			inProgress = true;
			GattOperation op = mQueue.poll();
			
			switch (op.type) {
			case READ_CHAR:
				BluetoothleModule.DLog("Will read characteristic " + op.mChar.getUuid());
				if (!mBluetoothGatt.readCharacteristic(op.mChar)) {
					BluetoothleModule.DLog("mBluetoothGatt.readCharacteristic returned false.");
					KrollDict event = new KrollDict();
					event.put("source", PeripheralProxy.this);
					event.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, op.mChar));
					// -1 marks a request the local stack refused; failures reported by the device
					// arrive instead as the status argument of the callbacks.
					event.put("errorCode", -1);
					event.put("errorDescription", "Failed to read characteristic.");
					BluetoothleModule.DLog("Firing updatedValueForCharacteristic with errorCode -1."); 
					fireEvent("updatedValueForCharacteristic", event);
					// This re-enters dequeue through operationCompleted, so a run of refused
					// requests is drained by nested calls within this one.
					operationCompleted();
				}
				break;
			case WRITE_CHAR:
				BluetoothleModule.DLog("Will write to characteristic " + op.mChar.getUuid());
				// Value and write type go onto the shared characteristic object only at dispatch.
				// Two queued writes to the same characteristic therefore each send their own bytes
				// instead of both sending the last one queued.
				op.mChar.setValue(op.mValue);
				op.mChar.setWriteType(op.mWriteType);
				if (!mBluetoothGatt.writeCharacteristic(op.mChar)) {
					BluetoothleModule.DLog("mBluetoothGatt.writeCharacteristic returned false.");
					KrollDict event = new KrollDict();
					event.put("source", PeripheralProxy.this);
					event.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, op.mChar));
					event.put("errorCode", -1);
					event.put("errorDescription", "Failed to write characteristic.");
					BluetoothleModule.DLog("Firing wroteValueForCharacteristic with errorCode -1."); 
					fireEvent("wroteValueForCharacteristic", event);
					operationCompleted();
				}
				break;
			case READ_DESC:
				if (!mBluetoothGatt.readDescriptor(op.mDesc)) {
					KrollDict event = new KrollDict();
					event.put("source", PeripheralProxy.this);
					event.put("descriptor", new DescriptorProxy(PeripheralProxy.this, op.mDesc));
					event.put("errorCode", -1);
					event.put("errorDescription", "Failed to read descriptor.");
					fireEvent("updatedValueForDescriptor", event);
					operationCompleted();
				}
				break;
			case WRITE_DESC:
				// Set at dispatch for the same reason as the characteristic write: queued writes
				// to one descriptor keep their own values.
				op.mDesc.setValue(op.mValue);
				if (!mBluetoothGatt.writeDescriptor(op.mDesc)) {
					KrollDict event = new KrollDict();
					event.put("source", PeripheralProxy.this);
					event.put("descriptor", new DescriptorProxy(PeripheralProxy.this, op.mDesc));
					event.put("errorCode", -1);
					event.put("errorDescription", "Failed to write descriptor.");
					fireEvent("wroteValueForDescriptor", event);
					operationCompleted();
				}
				break;
			case READ_RSSI:
				if (!mBluetoothGatt.readRemoteRssi()) {
					KrollDict event = new KrollDict();
					event.put("source", PeripheralProxy.this);
					event.put("errorCode", -1);
					event.put("errorDescription", "Failed to read RSSI.");
					fireEvent("updatedRSSI", event);
					operationCompleted();
				}
				break;
			default:
				Log.e(TAG, "Internal error: invalid operation");
				dequeue();
			}
		}
		
		/**
		 * Called once per issued request: from the matching callback, or from dequeue's refusal
		 * path. Clearing the flag and dequeuing under one lock keeps a concurrent enqueue from
		 * starting a request in between.
		 */
		public synchronized void operationCompleted() {
			// Called when an operation completes
			inProgress = false;
			dequeue();
		}
		
		public synchronized void readChar(final BluetoothGattCharacteristic characteristic) {
			// Double-brace initialization: an anonymous GattOperation subclass whose instance
			// initializer fills the fields from the captured parameters.
			mQueue.add(new GattOperation() {{
				type = GattOpsType.READ_CHAR;
				mChar = characteristic;
			}});
			// If nothing is in flight, the read is issued right away on the caller's thread;
			// otherwise it waits behind earlier requests.
			dequeue();
		}
		
		/**
		 * Stores the array reference itself, so changes to that array before dispatch change what
		 * gets written.
		 */
		public synchronized void writeChar(final BluetoothGattCharacteristic characteristic, final byte[] value, final int writeType) {
			mQueue.add(new GattOperation() {{
				type = GattOpsType.WRITE_CHAR;
				mChar = characteristic;
				mValue = value;
				mWriteType = writeType;
			}});
			dequeue();
		}
		
		public synchronized void readDesc(final BluetoothGattDescriptor descriptor) {
			mQueue.add(new GattOperation() {{
				type = GattOpsType.READ_DESC;
				mDesc = descriptor;
			}});
			dequeue();
		}
		
		public synchronized void writeDesc(final BluetoothGattDescriptor descriptor, final byte[] value) {
			mQueue.add(new GattOperation() {{
				type = GattOpsType.WRITE_DESC;
				mDesc = descriptor;
				mValue = value;
			}});
			dequeue();
		}
		
		public synchronized void readRSSI() {
			mQueue.add(new GattOperation() {{
				type = GattOpsType.READ_RSSI;
			}});
			dequeue();
		}
		
	} // End of GattOpsQueue (inner class)
	
	public enum GattOpsType {READ_CHAR, WRITE_CHAR, READ_DESC, WRITE_DESC, READ_RSSI};
	
	/**
	 * Which fields are used depends on type. mChar is for characteristic operations and mDesc for
	 * descriptor ones. mValue is used by both write types, and mWriteType only by WRITE_CHAR.
	 * READ_RSSI uses none of them.
	 */
	class GattOperation {
		GattOpsType type;
		BluetoothGattCharacteristic mChar;
		int mWriteType;
		byte[] mValue;
		BluetoothGattDescriptor mDesc;
	}
	
	
	/**
	 * Opens no connection; connect must run first, or every queued operation returns at the
	 * null-GATT guard.
	 */
	public PeripheralProxy(BluetoothleModule moduleProxy, BluetoothDevice device) {
		super();
		mModuleProxy = moduleProxy;
		mBluetoothDevice = device;
	}
	
	@Kroll.getProperty
	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}
	
	@Kroll.method
	public void discoverCharacteristics(HashMap params) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called discoverCharacteristics while peripheral was not connected.");
			return;
		}
		
		if (params == null || mBluetoothGatt == null || params.get("service") == null) {
			Log.w(TAG, "The 'service' parameter of discoverCharacteristics is mandatory.");
			return;
		}
		
		if (!(params.get("service") instanceof ServiceProxy)) {
			Log.w(TAG, "The 'service' parameter of discoverCharacteristics must be a Service object.");
			return;
		}
		
		// The API for Android has a separate method for discovering characteristics for a service
		// The API for iOS discovers it all at once
		// Therefore, we will fire the discoveredCharacteristics event already here
		KrollDict event = new KrollDict();
		event.put("source", this);
		event.put("service", params.get("service"));
		fireEvent("discoveredCharacteristics", event); // Sent E:service
		
	}
	
	@Kroll.method
	public synchronized void readValueForCharacteristic(CharacteristicProxy characteristic) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called readValueForCharacteristic while peripheral was not connected.");
			return;
		}

		mQueue.readChar(characteristic.getCharacteristic());
	}
	
	@SuppressWarnings("rawtypes")
	@Kroll.method
	public synchronized void writeValueForCharacteristic(@Kroll.argument(optional=true) HashMap params) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called writeValueForCharacteristic while peripheral was not connected.");
			return;
		}
		
		if (params == null || !(params instanceof HashMap)) {
			Log.w(TAG, "writeValueForCharacteristic must have an object parameter.");
			return;
		}
		
		if (params.get("characteristic") == null || !(params.get("characteristic") instanceof CharacteristicProxy)) {
			Log.w(TAG, "writeValueForCharacteristic requires a Characteristic object as parameter.");
			return;
		}

		if (params.get("data") == null || !(params.get("data") instanceof BufferProxy)) {
			Log.w(TAG, "writeValueForCharacteristic requires a Characteristic object as parameter.");
			return;
		}
		
		CharacteristicProxy characteristic = (CharacteristicProxy) params.get("characteristic");
		BufferProxy data = (BufferProxy) params.get("data");
		
		// Without a "type" entry the default write type is used; any supplied value is converted
		// to int and passed straight to setWriteType at dispatch.
		int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		if (params.get("type") != null)
			writeType = TiConvert.toInt(params.get("type"));
		
		mQueue.writeChar(characteristic.getCharacteristic(), data.getBuffer(), writeType);
		
	}
	
	/**
	 * Any non-null description also adds errorCode -1, the same marker dequeue uses for locally
	 * refused requests.
	 */
	private void fireUpdatedNotificationStateEvent(CharacteristicProxy characteristic, String errorDescription) {
		KrollDict event = new KrollDict();
		event.put("source", this);
		event.put("characteristic", characteristic);
		if (errorDescription != null) {
			event.put("errorCode", -1);
			event.put("errorDescription", errorDescription);
		}
		
		fireEvent("updatedNotificationStateForCharacteristics", event);
	}
	
	/**
	 * First the local notification switch is turned on. Then the descriptor UUID and value are
	 * chosen, the descriptor write is queued, and this event fires at once. The write's own
	 * outcome comes later as wroteValueForDescriptor. An empty descriptor string skips the
	 * descriptor write and leaves only the local switch.
	 */
	@Kroll.method
	public synchronized void subscribeToCharacteristic(CharacteristicProxy characteristic,
			@Kroll.argument(optional=true) String descriptor,
			@Kroll.argument(optional=true) BufferProxy data) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called subscribeToCharacteristic while peripheral was not connected.");
			return;
		}
		
		BluetoothGattCharacteristic c = characteristic.getCharacteristic();
		String errorDescription = null;
		
		if (!mBluetoothGatt.setCharacteristicNotification(c, true)) {
			errorDescription = "Failed to subscribe to characteristic.";
			fireUpdatedNotificationStateEvent(characteristic, errorDescription);
			return;
		}

		String uuid = null;
		byte[] desired_value = null;
		
		// Set default values (when parameters are set to null)
		if (descriptor == null) {
			uuid = "00002902-0000-1000-8000-00805f9b34fb"; // Standard uuid for ClientCharacteristicConfiguration
		} else {
			uuid = descriptor;
		}

		// Indication wins over notification. For a characteristic with both NOTIFY and INDICATE
		// property bits set, the descriptor receives ENABLE_INDICATION_VALUE.
		if (data == null) {
			desired_value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			// If subscription supports indicate, this flag is set
			if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
				desired_value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
			}
		} else {
			desired_value = data.getBuffer();
		}
		
		if (!uuid.equals("")) {
			BluetoothGattDescriptor d = null;
			
			// Find descriptor
			for (BluetoothGattDescriptor tmp: characteristic.getCharacteristic().getDescriptors()) {
				if (tmp.getUuid().toString().equals(uuid))
					d = tmp;
			}
			
			if (d != null) { // Set desired value to the indicated descriptor if it exists.
				mQueue.writeDesc(d, desired_value);
			}
			else {
				Log.i(TAG, "Wanted to write descriptor but couldn't find it!");
			}
		}
		
		// Reports no error when the descriptor is missing or only queued. It reflects only the
		// local setCharacteristicNotification call.
		fireUpdatedNotificationStateEvent(characteristic, errorDescription);
		
	}
	
	@Kroll.method
	public synchronized void unsubscribeFromCharacteristic(CharacteristicProxy characteristic,
			@Kroll.argument(optional=true) String descriptor,
			@Kroll.argument(optional=true) BufferProxy data) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called unsubscribeToCharacteristic while peripheral was not connected.");
			return;
		}
		
		String errorDescription = null;

		if (!mBluetoothGatt.setCharacteristicNotification(characteristic.getCharacteristic(), false)) {
			errorDescription = "Failed to unsubscribe from characteristic.";
			fireUpdatedNotificationStateEvent(characteristic, errorDescription);
			return;
		}
		
		String uuid = null;
		byte[] desired_value = null;

		// Set default values (when parameters are set to null)
		if (descriptor == null) {
			uuid = "00002902-0000-1000-8000-00805f9b34fb"; // Standard uuid for ClientCharacteristicConfiguration
		} else {
			uuid = descriptor;
		}

		if (data == null) {
			desired_value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
		} else {
			desired_value = data.getBuffer();
		}

		if (!uuid.equals("")) {
			BluetoothGattDescriptor d = null;
			
			// Find descriptor
			for (BluetoothGattDescriptor tmp: characteristic.getCharacteristic().getDescriptors())
				if (tmp.getUuid().toString().equals(uuid))
					d = tmp;
			
			if (d != null) { // Set desired value to the indicated descriptor if it exists.
				mQueue.writeDesc(d, desired_value);
			}
			else {
				Log.e(TAG, "Wanted to write discriptor but couldn't find it!");
			}
		}

		fireUpdatedNotificationStateEvent(characteristic, errorDescription);
		
	}
	
	@Kroll.method
	public void discoverDescriptorsForCharacteristic(CharacteristicProxy characteristic) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called discoverDescriptorsForCharacteristic while peripheral was not connected.");
			return;
		}

		// The API for iOS discovers all the descriptors at once
		// The API for android has a specific method for retrieving them
		// Therefore, the discoveredDescriptorsForCharacteristics event is fired right away
		KrollDict event = new KrollDict();
		event.put("source", this);
		event.put("characteristic", characteristic);
		fireEvent("discoveredDescriptorsForCharacteristics", event); // Sent E:characteristic
		
	}
	
	@Kroll.method
	public synchronized void readValueForDescriptor(DescriptorProxy descriptor) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called readValueForDescriptor while peripheral was not connected.");
			return;
		}
		mQueue.readDesc(descriptor.getDescriptor());
	}

	
	@Kroll.method
	public synchronized void writeValueForDescriptor(HashMap params) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called writeValueForDescriptor while peripheral was not connected.");
			return;
		}
		
		if (params == null || mBluetoothGatt == null || params.get("descriptor") == null) {
			Log.w(TAG, "The 'descriptor' parameter of writeValueForDescriptor is mandatory.");
			return;
		}

		if (!(params.get("descriptor") instanceof DescriptorProxy)) {
			Log.w(TAG, "The 'descriptor' parameter of writeValueForDescriptor must be a Descriptor object.");
			return;
		}
		
		if (params.get("data") == null) {
			Log.w(TAG, "The 'data' parameter of writeValueForDescriptor is mandatory.");
			return;
		}

		if (!(params.get("data") instanceof BufferProxy)) {
			Log.w(TAG, "The 'descriptor' parameter of writeValueForDescriptor must be a TiBuffer object.");
			return;
		}
		
		BluetoothGattDescriptor d = ((DescriptorProxy)params.get("descriptor")).getDescriptor();
		mQueue.writeDesc(d, ((BufferProxy)params.get("data")).getBuffer());
	}

	@Kroll.method
	public boolean equals(PeripheralProxy peripheral) {
		return mBluetoothDevice.equals(peripheral.mBluetoothDevice);
	}
	
	@Kroll.method
	public boolean requestConnectionPriority(int priority) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called requestConnectionPriority while peripheral was not connected.");
			return false;
		}
		
		return mBluetoothGatt.requestConnectionPriority(priority);
		
	}

	@Kroll.getProperty
	public String getAddress() {
		return mBluetoothDevice.getAddress();
	}

	@Kroll.getProperty
	public String getName() {
		return mBluetoothDevice.getName();
	}
	
	@Kroll.getProperty
	public boolean getIsConnected() {
		return (mBluetoothGatt != null);
	}
	
	@Kroll.method
	public void discoverServices() {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called discoverServices while peripheral was not connected.");
			return;
		}
		mBluetoothGatt.discoverServices();
	}
	
	@Kroll.method
	public void discoverIncludedServices(HashMap params) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called discoverCharacteristics while peripheral was not connected.");
			return;
		}
		
		// Fire the discoveredIncludedServices event right away
		KrollDict event = new KrollDict();
		event.put("source", this);
		fireEvent("discoveredIncludedServices", event);
		
	}
	
	@Kroll.getProperty
	public Object[] getServices() {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Can't query services while peripheral is not connected.");
			return null;
		}
		
		ArrayList<Object> services = new ArrayList<Object>();
		for (BluetoothGattService s: mBluetoothGatt.getServices()) {
			services.add(new ServiceProxy(this, s));
		}
		return services.toArray();
	}
	
	@Kroll.method
	public synchronized void readRSSI() {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Can't read RSSI while peripheral is not connected.");
			return;
		}
		
		mQueue.readRSSI();
	}

	
	
	/**
	 * The callback must exist before connectGatt, which takes it. The queue is created after
	 * connectGatt returns, so it is ready for the first scripted operation. autoconnect is passed
	 * straight through to connectGatt.
	 */
	public void connect(BluetoothleModule proxy, boolean autoconnect) {
		mCallbackHandler = new MyBluetoothGattCallback();
		mBluetoothGatt = mBluetoothDevice.connectGatt(TiApplication.getInstance(), autoconnect, mCallbackHandler);
		mQueue = new GattOpsQueue();
	}
	
	/**
	 * Only asks the stack to disconnect. Cleanup happens when the callback reports
	 * STATE_DISCONNECTED and calls close.
	 */
	public void cancelPeripheralConnection() {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "Called cancelPeripheralConnection while peripheral was not connected.");
			return;
		}

		mBluetoothGatt.disconnect();
	}
	
	/**
	 * Requires mBluetoothGatt to be non-null. Gatt, queue and callback are cleared together,
	 * restoring the disconnected state the public methods test for. The methods that test it and
	 * then queue a request hold the same lock, so close can't clear the fields in between.
	 */
	public synchronized void close() {
		mBluetoothGatt.close();
		Log.d(TAG, "PeripheralProxy closed GATT connection.");
		mBluetoothGatt = null;
		mQueue = null;
		mCallbackHandler = null;
	}

	/**
	 * Returns 0 whatever the link state; measured signal strength comes only through readRSSI and
	 * the updatedRSSI event.
	 */
	@Kroll.getProperty public int getRSSI() { return 0; } // Stub
	
}
