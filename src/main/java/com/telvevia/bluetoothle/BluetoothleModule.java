/*
 * Exposes Android Bluetooth LE and beacon functions to Titanium JavaScript. It hands scanning,
 * region monitoring and ranging to a bound ScanService, and peripheral connections to
 * PeripheralProxy. The constructor gets the Bluetooth adapter, registers a receiver for adapter
 * state changes and binds ScanService. When onServiceConnected stores the service, a moduleReady
 * event is queued; until then, methods that need the service log an error and return. Events go
 * through queueEvent, which fires them at once only after construction and when a listener exists,
 * and otherwise holds them until listenerAdded sees a listener of that name.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

import ti.modules.titanium.BufferProxy;

@Kroll.module(name="Bluetoothle", id="com.telvevia.bluetoothle")
public class BluetoothleModule extends KrollModule implements ServiceConnection {

    // Standard Debugging variables
    public static final String TAG = "BluetoothLEModule";
    /**
     * Gates DLog; while false, DLog writes nothing.
     */
    private static final Boolean DEBUG = false;

    /**
     * Null on hardware without Bluetooth, so every use in this class checks for null first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until onServiceConnected runs, and stays null if binding fails; the service-dependent
     * methods test it and return early.
     */
    private ScanService mScanService;
    /**
     * Registered with the application only when an adapter exists.
     */
    private final MyBroadcastReceiver mReceiver = new MyBroadcastReceiver(this);

    private final boolean isPreRelease = false;

    private final String preReleaseEndDate = "2017-06-30";
    private final String moduleName = "Acme Devices Bluetooth Low Energy Module";

    @Kroll.constant
    public static final String ADVERT_DATA_KEY_LOCAL_NAME = "ADVERT_DATA_KEY_LOCAL_NAME";
    @Kroll.constant
    public static final String ADVERT_DATA_KEY_MANUFACTURER_DATA = "ADVERT_DATA_KEY_MANUFACTURER_DATA";
    @Kroll.constant
    public static final String ADVERT_DATA_KEY_OVERFLOW_SERVICE_UUIDS = "ADVERT_DATA_KEY_OVERFLOW_SERVICE_UUIDS";
    @Kroll.constant
    public static final String ADVERT_DATA_KEY_SERVICE_DATA = "ADVERT_DATA_KEY_SERVICE_DATA";
    @Kroll.constant
    public static final String ADVERT_DATA_KEY_SERVICE_UUIDS = "ADVERT_DATA_KEY_SERVICE_UUIDS";
    @Kroll.constant
    public static final String ADVERT_DATA_KEY_TX_POWER_LEVEL = "ADVERT_DATA_KEY_TX_POWER_LEVEL";

    @Kroll.constant
    public static final int CHARACTERISTIC_TYPE_WRITE_WITHOUT_RESPONSE = 1;
    @Kroll.constant
    public static final int CHARACTERISTIC_TYPE_WRITE_WITH_RESPONSE = 2;

    @Kroll.constant
    public static final int CHAR_PERM_NONE = 0;
    @Kroll.constant
    public static final int CHAR_PERM_READABLE = 1;
    @Kroll.constant
    public static final int CHAR_PERM_READ_ENCRYPTED = 2;
    @Kroll.constant
    public static final int CHAR_PERM_WRITEABLE = 16;
    @Kroll.constant
    public static final int CHAR_PERM_WRITE_ENCRYPTED = 32;

    /**
     * The nonzero values are the bit flags of a characteristic's properties mask, so they can be
     * tested with bitwise AND against the characteristic's properties getter; for example 18 means
     * READ (2) plus NOTIFY (16).
     */
    @Kroll.constant
    public static final int CHAR_PROP_BROADCAST = 1;
    @Kroll.constant
    public static final int CHAR_PROP_EXTENDED_PROPERTIES = 128;
    @Kroll.constant
    public static final int CHAR_PROP_INDICATE = 32;
    @Kroll.constant
    public static final int CHAR_PROP_INDICATE_ENCRYPTION_REQUIRED = 0;
    @Kroll.constant
    public static final int CHAR_PROP_NOTIFY = 16;
    @Kroll.constant
    public static final int CHAR_PROP_NOTIFY_ENCRYPTION_REQUIRED = 0;
    @Kroll.constant
    public static final int CHAR_PROP_READ = 2;
    @Kroll.constant
    public static final int CHAR_PROP_SIGNED_WRITES = 64;
    @Kroll.constant
    public static final int CHAR_PROP_WRITE = 8;
    @Kroll.constant
    public static final int CHAR_PROP_WRITE_WITHOUT_RESPONSE = 4;

    /**
     * Same numbering as BluetoothGatt connection priorities: 0 balanced, 1 high, 2 low power.
     */
    @Kroll.constant
    public static final int CONNECTION_PRIORITY_BALANCED = 0;
    @Kroll.constant
    public static final int CONNECTION_PRIORITY_HIGH = 1;
    @Kroll.constant
    public static final int CONNECTION_PRIORITY_LOW_POWER = 2;

    /**
     * Same values as BluetoothAdapter states, so getState can return the adapter's value
     * unchanged.
     */
    @Kroll.constant
    public static final int STATE_OFF = 10;
    @Kroll.constant
    public static final int STATE_TURNING_ON = 11;
    @Kroll.constant
    public static final int STATE_ON = 12;
    @Kroll.constant
    public static final int STATE_TURNING_OFF = 13;

    // Beacon constants
    @Kroll.constant
    public static final int BEACON_PROXIMITY_UNKNOWN = 0;
    @Kroll.constant
    public static final int BEACON_PROXIMITY_IMMEDIATE = 1;
    @Kroll.constant
    public static final int BEACON_PROXIMITY_NEAR = 2;
    @Kroll.constant
    public static final int BEACON_PROXIMITY_FAR = 3;

    @Kroll.constant
    public static final int REGION_STATE_UNKNOWN = 0;
    @Kroll.constant
    public static final int REGION_STATE_INSIDE = 1;
    @Kroll.constant
    public static final int REGION_STATE_OUTSIDE = 2;

    /**
     * Read and written here only through the filterDuplicateBeacons property.
     */
    private boolean mFilterDuplicateBeacons = false;
    /**
     * True only when the running class is the beacons-only module; general scanning and peripheral
     * methods then return at once.
     */
    public Boolean mBeaconsOnlyModule;
    /**
     * Set as the constructor's last step; queueEvent holds back every event until it is true.
     */
    private boolean mConstructorFinished = false;

    // Holds pending events until launch is complete.
    private ArrayList<JavaScriptEvent> mEventQueue = new ArrayList<JavaScriptEvent>();

    /**
     * The order matters: static module references are set before the service is bound, and the
     * ready flag comes last, so events queued during construction wait in mEventQueue.
     */
    public BluetoothleModule() throws Exception {
        if (didPreReleaseExpire()) {
            Log.e(TAG, "**************************************************");
            Log.e(TAG, moduleName + " pre-release version expired on " + preReleaseEndDate + "!");
            Log.e(TAG, "Your app will shut down now.");
            Log.e(TAG, "Please purchase the release version of the module");
            Log.e(TAG, "from the AppCelerator Marketplace or contact");
            Log.e(TAG, "Acme Devices if you continue to see this message.");
            Log.e(TAG, "support@module-vendor.example.");
            Log.e(TAG, "**************************************************");
            throw new Exception("Pre-release expired!");
        }
        // Flag to check if this is the beacons only module.
        mBeaconsOnlyModule = getClass().getName().equals("com.telvevia.beacons.BeaconsModule");

        // Publishes this instance to ScanService and BeaconRegionProxy before binding starts.
        ScanService.mModuleInstance = this;
        BeaconRegionProxy.setModuleInstance(this);

        // Get a handle to the Android Bluetooth adapter.
        Context context = TiApplication.getInstance();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; the adapter calls then answer
        // false, STATE_OFF or null.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter != null) {
            // Listens only for adapter on/off transitions; nothing is registered when there is no
            // adapter.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            TiApplication.getInstance().registerReceiver(mReceiver, filter);
        } else {
            Log.w(TAG, "Device does not support Bluetooth!");
        }
        // Binding is asynchronous, so mScanService is still null when the constructor returns; it
        // is set later in onServiceConnected.
        startScanService();

        // Tell listenerAdded that all is ready!
        mConstructorFinished = true;
    }

    private boolean didPreReleaseExpire() {
        return false;
    }

    /**
     * Each call wraps the standard client configuration bytes in a new buffer, to be written to a
     * characteristic's configuration descriptor to turn notifications on.
     */
    @Kroll.getProperty
    public BufferProxy getEnableNotificationValue() {
        return new BufferProxy(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @Kroll.getProperty
    public BufferProxy getEnableIndicationValue() {
        // The bytes that turn indications on when written to the configuration descriptor.
        return new BufferProxy(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    @Kroll.getProperty
    public BufferProxy getDisableNotificationValue() {
        // The bytes that turn both notifications and indications off.
        return new BufferProxy(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Fires at once only when construction is done and someone listens for this name; otherwise
     * the event waits in mEventQueue for listenerAdded. It holds the module lock, as listenerAdded
     * does, since the service connects on another thread than the one that adds listeners.
     */
    public synchronized void queueEvent(JavaScriptEvent event) {
        if (mConstructorFinished && hasListeners(event.name)) {
            fireEvent(event.name, event.object);
        } else {
            mEventQueue.add(event);
        }
    }

    /**
     * Holds the lock over the whole batch, so listenerAdded cannot run between events; the lock is
     * reentrant, so the nested synchronized queueEvent calls do not block.
     */
    public void queueEvents(ArrayList<JavaScriptEvent> events) {
        synchronized(this) {
            for (JavaScriptEvent event : events) {
                queueEvent(event);
            }
        }
    }

    /**
     * Fires every queued event whose name equals the new listener's type, in queue order, and
     * keeps the rest in their original order. For example, with the queue [moduleReady, x], adding
     * a moduleReady listener fires moduleReady and leaves [x]. It does not check
     * mConstructorFinished.
     */
    public void listenerAdded(String type, int count, final KrollProxy proxy) {
        synchronized(this) {
            ArrayList<JavaScriptEvent> newQueuedItems = new ArrayList<JavaScriptEvent>();
            for (JavaScriptEvent event : mEventQueue) {
                if (type.equals(event.name)) {
                    fireEvent(event.name, event.object);
                } else {
                    newQueuedItems.add(event);
                }
            }
            mEventQueue = newQueuedItems;
        }
    }

    @Kroll.getProperty
    public boolean getWasLocationLaunch() {
        return false;
    }

    @Kroll.method
    public void clearAppLaunchIntent() {
        if (mScanService == null) {
            Log.e(TAG, "Called clearAppLaunchIntent too early! Wait for moduleReady event!");
            return;
        }

        mScanService.clearAppLaunchIntent();
    }

    /**
     * Both packageName and className must be present, or nothing is passed to the service.
     */
    @Kroll.method
    public void setAppLaunchIntent(@Kroll.argument(optional = true) HashMap params) {
        if (mScanService == null) {
            Log.e(TAG, "Called setAppLaunchIntent too early! Wait for moduleReady event!");
            return;
        }
       
        String packageName = Utils.getArg(String.class, "packageName", params);
        String className = Utils.getArg(String.class, "className", params);

        if (packageName == null || className == null) {
            Log.e(TAG, "packageName and className are mandatory parameters to setAppLaunchIntent");
            return;
        }
        mScanService.setAppLaunchIntent(packageName, className);
    }

    @Kroll.method
    public void setScanTimers(@Kroll.argument(optional = true) HashMap params) {
        if (mScanService == null) {
            Log.e(TAG, "Called setScanTimers too early! Wait for moduleReady event!");
            return;
        }
       
        // Both timers are required; if either is missing or not an Integer, the call logs and
        // leaves the service's timers as they were.
        Integer scanPeriod = Utils.getArg(Integer.class, "scanPeriod", params);
        Integer scanPausePeriod = Utils.getArg(Integer.class, "scanPausePeriod", params);
        
        if (scanPeriod == null || scanPausePeriod == null) {
            Log.e(TAG, "scanPeriod and scanPausePeriod are mandatory parameters to setScanTimers");
            return;
        }
        mScanService.setScanTimers(scanPeriod, scanPausePeriod);
    }

    /**
     * Checks the platform LE feature flag only, whatever the adapter's state or presence.
     */
    @Kroll.method
    public boolean isSupported() {
        Context context = TiApplication.getInstance();
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Kroll.method
    public boolean enable() {
        // False when there is no adapter; otherwise it returns the adapter's answer to the enable
        // request.
        return mBluetoothAdapter != null && mBluetoothAdapter.enable();
    }
    @Kroll.method
    public boolean disable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.disable();
    }
    @Kroll.method
    public boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Kroll.getProperty
    public Object[] getRestoredCentralManagerIdentifiers() {
        return new Object[0];
    }

    @Kroll.getProperty
    public Object[] getRestoredPeripheralManagerIdentifiers() {
        return new Object[0];
    }

    /**
     * Expands 16- and 32-bit short forms into the Bluetooth base UUID and uppercases the result.
     * For example, "180d" becomes "0000180D-0000-1000-8000-00805F9B34FB", and a 2-character "0d"
     * becomes "0000000D-0000-1000-8000-00805F9B34FB". Other lengths are only uppercased, and a
     * null argument throws on length().
     */
    public static String normalizeUUID(String uuid) {
        if (uuid.length() == 2) {
            uuid = "000000" + uuid + "-0000-1000-8000-00805F9B34FB";
        } else if (uuid.length() == 4) {
            uuid = "0000" + uuid + "-0000-1000-8000-00805F9B34FB";
        } else if (uuid.length() == 8) {
            uuid = uuid + "-0000-1000-8000-00805F9B34FB";
        }
        return uuid.toUpperCase();
    }

    @Kroll.method
    public void startScan(@Kroll.argument(optional = true) HashMap params) {
        if (mBeaconsOnlyModule) {
            return;
        }
        if (mScanService == null) {
            Log.e(TAG, "Called startScan too early! Wait for moduleReady event!");
            return;
        }
        // Without UUIDs, a general scan starts with no filter. An array scans only for its string
        // entries, skipping the others with a warning. Any other type logs a warning and starts no
        // scan.
        if (params != null && params.get("UUIDs") != null) {
            if (params.get("UUIDs") instanceof Object[]) {
                Object[] uuidStrings = (Object[]) params.get("UUIDs");
                ArrayList<UUID> uuids = new ArrayList<UUID>();
                for (Object uuidObj : uuidStrings) {
                    if (uuidObj instanceof String) {
                        // UUID.fromString throws IllegalArgumentException if the normalized text
                        // is not a valid UUID.
                        uuids.add(UUID.fromString(normalizeUUID((String) uuidObj)));
                    } else {
                        Log.w(TAG, "startScan UUIDs parameter must be array of strings.");
                    }
                }
                mScanService.startGeneralScan(uuids.toArray(new UUID[uuids.size()]));
            } else {
                Log.w(TAG, "startScan UUIDs parameter must be array of strings.");                
                return;
            }
        } else {
            mScanService.startGeneralScan();
        }
    }

    @Kroll.method
    public void stopScan() {
        if (mBeaconsOnlyModule) {
            return;
        }
        if (mScanService == null) {
            Log.e(TAG, "Called stopScan too early! Wait for moduleReady event!");
            return;
        }
        mScanService.stopGeneralScan();
    }

    @Kroll.method
    public void connectPeripheral(@Kroll.argument(optional = true) HashMap params) {
        if (mBeaconsOnlyModule) {
            return;
        }
        if (params != null && params.get("peripheral") != null) {
            if (params.get("peripheral") instanceof PeripheralProxy) {
                PeripheralProxy peripheralProxy = (PeripheralProxy) params.get("peripheral");
                // autoConnect defaults to false and is converted with TiConvert when given.
                Boolean autoConnect = false;
                if (params.get("autoConnect") != null) {
                    autoConnect = TiConvert.toBoolean(params.get("autoConnect"));
                }
                peripheralProxy.connect(this, autoConnect);
            } else {
                Log.e(TAG, "'peripheral' parameter to connectPeripheral must be a Peripheral object.");
            }
        } else {
            Log.e(TAG, "'peripheral' is a mandatory parameter to connectPeripheral.");
        }
    }

    @Kroll.method
    public void cancelPeripheralConnection(PeripheralProxy peripheral) {
        if (mBeaconsOnlyModule) {
            return;
        }
        peripheral.cancelPeripheralConnection();
    }

    @Kroll.method
    public void retrievePeripherals() {
        if (mBeaconsOnlyModule) {
            return;
        }
    }

    @Kroll.getProperty
    public synchronized int getState() 
    { 
        // Reports STATE_OFF when there is no adapter.
        return mBluetoothAdapter == null ? STATE_OFF : mBluetoothAdapter.getState(); 
    }

    @Kroll.method
    public PeripheralProxy createPeripheral(@Kroll.argument(optional = true) HashMap params) {
        if (mBeaconsOnlyModule) {
            return null;
        }
        // Returns null when the module is beacons-only, the address is missing, or there is no
        // adapter.
        String address = Utils.getArg(String.class, "address", params);
        if (address == null) {
            Log.e(TAG, "Address is a mandatory parameter to createPeripheral.");
            return null;
        }

    	// getRemoteDevice throws IllegalArgumentException for a malformed hardware address.
    	BluetoothDevice device = mBluetoothAdapter == null ? null : mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return null;
        }
        return new PeripheralProxy(this, device);
    }

    // Used to start monitoring a specific beacon region.
    @Kroll.method
    public void startRegionMonitoring(@Kroll.argument(optional = true) HashMap params) {
        DLog("Entering startRegionMonitoring");
        if (mScanService == null) {
            Log.e(TAG, "Called startRegionMonitoring too early! Wait for moduleReady event!");
            return;
        }
        BeaconRegionProxy beaconRegion = Utils.getArg(BeaconRegionProxy.class, "beaconRegion", params);
        if (beaconRegion == null) {
            Log.e(TAG, "beaconRegion is a mandatory parameter to startRegionMonitoring.");
            return;
        }
        mScanService.startMonitoringBeaconsInRegion(beaconRegion);
        DLog("Exiting startRegionMonitoring");
    }

    // Used to stop monitoring for a specific beacon region.
    @Kroll.method
    public void stopRegionMonitoring(@Kroll.argument(optional = true) HashMap params) {
        DLog("Entering stopRegionMonitoring");
        if (mScanService == null) {
            Log.e(TAG, "Called stopRegionMonitoring too early! Wait for moduleReady event!");
            return;
        }
        BeaconRegionProxy beaconRegion;
        // With no beaconRegion key, monitoring stops for every region. A key whose value is not a
        // region logs an error and stops nothing.
        if (params == null || !params.containsKey("beaconRegion")) {
            mScanService.stopMonitoringAll();
        } else {
            beaconRegion = Utils.getArg(BeaconRegionProxy.class, "beaconRegion", params);
            if (beaconRegion == null) {
                Log.e(TAG, "beaconRegion is a mandatory parameter to stopRegionMonitoring.");
                return;
            }
            mScanService.stopMonitoringBeaconsInRegion(beaconRegion);
        }
        DLog("Exiting stopRegionMonitoring");
    }

    // Used to request an update to the region state.
    @Kroll.method
    public void requestRegionState(@Kroll.argument(optional = true) HashMap params) {
        DLog("Entering requestRegionState");
        if (mScanService == null) {
            Log.e(TAG, "Called requestRegionState too early! Wait for moduleReady event!");
            return;
        }
        BeaconRegionProxy beaconRegion = Utils.getArg(BeaconRegionProxy.class, "beaconRegion", params);
        if (beaconRegion == null) {
            Log.e(TAG, "beaconRegion is a mandatory parameter to requestRegionState.");
            return;
        }
        // Answers through the region's own event instead of going through the scan service.
        beaconRegion.fireRegionStateUpdatedEvent();
        DLog("Exiting requestRegionState");
    }

    // Used to retrieve a collection of the currently monitored regions.
    @Kroll.method
    public void retrieveMonitoredRegions() {
        // Fires retrievedMonitoredRegions even before the service is bound; the result then simply
        // lacks the beaconRegions key.
        KrollDict result = new KrollDict();
        Object[] regions = getMonitoredRegions();
        if (regions != null) {
            result.put("beaconRegions", regions);
        }
        fireEvent("retrievedMonitoredRegions", result);
    }

    // Used to retrieve a collection of the currently monitored regions.
    @Kroll.getProperty
    public Object[] getMonitoredRegions() {
        if (mScanService == null) {
            return null;
        }
        return mScanService.getMonitoredRegions().toArray();
    }

    // Used to start ranging for beacons matching a specific beacon region.
    @Kroll.method
    public void startRangingBeacons(@Kroll.argument(optional = true) HashMap params) {
        DLog("Entering startRangingBeacons");
        if (mScanService == null) {
            Log.e(TAG, "Called startRangingBeacons too early! Wait for moduleReady event!");
            return;
        }
        BeaconRegionProxy beaconRegion = Utils.getArg(BeaconRegionProxy.class, "beaconRegion", params);
        if (beaconRegion == null) {
            Log.e(TAG, "beaconRegion is a mandatory parameter to startRangingBeacons.");
            return;
        }
        mScanService.startRangingBeaconsInRegion(beaconRegion);
        DLog("Exiting startRangingBeacons");
    }

    // Used to stop ranging for beacons matching a specific beacon region.
    @Kroll.method
    public void stopRangingBeacons(@Kroll.argument(optional = true) HashMap params) {
        DLog("Entering stopRangingBeacons");
        if (mScanService == null) {
            Log.e(TAG, "Called stopRegionMonitoring too early! Wait for moduleReady event!");
            return;
        }
        // Same rule as stopRegionMonitoring: no key stops ranging for all regions, and a value
        // that is not a BeaconRegionProxy stops nothing.
        if (params == null || !params.containsKey("beaconRegion")) {
            mScanService.stopRangingAll();
        } else {
            Object proxy = params.get("beaconRegion");

            if (!(proxy instanceof BeaconRegionProxy)) {
                Log.w(TAG, "beaconRegion parameter must be of type BeaconRegion.");
                return;
            }
            mScanService.stopRangingBeaconsInRegion((BeaconRegionProxy) proxy);
        }
        DLog("Exiting stopRangingBeacons");
    }

    // Used to retrieve a collection of the currently ranged regions.
    @Kroll.getProperty
    public Object[] getRangedRegions() {
        if (mScanService == null) {
            return null;
        }
        return mScanService.getRangedRegions().toArray();
    }

    @Kroll.method
    public BeaconRegionProxy createBeaconRegion(@Kroll.argument(optional = true) HashMap params) {
        // Both identifier and UUID are required; major and minor stay null when absent.
        if (params == null || !params.containsKey("identifier")) {
            Log.e(TAG, "Beacon region needs identifier!");
            return null;
        }
        if (params == null || !params.containsKey("UUID")) {
            Log.e(TAG, "Beacon region needs UUID!");
            return null;
        }

        Integer major = null;
        Integer minor = null;
        if (params.containsKey("major")) {
            // TiConvert turns numbers or numeric strings from JavaScript into ints.
            major = TiConvert.toInt(params.get("major"));
        }
        if (params.containsKey("minor")) {
            minor = TiConvert.toInt(params.get("minor"));
        }
        return new BeaconRegionProxy((String) params.get("identifier"), (String) params.get("UUID"), major, minor);
    }
    
    @Kroll.getProperty
    public boolean getFilterDuplicateBeacons() {
        return mFilterDuplicateBeacons;
    }

    @Kroll.setProperty
    public void setFilterDuplicateBeacons(boolean filter) {
        mFilterDuplicateBeacons = filter;
    }

    @Kroll.method
    public boolean isAppLaunchConfigured() {
        if (mScanService == null) {
            Log.e(TAG, "Called isAppLaunchConfigured too early! Wait for moduleReady event!");
            return false;
        }
        return mScanService.isAppLaunchConfigured();
    }

    @Kroll.method
    public BeaconProxy createBeacon(@Kroll.argument(optional = true) HashMap params) {
        // Both values are required; the buffer's raw bytes and the RSSI go unchanged to
        // BeaconProxy.fromScanData, and a missing value returns null.
        BufferProxy rawAdvertisementData = Utils.getArg(BufferProxy.class, "rawAdvertisementData", params);
        Integer RSSI = Utils.getArg(Integer.class, "RSSI", params);       
        if (rawAdvertisementData == null || RSSI == null) {
            Log.e(TAG, "rawAdvertisementData and RSSI are mandatory parameters of createBeacon");
            return null;
        }
        return BeaconProxy.fromScanData(rawAdvertisementData.getBuffer(), RSSI);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // We've bound to ScanService, cast the IBinder and get the ScanService instance
        ScanService.BeaconBinder binder = (ScanService.BeaconBinder) service;
        // The binder comes from ScanService's own binder class, so the cast holds for this
        // binding.
        mScanService = binder.getService();

        // Launch is complete.
        queueEvent(new JavaScriptEvent("moduleReady", null));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Empty for Bindable Service.
    }

    /**
     * Returns whether binding started; on false or a SecurityException, mScanService stays null
     * and the service-dependent methods keep logging errors.
     */
    public boolean startScanService() {
        Context context = TiApplication.getInstance();
        // Start Service
        boolean result = false;
        try {
            Context appContext = context.getApplicationContext();

            // Set up the intent.
            Intent serviceIntent = new Intent(appContext, ScanService.class);

            // Bind to the scan service.
            result = appContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            if (!result) {
                Log.e(TAG, "Scan Service could not be bound.");
            }
        } catch (SecurityException ex) {
            Log.e(TAG, "Scan Service could not be bound. SecurityException: " + ex);
        }
        return result;
    }

    /**
     * Debug logging that does nothing unless DEBUG is true.
     */
    public static void DLog(String msg) {
        if (DEBUG)   
             Log.d(TAG, msg);
    }

}
