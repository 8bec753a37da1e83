/*
 * Shows one stored device's address and lets the user rename it, picking the device by its index
 * in the application's mEclipseDevices. The index comes from the launching intent's "device" extra
 * on first creation and from saved state after recreation. onSaveInstanceState writes the index
 * back. The broadcast receiver is registered only between onResume and onPause, and onPause
 * persists a changed name through SaveFavoriteDevices.
 */
package com.sollatia.eclipsecontrole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

public class DeviceSettingsActivity extends AppCompatActivity {
    private DeviceInfo mDevice;
    EditText mDeviceName;
    TextView mDeviceAddress;
    TextView mTitleText;
    TextView mStatusText;

    /**
     * Application pointer
     */
    protected EclipseControleApplication mApplication;

    /**
     * Static, so it is shared by all instances; each onCreate replaces it with a new filter.
     */
    private static IntentFilter mBleIntentFilter;
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (EclipseControleApplication.ACTION_UPDATE_UI.equals(action)) {
                UpdateUserInterface();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTitleText = (TextView) findViewById(R.id.textToolbarTitle);
        mStatusText = (TextView) findViewById(R.id.textToolbarStatus);
        mDeviceAddress = (TextView) findViewById(R.id.textAddress);
        mDeviceName = (EditText) findViewById(R.id.editTextDeviceName);

        mApplication = (EclipseControleApplication) getApplication();

        mBleIntentFilter = new IntentFilter();
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_UI);
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_CONFIG_DATA);

        // Stays 0 when the intent carries no extras, so the first stored device is used.
        int device = 0;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
            } else {
                device = extras.getInt("device");
            }
        } else {
            device = (Integer) savedInstanceState.getSerializable("device");
        }
        // Holds the application's own DeviceInfo object, so renaming it in onPause changes the
        // shared list directly.
        mDevice = mApplication.mEclipseDevices.get(device);
        // Closes the screen instead of binding null fields below.
        if(mDevice == null) {
            finish();
            return;
        }

        mDeviceName.setText(mDevice.mName);
        mDeviceAddress.setText(mDevice.mAddress);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the position rather than the object, so a recreated activity finds the same
        // instance in the application's list.
        outState.putSerializable("device", mApplication.mEclipseDevices.indexOf(mDevice));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBluetoothLeReceiver, mBleIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBluetoothLeReceiver);

        // Compares first so that a pause without edits does not trigger a save.
        if(!mDeviceName.getText().toString().equals(mDevice.mName)){
            mDevice.mName = mDeviceName.getText().toString();
            mApplication.SaveFavoriteDevices();
        }
    }

    /**
     * Until the first ACTION_UPDATE_UI broadcast arrives, the toolbar texts keep whatever the
     * layout sets, because onCreate does not call this method.
     */
    public void UpdateUserInterface(){
        runOnUiThread(new Runnable() {
            public void run() {
                mTitleText.setText("Ajustes do Alarme");
                if(mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED) {
                    // Shows RSSI plus 100 as a percentage, so a reading of -60 appears as "40%".
                    mStatusText.setText(mApplication.GetConnectableName() + " (" + (mApplication.GetConnectedRssi()+100) + "%)");
                } else if(mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING) {
                    mStatusText.setText("Conectando...");
                } else if(mApplication.GetScanningStatus()){
                    mStatusText.setText("Buscando");
                } else {
                    mStatusText.setText("Desabilitado");
                }
            }
        });
    }
}
