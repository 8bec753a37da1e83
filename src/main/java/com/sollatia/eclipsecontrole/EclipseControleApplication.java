/*
 * Acts as the app-wide controller for a Bluetooth LE alarm unit. It binds BluetoothLeService,
 * restores saved favourite devices and runs a 500 ms timer that tracks signal strength, polls the
 * connected unit, prunes out-of-range devices and drops silent links. Every command is sent the
 * same way: a command byte and optional argument bytes are written into the service's shared write
 * buffer, then WriteCommand is called. Reported state comes back through UpdateAlarmStatus, which
 * refreshes the cached fields, raises a notification on state 3 and pushes a five-byte status to
 * connected Wear nodes. Wear requests return as local broadcasts that MessageReceiver maps onto
 * the same command methods.
 */
package com.sollatia.eclipsecontrole;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * An Application subclass, so one instance outlives every activity. The Google API callbacks are
 * registered in onCreate, but their bodies are empty.
 */
public class EclipseControleApplication extends Application implements
													GoogleApiClient.ConnectionCallbacks,
													GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Command codes placed in byte 0 of the service write buffer. Some commands also fill argument
	 * bytes from index 1 onward, as the send methods below show.
	 */
	protected final byte CMD_SER_LIGA_AL 		= 0x01;
	protected final byte CMD_SER_DESLIGA_AL 	= 0x02;
	protected final byte CMD_SER_AUX_1 			= 0x03;
	protected final byte CMD_SER_AUX_2 			= 0x04;
	protected final byte CMD_SER_DESATIVA_US 	= 0x05;
	protected final byte CMD_SER_LOCALIZADOR 	= 0x06;
	protected final byte CMD_SER_PANICO 		= 0x07;
	protected final byte CMD_SER_TRAVA 			= 0x08;
	protected final byte CMD_SER_FUNCAO 		= 0x09;
	protected final byte CMD_SER_LE_CONFIG 		= 0x0A;
	protected final byte CMD_SER_ATUALIZA 		= 0x0B;
	protected final byte CMD_SER_BOND			= 0x0C;
	protected final byte CMD_SER_PROG_CTRL		= 0x0D;
	protected final byte CMD_SER_KEYLESS		= 0x0E;

	// DLG Mensagens
	protected final byte LD_FLAG_SIRENE 	 = 0x01;
	/**
	 * Bit flags, together with LD_FLAG_SIRENE above, OR-ed into byte 1 of the LigaAlarme and
	 * DesligaAlarme commands. For example SIRENE|TD|US|SETA gives 0x0F.
	 */
	protected final byte LD_FLAG_TD 		 = 0x02;
	protected final byte LD_FLAG_US 		 = 0x04;
	protected final byte LD_FLAG_SETA 	 = 0x08;
	protected final byte LD_FLAG_NO_REARME= 0x10;

	protected boolean mStateIgn;
	protected boolean mStateDoor;
	protected boolean mStateBeam;
	protected int mStateImob;
	/**
	 * Alarm state as last reported. The toggle paths send DesligaAlarme in states 1 and 3 and
	 * LigaAlarme in state 2.
	 */
	protected int mStateAlarm;
	protected int mStateLearnKeyless;
	/**
	 * Raw input bitmask from the unit. UpdateAlarmStatus splits bits 0, 1 and 2 into mStateIgn,
	 * mStateDoor and mStateBeam.
	 */
	protected int mInputState;
	/**
	 * The tick counters here divide the 500 ms timer: each is post-incremented and reset to 0 once
	 * it passes its limit.
	 */
	private int mUpdateCounter = 0;

	Intent mBluetoothLeServiceIntent;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	private boolean mBluetoothStatus;
	/**
	 * Holds one of the BLUETOOTH_* values. GetConnectionStatus hides it whenever no connectable
	 * device exists.
	 */
	private int mConnection;
	private int mProximityCounter = 0;
	private int mDeviceRangeCounter = 0;

	protected int mAutoConnectRSSI;
	protected boolean mEnableAlarmRSSI;
	protected boolean mVibrateOnConnection;
	protected int mAlarmOnToleranceTime;
	protected int mAlarmOffToleranceTime;
	/**
	 * Thresholds on the RSSI+100 scale used by the timer. Readings at or below mTurnAlarmOnRSSI
	 * count towards LigaAlarme; readings at or above mTurnAlarmOffRSSI count towards
	 * DesligaAlarme.
	 */
	protected int mTurnAlarmOnRSSI;
	protected int mTurnAlarmOffRSSI;

	/**
	 * Hysteresis counters updated every tick and compared with the tolerance times in
	 * CheckProximity. Each is capped at its tolerance plus one.
	 */
	private int mTurnAlarmOnRSSICounter;
	private int mTurnAlarmOffRSSICounter;
	/**
	 * Set whenever LigaAlarme or DesligaAlarme sends a command. Each holds back the opposite
	 * automatic action until the other counter reaches its tolerance again.
	 */
	protected boolean mDisableTurnAlarmOnRSSI;
	protected boolean mDisableTurnAlarmOffRSSI;

	/**
	 * Known devices, returned as-is by GetDeviceList. Favourites persist through
	 * SaveFavoriteDevices; the rest are pruned once out of range.
	 */
	protected Vector<DeviceInfo> mEclipseDevices;

	boolean mKeepBTBackgroundConnection = true;
	/**
	 * Name of the SharedPreferences file whose keys below are read once in onCreate.
	 */
	public static final String PREFS_NAME = "EclipseControlePrefs";
	public static final String PREFS_KEEP_BG_BT = "pref_keep_background_bluetooth";
	public static final String PREFS_AUTO_CONNECT_RSSI = "pref_auto_connect_rssi";
	public static final String PREFS_HABIL_ALARME_RSSI = "pref_habilita_alarme_rssi";
	public static final String PREFS_VIBRATE_CONNECTION = "pref_vibrate_connection";
	public static final String PREFS_ALARME_ON_RSSI_TOL_TEMPO = "pref_alarme_on_rssi_tol_tempo";
	public static final String PREFS_ALARME_OFF_RSSI_TOL_TEMPO	= "pref_alarme_off_rssi_tol_tempo";
	public static final String PREFS_LIGA_ALARME_RSSI 			= "pref_liga_alarme_rssi";
	public static final String PREFS_DESLIGA_ALARME_RSSI 		= "pref_desliga_alarme_rssi";

	public static final String FILENAME = "favoritedevices";

	protected AlarmConfigData mAlarmConfigData;
	protected AlarmRemoteCtrlData mRemoteCtrlData;

	protected BluetoothLeService mBluetoothLeService;
	Handler mTimerHandler;
	Runnable mTmerRunnable;
	protected Toast mToast;
	/**
	 * Counts ticks while connected; 40 ticks in a row trigger a disconnect.
	 */
	protected int mMsgReceivedTimoutCounter = 0;
	Handler mUIhandler;

	public static final int BLUETOOTH_DISCONNECTED = 0;
	public static final int BLUETOOTH_CONNECTING = 1;
	public static final int BLUETOOTH_CONNECTED = 2;

	public static final int UPDATE_PERIOD = 500;
	private static final String TAG = "EclipseControleApp";
	public final static String ACTION_UPDATE_UI = "com.sollatia.eclipsecontrole.ACTION_UPDATE_UI";
	public final static String ACTION_UPDATE_CONFIG_DATA = "com.sollatia.eclipsecontrole.ACTION_CONFIG_DATA";

	GoogleApiClient googleClient;

	/**
	 * Fixed notification id, so a repeated trigger replaces the shown notification rather than
	 * adding a new one.
	 */
	public static final int NOTIFICATION_DISPARO_ALARME = 5;

	@Override
	public void onCreate() {
		super.onCreate();
		mUIhandler = new Handler(Looper.getMainLooper());

		//Inicializa BLE
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			// Without a manager or adapter, onCreate returns here. Preferences, the service, the
			// timer and the Wear client are then never set up, and mEclipseDevices stays null.
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return;
		}

		//Restaura as preferencias
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mAutoConnectRSSI = settings.getInt(PREFS_AUTO_CONNECT_RSSI, 10);
		mEnableAlarmRSSI = settings.getBoolean(PREFS_HABIL_ALARME_RSSI, false);
		mKeepBTBackgroundConnection = settings.getBoolean(PREFS_KEEP_BG_BT, false);
		mVibrateOnConnection = settings.getBoolean(PREFS_VIBRATE_CONNECTION, false);
		mAlarmOnToleranceTime = settings.getInt(PREFS_ALARME_ON_RSSI_TOL_TEMPO, 5);
		mAlarmOffToleranceTime = settings.getInt(PREFS_ALARME_OFF_RSSI_TOL_TEMPO, 0);
		// Defaults 0 and 100 put both thresholds at the ends of the RSSI+100 scale; values stored
		// under these keys override them.
		mTurnAlarmOnRSSI = settings.getInt(PREFS_LIGA_ALARME_RSSI, 0);
		mTurnAlarmOffRSSI = settings.getInt(PREFS_DESLIGA_ALARME_RSSI, 100);

		//Inicia o servico Bluetooth
		mBluetoothLeServiceIntent = new Intent(EclipseControleApplication.this , BluetoothLeService.class);
		// The service is started, not only bound, when background connection is kept, so it is not
		// tied to this binding alone. It is bound in both cases, and BIND_AUTO_CREATE creates it
		// on demand.
		if (mKeepBTBackgroundConnection)
			startService(mBluetoothLeServiceIntent);
		bindService(mBluetoothLeServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		//Restaura a lista de dispositivos
		RestoreFavoriteDevices();

		Log.i(TAG, "TurnAlarmOnRSSI: " + mTurnAlarmOnRSSI);
		Log.i(TAG, "TurnAlarmOffRSSI: " + mTurnAlarmOffRSSI);

		// Created after the favourites are restored and before the first timer tick.
		mAlarmConfigData = new AlarmConfigData();
		mRemoteCtrlData = new AlarmRemoteCtrlData();

		mTimerHandler = new Handler();
		// Runs on the main looper, because the Handler was created in onCreate, and reposts itself
		// at the end of each run.
		mTmerRunnable = new Runnable() {
			@Override
			public void run() {
				//Atualiza os contadores de proximidade pelo RSSI
				if (mConnection == BLUETOOTH_CONNECTED && mBluetoothLeService.mConnectableDevice != null) {
					// The counter is reset to 0 right after this test, so the block runs on every
					// tick.
					if (mProximityCounter++ >= 0) {
						mProximityCounter = 0;
						// Example with thresholds 30 and 60 and tolerances of 5. RSSI -35 gives
						// 65, so the off counter climbs by one per tick up to 6 and the on counter
						// is zeroed. RSSI -80 gives 20, and the roles swap. Strictly between 30
						// and 60, both counters decay by one per tick.
						if (GetConnectedRssi() + 100 >= mTurnAlarmOffRSSI) {
							if (mTurnAlarmOffRSSICounter <= mAlarmOffToleranceTime)
								mTurnAlarmOffRSSICounter++;
						} else if (GetConnectedRssi() + 100 < mTurnAlarmOnRSSI) {
							mTurnAlarmOffRSSICounter = 0;
						} else {
							if (mTurnAlarmOffRSSICounter > 0)
								mTurnAlarmOffRSSICounter--;
						}
						if (GetConnectedRssi() + 100 <= mTurnAlarmOnRSSI) {
							if (mTurnAlarmOnRSSICounter <= mAlarmOnToleranceTime)
								mTurnAlarmOnRSSICounter++;
						} else if (GetConnectedRssi() + 100 >= mTurnAlarmOffRSSI) {
							mTurnAlarmOnRSSICounter = 0;
						} else {
							if (mTurnAlarmOnRSSICounter > 0)
								mTurnAlarmOnRSSICounter--;
						}

						// Asks the service for a fresh RSSI reading for the following ticks.
						mBluetoothLeService.GattReadRemoteRSSI();
					}
				}

				//Pede atualizacao ao dispositivo ou atualiza a interface
				if (mUpdateCounter++ >= 3) {
					mUpdateCounter = 0;
					if (mConnection == BLUETOOTH_CONNECTED && mBluetoothLeService.mConnectableDevice != null) {
						Atualiza();
					} else {
						Intent intent = new Intent(ACTION_UPDATE_UI);
						sendBroadcast(intent);
					}
				}

				//Informacao de range dos dispositivos para remover da tela
				if (mDeviceRangeCounter++ >= 1) {
					mDeviceRangeCounter = 0;
					Vector<DeviceInfo> newDeviceVector = new Vector<>();
					for (DeviceInfo device : mEclipseDevices) {
						device.CountDownRange();
						if (device.mFavorite || device.GetInRange())
							continue;
						newDeviceVector.add(device);
					}
					for (DeviceInfo device : newDeviceVector) {
						mEclipseDevices.remove(device);
					}
				}

				if (GetConnectionStatus() == BLUETOOTH_CONNECTED) {
					// Fires on the 40th connected tick, about 20 s, unless the counter is zeroed
					// in between. The link is then reset and scanning restarts.
					if (mMsgReceivedTimoutCounter++ >= 39) {
						mMsgReceivedTimoutCounter = 0;
						InformUserWithToast("Tempo limite sem receber mensagens. Desconectando...");
						Log.i(TAG, "Msg Receiver Timed Out! Disconnecting.");
						ResetBluetoothConnection();
					}
				} else {
					mMsgReceivedTimoutCounter = 0;
					// While not connected in background mode, a scan is restarted whenever the
					// scanning flag reads false.
					if (mKeepBTBackgroundConnection) {
						if (!GetScanningStatus()) {
							StartBluetoothScan();
						}
					}
				}

				// Reposting here keeps the loop alive; onTerminate removes the pending run.
				mTimerHandler.postDelayed(this, UPDATE_PERIOD);
			}
		};

		//Inicia a comunicacao com o wear
		IntentFilter newFilter = new IntentFilter(Intent.ACTION_SEND);
		// Wear requests arrive as local ACTION_SEND broadcasts carrying a "message" byte array,
		// which MessageReceiver handles.
		MessageReceiver messageReceiver = new MessageReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, newFilter);
		googleClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		googleClient.connect();
		// The first tick runs once the main looper is free; each later tick is scheduled by the
		// runnable itself.
		mTimerHandler.post(mTmerRunnable);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		Log.i(TAG, "App Terminated!");

		if (googleClient != null && googleClient.isConnected()) {
			googleClient.disconnect();
		}

		if (mBluetoothLeService != null) {
			mBluetoothLeService.GattDisconnectDevice();
		}

		// Removing the pending runnable stops the loop, since it only continues by reposting
		// itself.
		mTimerHandler.removeCallbacks(mTmerRunnable);
	}

	/**
	 * Serializes only the favourite entries, as one Vector, into the app-private file, replacing
	 * its contents. I/O errors are only printed, so a failed save goes unreported.
	 */
	public void SaveFavoriteDevices() {
		Vector<DeviceInfo> newFavoriteDevices = new Vector<>();
		for (DeviceInfo device : mEclipseDevices) {
			if (device.mFavorite) newFavoriteDevices.add(device);
		}

		FileOutputStream fileOut = null;
		ObjectOutputStream objectOut = null;
		try {
			fileOut = openFileOutput(FILENAME, MODE_PRIVATE);
			objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(newFavoriteDevices);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The object stream is closed first so its buffered bytes are flushed into the
				// file stream before that stream closes.
				if (objectOut != null) objectOut.close();
				if (fileOut != null) fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the saved Vector. A missing or unreadable file leaves the list null, which is replaced
	 * by an empty vector below.
	 */
	public void RestoreFavoriteDevices() {
		FileInputStream inStream = null;
		ObjectInputStream reader = null;
		try {
			inStream = openFileInput(FILENAME);
			reader = new ObjectInputStream(inStream);
			// Unchecked cast: the file holds what SaveFavoriteDevices wrote, a Vector of
			// DeviceInfo.
			mEclipseDevices = (Vector<DeviceInfo>) reader.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
				if (inStream != null) inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mEclipseDevices == null) mEclipseDevices = new Vector<>();

		// This local variable shadows the field of the same name.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// Any restored entry whose address matches a bonded device is marked as a favourite.
		for (BluetoothDevice bt : pairedDevices) {
			for (DeviceInfo device : mEclipseDevices) {
				if (bt.getAddress().equals(device.mAddress)) device.mFavorite = true;
			}
		}
		// Keeps only favourites and marks them out of range to start with. The iterator's own
		// remove avoids ConcurrentModificationException.
		Iterator<DeviceInfo> iterator = mEclipseDevices.iterator();
		while (iterator.hasNext()) {
			DeviceInfo device = iterator.next();
			if (device.mFavorite) device.SetInRange(false);
			else iterator.remove();
		}
	}

	/**
	 * The connection callbacks do nothing; SendToDataLayerThread calls await on googleClient
	 * whatever its state.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	/**
	 * Sends one message to every connected Wear node on its own thread, since each await() blocks
	 * until the Play services call completes.
	 */
	class SendToDataLayerThread extends Thread {
		String path;
		byte[] mMsgBuffer;

		// Constructor for sending messages to the connected nodes
		SendToDataLayerThread(String p, byte[] msg) {
			path = p;
			mMsgBuffer = msg;
		}

		@Override
		public void run() {

			// Send the message to every connected node
			NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
			// With no connected nodes the loop body never runs, and the message is not sent
			// anywhere.
			for (Node node : nodes.getNodes()) {

				MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, mMsgBuffer).await();
				if (result.getStatus().isSuccess()) {
					Log.v("myTag", "Message ,sent to: " + node.getDisplayName());
				} else {
					// Log an error
					Log.v("myTag", "ERROR: failed to send Message");
				}
			}
		}
	}

	/**
	 * Sends five bytes: mConnection, mStateAlarm, mStateImob, mInputState, then RSSI+100. Each int
	 * keeps only its low 8 bits; for example RSSI -65 is sent as 35, and a missing link as 0.
	 */
	public void UpdateWearable() {
		// Send the current state to the Wear.
		byte[] msgBuffer = new byte[5];
		msgBuffer[0] = (byte) mConnection;
		msgBuffer[1] = (byte) mStateAlarm;
		msgBuffer[2] = (byte) mStateImob;
		msgBuffer[3] = (byte) mInputState;
		msgBuffer[4] = (byte) (GetConnectedRssi() + 100);
		new SendToDataLayerThread("/message_path", msgBuffer).start();
	}

	/**
	 * Relaunches the package's launch activity, then ends the process with System.exit(0), so all
	 * in-memory state, this object included, starts over.
	 */
	public void RestartApp() {
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		System.exit(0);
	}

	// Gerenciamento do Bluetooth
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (mBluetoothLeService.InitializeService()) {
				mBluetoothStatus = true;
				mBluetoothLeService.StartLeScan();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Rebinds as soon as the service is lost. Until it reconnects, each method guarded by
			// a null check on mBluetoothLeService does nothing.
			mBluetoothLeService = null;
			startService(mBluetoothLeServiceIntent);
			bindService(mBluetoothLeServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	};

	public void StartBluetoothScan() {
		if (mBluetoothLeService != null) mBluetoothLeService.StartLeScan();
	}

	public void StopBluetoothScan() {
		if (mBluetoothLeService != null) mBluetoothLeService.StopLeScan();
	}

	/**
	 * Unlike ResetBluetoothConnection, this needs mBluetoothStatus set, stops scanning before
	 * disconnecting and does not restart the scan.
	 */
	protected void DisconnectDevice() {
		if (mBluetoothLeService != null && mBluetoothStatus) {
			SetConnectionStatus(BLUETOOTH_DISCONNECTED);
			mBluetoothLeService.StopLeScan();
			mBluetoothLeService.GattDisconnectDevice();
		}
	}

	/**
	 * Called by the timer after 20 s without a reset. It drops the link, forgets non-favourite
	 * devices, marks favourites out of range and starts a new scan.
	 */
	public void ResetBluetoothConnection() {
		if (mBluetoothLeService != null) {
			SetConnectionStatus(BLUETOOTH_DISCONNECTED);
			mBluetoothLeService.GattDisconnectDevice();
			mBluetoothLeService.StopLeScan();
			Iterator<DeviceInfo> iterator = mEclipseDevices.iterator();
			while (iterator.hasNext()) {
				DeviceInfo device = iterator.next();
				if (device.mFavorite) device.SetInRange(false);
				else iterator.remove();
			}
			mBluetoothLeService.StartLeScan();
		}
	}

	public boolean SetBluetoothStatus(boolean enable) {
		mBluetoothStatus = enable;
		return mBluetoothStatus;
	}

	/**
	 * Only ever lowers the flag to false, when the adapter is not STATE_ON. It becomes true again
	 * only through SetBluetoothStatus or a successful service connection.
	 */
	public boolean GetBluetoothStatus() {
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
				mBluetoothStatus = false;
		}
		return mBluetoothStatus;
	}

	/**
	 * Accepts the requested value only while the service is bound and Bluetooth is flagged on;
	 * otherwise it stores false.
	 */
	public boolean SetScanningStatus(boolean enable) {
		if (mBluetoothLeService != null && mBluetoothStatus) mScanning = enable;
		else mScanning = false;
		return mScanning;
	}

	public boolean GetScanningStatus() {
		if (mBluetoothLeService != null && mBluetoothStatus) return mScanning;
		return false;
	}

	/**
	 * Stores the state and asks the service to refresh the UI only when a connectable device
	 * exists; otherwise it stores DISCONNECTED without a refresh. It returns the stored value.
	 */
	public int SetConnectionStatus(int state) {
		if (mBluetoothLeService != null && mBluetoothLeService.mConnectableDevice != null) {
			mConnection = state;
			mBluetoothLeService.UpdateUserInterface();
		} else mConnection = BLUETOOTH_DISCONNECTED;
		return mConnection;
	}

	/**
	 * Reports DISCONNECTED whenever the service or its connectable device is absent, whatever
	 * mConnection holds.
	 */
	public int GetConnectionStatus() {
		if (mBluetoothLeService != null && mBluetoothLeService.mConnectableDevice != null) return mConnection;
		return BLUETOOTH_DISCONNECTED;
	}

	/**
	 * Returns an empty string when the service, the connectable device or an active state is
	 * missing.
	 */
	public String GetConnectableAddress() {
		String address = "";
		if (mBluetoothLeService != null && mBluetoothLeService.mConnectableDevice != null && mConnection != BLUETOOTH_DISCONNECTED)
			address = mBluetoothLeService.mConnectableDevice.mBluetoothDevice.getAddress();
		return address;
	}

	/**
	 * Searches mEclipseDevices linearly by the connectable address, returning an empty string when
	 * nothing matches or the link is down.
	 */
	public String GetConnectableName() {
		if (mBluetoothLeService != null && mConnection != BLUETOOTH_DISCONNECTED) {
			for (DeviceInfo device : mEclipseDevices) {
				if (device.mAddress.equals(GetConnectableAddress()))
					return device.mName;
			}
		}
		return "";
	}

	/**
	 * Returns -100 when there is no link, so the RSSI+100 scale used elsewhere reads 0.
	 */
	public int GetConnectedRssi() {
		if (mBluetoothLeService != null && mBluetoothLeService.mConnectableDevice != null && mConnection != BLUETOOTH_DISCONNECTED)
			return mBluetoothLeService.mConnectableDevice.mDeviceInfo.mRSSI;
		return -100;
	}

	/**
	 * Before the service binds, returns a new empty vector. After that it returns the live
	 * mEclipseDevices itself, so callers share the same list.
	 */
	public Vector<DeviceInfo> GetDeviceList() {

		if (mBluetoothLeService == null) return new Vector<>();
		return mEclipseDevices;

	}

	/**
	 * Drops the current link and leaves the chosen address in the service's
	 * mNextConnectableDeviceAddrs.
	 */
	public void SetNextConnectableDevice(String address) {
		if (mBluetoothLeService != null) {
			SetConnectionStatus(BLUETOOTH_DISCONNECTED);
			mBluetoothLeService.GattDisconnectDevice();
			mBluetoothLeService.mNextConnectableDeviceAddrs = address;
		}
	}

	/**
	 * The cached fields, the trigger notification and the Wear update change only when one of the
	 * three values differs. The UI refresh runs on every call and needs the service to be bound.
	 * For example, stateInputs 0x05 sets mStateIgn and mStateBeam and clears mStateDoor.
	 */
	public void UpdateAlarmStatus(int stateAlarm, int stateImob, int stateInputs) {
		if (mStateAlarm != stateAlarm || mStateImob != stateImob || mInputState != stateInputs) {
			mStateAlarm = stateAlarm;
			mStateImob = stateImob;
			mInputState = stateInputs;
			mStateIgn = ((stateInputs >> 0) & 0x01) == 1;
			mStateDoor = ((stateInputs >> 1) & 0x01) == 1;
			mStateBeam = ((stateInputs >> 2) & 0x01) == 1;
			// 3: alarme disparando
			if (mStateAlarm == 3) {
				// Because unchanged reports skip the whole block, the notification fires only when
				// state 3 arrives together with some changed value.
				AlarmeDisparando();
			}
			UpdateWearable();
		}
		mBluetoothLeService.UpdateUserInterface();
	}

	/**
	 * Reaching the off tolerance clears the block on automatic LigaAlarme; in state 1 or 3, with
	 * RSSI control enabled, it also sends DesligaAlarme with flags 0x1B. Reaching the on tolerance
	 * clears the block on automatic DesligaAlarme; in state 2, with mStateIgn and mStateDoor both
	 * false, it also sends LigaAlarme with flags 0x0F.
	 */
	public void CheckProximity() {
		if (mTurnAlarmOffRSSICounter >= mAlarmOffToleranceTime) {
			if (mDisableTurnAlarmOnRSSI) mDisableTurnAlarmOnRSSI = false;
			if (!mDisableTurnAlarmOffRSSI && (mStateAlarm == 1 || mStateAlarm == 3) && mEnableAlarmRSSI) {
				// DesligaAlarme sets mDisableTurnAlarmOnRSSI, and the next line clears it again
				// right away.
				DesligaAlarme((byte) (LD_FLAG_SIRENE | LD_FLAG_TD | LD_FLAG_SETA | LD_FLAG_NO_REARME));
				mDisableTurnAlarmOnRSSI = false;
				Log.i("BLE service", "Alarm Off - RSSI: " + (GetConnectedRssi() + 100));
			}
		}
		if (mTurnAlarmOnRSSICounter >= mAlarmOnToleranceTime) {
			if (mDisableTurnAlarmOffRSSI) mDisableTurnAlarmOffRSSI = false;
			if (!mDisableTurnAlarmOnRSSI && mStateAlarm == 2 && mEnableAlarmRSSI
					&& !mStateIgn && !mStateDoor) {
				LigaAlarme((byte) (LD_FLAG_SIRENE | LD_FLAG_TD | LD_FLAG_US | LD_FLAG_SETA));
				mDisableTurnAlarmOffRSSI = false;
				Log.i("BLE service", "Alarm On - RSSI: " + (GetConnectedRssi() + 100));
			}
		}
	}

	/**
	 * Sets mDisableTurnAlarmOffRSSI, so CheckProximity will not send DesligaAlarme until the on
	 * counter reaches its tolerance again. Byte 1 carries the LD_FLAG_* mask. The toasts only
	 * warn; the command is sent either way.
	 */
	public void LigaAlarme(byte lowByteFlag) {
		if (mBluetoothLeService != null) {
			mDisableTurnAlarmOffRSSI = true;
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_LIGA_AL;
			mBluetoothLeService.mMsgWriteBuffer[1] = lowByteFlag;
			mBluetoothLeService.WriteCommand();
			if (mStateDoor) InformUserWithToast("Porta Aberta!");
			if (mStateIgn) InformUserWithToast("Ignição Ligada!");
		}
	}

	/**
	 * Mirrors LigaAlarme: automatic LigaAlarme stays blocked until the off counter reaches its
	 * tolerance again.
	 */
	public void DesligaAlarme(byte lowByteFlag) {
		if (mBluetoothLeService != null) {
			mDisableTurnAlarmOnRSSI = true;
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_DESLIGA_AL;
			mBluetoothLeService.mMsgWriteBuffer[1] = lowByteFlag;
			mBluetoothLeService.WriteCommand();
		}
	}

	/**
	 * Maps byte 0 of a Wear request onto actions according to the cached alarm state. Codes 1 to 3
	 * act only in states 1, 2 or 3, and any other code is ignored.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			byte[] receivedMsg = intent.getByteArrayExtra("message");
			//Update Wearable
			if (receivedMsg[0] == 0) {
				UpdateWearable();
				//Arm
			} else if (receivedMsg[0] == 1) {
				// Uses flag masks 0x0B for DesligaAlarme and 0x0F for LigaAlarme.
				if(mStateAlarm == 1 || mStateAlarm == 3)
					DesligaAlarme((byte)(LD_FLAG_TD | LD_FLAG_SETA | LD_FLAG_SIRENE));
				else if(mStateAlarm == 2)
					LigaAlarme((byte)(LD_FLAG_TD | LD_FLAG_US | LD_FLAG_SETA | LD_FLAG_SIRENE));
				//Disarm
			} else if (receivedMsg[0] == 2) {
				// Uses flag masks 0x0E and 0x0A: LD_FLAG_SIRENE is left out of both, and
				// LD_FLAG_US is set only on DesligaAlarme.
				if(mStateAlarm == 1 || mStateAlarm == 3)
					DesligaAlarme((byte)(LD_FLAG_TD | LD_FLAG_US | LD_FLAG_SETA));
				else if(mStateAlarm == 2)
					LigaAlarme((byte)(LD_FLAG_TD | LD_FLAG_SETA));
				//Trunk
			} else if (receivedMsg[0] == 3) {
				if(mStateAlarm == 1 || mStateAlarm == 3)
					Panico();
				else if(mStateAlarm == 2)
					LigaAux1();
			}

		}
	}

	/**
	 * Posts a high-priority notification that opens MainActivity with its parent back stack. With
	 * the fixed id and setOnlyAlertOnce, a repeat while the notification is still shown updates it
	 * without sound or vibration.
	 */
	public void AlarmeDisparando() {
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_car_alarm_black_48dp);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setLargeIcon(icon)
						.setSmallIcon(R.drawable.ic_bluetooth_white_48dp)
						.setContentTitle("Eclipse Controle")
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setContentText("Disparo no Alarme!!")
						.setGroupSummary(true);
		// Creates an Intent for the Activity
		Intent notifyIntent = new Intent(this, MainActivity.class);

		// Creates the PendingIntent
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(notifyIntent);
		PendingIntent notifyPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);

		mBuilder.setContentIntent(notifyPendingIntent);

		mBuilder.setOnlyAlertOnce(true);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);
		// The first value is the delay before vibrating; the rest alternate on and off durations
		// in milliseconds, giving three 500 ms pulses.
		long[] notVibrate = {500, 500, 500, 500, 500, 500, 500};
		mBuilder.setVibrate(notVibrate);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		mNotifyMgr.notify(NOTIFICATION_DISPARO_ALARME, mBuilder.build());

	}

	/**
	 * A single-byte command: only byte 0 of the write buffer is set before WriteCommand.
	 */
	public void LigaAux1() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_AUX_1;
			mBluetoothLeService.WriteCommand();
		}
	}

	public void LigaAux2() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_AUX_2;
			mBluetoothLeService.WriteCommand();
		}
	}

	public void Localizador() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_LOCALIZADOR;
			mBluetoothLeService.WriteCommand();
		}
	}

	public void Panico() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_PANICO;
			mBluetoothLeService.WriteCommand();
		}
	}

	public void TravaDestrava() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_TRAVA;
			mBluetoothLeService.WriteCommand();
		}
	}

	public void DesativaUS() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_DESATIVA_US;
			mBluetoothLeService.WriteCommand();
		}
	}


	/**
	 * Sends four config bytes followed by their sum truncated to 8 bits as a checksum. For
	 * example, 0x80, 0x80, 0x01 and 0x02 sum to 0x103, so byte 5 becomes 0x03.
	 */
	public void GravaFuncao() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_FUNCAO;
			mBluetoothLeService.mMsgWriteBuffer[1] = (byte) mAlarmConfigData.mDataByte[0];
			mBluetoothLeService.mMsgWriteBuffer[2] = (byte) mAlarmConfigData.mDataByte[1];
			mBluetoothLeService.mMsgWriteBuffer[3] = (byte) mAlarmConfigData.mDataByte[2];
			mBluetoothLeService.mMsgWriteBuffer[4] = (byte) mAlarmConfigData.mDataByte[3];
			mBluetoothLeService.mMsgWriteBuffer[5] = (byte) (mAlarmConfigData.mDataByte[0]
					+ mAlarmConfigData.mDataByte[1] + mAlarmConfigData.mDataByte[2] + mAlarmConfigData.mDataByte[3]);
			mBluetoothLeService.WriteCommand();
		}
	}

	/**
	 * The timer sends this every 2 s while connected.
	 */
	public void Atualiza() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_ATUALIZA;
			mBluetoothLeService.WriteCommand();
		}
	}

	public void LeConfig() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_LE_CONFIG;
			mBluetoothLeService.WriteCommand();
		}
	}

	/**
	 * Byte 1 carries the input number given by the caller.
	 */
	public void LeKeyless( byte bEntrada) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_KEYLESS;
			mBluetoothLeService.mMsgWriteBuffer[1] = bEntrada;
			mBluetoothLeService.WriteCommand();
		}
	}

	/**
	 * Byte 1 carries the controller number. The two Apaga methods below instead put a sub-code, 1
	 * or 2, in byte 1 and the number in byte 2.
	 */
	public void LeRemoteCtrl(byte bNumControle) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_PROG_CTRL;
			mBluetoothLeService.mMsgWriteBuffer[1] = bNumControle;
			mBluetoothLeService.WriteCommand();
		}
	}

	public void ApagaCtrlConv(byte bNumControle) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_PROG_CTRL;
			mBluetoothLeService.mMsgWriteBuffer[1] = 1;
			mBluetoothLeService.mMsgWriteBuffer[2] = bNumControle;
			mBluetoothLeService.WriteCommand();
		}
	}

	public void ApagaCtrlPres(byte bNumControle) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.mMsgWriteBuffer[0] = CMD_SER_PROG_CTRL;
			mBluetoothLeService.mMsgWriteBuffer[1] = 2;
			mBluetoothLeService.mMsgWriteBuffer[2] = bNumControle;
			mBluetoothLeService.WriteCommand();
		}
	}


	/**
	 * Posting to the main looper lets this be called from any thread. Cancelling the previous
	 * toast keeps only the newest message on screen.
	 */
	public void InformUserWithToast(final String message) {
		mUIhandler.post(new Runnable() {
			@Override
			public void run() {
				if (mToast != null) mToast.cancel();
				mToast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}


}
