/*
 * Runs an Android service that scans for Bluetooth LE advertisers whose scan record carries a
 * fixed 20-byte pattern, lists them in the application's device list, and opens a GATT connection
 * to a favorite device that is either chosen for auto-connect or named in
 * mNextConnectableDeviceAddrs. Control moves through callbacks in a fixed order: scan result,
 * connectGatt, a delayed service discovery, a delayed setup that marks the link connected, then
 * one descriptor write at a time until notifications are on. After that, 6-byte frames are written
 * from mMsgWriteBuffer through WriteCommand, one in flight with the rest queued, and incoming
 * frames are parsed by ReadCommand and announced by broadcast intents. InitializeService must
 * succeed before the other methods are used, since it sets mApplication, the scanner, the buffers
 * and the queues that they all share.
 */
package com.sollatia.eclipsecontrole;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Runs as both a started service (onStartCommand) and a bound one (LocalBinder), keeping the
 * connection state in the fields below and in the application object.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * onServicesDiscovered looks up this service and then this characteristic; if a device lacks
     * either, it only shows a toast and is never marked connected.
     */
    private static final UUID eclipseServiceUUID = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
    private static final UUID eclipseCharacteristicUUID = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");

    /**
     * VerifyEclipseAdvData checks bytes 9 to 28 of each scan record against these 20 bytes, and
     * every byte must match exactly.
     */
    private static byte[] mEclipseAdvData = new byte[] { 0x32, (byte) 0xFF, (byte) 0x92, (byte) 0xA5,
            (byte) 0xA0, 0x1F, 0x43, 0x71, (byte) 0x9F, (byte) 0x96, (byte) 0xDF, (byte) 0xCF, (byte) 0xE8, 0x50, 0x15,
            (byte) 0x82, 0, 0, 0, 0 };

    public static final int UPDATE_PERIOD = 1000; // 1 second
    /**
     * Size of the window of recent remote RSSI readings that onReadRemoteRssi averages; with 2,
     * readings of -60 and -70 give -65.
     */
    public static final int RSSI_BUFFER_SIZE = 2;

    /**
     * The same ID is used by notify, cancel and startForeground, so each call replaces or removes
     * the one status notification.
     */
    public static final int NOTIFICATION_ID = 85;
    public static final String NOTIFICATION_START_STOP = "com.sollatia.eclipsecontrole.NOTIFICATION_START_STOP";
    public static final String NOTIFICATION_RESTART = "com.sollatia.eclipsecontrole.NOTIFICATION_RESTART";

    /**
     * UPDATE_UI is sent by UpdateUserInterface; the other three are sent by ReadCommand when a
     * frame of the matching kind has been stored in the application.
     */
    public static final String ACTION_UPDATE_UI = "com.sollatia.eclipsecontrole.ACTION_UPDATE_UI";
    public static final String ACTION_UPDATE_CONFIG_DATA = "com.sollatia.eclipsecontrole.ACTION_CONFIG_DATA";
    public static final String ACTION_UPDATE_REMOTE_CTRL = "com.sollatia.eclipsecontrole.ACTION_UPDATE_REMOTE_CTRL";
    public static final String ACTION_UPDATE_KEYLESS = "com.sollatia.eclipsecontrole.ACTION_UPDATE_KEYLESS";

    protected EclipseControleApplication mApplication;

    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothLeScanner mBluetoothScanner;
    private ScanSettings mBluetoothScanSettings;
    private List<ScanFilter> mBluetoothScanFilters;
    private Handler mStopScanTimerHandler;

    /**
     * The single device being connected or already connected, holding its GATT client, service and
     * characteristic; null while idle.
     */
    protected Device mConnectableDevice;
    /**
     * When non-null, the next matching scan result from this address starts a connection and
     * clears the field.
     */
    protected String mNextConnectableDeviceAddrs;
    protected byte[] mMsgDeviceID;
    /**
     * Frame sent by GattWriteCharacteristic; callers fill it and then call WriteCommand, and
     * queued frames are copied back into it one at a time.
     */
    protected byte[] mMsgWriteBuffer;

    /**
     * Last value received from the characteristic, parsed by ReadCommand.
     */
    private byte[] mMsgReadBuffer;
    /**
     * True while a characteristic write is waiting for onCharacteristicWrite; while it is set,
     * WriteCommand queues frames instead of writing them.
     */
    private boolean mPendingWrite;
    private boolean mPendingReadRSSI;
    /**
     * Copies of frames submitted while a write was pending; WriteCommand disconnects once 10 are
     * waiting.
     */
    private Queue<byte[]> mCommandQueue;
    /**
     * Each entry polled in onReadRemoteRssi triggers one more readRemoteRssi call.
     */
    private Queue<byte[]> mReadRSSIQueue;

    /**
     * Snapshot of the characteristic's descriptors, the iterator over it, and the descriptor whose
     * write is in flight; onDescriptorWrite compares its UUID with the last of these before moving
     * on.
     */
    private List<BluetoothGattDescriptor> mConnectedCharacteristicDescriptors;
    private Iterator<BluetoothGattDescriptor> mDescriptorsIterator;
    private BluetoothGattDescriptor mIterateNextDescriptor;

    /**
     * Frames are 6 bytes both ways; ReadCommand ignores anything shorter than CMD_MSG_READ_SIZE.
     */
    private static final int CMD_MSG_WRITE_SIZE = 6;
    private static final int CMD_MSG_READ_SIZE = 6;

    NotificationManager mNotificationManager;
    PendingIntent mNotificationPendingIntent;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Rolling window of at most RSSI_BUFFER_SIZE raw RSSI readings, oldest first.
     */
    private LinkedList<Integer> mRSSIBuffer;
    /**
     * Kept so that a new message cancels the toast still on screen.
     */
    private Toast mToast;

    /**
     * Makes InitializeService do its work only once, and lets onDestroy unregister the bond
     * receiver only if it was registered.
     */
    protected boolean mInitialized = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request calls this; after a successful run later calls do nothing, and
        // START_STICKY asks the system to restart the service if it is killed.
        InitializeService();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the last client unbinds, the link is marked disconnected and the GATT client is
        // closed; returning the default means onRebind will not be called.
        mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_DISCONNECTED);
        GattDisconnectDevice();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only at the end of a successful InitializeService, so
        // unregistering it without this check would throw.
        if (mInitialized)
            unregisterReceiver(mBondReceiver);
    }

    public class LocalBinder extends Binder {
        /**
         * Clients in the same process get the service object directly and call its public methods.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Returns false if the Bluetooth manager, adapter or LE scanner is missing; mInitialized then
     * stays false, so the next call tries again from the start.
     */
    public boolean InitializeService() {
        if (!mInitialized) {
            // The current time cut to an int gives a request code for the notification's
            // PendingIntent, and FLAG_UPDATE_CURRENT updates any existing one with the same code.
            int NOTIFICATION_REQUEST_CODE = (int) System.currentTimeMillis();
            // The PendingIntent to launch our activity
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK makes a tap on the notification open MainActivity in a
            // fresh task.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mNotificationPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_REQUEST_CODE, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Created before the Bluetooth checks, so they exist even if initialization stops
            // early; onConnectionStateChange replaces them on every new connection.
            mCommandQueue = new LinkedList<byte[]>();
            mReadRSSIQueue = new LinkedList<byte[]>();
            mRSSIBuffer = new LinkedList<Integer>();

            mApplication = (EclipseControleApplication) getApplication();
            mStopScanTimerHandler = new Handler();

            // An existing manager is reused, so only the adapter and scanner are fetched again on
            // a retry.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.e(TAG, "Não foi possível iniciar o Bluetooth");
                    return false;
                }
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Não foi possível instanciar o adaptador Bluetooth");
                return false;
            }

            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothScanner == null) {
                Log.e(TAG, "Não foi possível instanciar o buscador bluetooth");
                return false;
            }

            // Configura modo de scan
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            } else {
                // SCAN_MODE_BALANCED for API < 23, no callbackType
                mBluetoothScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            }
            // An empty filter list makes the scanner report every advertiser; matching is done
            // later in onScanResult by VerifyEclipseAdvData.
            mBluetoothScanFilters = new ArrayList<ScanFilter>();

            // Buffer de escrita na characteristic
            mMsgWriteBuffer = new byte[CMD_MSG_WRITE_SIZE];
            mMsgDeviceID = new byte[4];
            mMsgReadBuffer = new byte[CMD_MSG_READ_SIZE];
            // Fills the 4-byte mMsgDeviceID with 1, 2, 3 and 4.
            mMsgDeviceID[0] = 1;
            mMsgDeviceID[1] = 2;
            mMsgDeviceID[2] = 3;
            mMsgDeviceID[3] = 4;

            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mStopScanTimerHandler = new Handler();
            // Set before the receiver is registered, which matches the check onDestroy makes
            // before unregistering.
            mInitialized = true;

            // Register for system broadcast on bonding events
            IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Bond state changes for any device reach mBondReceiver, which only shows toasts.
            registerReceiver(mBondReceiver, bondFilter);

            // Scanning starts right away, but only if the application reports Bluetooth as on.
            StartLeScan();
        }

        return true;
    }

    /**
     * Builds the status notification, posts it and makes the service a foreground service under
     * the same ID; the text is chosen in this order: connected, connecting, scanning,
     * disconnected.
     */
    public void StartForeground() {

        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setContentTitle("Eclipse Controle").setSmallIcon(R.drawable.ic_bluetooth_black_48dp)
                .setContentIntent(mNotificationPendingIntent).setOngoing(true).setPriority(Notification.PRIORITY_MIN)
                .setShowWhen(false).setOnlyAlertOnce(false);

        if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED) {
            notification.setContentText("Conectado");
            if (mApplication.mVibrateOnConnection)
                v.vibrate(new long[] { 500, 500, 500 }, -1);
        } else if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING)
            notification.setContentText("Conectando...");
        else if (mApplication.GetScanningStatus())
            notification.setContentText("Buscando");
        else
            notification.setContentText("Desconectado");

        Notification noti = notification.build();

        mNotificationManager.notify(NOTIFICATION_ID, noti);
        startForeground(NOTIFICATION_ID, noti);
    }

    public void StopForeground() {
        // Passing true also removes the notification that StartForeground posted.
        stopForeground(true);
    }

    public void UpdateNotification() {
        // mNotificationManager is set late in InitializeService, so it is null if initialization
        // stopped early.
        if (mNotificationManager != null) {
            // If the background connection option is off, the notification is removed instead of
            // refreshed; this method never vibrates and never calls startForeground.
            if(!mApplication.mKeepBTBackgroundConnection) {
                mNotificationManager.cancel(NOTIFICATION_ID);
            }
            else {
                NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                        .setContentTitle("Eclipse Controle").setSmallIcon(R.drawable.ic_bluetooth_black_48dp)
                        .setContentIntent(mNotificationPendingIntent).setOngoing(true)
                        .setPriority(Notification.PRIORITY_MIN).setShowWhen(false).setOnlyAlertOnce(false);

                if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED)
                    notification.setContentText("Conectado");
                else if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING)
                    notification.setContentText("Conectando...");
                else if (mApplication.GetScanningStatus())
                    notification.setContentText("Buscando");
                else
                    notification.setContentText("Desconectado");

                Notification noti = notification.build();

                mNotificationManager.notify(NOTIFICATION_ID, noti);
            }
        }
    }

    public void UpdateUserInterface() {
        // Called after most state changes so that the screens reread the state from the
        // application, and the notification follows.
        Intent intent = new Intent(ACTION_UPDATE_UI);
        sendBroadcast(intent);
        UpdateNotification();
    }

    public void StartLeScan() {
        // The scanning flag is set before the scan starts; if Bluetooth is off no scan runs, but
        // the UI is still refreshed.
        if (mApplication.GetBluetoothStatus()) {
            mApplication.SetScanningStatus(true);
            mBluetoothScanner.startScan(mBluetoothScanFilters, mBluetoothScanSettings, mScanCallback);
        }
        UpdateUserInterface();
    }

    public void StopLeScan() {
        // The flag is cleared even when Bluetooth is off, since then there is no running scan to
        // stop.
        mApplication.SetScanningStatus(false);
        if (mApplication.GetBluetoothStatus())
            mBluetoothScanner.stopScan(mScanCallback);
        UpdateUserInterface();
    }

    /**
     * Each result is checked against the advertisement pattern, matched to the saved devices by
     * address, and may start a connection.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scannedDevice) {
            // Each result sets the scanning flag again, in case something cleared it while the
            // scan kept running.
            mApplication.SetScanningStatus(true);

            BluetoothDevice device = scannedDevice.getDevice();

            byte[] bytes = scannedDevice.getScanRecord().getBytes();

            int rssi = scannedDevice.getRssi();

            DeviceInfo newDevice = null;

            boolean addDeviceToList = true;

            // The 20 bytes at offsets 9 to 28 of the raw scan record must equal mEclipseAdvData;
            // other advertisers are ignored.
            if (VerifyEclipseAdvData(Arrays.copyOfRange(bytes, 9, 29))) {
                // A known address is marked in range and gets its RSSI updated; only an address
                // not found anywhere in the list is added below.
                for (DeviceInfo savedDevice : mApplication.mEclipseDevices) {
                    if (savedDevice.mAddress.equals(device.getAddress())) {
                        addDeviceToList = false;
                        savedDevice.SetInRange(true);
                        if (savedDevice.mFavorite) {

                            // Auto-connect picks a device only when nothing is pending or
                            // connected, the device allows auto-connect, and rssi >=
                            // mAutoConnectRSSI - 100; for example, a setting of 30 gives a
                            // threshold of -70, so -65 qualifies and -75 does not.
                            if ((mNextConnectableDeviceAddrs == null) && (mConnectableDevice == null)
                                    && (savedDevice.mAutoConnect)
                                    && (rssi >= (mApplication.mAutoConnectRSSI - 100))) {
                                mNextConnectableDeviceAddrs = savedDevice.mAddress;
                            }

                            // This runs for an address chosen just above or one set earlier; any
                            // current connection is closed first, then a new Device wraps the
                            // saved info and the scanned BluetoothDevice.
                            if ((mNextConnectableDeviceAddrs != null)
                                    && (mNextConnectableDeviceAddrs.equals(savedDevice.mAddress))) {
                                mNextConnectableDeviceAddrs = null;
                                if (mConnectableDevice != null) {
                                    mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_DISCONNECTED);
                                    GattDisconnectDevice();
                                }
                                mConnectableDevice = new Device(savedDevice, device);
                                GattConnectDevice();
                                UpdateUserInterface();
                            }

                            // For the address the application reports as connectable, the scan
                            // value is not written, so it does not overwrite the averaged RSSI set
                            // in onReadRemoteRssi.
                            if (!savedDevice.mAddress.equals(mApplication.GetConnectableAddress()))
                                savedDevice.mRSSI = rssi;
                        } else {
                            savedDevice.mRSSI = rssi;
                        }
                    }
                }

                // A new matching advertiser is added once; later results from the same address are
                // found in the loop above.
                if (addDeviceToList) {
                    newDevice = new DeviceInfo(device.getAddress(), device.getName(), rssi);
                    newDevice.SetInRange(true);
                    mApplication.mEclipseDevices.add(newDevice);
                    UpdateUserInterface();
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                Log.i("ScanResult - Results", result.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * Compares element by element over the pattern's 20 bytes and stops at the first mismatch, so
     * advData must be at least 20 bytes long.
     */
    public boolean VerifyEclipseAdvData(byte[] advData) {
        boolean passed = true;

        for (int i = 0; i < mEclipseAdvData.length; i++)
            if (advData[i] != mEclipseAdvData[i]) {
                passed = false;
                break;
            }

        return passed;
    }

    // *********************************************************************
    // LE PRIMITIVE COMMANDS
    // *********************************************************************

    public void GattConnectDevice() {
        // Goes ahead only if the application accepts the move to CONNECTING, which it shows by
        // returning that status.
        if (mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_CONNECTING) == EclipseControleApplication.BLUETOOTH_CONNECTING) {
            // connectGatt runs on the main looper; autoConnect false asks for a direct connection
            // instead of waiting in the background.
            Handler iHandler = new Handler(Looper.getMainLooper());
            iHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (mConnectableDevice.mBluetoothGatt == null)
                        mConnectableDevice.mBluetoothGatt = mConnectableDevice.mBluetoothDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                    else {
                        // An existing client is closed before a new one is opened, so a device
                        // never holds two GATT clients.
                        mConnectableDevice.mBluetoothGatt.close();
                        mConnectableDevice.mBluetoothGatt = mConnectableDevice.mBluetoothDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless both a device and its GATT client exist; otherwise it closes the client
     * and clears the device, the pending address and both pending flags, so the next connection
     * starts with nothing in flight.
     */
    public void GattDisconnectDevice() {
        if ((mConnectableDevice != null) && (mConnectableDevice.mBluetoothGatt != null)) {
            mConnectableDevice.mBluetoothGatt.close();
            mConnectableDevice.mBluetoothGatt = null;
            mConnectableDevice = null;
            mNextConnectableDeviceAddrs = null;
            mPendingWrite = false;
            mPendingReadRSSI = false;
        }
    }

    /**
     * Starts discovery; the result arrives in onServicesDiscovered.
     */
    public void GattDiscoverServices() {
        if ((mConnectableDevice != null) && (mConnectableDevice.mBluetoothGatt != null))
            mConnectableDevice.mBluetoothGatt.discoverServices();
    }

    /**
     * Writes the descriptor whose value WriteNextDescriptor has just set; the result arrives in
     * onDescriptorWrite.
     */
    public void GattWriteDescriptor() {
        if ((mConnectableDevice != null) && (mConnectableDevice.mBluetoothGatt != null))
            mConnectableDevice.mBluetoothGatt.writeDescriptor(mIterateNextDescriptor);
    }

    /**
     * Returns whether the write was started, and callers store this in mPendingWrite; if it is
     * false, no callback follows, so the next WriteCommand writes directly.
     */
    public boolean GattWriteCharacteristic() {
        boolean retorno = false;
        if ((mConnectableDevice != null) && (mConnectableDevice.mBluetoothGatt != null)
                && (mConnectableDevice.mBluetoothGattCharacteristic != null)) {
            mConnectableDevice.mBluetoothGattCharacteristic.setValue(mMsgWriteBuffer);
            retorno = mConnectableDevice.mBluetoothGatt.writeCharacteristic(mConnectableDevice.mBluetoothGattCharacteristic);
        }
        return retorno;
    }

    /**
     * Turns on local delivery of changes to onCharacteristicChanged; the remote side is switched
     * on by the descriptor writes in WriteNextDescriptor.
     */
    public void GattSetCharacteristicNotification(boolean enable) {
        if ((mConnectableDevice != null) && (mConnectableDevice.mBluetoothGatt != null)
                && (mConnectableDevice.mBluetoothGattCharacteristic != null)) {
            mConnectableDevice.mBluetoothGatt.setCharacteristicNotification(mConnectableDevice.mBluetoothGattCharacteristic,
                    enable);
        }
    }

    /**
     * Needs the characteristic, so RSSI reads are possible only after service discovery; the flag
     * records whether the request was started.
     */
    public void GattReadRemoteRSSI() {
        if ((mConnectableDevice != null) && (mConnectableDevice.mBluetoothGatt != null)
                && (mConnectableDevice.mBluetoothGattCharacteristic != null))
            mPendingReadRSSI = mConnectableDevice.mBluetoothGatt.readRemoteRssi();
    }

    // *********************************************************************
    // GATT CALLBACKS
    // *********************************************************************

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Handles connect and disconnect events; any non-success status is treated as a failed
        // connection whatever the new state.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // On connect, the pending flags, both queues and the RSSI window are reset so nothing
            // from an earlier link carries over, and discovery is started 1000 ms later on the
            // main thread.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "connected. discovering services...");
                    mPendingWrite = false;
                    mPendingReadRSSI = false;
                    mCommandQueue = new LinkedList<byte[]>();
                    mReadRSSIQueue = new LinkedList<byte[]>();
                    mRSSIBuffer = new LinkedList<Integer>();
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GattDiscoverServices();
                        }
                    }, 1000);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A normal disconnect marks the link down, closes the client and resumes
                    // scanning so the device can be found again.
                    mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_DISCONNECTED);
                    GattDisconnectDevice();
                    StartLeScan();
                }
            } else {
                // A failed connection shows the status in a toast, clears the cached services for
                // status 133, closes the client and scans again.
                InformUserWithToast("Erro ao conectar: " + status);
                if (status == 133) { // GATT_ERROR
                    Log.e(TAG, "ERROR 133, refreshing gatt.");
                    RefreshDeviceCache(gatt);
                }
                mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_DISCONNECTED);
                GattDisconnectDevice();
                StartLeScan();
                if (status == 61) {
                    Log.e(TAG, "ERROR 61, trying to remove bond.");
                }
            }

            Log.i("BLE service", "onConnectionStateChange - status: " + status + " - new state: " + newState);
        }

        // Stores the service and then the characteristic on mConnectableDevice; the write,
        // notification and RSSI helpers check for that characteristic before doing anything.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mConnectableDevice.mBluetoothGattService = gatt.getService(eclipseServiceUUID);
                if (mConnectableDevice.mBluetoothGattService != null) {
                    mConnectableDevice.mBluetoothGattCharacteristic = mConnectableDevice.mBluetoothGattService.getCharacteristic(eclipseCharacteristicUUID);
                    if (mConnectableDevice.mBluetoothGattCharacteristic != null) {

                        // After 500 ms on the main thread, this vibrates if enabled, stops
                        // scanning, resets the receive timeout counter, marks the link connected,
                        // enables local notifications and starts the descriptor chain.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (mApplication.mVibrateOnConnection)
                                    v.vibrate(new long[] { 500, 500, 500 }, -1);

                                StopLeScan();

                                mApplication.mMsgReceivedTimoutCounter = 0;

                                mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_CONNECTED);

                                GattSetCharacteristicNotification(true);

                                // Escreve os descritores das propriedades encontradas na caractistica
                                mConnectedCharacteristicDescriptors = new ArrayList<BluetoothGattDescriptor>(mConnectableDevice.mBluetoothGattCharacteristic.getDescriptors());
                                // The copy is iterated, WriteNextDescriptor writes the first
                                // eligible descriptor, and onDescriptorWrite moves the chain along
                                // one write at a time.
                                mDescriptorsIterator = mConnectedCharacteristicDescriptors.iterator();
                                WriteNextDescriptor();
                            }
                        }, 500);
                    } else
                        InformUserWithToast("Erro ao comunicar, se persistir reinicie o Bluetooth");
                } else
                    InformUserWithToast("Erro ao comunicar, se persistir reinicie o Bluetooth");

            } else {
                // A failed discovery closes the connection and asks the application to reset the
                // Bluetooth connection instead of rescanning here.
                if (status == 133) { // GATT_ERROR
                    Log.e(TAG, "ERROR 133, refreshing gatt.");
                    RefreshDeviceCache(gatt);
                }
                mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_DISCONNECTED);
                GattDisconnectDevice();
                InformUserWithToast("Erro ao Conectar: SDE" + status);
                mApplication.ResetBluetoothConnection();
            }

            Log.i("BLE service", "onServicesDiscovered - status: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String read_uuid = characteristic.getUuid().toString();
                String device_uuid = mConnectableDevice.mBluetoothGattCharacteristic.getUuid().toString();
                if (read_uuid.equals(device_uuid)) {
                    mMsgReadBuffer = characteristic.getValue();
                    ReadCommand();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Cleared first, so that even a failed write does not block later calls to
            // WriteCommand.
            mPendingWrite = false;

            if (status == BluetoothGatt.GATT_SUCCESS) {

                String write_uuid = characteristic.getUuid().toString();
                String device_uuid = mConnectableDevice.mBluetoothGattCharacteristic.getUuid().toString();
                if (write_uuid.equals(device_uuid)) {
                    // Each successful write sends one queued frame, keeping one write in flight;
                    // three frames queued during a write go out in three later callbacks, in
                    // order.
                    if (!mCommandQueue.isEmpty()) {
                        mMsgWriteBuffer = mCommandQueue.remove();
                        mPendingWrite = GattWriteCharacteristic();
                        Log.i("BLE service", "Wrote from Queue");
                    }
                }
            } else
                Log.i("BLE service", "Characteristic Write Fail, status: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String read_uuid = characteristic.getUuid().toString();
            String device_uuid = mConnectableDevice.mBluetoothGattCharacteristic.getUuid().toString();
            if (read_uuid.equals(device_uuid)) {
                mMsgReadBuffer = characteristic.getValue();
                ReadCommand();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            // Keeps a moving average: with the window at [-60], a reading of -70 gives [-60, -70]
            // and -65; then -80 drops -60, leaving [-70, -80] and -75. Integer division truncates
            // toward zero, so -61 and -70 give -131 / 2 = -65.
            int totalRSSI = 0;
            int bufferSize = mRSSIBuffer.size();

            mPendingReadRSSI = false;

            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (bufferSize >= RSSI_BUFFER_SIZE) {
                    mRSSIBuffer.remove();
                    mRSSIBuffer.add(rssi);
                } else
                    mRSSIBuffer.add(rssi);

                bufferSize = mRSSIBuffer.size();

                for (int i = 0; i < bufferSize; i++)
                    totalRSSI = totalRSSI + mRSSIBuffer.get(i);

                if (bufferSize > 0)
                    rssi = totalRSSI / bufferSize;

                // The averaged value goes on the connected device's info before the application
                // checks proximity.
                mConnectableDevice.mDeviceInfo.mRSSI = rssi;

                mApplication.CheckProximity();

                // Each queued entry consumed here issues one more RSSI read, marked pending; a
                // failed read leaves the queue as it is.
                if (mReadRSSIQueue.poll() != null) {
                    mPendingReadRSSI = true;
                    mConnectableDevice.mBluetoothGatt.readRemoteRssi();
                    Log.i("BLE service", "Read RSSI from Queue");
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("BLE service", "onDescriptorWrite - status: " + status + "  - UUID: " + descriptor.getUuid());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID descriptor_uuid = descriptor.getUuid();
                // Verifica se todos os pedidos de escrita foram escritos
                if (descriptor_uuid.compareTo(mIterateNextDescriptor.getUuid()) == 0) {
                    // WriteNextDescriptor also returns false when the next descriptor belongs to
                    // another characteristic or the characteristic has neither flag, so the chain
                    // ends at the first such descriptor.
                    if (!WriteNextDescriptor()) {
                        mApplication.Atualiza();
                        UpdateUserInterface();
                    }
                }
            } else {
                // GATT_ERROR
                if (status == 133) {
                    Log.e(TAG, "ERROR 133, refreshing gatt.");
                    InformUserWithToast("Erro ao Conectar: DWE" + status);
                    // For status 133, the cached services are cleared before disconnecting, so the
                    // next connection discovers them again.
                    RefreshDeviceCache(gatt);
                    mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_DISCONNECTED);
                    GattDisconnectDevice();
                }
                if (status == 132) {
                    Log.e(TAG, "ERROR 132, disconnecting.");
                    InformUserWithToast("Erro ao Conectar: DWE" + status);
                    mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_DISCONNECTED);
                    GattDisconnectDevice();
                }
            }
        }
    };

    /**
     * Takes the next descriptor and writes it only if it belongs to the connected characteristic;
     * it returns true only when a write was requested.
     */
    protected boolean WriteNextDescriptor() {
        boolean writeDescriptorSuccess = false;

        if (mDescriptorsIterator.hasNext()) {

            mIterateNextDescriptor = mDescriptorsIterator.next();

            if (mIterateNextDescriptor.getCharacteristic() == mConnectableDevice.mBluetoothGattCharacteristic) {

                int flags = mConnectableDevice.mBluetoothGattCharacteristic.getProperties();

                // Bit 4 (0x10) is the notify property and bit 5 (0x20) the indicate property; for
                // flags 0x1A only bit 4 is set. If both are set, the indication value replaces the
                // notification value.
                if (((flags >> 4) & 1) != 0) {
                    mIterateNextDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    writeDescriptorSuccess = true;
                }

                if (((flags >> 5) & 1) != 0) {
                    mIterateNextDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    writeDescriptorSuccess = true;
                }

                if (writeDescriptorSuccess) {

                    Log.i("BLE service", "Write Descriptor UUID: " + mIterateNextDescriptor.getUuid());
                    GattWriteDescriptor();
                }
            }
        }

        return writeDescriptorSuccess;
    }

    protected void ReadCommand() {
        // The receive timeout counter is reset for every value, even one too short to parse.
        mApplication.mMsgReceivedTimoutCounter = 0;

        // The first byte selects the command; frames with an unknown first byte are ignored.
        if (mMsgReadBuffer.length >= CMD_MSG_READ_SIZE) {
            // Atualiza alarme
            if (mMsgReadBuffer[0] == mApplication.CMD_SER_ATUALIZA)
                mApplication.UpdateAlarmStatus(mMsgReadBuffer[1], mMsgReadBuffer[2], mMsgReadBuffer[3]);
                // Config
            else if (mMsgReadBuffer[0] == mApplication.CMD_SER_LE_CONFIG) {

                // Byte 5 must equal the low 8 bits of bytes 1 to 4 summed; 0x10 + 0x20 + 0x30 +
                // 0xF0 = 0x150, so byte 5 must be 0x50. On a mismatch, mApplication.LeConfig() is
                // called.
                if (mMsgReadBuffer[5] == (byte) (mMsgReadBuffer[1] + mMsgReadBuffer[2] + mMsgReadBuffer[3] + mMsgReadBuffer[4])) {
                    // Bytes 1 to 4 are passed on, and listeners are told only if setConfigData
                    // returns true.
                    if (mApplication.mAlarmConfigData.setConfigData(Arrays.copyOfRange(mMsgReadBuffer, 1, 5))) {

                        Intent intent = new Intent(ACTION_UPDATE_CONFIG_DATA);
                        sendBroadcast(intent);
                    }
                } else
                    mApplication.LeConfig();
            }
            // Remote Control
            else if (mMsgReadBuffer[0] == mApplication.CMD_SER_PROG_CTRL) {
                // Bytes 1 and 2 form the 2-byte message passed to setRemoteCtrlData.
                byte[] hidMessage = Arrays.copyOfRange(mMsgReadBuffer, 1, 3);

                if (mApplication.mRemoteCtrlData.setRemoteCtrlData(hidMessage)) {
                    Intent intent = new Intent(ACTION_UPDATE_REMOTE_CTRL);
                    sendBroadcast(intent);
                }
            }
            // Keyless
            else if (mMsgReadBuffer[0] == mApplication.CMD_SER_KEYLESS) {
                Log.i("BLE service", "Received Keyless");
                // Byte 1 is stored as the keyless learning state before listeners are told.
                mApplication.mStateLearnKeyless = mMsgReadBuffer[1];
                Intent intent = new Intent(ACTION_UPDATE_KEYLESS);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Callers fill mMsgWriteBuffer first; this does nothing without a device and characteristic,
     * writes at once when idle, and otherwise queues a copy, since the buffer will be filled
     * again.
     */
    protected void WriteCommand() {
        if ((mConnectableDevice != null) && (mConnectableDevice.mBluetoothGattCharacteristic != null)) {
            if (!mPendingWrite)
                mPendingWrite = GattWriteCharacteristic();
            else {
                Log.i("BLE service", "Added to Queue");
                mCommandQueue.add(mMsgWriteBuffer.clone());
                // Ten waiting frames are taken to mean the link has stalled, so it is closed; the
                // queue itself is reset on the next connection.
                if (mCommandQueue.size() >= 10) {
                    Log.i("BLE service", "Queue is full... Disconnecting.");
                    mApplication.SetConnectionStatus(EclipseControleApplication.BLUETOOTH_DISCONNECTED);
                    GattDisconnectDevice();
                }
            }
        }
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection to clear the cached services;
     * returns false if the call fails or throws.
     */
    private boolean RefreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    public void InformUserWithToast(final String message) {
        // Posted to the main looper because GATT callbacks may arrive on other threads, and the
        // toast is built there.
        Handler iHandler = new Handler(Looper.getMainLooper());
        iHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous toast shows the newest message at once instead of after
                // the earlier ones.
                if (mToast != null)
                    mToast.cancel();
                mToast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

    // *********************************************************************
    // BROADCAST RECEIVERS
    // *********************************************************************

    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // If the extra is missing, ERROR is used, which matches no case, so nothing is
                // shown.
                final int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                switch (bondstate) {
                // BOND_NONE BOND_BONDING BOND_BONDED
                case BluetoothDevice.BOND_BONDED:
                    Log.i(TAG, "Bonding completed successfully.");
                    if (mConnectableDevice != null)
                        InformUserWithToast("Pareado com: " + mConnectableDevice.mDeviceInfo.mName);
                    else
                        InformUserWithToast("Pareado");
                    break;
                case BluetoothDevice.BOND_NONE:
                    Log.i(TAG, "Bonding Failed.");
                    if (mConnectableDevice != null)
                        InformUserWithToast("Erro ao parear com: " + mConnectableDevice.mDeviceInfo.mName);
                    else
                        InformUserWithToast("Erro ao parear");
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Log.i(TAG, "Started Bonding with device...");
                    if (mConnectableDevice != null)
                        InformUserWithToast("Iniciou pareamento com: " + mConnectableDevice.mDeviceInfo.mName);
                    else
                        InformUserWithToast("Iniciou pareamento");
                    break;
                }
            }
        }
    };

}
