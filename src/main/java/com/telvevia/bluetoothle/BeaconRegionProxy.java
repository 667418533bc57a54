package com.telvevia.bluetoothle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.annotations.Kroll;

/**
 * Proxy for a beacon region
 *
 */
@Kroll.proxy
public class BeaconRegionProxy extends KrollProxy {

    /**
     * Shared by every region. It must be set before any event fires while the Kroll runtime is
     * initialized.
     */
    private static BluetoothleModule mModuleInstance;
    public static ScanService mScanServiceInstance;

    /**
     * Holds events fired before the Kroll runtime was initialized. They are handed to the module
     * and cleared in setModuleInstance.
     */
    private static ArrayList<JavaScriptEvent> mEventQueue = new ArrayList<JavaScriptEvent>();

    private static String TAG = "BluetoothLEModule";
    private String mIdentifier;
    private String mUUID;
    private Integer mMajor;
    private Integer mMinor;
    private boolean mRanged;
    private boolean mMonitored;
    /**
     * Starts unknown, so the first setState call always counts as a change.
     */
    private Integer mState = BluetoothleModule.REGION_STATE_UNKNOWN;
    private HashSet<BeaconProxy> mBeaconsInRange = new HashSet<BeaconProxy>();

    public BeaconRegionProxy(String identifier, String uuid, Integer major, Integer minor) {
        super();
        mIdentifier = identifier;
        // Uppercased to match the uppercase UUID built from scan data. A null uuid throws here.
        mUUID = uuid.toUpperCase();
        mMajor = major;
        mMinor = minor;
        mRanged = false;
        mMonitored = false;
    }

    @Kroll.getProperty
    public String getIdentifier() {
        return mIdentifier;
    }

    @Kroll.getProperty
    public Integer getMajor() {
        return mMajor;
    }

    @Kroll.getProperty
    public Integer getMinor() {
        return mMinor;
    }

    @Kroll.getProperty
    public String getUUID() {
        return mUUID;
    }

    @Kroll.getProperty
    public boolean getNotifyEntryStateOnDisplay() {
        return false;
    }

    @Kroll.setProperty
    public void setNotifyEntryStateOnDisplay(boolean notify) {
    }

    /**
     * hashCode Override
     */
    @Override
    public int hashCode() {
        // Identity is the identifier alone. Two regions with the same identifier but different
        // UUIDs are equal.
        return mIdentifier.hashCode();
    }

    /**
     * equals Override
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BeaconRegionProxy) {
            return ((BeaconRegionProxy)o).mIdentifier.equals(mIdentifier);
        }
        return false;
    }

    /**
     * Returns whether or not a given beacon meets the criteria of the region
     * If a major/minor/UUID is specified, and the beacon doesn't have that
     * value, false will be returned.
     *
     * @param beacon
     */
    public boolean matchesBeacon(BeaconProxy beacon) {
        if (mUUID != null && !beacon.getUUID().equals(mUUID)) {
            return false;
        }
        if (mMajor != null && beacon.getMajor() != mMajor) {
            return false;
        }
        if (mMinor != null && beacon.getMinor() != mMinor) {
            return false;
        }
        return true;
    }

    public void setMonitored(boolean monitored) {
        // Going from unmonitored to monitored reports the current state at once, which is unknown
        // before any scan cycle.
        if (!mMonitored && monitored) {
            fireRegionStateUpdatedEvent();
        }
        mMonitored = monitored;
    }

    public boolean isMonitored() {
        return mMonitored;
    }

    public void setRanged(boolean ranged) {
        mRanged = ranged;
    }

    public boolean isRanged() {
        return mRanged;
    }

    static public void setModuleInstance(BluetoothleModule moduleInstance) {
        mModuleInstance = moduleInstance;
        // The queue must be handed over before it is cleared, or the queued events are lost.
        mModuleInstance.queueEvents(mEventQueue);
        mEventQueue.clear();
    }

    private void fireEventOnModuleInstance(String eventName, KrollDict data) {
        if (KrollRuntime.isInitialized()) {
            BluetoothleModule.DLog("KrollRuntime is initialized; firing event: " + eventName);
            mModuleInstance.fireEvent(eventName, data);
        } else {
            BluetoothleModule.DLog("KrollRuntime is not initialized; starting app!");
            // The app is launched and the event is kept until setModuleInstance delivers the
            // queue.
            mScanServiceInstance.launchApp(eventName);
            JavaScriptEvent event = new JavaScriptEvent(eventName, data);
            mEventQueue.add(event);
        }
    }

    public void fireRegionStateUpdatedEvent() {
        KrollDict data = new KrollDict();
        data.put("region", this);
        data.put("state", mState);
        fireEventOnModuleInstance("regionStateUpdated", data);
    }

    private void setState(int state) {
        if (mState == state) { // Don't do anything if state hasn't changed
            return;
        }
        mState = state;

        // State is tracked even when unmonitored, so enabling monitoring later reports the
        // up-to-date state.
        if (mMonitored) {
            fireRegionStateUpdatedEvent();
            KrollDict data = new KrollDict();
            data.put("region", this);
            if (mState == BluetoothleModule.REGION_STATE_OUTSIDE) {
                fireEventOnModuleInstance("exitedRegion", data);
            }
            if (mState == BluetoothleModule.REGION_STATE_INSIDE) {
                fireEventOnModuleInstance("enteredRegion", data);
            }
        }
    }

    /**
     * Adds a beacon in range matching this region
     *
     * @param beacon
     */
    public void addBeaconInRange(BeaconProxy beacon) {

        setState(BluetoothleModule.REGION_STATE_INSIDE);

        // Remove and re-add the beacon to update it
        // It will only remove it if it is there to remove
        mBeaconsInRange.remove(beacon);
        // Equal beacons match on UUID, major and minor. A plain add would keep the old element, so
        // removing first stores the new instance with its fresh RSSI and last-seen time.
        mBeaconsInRange.add(beacon);

    }

    /**
     * Done processing a scan cycle; create rangedBeacon event and whatnot
     */
    public void finishCycle() {

        BluetoothleModule.DLog("Finishing scan cycle for region " + mUUID);
        // Get the current time in milliseconds
        Long now = new Date().getTime();

        // Out of all beacons in range, those we've seen in the last X seconds
        // If we have not seen the beacon in the last X seconds, it is "out of range"
        ArrayList<BeaconProxy> beaconsInRange = new ArrayList<BeaconProxy>();
        ArrayList<BeaconProxy> beaconsOutOfRange = new ArrayList<BeaconProxy>();

        // Inside the region while any beacons are tracked, outside otherwise
        if (mBeaconsInRange.size() > 0) {
            // State is decided before stale beacons are dropped. A region whose beacons all just
            // expired stays inside until the next cycle.
            setState(BluetoothleModule.REGION_STATE_INSIDE);
        } else {
            setState(BluetoothleModule.REGION_STATE_OUTSIDE);
        }
        for (BeaconProxy beacon : mBeaconsInRange) {

            // If it hasn't been picked up in 10 seconds, it's not in range
            if (now - beacon.getLastSeen().getTime() > 10000) {
                beaconsOutOfRange.add(beacon);

            } else {
                beaconsInRange.add(beacon);
            }
        }

        // Remove out of range beacons
        for (BeaconProxy beacon : beaconsOutOfRange) {
            // Removal happens after the loop because removing while iterating the set would throw
            // ConcurrentModificationException.
            mBeaconsInRange.remove(beacon);

        }

        // If we're being ranged, create the ranged beacons event
        if (mRanged) {
            BluetoothleModule.DLog("Region " + mUUID + " is ranged.");

            // Create data
            KrollDict data = new KrollDict();
            data.put("region", this);

            // If we're filtering
            if (mModuleInstance.getFilterDuplicateBeacons()) {
                HashSet<BeaconProxy> beaconsSet = new HashSet<BeaconProxy>();
                for (BeaconProxy beacon : beaconsInRange) {
                    beaconsSet.add(beacon);
                }
                data.put("beacons", beaconsSet.toArray());
            }
            else {
                data.put("beacons", beaconsInRange.toArray());
            }

            // Fire event
            fireEventOnModuleInstance("rangedBeacons", data);
        }
    }

}
