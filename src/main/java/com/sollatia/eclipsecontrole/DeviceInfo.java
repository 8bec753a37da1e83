package com.sollatia.eclipsecontrole;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    /**
     * Number of CountDownRange calls after the last SetInRange(true) before the device reads as
     * out of range. With 10, the tenth call brings it to zero.
     */
    public static final int IN_RANGE_TIME_WAIT = 10;

    /**
     * Remaining countdown steps during which the device counts as in range
     */
    protected int mInRange;

    /**
     * BLE device address
     */
    protected  String mAddress;

    /**
     * BLE device name
     */
    protected String mName;

    /**
     * BLE device RSSI
     */
    protected int mRSSI;

    /**
     * Auto-connect to device
     */
    protected boolean mAutoConnect;

    /**
     * Is device a favorite
     */
    protected boolean mFavorite;

    /**
     * DeviceInfo constructor
     */
    public DeviceInfo() {
    }

    /**
     * DeviceInfo constructor
     */
    public DeviceInfo(String address, String name, int rssi) {
        mInRange = 0;
        mAutoConnect = true;
        mFavorite = false;
        mAddress = address;
        mName = name;
        mRSSI = rssi;
    }

    /**
     * Count down the in-range timer
     */
    public void CountDownRange(){
        // Stops at zero, so the counter never goes negative and GetInRange stays false until the
        // next SetInRange(true).
        if(mInRange > 0){
            mInRange--;
        }
    }
    public void SetInRange(boolean in_range){
        if(in_range){
            mInRange = IN_RANGE_TIME_WAIT;
        } else {
            mInRange = 0;
        }
    }
    public boolean GetInRange(){
        return mInRange > 0;
    }

}
