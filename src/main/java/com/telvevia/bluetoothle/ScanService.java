/*
 * Runs a bound, sticky Android service that drives Bluetooth LE scanning for two users: beacon
 * regions that are monitored and/or ranged, and a general peripheral scan. Both share one
 * LeScanCallback, and the flags mBeaconScanIsOn, mBeaconScanIsPaused, mGeneralScanIsOn and
 * mGeneralScanForServiceUUIDs decide which branch handles each result and whether stopping one
 * scan must restart the adapter for the other. Beacon scanning runs in cycles: scan for
 * mScanPeriod ms, call finishCycle on every observed region, optionally pause for mScanPausePeriod
 * ms, then call startBeaconScan again. Identifier and UUID of monitored regions are saved to
 * shared preferences, along with an optional activity to launch, so a standalone start can reload
 * them.
 */
package com.telvevia.bluetoothle;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ti.modules.titanium.BufferProxy;

/**
 * Manages Bluetooth scanning for beacon region monitoring and ranging.
 */
public class ScanService extends Service {
	private static final String TAG = "BluetoothLEModule";
	/**
	 * Static module reference; onCreate treats null as a standalone start, and onLeScan and
	 * reportSdkException fire their events through it.
	 */
	public static BluetoothleModule mModuleInstance;
	/**
	 * Private preferences file holding the packageName, className and monitoredRegions keys.
	 */
	private static final String PREFERENCES_NAME = "BLEScanService";
	private static final String SCAN_CONFLICT_WARNING = "Scanning with service UUIDs is not compatible with beacon monitoring!";
	/**
	 * Default scan window; the cycle timer only runs when the period is above 0, so 0 or less
	 * means one continuous scan.
	 */
	private static final long DEFAULT_SCAN_PERIOD = 1100; // ms
	/**
	 * A pause of 0 means the next cycle starts straight after finishCycle.
	 */
	private static final long DEFAULT_SCAN_PAUSE_PERIOD = 0; // ms
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Holds each region once, with its monitored and ranged flags merged on one object. Writers
	 * and the background processor lock on the set itself, and scanning stops once it is empty.
	 */
	private HashSet<BeaconRegionProxy> mObservedBeaconRegions = new HashSet<BeaconRegionProxy>();
	/**
	 * Holds only the cycle-end and pause runnables, so stopBeaconScan can clear everything on it
	 * at once.
	 */
	private Handler mScanScheduleHandler = new Handler();
	private long mScanPeriod = DEFAULT_SCAN_PERIOD;
	private long mScanPausePeriod = DEFAULT_SCAN_PAUSE_PERIOD;
	private boolean mBeaconScanIsOn; 
	/**
	 * True between the end of a cycle and its restart; startBeaconScan only starts the adapter
	 * when the scan is off or paused.
	 */
	private boolean mBeaconScanIsPaused;
	private boolean mGeneralScanIsOn; 
	/**
	 * Set only by the UUID-filtered general scan; while it is set, startBeaconScan refuses to run.
	 */
	private boolean mGeneralScanForServiceUUIDs;
	
	private final IBinder mBinder = new BeaconBinder();
	
	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
	/**
	 * Returning false means onRebind is not called for later binds.
	 */
	@Override
	public boolean onUnbind (Intent intent) {
		return false;
	}
	
	/**
	 * True only when both the package and class keys are stored.
	 */
	public boolean isAppLaunchConfigured() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		String packageName = preferences.getString("packageName", null);
		String className = preferences.getString("className", null);
		if (packageName == null || className == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Example: with a scan running, (2000, 500) stops the scan and clears its pending runnables,
	 * stores the values, then restarts, so the next window is 2000 ms followed by a 500 ms pause.
	 */
	public void setScanTimers(long scanPeriod, long scanPausePeriod) {
		// Restart a running beacon scan so the new timers take effect.
		boolean willReenterCycle = false;
		if (mBeaconScanIsOn) {
			stopBeaconScan();
			willReenterCycle = true;
		}
		mScanPeriod = scanPeriod;
		mScanPausePeriod = scanPausePeriod;
		if (willReenterCycle) {
			startBeaconScan();
		}
	}
	
	/**
	 * Returned by onBind so bound clients can call the service's methods directly through
	 * getService.
	 */
	public class BeaconBinder extends Binder {
        public ScanService getService() {
            return ScanService.this;
        }
    }
	
	@Override
	public void onCreate() {
		// Set static reference to this service in regions.
		BeaconRegionProxy.mScanServiceInstance = this;
		final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter can return null on hardware without Bluetooth; the scan start and stop
		// methods log and return in that case.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		// If no module instance exists, the service was started without the app.
		if (mModuleInstance == null) {
			BluetoothleModule.DLog("ScanService started standalone.");
			if (!isAppLaunchConfigured()) {
				BluetoothleModule.DLog("App launch not requested; exiting.");
				// If app is not configured for relaunch, we have no reason to continue running.
				stopSelf();
				return;
			}
			// Restart monitoring on any regions saved previously.
			loadMonitoredRegions();
		} else {
			BluetoothleModule.DLog("ScanService started from app.");
		}
	}
	
	/**
	 * Asks the system to recreate the service after it is killed, which runs onCreate again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// The general scan is cleared first so that stopBeaconScan doesn't restart it; both share
		// the callback, which is then stopped.
		mGeneralScanIsOn = false;
		stopBeaconScan();
		if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(leScanCallback);
	}
	
	/**
	 * Reads an array such as [{"identifier":"a","uuid":"…"}]; the default "[]" gives an empty
	 * loop. The catch is outside the loop, so a malformed entry ends the restore and earlier
	 * entries stay monitored.
	 */
	private void loadMonitoredRegions() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		String savedString = preferences.getString("monitoredRegions", "[]");
		try {
			JSONArray monitoredRegions = new JSONArray(savedString);
			// Restart monitoring for each region.
			for (int i = 0; i < monitoredRegions.length(); i++) {
				final JSONObject storedRegion = monitoredRegions.getJSONObject(i);
				BeaconRegionProxy region = new BeaconRegionProxy(storedRegion.getString("identifier"), storedRegion.getString("uuid"),
						null, null);
				startMonitoringBeaconsInRegion(region);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Saved monitored regions have invalid format!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search with equals that returns the set's own instance, not the argument, so callers
	 * can read the flags stored on it; null if there is no equal region.
	 */
	private BeaconRegionProxy getStoredEquivalent(BeaconRegionProxy region) {
		synchronized (mObservedBeaconRegions) {
			Iterator<BeaconRegionProxy> it = mObservedBeaconRegions.iterator();
			while (it.hasNext()) {
				BeaconRegionProxy storedRegion = it.next();
				if (storedRegion.equals(region)) return storedRegion;
			} 
		}
		return null;
	}
	
	/**
	 * commit writes to disk synchronously, so isAppLaunchConfigured sees the values at once.
	 */
	public void setAppLaunchIntent(String packageName, String className) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("packageName", packageName);
		editor.putString("className", className);
		editor.commit();
	}
	
	public void clearAppLaunchIntent() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("packageName");
		editor.remove("className");
		editor.commit();
	}
	
	/**
	 * The class name is resolved inside the package: package "com.x" and class "Main" give
	 * component com.x.Main. Does nothing unless both keys are stored.
	 */
	public void launchApp(String eventName) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		String packageName = preferences.getString("packageName", null);
		String className = preferences.getString("className", null);
		if (packageName != null && className != null) {
			Intent i = new Intent();
			i.setComponent(new ComponentName(packageName, packageName + "." + className));
			// Starting an activity from a Service context requires a new task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("eventName", eventName);
			startActivity(i);
		}
	}
	
	/**
	 * Rewrites the whole saved array from the monitored entries only, so ranged-only regions are
	 * never saved. A region whose put fails is left out.
	 */
	private void saveMonitoredRegions() {
		JSONArray monitoredRegions = new JSONArray();
		synchronized(mObservedBeaconRegions) {
			for (BeaconRegionProxy region : mObservedBeaconRegions) {
				if (region.isMonitored()) {
					// For now only identifier and UUID are restored.
					JSONObject currentRegion = new JSONObject();
					try {
						currentRegion.put("uuid", region.getUUID());
						currentRegion.put("identifier", region.getIdentifier());
						monitoredRegions.put(currentRegion);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
				}
			} 
		}
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("monitoredRegions", monitoredRegions.toString());
		editor.commit();
	}
	
	// Region monitoring.
	public void startMonitoringBeaconsInRegion(BeaconRegionProxy region) {
		// Check if this region is currently being ranged, and retain this state.
		BeaconRegionProxy regionToMonitor = getStoredEquivalent(region);
		if (regionToMonitor != null) {
			synchronized(mObservedBeaconRegions) {
				mObservedBeaconRegions.remove(regionToMonitor);
			}
			if (regionToMonitor.isRanged()) {
				region.setRanged(true);
			}
		}
		synchronized(mObservedBeaconRegions) {
			mObservedBeaconRegions.add(region);
		}
		region.setMonitored(true);
		saveMonitoredRegions();
		if (!mBeaconScanIsOn) {
			startBeaconScan();
		}
	}

	/**
	 * If the stored region is also ranged, the caller's object is put back as a ranged-only entry;
	 * otherwise the entry is dropped. Scanning stops once no regions remain.
	 */
	public void stopMonitoringBeaconsInRegion(BeaconRegionProxy region) {
		if (mObservedBeaconRegions.contains(region)) {
			BeaconRegionProxy regionToUnmonitor = getStoredEquivalent(region);
			synchronized(mObservedBeaconRegions) {
				mObservedBeaconRegions.remove(regionToUnmonitor);
			}
			regionToUnmonitor.setMonitored(false);
			region.setMonitored(false);
			// If region is also being ranged, continue ranging with reference region.
			if (regionToUnmonitor.isRanged()) {
				region.setRanged(true);
				synchronized(mObservedBeaconRegions) {
					mObservedBeaconRegions.add(region);
				}
			}
			saveMonitoredRegions();
			if (mBeaconScanIsOn && mObservedBeaconRegions.size() == 0) {
				stopBeaconScan();
			}
		} else {
			Log.w(TAG, "Tried to stop monitoring for unmonitored region.");
		}
	}
	
	/**
	 * Returns a new list filtered by the monitored flag; changing it does not touch the observed
	 * set.
	 */
	public ArrayList<BeaconRegionProxy> getMonitoredRegions() {
		ArrayList<BeaconRegionProxy> monitoredRegions = new ArrayList<BeaconRegionProxy>();
		for (BeaconRegionProxy region : mObservedBeaconRegions) {
			if (region.isMonitored()) monitoredRegions.add(region);
		}
		return monitoredRegions;
	}

	public void stopMonitoringAll() {
		// Removal happens after iteration, because removing from a HashSet inside its for-each
		// loop throws ConcurrentModificationException.
		ArrayList<BeaconRegionProxy> regionsToPurge = new ArrayList<BeaconRegionProxy>();
		synchronized(mObservedBeaconRegions) {
			for (BeaconRegionProxy region : mObservedBeaconRegions) {
				region.setMonitored(false);
				// If region is also being ranged, leave this entry untouched.
				if (!region.isRanged()) {
					regionsToPurge.add(region);
				}
			}
			for (BeaconRegionProxy region : regionsToPurge) {
				mObservedBeaconRegions.remove(region);
			}
		}
		// Regions are saved after the purge, so the stored array ends up empty.
		saveMonitoredRegions();
		if (mBeaconScanIsOn && mObservedBeaconRegions.size() == 0) {
			stopBeaconScan();
		}
	}
	
	// Region ranging. 
	public void startRangingBeaconsInRegion(BeaconRegionProxy region) {
		// Check if this region is currently being monitored, and retain this state.
		BeaconRegionProxy regionToRange = getStoredEquivalent(region);
		if (regionToRange != null) {
			synchronized(mObservedBeaconRegions) {
				mObservedBeaconRegions.remove(regionToRange);
			}
			if (regionToRange.isMonitored()) {
				region.setMonitored(true);
			}
		}
		synchronized(mObservedBeaconRegions) {
			mObservedBeaconRegions.add(region);
		}
		region.setRanged(true);
		if (!mBeaconScanIsOn) {
			startBeaconScan();
		} 
	}
	
	/**
	 * Mirrors stopMonitoringBeaconsInRegion. It saves only when the region stays monitored, since
	 * dropping a ranged-only region does not change the saved array.
	 */
	public void stopRangingBeaconsInRegion(BeaconRegionProxy region) {
		BluetoothleModule.DLog("Entering stopRangingBeaconsInRegion");
		BluetoothleModule.DLog("mObservedBeaconRegions.size(): " + mObservedBeaconRegions.size());
		if (mObservedBeaconRegions.contains(region)) {
			BeaconRegionProxy regionToUnrange = getStoredEquivalent(region);
			synchronized(mObservedBeaconRegions) {
				mObservedBeaconRegions.remove(regionToUnrange);
			}
			regionToUnrange.setRanged(false);
			region.setRanged(false);
			// If region is also being monitored, continue monitoring with the reference region.
			if (regionToUnrange.isMonitored()) {
				region.setMonitored(true);
				synchronized(mObservedBeaconRegions) {
					mObservedBeaconRegions.add(region);
				}
				saveMonitoredRegions();
			}
			if (mBeaconScanIsOn && mObservedBeaconRegions.size() == 0) {
				stopBeaconScan();
			}
		} else {
			Log.w(TAG, "Tried to stop ranging for unranged region.");
		}
		BluetoothleModule.DLog("mObservedBeaconRegions.size(): " + mObservedBeaconRegions.size());
		BluetoothleModule.DLog("Exiting stopRangingBeaconsInRegion");
	}
	
	public ArrayList<BeaconRegionProxy> getRangedRegions() {
		ArrayList<BeaconRegionProxy> rangedRegions = new ArrayList<BeaconRegionProxy>();
		for (BeaconRegionProxy region : mObservedBeaconRegions) {
			if (region.isRanged()) rangedRegions.add(region);
		}
		return rangedRegions;
	}

	/**
	 * Same two-pass purge as stopMonitoringAll, keeping only entries that are still monitored.
	 */
	public void stopRangingAll() {
		BluetoothleModule.DLog("Entering stopRangingAll");
		ArrayList<BeaconRegionProxy> regionsToPurge = new ArrayList<BeaconRegionProxy>();
		synchronized(mObservedBeaconRegions) {
			for (BeaconRegionProxy region : mObservedBeaconRegions) {
				region.setRanged(false);
				// If region is also being monitored, leave this entry untouched.
				if (!region.isMonitored()) {
					regionsToPurge.add(region);
				}
			}
			for (BeaconRegionProxy region : regionsToPurge) {
				mObservedBeaconRegions.remove(region);
			}
		}
		if (mBeaconScanIsOn && mObservedBeaconRegions.size() == 0) {
			stopBeaconScan();
		}
		BluetoothleModule.DLog("Exiting stopRangingAll");
	}
	
	/**
	 * Returns without scanning when there is no adapter or a UUID-filtered general scan is active.
	 * Otherwise it arms the cycle-end timer, then starts the adapter only when the scan is off or
	 * paused.
	 */
	private void startBeaconScan() {
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth adapter was not initialized!");
		    return;
		} else if (mGeneralScanIsOn && mGeneralScanForServiceUUIDs) {
			// Warn developer if scanning for service UUIDs is active and beacon scanning is requested.
			Log.w(TAG, SCAN_CONFLICT_WARNING);
			return;
		} 
		// If interval time is 0, continuous scan is indicated; no scan period should be run.
		if (mScanPeriod > 0) {
			// End this scan cycle after mScanPeriod milliseconds.
			mScanScheduleHandler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	// Example with the defaults: scan for 1100 ms, run finishCycle on each region,
	            	// then restart at once because the pause is 0.
	            	if (mBeaconScanIsOn) {
	            		// A general scan shares the callback and goes on through the pause.
						if (!mGeneralScanIsOn) try {mBluetoothAdapter.stopLeScan(leScanCallback);}
						catch (NullPointerException e) {reportSdkException("SDK exception in ScanService.java during defensive stopLeScan", e);}
	            		mBeaconScanIsPaused = true;
	            		// We make one pass over observed regions to update their status.
	            		BluetoothleModule.DLog("Finishing scan cycle for " + mObservedBeaconRegions.size() + " observed regions");
	            		synchronized(mObservedBeaconRegions) {
	            			Iterator<BeaconRegionProxy> iterator = mObservedBeaconRegions.iterator();
	            			while (iterator.hasNext()) {
								BeaconRegionProxy region = iterator.next();
								region.finishCycle();
							}
	            		}
	            		// Add a pause period if configured. Otherwise reenter scan loop immediately.
	            		if (mScanPausePeriod > 0) {
	            			mScanScheduleHandler.postDelayed(new Runnable() {
	            	            @Override
	            	            public void run() {
	            	            	// Skips the restart if the beacon scan was turned off during
	            	            	// the pause.
	            	            	if (mBeaconScanIsOn) {
	            	            		startBeaconScan();
	            	            	}
	            	            }
	            	        }, mScanPausePeriod);
	            		} else {
	            			startBeaconScan();
	            		}
	            	} 
	            }
	        }, mScanPeriod);
		}
		
		// Running and not paused means this call is only arming the next cycle timer.
		if (mBeaconScanIsOn && !mBeaconScanIsPaused) {
			BluetoothleModule.DLog("Tried to start beacon scan while it was running.");
		} else {
			mBeaconScanIsOn = true;
			mBeaconScanIsPaused = false;
			try {
				if (mBluetoothAdapter != null) {
					try {
						if (mBluetoothAdapter.isEnabled()) {
							// stopLeScan comes first because Android refuses to start a callback
							// that is already scanning, for example one a general scan is using.
							mBluetoothAdapter.stopLeScan(leScanCallback);
							mBluetoothAdapter.startLeScan(leScanCallback);
						} else {
							// The flag stays true, so with a positive scan period each cycle tries
							// again. A continuous scan does not retry.
							Log.w(TAG, "Bluetooth is disabled, cannot scan.");
						}
					} catch (NullPointerException e) {
						reportSdkException("SDK exception in ScanService.java during scan restart.", e);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception during Bluetooth scan.", e);
			}
		}
		
	}
	
	/**
	 * Clears the handler first so no pending cycle-end or pause runnable can restart the scan.
	 */
	private void stopBeaconScan() {
		BluetoothleModule.DLog("Entering stopBeaconScan");
		// Cancel any tasks scheduled to re-enter timed scanning.
		if (mScanScheduleHandler != null) {
			mScanScheduleHandler.removeCallbacksAndMessages(null);
		}
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth adapter was not initialized!");
		    return;
		}
		if (mBeaconScanIsOn) {
			try {mBluetoothAdapter.stopLeScan(leScanCallback);}
			catch (NullPointerException e) {reportSdkException("SDK exception in ScanService.java during stopBeaconScan:stopLeScan.", e);}
			mBeaconScanIsOn = false;
			// If general scan is on, restart it now that beacon scan is disabled.
			if (mGeneralScanIsOn) {
				// The shared callback was just stopped, so a general scan has to be restarted on
				// its own.
				try {mBluetoothAdapter.startLeScan(leScanCallback);}
				catch (NullPointerException e) {reportSdkException("SDK exception in ScanService.java during stopBeaconScan:startLeScan.", e);}
			}
		}
		BluetoothleModule.DLog("Exiting stopBeaconScan");
	}
	
	/**
	 * Returns without change while any general scan is on, including a UUID-filtered one.
	 */
	public void startGeneralScan() {
		if (mGeneralScanIsOn) {
			return;
		} else {
			mGeneralScanIsOn = true;
			mGeneralScanForServiceUUIDs = false;
			// If beacon scan is already running it shares the same scan callback, so no new scan is started.
			if (!mBeaconScanIsOn) {
				try {mBluetoothAdapter.startLeScan(leScanCallback);}
				catch (NullPointerException e) {reportSdkException("SDK exception in ScanService.java during startGeneralScan:startLeScan.", e);}
			}
		}
	}
	
	/**
	 * Stops the beacon scan and its timers but keeps the observed regions; stopGeneralScan
	 * restarts beacon scanning for them.
	 */
	public void startGeneralScan(UUID[] uuids) {
		if (mBeaconScanIsOn) {
			// Warn developer if beacon scanning is on and scanning by services is requested.
			Log.w(TAG, SCAN_CONFLICT_WARNING);
			stopBeaconScan();
		} 
		mGeneralScanIsOn = true;
		mGeneralScanForServiceUUIDs = true;
		// Android refuses a callback that is already scanning, so any earlier scan is stopped first.
		try {mBluetoothAdapter.stopLeScan(leScanCallback); mBluetoothAdapter.startLeScan(uuids, leScanCallback);}
		catch (NullPointerException e) {reportSdkException("SDK exception in ScanService.java during startGeneralScan(serviceUuids):startLeScan.", e);}
	}
	
	public void stopGeneralScan() {
		if (mGeneralScanIsOn) {
			mGeneralScanIsOn = false;
			mGeneralScanForServiceUUIDs = false;
			try {mBluetoothAdapter.stopLeScan(leScanCallback);}
			catch (NullPointerException e) {reportSdkException("SDK exception in ScanService.java during stopGeneralScan", e);}
			// If beacon regions are observed, restart the beacon scan now that general scan is disabled.
			if (mObservedBeaconRegions.size() > 0) {
				stopBeaconScan();
				startBeaconScan();
			}
		}
	}
	
	/**
	 * Both branches can handle the same result when both scans are on. The general branch sends
	 * the raw bytes and an empty advertisementData dictionary.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback =
	        new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi,
						byte[] scanRecord) {
					BluetoothleModule.DLog("Entering onLeScan; general scan: " + mGeneralScanIsOn + " beacon scan: " + mBeaconScanIsOn);
					if (mGeneralScanIsOn) {
						KrollDict event = new KrollDict();
						PeripheralProxy peripheral = new PeripheralProxy(mModuleInstance, device);
						event.put("peripheral", peripheral);
						event.put("RSSI", rssi);
						event.put("rawAdvertisementData", new BufferProxy(scanRecord));
						event.put("advertisementData", new KrollDict());
						mModuleInstance.fireEvent("discoveredPeripheral", event);
					}
	
					if (mBeaconScanIsOn) {
						// Process scan results in a separate thread while the scan continues.
						new BeaconScanProcessor().execute(new ScanData(scanRecord, rssi));
					}
				}
			};
	
	/**
	 * Bundles the two callback values because AsyncTask takes a single parameter type.
	 */
	private class ScanData {
		public int rssi;
		public byte[] scanRecord;
		
		public ScanData(byte[] scanRecord, int rssi) {
			this.rssi = rssi;
			this.scanRecord = scanRecord;
		}
	}
	
	/**
	 * Uses only the first argument. A null from fromScanData means the record is not a beacon.
	 * Every matching region records the beacon, so overlapping regions each see it, and the lock
	 * keeps the set from changing during the loop.
	 */
	private class BeaconScanProcessor extends AsyncTask<ScanData, Void, Void> {
    	protected Void doInBackground(ScanData... scanData) {
			ScanData scan = scanData[0];
    		BeaconProxy beacon = BeaconProxy.fromScanData(scan.scanRecord, scan.rssi);
			// If we were able to extract valid beacon data, report this observation.
			if (beacon != null) {
				BluetoothleModule.DLog("Beacon detected :" + beacon.getUUID() + " " + beacon.getMajor() + " " + beacon.getMinor() +
						" accuracy: " + beacon.getAccuracy() + " proximity: " + beacon.getProximity());
				synchronized(mObservedBeaconRegions) {
					for (BeaconRegionProxy region : mObservedBeaconRegions) {
						if (region.matchesBeacon(beacon)) {
							region.addBeaconInRange(beacon);
						}
					}
				}
			} 
    		return null;
    	}
    }
	
	/**
	 * Logs the error and also sends it to JavaScript as an sdkException event with the message and
	 * the exception's string.
	 */
	private void reportSdkException (String errorMessage, Exception exception) {
		Log.e(TAG, errorMessage, exception);
		KrollDict errorDict = new KrollDict();
		errorDict.put("errorMessage", errorMessage);
		errorDict.put("exception", exception.toString());
		mModuleInstance.fireEvent("sdkException", errorDict);
	}
}
