/*
 * Shows and edits the app-wide settings held in the EclipseControleApplication object: an
 * auto-connect RSSI number, three switches, and a link to SetAutoControlActivity. onCreate fills
 * each control from the application fields. The switch listeners write back to those fields as
 * soon as a switch changes, and onStop parses the text field and saves all four values to shared
 * preferences. While the activity is in front, a broadcast receiver waits for ACTION_UPDATE_UI and
 * redraws the toolbar status line from the application's connection state.
 */
package com.sollatia.eclipsecontrole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Keeps no settings state of its own; every value lives in mApplication, so switch changes are
 * visible to the rest of the app at once, while the RSSI text reaches the application only in
 * onStop.
 */
public class AppSettingsActivity extends AppCompatActivity {

    // Application Variables
    protected EclipseControleApplication mApplication;

    // UI Variables
    TextView mTitleText;
    TextView mStatusText;
    TextView mAdjustRSSI;
    /**
     * The text is read back only in onStop, so an edited RSSI value is not seen by the application
     * until the activity stops.
     */
    EditText mEditTextAutoConnect;

    private Switch mSwHabilitar;
    private Switch mSwKeepBackgroundConnection;
    private Switch mSwVibrateOnConnection;

    // Broadcast filter for UI updates
    private static IntentFilter mBleIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Save the Application Pointer
        mApplication = (EclipseControleApplication) getApplication();

        // Initialize UI Components
        mTitleText = (TextView) findViewById(R.id.textToolbarTitle);
        mStatusText = (TextView) findViewById(R.id.textToolbarStatus);
        mEditTextAutoConnect = (EditText) findViewById(R.id.editTextAutoConnect);
        // Concatenating with an empty string turns the int into its decimal text, e.g. -70 becomes
        // "-70".
        mEditTextAutoConnect.setText("" + mApplication.mAutoConnectRSSI);

        // Inicializa textViewAdjustRSSI
        mAdjustRSSI = (TextView) findViewById(R.id.textViewAdjustRSSI);
        // The RSSI adjustment screen opens only while a device is connected; otherwise a short
        // toast appears and nothing starts.
        mAdjustRSSI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED) {
                    Intent intent = new Intent(v.getContext(), SetAutoControlActivity.class);
                    startActivity(intent);
                } else
                    Toast.makeText(getApplicationContext(),"Nenhum dispositivo conectado.",Toast.LENGTH_SHORT).show();
            }
        });

        // Create the Service broadcast receiver and related intents
        mBleIntentFilter = new IntentFilter();
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_UI);

        mSwHabilitar = (Switch) findViewById(R.id.sw_enableProximidade);
        mSwHabilitar.setChecked(mApplication.mEnableAlarmRSSI);
        // setChecked runs before the listener is attached, so loading the saved value does not
        // fire the listener.
        mSwHabilitar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApplication.mEnableAlarmRSSI = isChecked;
            }
        });

        mSwKeepBackgroundConnection = (Switch) findViewById(R.id.sw_keepBGBT);
        mSwKeepBackgroundConnection.setChecked(mApplication.mKeepBTBackgroundConnection);
        // This switch acts on the service immediately: checking it calls StartForeground and
        // unchecking it calls StopForeground. The initial setChecked above triggers neither call,
        // because no listener is attached yet.
        mSwKeepBackgroundConnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApplication.mKeepBTBackgroundConnection = isChecked;
                if(isChecked)
                    mApplication.mBluetoothLeService.StartForeground();
                else
                    mApplication.mBluetoothLeService.StopForeground();
            }
        });

        mSwVibrateOnConnection = (Switch) findViewById(R.id.sw_enableNotif);
        mSwVibrateOnConnection.setChecked(mApplication.mVibrateOnConnection);
        mSwVibrateOnConnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApplication.mVibrateOnConnection = isChecked;
            }
        });

        // Update Display
        UpdateUserInterface();
    }

    @Override
    protected void onResume()
    {
        // Registering here and unregistering in onPause keep the receiver active only while the
        // activity is in the foreground; the pair must stay balanced, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        super.onResume();
        // Register the Broadcast Receiver
        this.registerReceiver(mBluetoothLeReceiver, mBleIntentFilter);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregister the Broadcast Receiver
        this.unregisterReceiver(mBluetoothLeReceiver);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save new value of Auto Connect RSSI; keep the previous value if the field is not a number
        try {
            // An empty or non-numeric field throws NumberFormatException and leaves the previous
            // mAutoConnectRSSI; "-65" parses to -65.
            mApplication.mAutoConnectRSSI = Integer.parseInt(mEditTextAutoConnect.getText().toString());
        } catch (NumberFormatException e) {
            // keep current value
        }

        // Store the settings
        SharedPreferences prefsApp = getSharedPreferences(EclipseControleApplication.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefsApp.edit();

        prefsEditor.putInt(EclipseControleApplication.PREFS_AUTO_CONNECT_RSSI, mApplication.mAutoConnectRSSI );
        prefsEditor.putBoolean(EclipseControleApplication.PREFS_HABIL_ALARME_RSSI, mApplication.mEnableAlarmRSSI );
        prefsEditor.putBoolean(EclipseControleApplication.PREFS_KEEP_BG_BT, mApplication.mKeepBTBackgroundConnection );
        prefsEditor.putBoolean(EclipseControleApplication.PREFS_VIBRATE_CONNECTION, mApplication.mVibrateOnConnection );
        // commit writes synchronously and returns whether the write succeeded; that result is not
        // checked here.
        prefsEditor.commit();
    }

    // Menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_settings, menu);
        return true;
    }

    // Handle action bar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here, so every selection, including the up arrow enabled in onCreate,
        // goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////
    //                      UI  INTERFACE                        //
    ///////////////////////////////////////////////////////////////

    // Broadcast receiver
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (EclipseControleApplication.ACTION_UPDATE_UI.equals(action)) {

                // Update the user interface
                UpdateUserInterface();
            }
        }
    };

    // Set text of text view from runnable for any thread
    public void UpdateUserInterface() {
        // Posting to the UI thread lets this be called from any thread; the state is read when the
        // runnable runs, not when it is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The status checks run in order, connected before connecting before scanning, and
                // "Desabilitado" appears only when none apply. The percentage is RSSI plus 100, so
                // an RSSI of -60 shows as 40%.
                mTitleText.setText("Ajustes do Aplicativo");

                // Set the status message
                if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED)
                            mStatusText.setText(mApplication.GetConnectableName() + " (" + (mApplication.GetConnectedRssi() + 100) + "%)");
                else if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING)
                            mStatusText.setText("Conectando...");
                else if (mApplication.GetScanningStatus() == true)
                            mStatusText.setText("Buscando");
                else
                            mStatusText.setText("Desabilitado");
            }
        });
    }
}
