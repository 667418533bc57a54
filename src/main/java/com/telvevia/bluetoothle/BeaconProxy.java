package com.telvevia.bluetoothle;

import java.util.Date;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

@Kroll.proxy
public class BeaconProxy extends KrollProxy {

	private static String TAG = "BluetoothLEModule";
	
	public static final int PROXIMITY_UNKNOWN 	= 0;
	public static final int PROXIMITY_IMMEDIATE = 1;
	public static final int PROXIMITY_NEAR 		= 2;
	public static final int PROXIMITY_FAR 		= 3;
	
	private String mUUID;
	private int mMajor;
	private int mMinor;
	private int mTransmitPower;
	private int mRSSI;
	/**
	 * Set when the object is built. Each scan result builds a new instance, so this is the time
	 * that result was parsed.
	 */
	private Date mLastSeen = new Date();
	/**
	 * Constructor
	 */
	protected BeaconProxy() {
	}
	
	/**
	 * Creates a new BeaconProxy from scan data
	 * @param scanRecord
	 * @param rssi
	 * @return the beacon, or null if the scan data is not an iBeacon advertisement
	 */
	public static BeaconProxy fromScanData(byte[] scanRecord, int rssi) {
		
		int startByte = 0;
		boolean patternFound = false;
		// Tries start offsets 0 through 5 only. Bytes startByte..startByte+24 must all exist, so a
		// record shorter than 25 bytes never matches and yields null.
		while (startByte <= 5 && startByte + 24 < scanRecord.length) {
			if ((scanRecord[startByte] & 0xff) == 0x4c && //Manufacturer ID 0x004C
				(scanRecord[startByte + 1] & 0xff) == 0x00 &&
				(scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
				(scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
					patternFound = true;
					break;
			}
			startByte++;
		}
	
		// If this is a beacon...
		if (patternFound) {
			BeaconProxy beacon = new BeaconProxy();
			
			// Major and minor are big-endian 16-bit values in 0..65535. For example, bytes 0x01
			// 0x02 give 1*256+2 = 258.
			beacon.mMajor 			= (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
			beacon.mMinor			= (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);
			// This byte is not masked, so it keeps its sign. For example, 0xC5 gives -59.
			beacon.mTransmitPower 	= scanRecord[startByte + 24];
			beacon.mRSSI 			= rssi;
			
			byte[] uuidBytes = new byte[16];
			// The 16 UUID bytes follow the 4-byte prefix, at offsets +4 through +19.
			System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
			String hexString = bytesToHex(uuidBytes);
			
			//Format the UUID as 8-4-4-4-12 hex digits
			beacon.mUUID =	hexString.substring(0,8) + "-" + 
							hexString.substring(8,12) + "-" + 
							hexString.substring(12,16) + "-" + 
							hexString.substring(16,20) + "-" + 
							hexString.substring(20,32);
			
			return beacon;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Converts a byte array to an uppercase hex string
	 * @param bytes
	 * @return
	 */
	private static String bytesToHex(byte[] bytes) {
	    final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	    // Each byte becomes two uppercase digits. For example, 0x3F gives "3F", so 16 bytes give
	    // the 32 characters sliced below.
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking stops sign extension, so v is in 0..255 and v >>> 4 indexes 0..15.
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Returns the beacon's major value
	 * @return
	 */
	@Kroll.getProperty
	public int getMajor() {
		return mMajor;
	}
	
	/**
	 * Returns the beacon's minor value
	 * @return
	 */
	@Kroll.getProperty
	public int getMinor() {
		return mMinor;
	}
	
	/**
	 * Returns the beacon's UUID
	 * @return
	 */
	@Kroll.getProperty
	public String getUUID() {
		return mUUID;
	}
	
	/**
	 * Returns the beacon's proximity by distance
	 */
	@Kroll.getProperty
	public int getProximity() {
		double distance = getDistance();
		// Below 0.5 m is immediate, 0.5 to 4.0 m inclusive is near, and anything farther is far.
		if (distance < 0) 			return PROXIMITY_UNKNOWN;
		else if (distance < 0.5) 	return PROXIMITY_IMMEDIATE;
		else if (distance <= 4.0) 	return PROXIMITY_NEAR;
		else 						return PROXIMITY_FAR;
	}
	
	/**
	 * Returns the beacons RSSI value from the last scan
	 * @return
	 */
	@Kroll.getProperty
	public int getRSSI() {
		return mRSSI;
	}
	
	/**
	 * Returns the beacon's transmit power value
	 * @return
	 */
	@Kroll.getProperty
	public int getTransmitPower() {
		return mTransmitPower;
	}
	
	/**
	 * Returns the beacons distance from device in meters
	 */
	@Kroll.getProperty
	public double getDistance() {
	    // When RSSI equals transmit power the ratio is 1.0, giving 0.89976 + 0.111 ≈ 1.01 m. A
	    // ratio of 0.5 gives 0.5^10 ≈ 0.001 m.
	    double txRatio = mRSSI * 1.0 / mTransmitPower;
	    if (txRatio < 1.0) return Math.pow(txRatio, 10.);
	    else {
	        return (0.89976) * Math.pow(txRatio, 7.7095) + 0.111;
	    }
	}
	
	/**
	 * Returns the date the beacon was last seen
	 * @return
	 */
	@Kroll.getProperty
	public Date getLastSeen() {
		return mLastSeen;
	}
	
	@Kroll.getProperty
	public float getAccuracy() {
		return 1;
	}
	
	/**
	 * hashCode override
	 */
	@Override
	public int hashCode() {
		// Uses only major and minor, which equals also compares, so equal beacons always hash
		// alike. Beacons differing only in UUID share a hash but stay distinct.
		int hash = 17;
        hash = 31 * hash + mMajor;
        hash = 31 * hash + mMinor;

        return hash;
	}
	
	/**
	 * Equals override
	 */
	@Override
	public boolean equals(Object o) {
		boolean same = false;
		if (o instanceof BeaconProxy) {
			BeaconProxy beacon = (BeaconProxy) o;
			same = beacon.mMajor == mMajor &&
				   beacon.mMinor == mMinor && 
				   beacon.getUUID().equals(getUUID());
		}
		return same;
	}
	
}
