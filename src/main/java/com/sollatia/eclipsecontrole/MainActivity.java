/*
 * Runs the main screen: a toolbar with the app title and a connection status line, a
 * ControlFragment for the alarm's state and commands, and a RecyclerView of devices read from
 * EclipseControleApplication. The application object holds all the state shown here; the activity
 * reads it and redraws through UpdateUserInterface. That redraw happens at creation, at each
 * resume, after a device click and on every ACTION_UPDATE_UI broadcast received while the activity
 * is resumed. A row click connects or disconnects through the application, and a long click opens
 * DeviceSettingsActivity for that device.
 */
package com.sollatia.eclipsecontrole;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    // Application Variables
    protected EclipseControleApplication mApplication;

    // UI Variables
    TextView mTitleText;
    TextView mStatusText;
    /**
     * A new fragment is created in each onCreate and replaces whatever R.id.contentcontrol held;
     * every UpdateUserInterface call asks it to redraw.
     */
    private ControlFragment mControlFragment;
    /**
     * Its list is replaced with a fresh GetDeviceList result on every redraw and after each
     * favorite change.
     */
    private DeviceRecyclerViewAdapter mDeviceAdapter;

    // Broadcast filter for UI updates
    private static IntentFilter mBleIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is drawn instead in the layout's own textToolbarTitle, which
        // UpdateUserInterface fills.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Save the Application Pointer
        mApplication = (EclipseControleApplication) getApplication();

        // Initialize UI Components
        mTitleText = (TextView) findViewById(R.id.textToolbarTitle);
        mStatusText = (TextView) findViewById(R.id.textToolbarStatus);

        // Control area: state of the alarm and its commands
        mControlFragment = new ControlFragment();
        // commit schedules the transaction on the main thread instead of running it at once, so
        // the fragment is attached after onCreate returns.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentcontrol, mControlFragment);
        fragmentTransaction.commit();

        // List of the devices found
        RecyclerView deviceList = (RecyclerView) findViewById(R.id.listDevices);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        // Row clicks in this list reach the onDeviceListFragment methods below; the device list
        // itself is read from the application.
        mDeviceAdapter = new DeviceRecyclerViewAdapter(this, mApplication.GetDeviceList());
        deviceList.setAdapter(mDeviceAdapter);

        // Create the Service broadcast receiver and related intents
        mBleIntentFilter = new IntentFilter();
        // The filter holds only ACTION_UPDATE_UI, and onReceive checks the action again before
        // redrawing.
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_UI);

        // Update Display
        UpdateUserInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register the Broadcast Receiver
        registerReceiver(mBluetoothLeReceiver, mBleIntentFilter);
        // The receiver is unregistered while paused, so broadcasts sent meanwhile are lost; this
        // redraw catches the screen up.
        UpdateUserInterface();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        super.onPause();
        // Unregister the Broadcast Receiver
        unregisterReceiver(mBluetoothLeReceiver);
    }

    // Menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    // Handle action bar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two settings items are handled here; any other id is passed to the superclass.
        switch (item.getItemId()) {
            case R.id.action_alarm_settings:
                startActivity(new Intent(this, AlarmSettingsActivity.class));
                return true;
            case R.id.action_app_settings:
                startActivity(new Intent(this, AppSettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////
    //                   DEVICE LIST CALLBACKS                   //
    ///////////////////////////////////////////////////////////////

    public void onDeviceListFragmentDeviceClick(DeviceInfo device) {
        // Click on the device connected now disconnects it, on another connects to it
        if (device.mAddress.equals(mApplication.GetConnectableAddress()))
            mApplication.DisconnectDevice();
        else {
            // The connection is made through a scan: the address is marked as the next one to
            // connect and a scan is started, so the link comes later, not during this click.
            mApplication.SetNextConnectableDevice(device.mAddress);
            mApplication.StartBluetoothScan();
        }
        // Redraws at once, so the status line reflects the change before any broadcast arrives.
        UpdateUserInterface();
    }

    public void onDeviceListFragmentDeviceLongClick(DeviceInfo device) {
        Intent intent = new Intent(this, DeviceSettingsActivity.class);
        // The extra is the device's position in mEclipseDevices; List.indexOf compares with equals
        // and returns -1 when the device is not in that list.
        intent.putExtra("device", mApplication.mEclipseDevices.indexOf(device));
        startActivity(intent);
    }

    public void onDeviceListFragmentFavoriteChanged() {
        // Refreshes only the list, not the status line or the control fragment.
        mDeviceAdapter.UpdateDeviceList(mApplication.GetDeviceList());
    }

    ///////////////////////////////////////////////////////////////
    //                      UI  INTERFACE                        //
    ///////////////////////////////////////////////////////////////

    // Broadcast receiver
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored, even though the filter lets only this one through.
            if (EclipseControleApplication.ACTION_UPDATE_UI.equals(intent.getAction())) {
                // Update the user interface
                UpdateUserInterface();
            }
        }
    };

    // Set text of text view from runnable for any thread
    public void UpdateUserInterface() {
        // runOnUiThread runs the block at once when it is called on the main thread and posts it
        // otherwise, which lets the receiver or a background thread call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The status text is chosen in order: connected, then connecting, then scanning,
                // else disabled. When connected it shows the name and RSSI + 100 as a percent, so
                // an RSSI of -40 reads "(60%)" and -95 reads "(5%)".
                mTitleText.setText("Eclipse Controle");

                // Set the status message
                if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED)
                    mStatusText.setText(mApplication.GetConnectableName() + " (" + (mApplication.GetConnectedRssi() + 100) + "%)");
                else if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING)
                    mStatusText.setText("Conectando...");
                else if (mApplication.GetScanningStatus())
                    mStatusText.setText("Buscando");
                else
                    mStatusText.setText("Desabilitado");

                // The fragment and the list are both refreshed on every redraw, whatever changed.
                mControlFragment.UpdateControlFragment();
                mDeviceAdapter.UpdateDeviceList(mApplication.GetDeviceList());
            }
        });
    }
}
