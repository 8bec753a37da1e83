/*
 * Holds two bytes of remote-control data and reports, for a given bit position, whether that bit
 * is set in byte 0 (getRemoteCtrlState) or in byte 1 (getActiveRemoteCtrl).
 */
package com.sollatia.eclipsecontrole;

public class AlarmRemoteCtrlData {
    protected int[] mDataByte = new int[2];

    AlarmRemoteCtrlData() {
    }

    public boolean setRemoteCtrlData(final byte[] data) {
        mDataByte = new int[2];

        for (int i = 0; i < mDataByte.length; i++)
            mDataByte[i] = data[i];

        return true;
    }

    public boolean getRemoteCtrlState(int position) {
        return ((mDataByte[0] >> position) & 0x01) == 1;
    }

    public boolean getActiveRemoteCtrl(int position) {
        return ((mDataByte[1] >> position) & 0x01) == 1;
    }
}
