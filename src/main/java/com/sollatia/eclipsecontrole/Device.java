/*
 * Groups one device's DeviceInfo with its BluetoothDevice and the GATT connection, service and
 * characteristic used to talk to it. The fields are protected and start null apart from the two
 * passed to the constructor, so code in the same package or in subclasses assigns them.
 */
package com.sollatia.eclipsecontrole;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

///////////////////////////////////////////////////////////////////////////////
//  This class describes a device object                                     //
///////////////////////////////////////////////////////////////////////////////
public class Device {

    // Device Information
    protected DeviceInfo mDeviceInfo;

    // Bluetooth Information
    protected BluetoothDevice mBluetoothDevice;
    protected BluetoothGatt mBluetoothGatt;
    protected BluetoothGattService mBluetoothGattService;
    protected BluetoothGattCharacteristic mBluetoothGattCharacteristic;

    // Zero parameter constructor
    public Device ( )
    {
    }

    /**
     * Sets the three GATT fields to null explicitly; the zero-argument constructor leaves all five
     * fields null through Java's defaults.
     */
    public Device (DeviceInfo deviceInfo, BluetoothDevice bluetoothDevice)
    {
        mDeviceInfo = deviceInfo;
        mBluetoothDevice = bluetoothDevice;
        mBluetoothGatt = null;
        mBluetoothGattService = null;
        mBluetoothGattCharacteristic = null;
    }
}
