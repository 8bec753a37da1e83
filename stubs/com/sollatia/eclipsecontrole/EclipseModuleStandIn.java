/*
 * Imitates the car's alarm module over Robolectric's Bluetooth shadows. Each second, while in
 * range, it hands a scan result to every registered scan callback. On connection it exposes one
 * writable, notifying characteristic, records each command written to it, and answers some
 * commands with a notification built from its alarm, input, config and remote-control state. Every
 * callback to the app is posted to the main looper and is dropped if the GATT has been closed by
 * then. Its public methods let a test change that state, the signal and range, and whether answers
 * arrive or come back corrupted.
 */
package com.sollatia.eclipsecontrole;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the Eclipse alarm module in the car (a device: it is not rebuilt here).
 * It plays the module's side of Bluetooth LE through Robolectric's Bluetooth shadows: it advertises,
 * takes the GATT connection, answers each command that the app writes from the state it keeps, and
 * delivers every callback later on the main looper, as a phone does. Its public methods are what a
 * person does at the car.
 */
public class EclipseModuleStandIn {

    private static final UUID SERVICE_UUID = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");
    private static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Flags, then from byte 9 the Eclipse data that BluetoothLeService.VerifyEclipseAdvData checks
    private static final byte[] ADVERTISING_RECORD = new byte[] { 0x02, 0x01, 0x06, 0x05, 0x12, 0x06, 0x00, 0x0C, 0x00,
            0x32, (byte) 0xFF, (byte) 0x92, (byte) 0xA5, (byte) 0xA0, 0x1F, 0x43, 0x71, (byte) 0x9F, (byte) 0x96,
            (byte) 0xDF, (byte) 0xCF, (byte) 0xE8, 0x50, 0x15, (byte) 0x82, 0, 0, 0, 0 };

    public final BluetoothDevice mDevice;
    public final List<byte[]> mCommandsReceived = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRssi;
    private boolean mInRange = true;
    private boolean mAnswering = true;
    private boolean mCorruptNextAnswer = false;

    // Alarm state: 0 deactivated, 1 armed, 2 disarmed, 3 triggered; inputs: bit 0 ignition, bit 1 door, bit 2 beam
    // (the immobilizer stays at rest, 0)
    private int mStateAlarm = 2;
    private int mInputs = 0;
    private byte[] mConfig = new byte[4];
    // Remote controls: bits 0-3 conventional, 4-7 presence
    private int mRemoteCtrlRegistered = 0;
    private int mRemoteCtrlActive = 0;
    private boolean mProgrammingRemoteCtrl = false;
    // Keyless learning: -1 idle, 1 press lock, 2 press unlock, 0 done
    private int mKeylessStep = -1;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mCharacteristic;

    public EclipseModuleStandIn(String name, String address, int rssi) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        mRssi = rssi;
        shadowOf(mDevice).setGattConnectionInterceptor(this::Connect);
        mHandler.post(mAdvertise);
    }

    // *********************************************************************
    // WHAT A PERSON DOES AT THE CAR
    // *********************************************************************

    public void Pair() {
        shadowOf(mDevice).setCreatedBond(true);
        SendBondState(BluetoothDevice.BOND_BONDING);
        SendBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> paired = new LinkedHashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        paired.add(mDevice);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(BondedDevices(paired));
    }

    public void TriggerAlarm() {
        mStateAlarm = 3;
        Notify(Status());
    }

    public void SetIgnition(boolean on) {
        SetInput(0, on);
    }

    public void SetDoorOpen(boolean open) {
        SetInput(1, open);
    }

    public void SetBeam(boolean on) {
        SetInput(2, on);
    }

    public void PressRemoteCtrl(boolean presence) {
        int first = presence ? 4 : 0;
        for (int i = first; mProgrammingRemoteCtrl && i < first + 4; i++) {
            if ((mRemoteCtrlRegistered & (1 << i)) == 0) {
                mRemoteCtrlRegistered |= 1 << i;
                mRemoteCtrlActive = 1 << i;
                return;
            }
        }
    }

    public void PressKeylessKey() {
        if (mKeylessStep > 0)
            mKeylessStep = (mKeylessStep + 1) % 3;
    }

    public void SetRssi(int rssi) {
        mRssi = rssi;
    }

    public void SetInRange(boolean inRange) {
        mInRange = inRange;
    }

    public void SetAnswering(boolean answering) {
        mAnswering = answering;
    }

    // Noise on the radio: the next answer arrives with its last byte changed
    public void CorruptNextAnswer() {
        mCorruptNextAnswer = true;
    }

    public int GetStateAlarm() {
        return mStateAlarm;
    }

    public byte[] GetConfig() {
        return mConfig.clone();
    }

    public void SetConfig(byte[] config) {
        mConfig = config.clone();
    }

    public int GetRemoteCtrlRegistered() {
        return mRemoteCtrlRegistered;
    }

    // *********************************************************************
    // PROTOCOL
    // *********************************************************************

    private byte[] Answer(byte[] command) {
        switch (command[0]) {
            case 0x01: // LIGA_AL
                mStateAlarm = 1;
                return Status();
            case 0x02: // DESLIGA_AL
                mStateAlarm = 2;
                return Status();
            case 0x0B: // ATUALIZA
                return Status();
            case 0x0A: // LE_CONFIG
                return new byte[] { 10, mConfig[0], mConfig[1], mConfig[2], mConfig[3],
                        (byte) (mConfig[0] + mConfig[1] + mConfig[2] + mConfig[3]) };
            case 0x09: // FUNCAO
                if (command[5] == (byte) (command[1] + command[2] + command[3] + command[4]))
                    mConfig = new byte[] { command[1], command[2], command[3], command[4] };
                return null;
            case 0x0D: // PROG_CTRL
                if (command[1] == 3) {
                    mProgrammingRemoteCtrl = false;
                    return null;
                }
                mProgrammingRemoteCtrl = true;
                if (command[1] == 1)
                    mRemoteCtrlRegistered &= ~(1 << command[2]);
                else if (command[1] == 2)
                    mRemoteCtrlRegistered &= ~(1 << (4 + command[2]));
                return new byte[] { 13, (byte) mRemoteCtrlRegistered, (byte) mRemoteCtrlActive, 0, 0, 0 };
            case 0x0E: // KEYLESS
                if (command[1] == 3) {
                    mKeylessStep = -1;
                    return null;
                }
                if (mKeylessStep < 0)
                    mKeylessStep = 1;
                return new byte[] { 14, (byte) mKeylessStep, 0, 0, 0, 0 };
            default: // AUX_1, AUX_2, DESATIVA_US, LOCALIZADOR, PANICO, TRAVA: only kept in mCommandsReceived
                return null;
        }
    }

    private byte[] Status() {
        return new byte[] { 11, (byte) mStateAlarm, 0, (byte) mInputs, 0, 0 };
    }

    private void SetInput(int bit, boolean on) {
        mInputs = on ? (mInputs | (1 << bit)) : (mInputs & ~(1 << bit));
    }

    // *********************************************************************
    // RADIO
    // *********************************************************************

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (mInRange && scanner != null) {
                ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(ADVERTISING_RECORD), mRssi,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    private void Connect(BluetoothGatt gatt) {
        if (!mInRange)
            return;
        mGatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(mModuleCallback);

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mCharacteristic);
        shadowGatt.addDiscoverableService(service);

        Deliver(gatt, () -> mAppCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    // ShadowBluetoothGatt calls this inline; the app hears of each event later, on the main looper
    private final BluetoothGattCallback mModuleCallback = new BluetoothGattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Deliver(gatt, () -> mAppCallback.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Deliver(gatt, () -> mAppCallback.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Deliver(gatt, () -> mAppCallback.onReadRemoteRssi(gatt, mRssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            mCommandsReceived.add(command);
            byte[] answer = Answer(command);
            Deliver(gatt, () -> mAppCallback.onCharacteristicWrite(gatt, characteristic, status));
            if (answer != null)
                Notify(answer);
        }
    };

    private void Notify(byte[] message) {
        if (mGatt == null || !mInRange || !mAnswering)
            return;
        if (mCorruptNextAnswer)
            message[5]++;
        mCorruptNextAnswer = false;
        BluetoothGatt gatt = mGatt;
        Deliver(gatt, () -> {
            mCharacteristic.setValue(message);
            mAppCallback.onCharacteristicChanged(gatt, mCharacteristic);
        });
    }

    private void Deliver(BluetoothGatt gatt, Runnable callback) {
        mHandler.post(() -> {
            if (!shadowOf(gatt).isClosed())
                callback.run();
        });
    }

    private void SendBondState(int state) {
        shadowOf(mDevice).setBondState(state);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    // The phone's list of bonds: each paired module while its bond stands (BluetoothDevice.removeBond ends it)
    private static AbstractSet<BluetoothDevice> BondedDevices(Set<BluetoothDevice> paired) {
        return new AbstractSet<BluetoothDevice>() {
            @Override
            public Iterator<BluetoothDevice> iterator() {
                return Bonded().iterator();
            }

            @Override
            public int size() {
                return Bonded().size();
            }

            private List<BluetoothDevice> Bonded() {
                List<BluetoothDevice> bonded = new ArrayList<>();
                for (BluetoothDevice device : paired)
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                        bonded.add(device);
                return bonded;
            }
        };
    }
}
