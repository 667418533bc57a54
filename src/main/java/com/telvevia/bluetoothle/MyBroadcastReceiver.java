/*
 * Turns Bluetooth adapter state-change broadcasts into a stateChanged event on the owning module,
 * with the new adapter state under "state"; broadcasts with any other action fire nothing.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.appcelerator.kroll.KrollDict;

public class MyBroadcastReceiver extends BroadcastReceiver {

    BluetoothleModule mModuleProxy;

    public MyBroadcastReceiver(BluetoothleModule moduleProxy) {
    	mModuleProxy = moduleProxy;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		KrollDict event = new KrollDict();
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// When the intent carries no EXTRA_STATE, the event reports -1 instead of a real
			// adapter state.
			int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			event.put("state", newState);
			mModuleProxy.fireEvent("stateChanged", event);
		}
	}

}
