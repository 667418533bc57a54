/*
 * Starts ScanService when the device finishes booting, by checking the broadcast's action. Any
 * other action is ignored, and the module itself is not needed for this start.
 */
package com.telvevia.bluetoothle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothleModule.DLog("Entering BootReceiver.onReceive");
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            BluetoothleModule.DLog("Starting service on boot");
            Intent pushIntent = new Intent(context, ScanService.class);
            context.startService(pushIntent);
        }
    }
}
