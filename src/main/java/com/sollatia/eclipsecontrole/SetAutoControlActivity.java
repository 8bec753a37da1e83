/*
 * Shows and edits four alarm settings stored as fields on the shared EclipseControleApplication
 * object: a turn-on signal level, a turn-off signal level, and a tolerance time in seconds for
 * each. The click handlers set up in onCreate change those fields directly, clamp them to fixed
 * ranges and rewrite the matching labels. Several handlers also keep the turn-off level at least
 * ON_OFF_RSSI_TOLERANCE above the turn-on level. A broadcast receiver, registered only between
 * onResume and onPause, refreshes the toolbar title and connection status. onStop writes the four
 * values to SharedPreferences.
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Lets the user adjust the signal levels and tolerance times used to turn the alarm
 * on and off automatically, and saves them when the Activity stops.
 */
public class SetAutoControlActivity extends AppCompatActivity {

    protected EclipseControleApplication mApplication;

    TextView mTitleText;
    TextView mStatusText;

    /**
     * Each label shows one application field as a string resource, a space, the number, and a unit
     * suffix; every handler that changes a field rewrites the label for it.
     */
    TextView mTextViewTurnOffRSSI;
    TextView mTextViewTurnOnRSSI;
    TextView mTextViewTurnOnRSSITime;
    TextView mTextViewTurnOffRSSITime;

    Button mButtonAutoRSSI;
    Button mButtonTurnOnRSSINear;
    Button mButtonTurnOnRSSIHere;
    Button mButtonTurnOnRSSIFar;
    Button mButtonTurnOnRSSITimeFaster;
    Button mButtonTurnOnRSSITimeSlower;
    Button mButtonTurnOffRSSINear;
    Button mButtonTurnOffRSSIHere;
    Button mButtonTurnOffRSSIFar;
    Button mButtonTurnOffRSSITimeFaster;
    Button mButtonTurnOffRSSITimeSlower;

    /**
     * Minimum gap kept between the turn-off and turn-on levels by the Near and Here handlers for
     * the turn-on level and by the Here and Far handlers for the turn-off level; for example, a
     * turn-on level of 40 forces a turn-off level of at least 45.
     */
    private static int ON_OFF_RSSI_TOLERANCE = 5;

    /**
     * Rebuilt on every onCreate and used by onResume; the receiver reacts only to
     * ACTION_UPDATE_UI, so the other action in the filter reaches it but changes nothing.
     */
    private static IntentFilter mBleIntentFilter;

    /**
     * Refreshes the user interface when the Service asks for it.
     */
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
        setContentView(R.layout.activity_set_auto_control);

        // Set the ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above is what makes getSupportActionBar return this
        // toolbar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Store widgets
        mTitleText = (TextView) findViewById(R.id.textToolbarTitle);
        mStatusText = (TextView) findViewById(R.id.textToolbarStatus);
        // Must be assigned before the labels below, because each label reads its starting value
        // from this object.
        mApplication = (EclipseControleApplication)getApplication();

        /* Intents to monitor */
        mBleIntentFilter = new IntentFilter();
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_UI);
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_CONFIG_DATA);

        mTextViewTurnOnRSSI = (TextView) findViewById(R.id.textTurnOnRSSI);
        mTextViewTurnOnRSSI.setText(getResources().getString(R.string.sinal_menor_que) +
                " " + mApplication.mTurnAlarmOnRSSI + " %");

        mTextViewTurnOnRSSITime = (TextView) findViewById(R.id.textTurnOnRSSITime);
        mTextViewTurnOnRSSITime.setText(getResources().getString(R.string.apos_tempo_de) +
                " " + mApplication.mAlarmOnToleranceTime + " Segundos");

        mTextViewTurnOffRSSI = (TextView) findViewById(R.id.textTurnOffRSSI);
        mTextViewTurnOffRSSI.setText(getResources().getString(R.string.sinal_maior_que) +
                " " + mApplication.mTurnAlarmOffRSSI + " %");

        mTextViewTurnOffRSSITime = (TextView) findViewById(R.id.textTurnOffRSSITime);
        mTextViewTurnOffRSSITime.setText(getResources().getString(R.string.apos_tempo_de) +
                " " + mApplication.mAlarmOffToleranceTime + " Segundos");

        mButtonAutoRSSI = (Button) findViewById(R.id.buttonAutoRSSI);
        mButtonAutoRSSI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibrates both levels from the current link: the reported RSSI plus 100 becomes
                // the turn-off level and the turn-on level sits 15 below it, so a reading of -55
                // gives 45 and 30. The times are reset to 1 second for off and 5 seconds for on.
                mApplication.mTurnAlarmOffRSSI = mApplication.GetConnectedRssi()+100;
                mApplication.mTurnAlarmOnRSSI = mApplication.mTurnAlarmOffRSSI - 15;
                mApplication.mAlarmOffToleranceTime = 1;
                mApplication.mAlarmOnToleranceTime = 5;
                mTextViewTurnOnRSSI.setText(getResources().getString(R.string.sinal_menor_que) +
                        " " + mApplication.mTurnAlarmOnRSSI + " %");
                mTextViewTurnOnRSSITime.setText(getResources().getString(R.string.apos_tempo_de) +
                        " " + mApplication.mAlarmOnToleranceTime + " Segundos");
                mTextViewTurnOffRSSI.setText(getResources().getString(R.string.sinal_maior_que) +
                        " " + mApplication.mTurnAlarmOffRSSI + " %");
                mTextViewTurnOffRSSITime.setText(getResources().getString(R.string.apos_tempo_de) +
                        " " + mApplication.mAlarmOffToleranceTime + " Segundos");

            }
        });
        mButtonTurnOnRSSINear = (Button) findViewById(R.id.buttonTurnOnRSSINear);
        mButtonTurnOnRSSINear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the turn-on level by one, capped at 55. If the gap to the turn-off level
                // drops to 5 or less, the turn-off level is pushed up to keep a gap of exactly 5.
                // For example, on 50 and off 54 become on 51 and off 56. The cap of 55 plus 5
                // matches the 60 cap on the turn-off level.
                mApplication.mTurnAlarmOnRSSI++;
                if (mApplication.mTurnAlarmOnRSSI > 55)
                    mApplication.mTurnAlarmOnRSSI = 55;
                if (mApplication.mTurnAlarmOnRSSI >= (mApplication.mTurnAlarmOffRSSI-ON_OFF_RSSI_TOLERANCE))
                    mApplication.mTurnAlarmOffRSSI = (mApplication.mTurnAlarmOnRSSI+ON_OFF_RSSI_TOLERANCE);
                mTextViewTurnOnRSSI.setText(getResources().getString(R.string.sinal_menor_que) +
                        " " + mApplication.mTurnAlarmOnRSSI + " %");
                mTextViewTurnOffRSSI.setText(getResources().getString(R.string.sinal_maior_que) +
                        " " + mApplication.mTurnAlarmOffRSSI + " %");
            }
        });
        mButtonTurnOnRSSIHere = (Button) findViewById(R.id.buttonTurnOnRSSIHere);
        mButtonTurnOnRSSIHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the current reading (RSSI plus 100) as the turn-on level and places the
                // turn-off level exactly 5 above it; no range clamp is applied here.
                mApplication.mTurnAlarmOnRSSI = mApplication.GetConnectedRssi()+100;
                mApplication.mTurnAlarmOffRSSI = (mApplication.mTurnAlarmOnRSSI+ON_OFF_RSSI_TOLERANCE);
                mTextViewTurnOnRSSI.setText(getResources().getString(R.string.sinal_menor_que) +
                        " " + mApplication.mTurnAlarmOnRSSI + " %");
                mTextViewTurnOffRSSI.setText(getResources().getString(R.string.sinal_maior_que) +
                        " " + mApplication.mTurnAlarmOffRSSI + " %");
            }
        });
        mButtonTurnOnRSSIFar = (Button) findViewById(R.id.buttonTurnOnRSSIFar);
        mButtonTurnOnRSSIFar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowering the turn-on level only widens the gap, so the turn-off level is left
                // alone; the floor is 10.
                mApplication.mTurnAlarmOnRSSI--;
                if (mApplication.mTurnAlarmOnRSSI <= 10)
                    mApplication.mTurnAlarmOnRSSI = 10;
                mTextViewTurnOnRSSI.setText(getResources().getString(R.string.sinal_menor_que) +
                        " " + mApplication.mTurnAlarmOnRSSI + " %");
            }
        });
        mButtonTurnOnRSSITimeFaster = (Button) findViewById(R.id.buttonTurnOnRSSITimeFaster);
        mButtonTurnOnRSSITimeFaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tolerance times are kept within 0 to 10 seconds by this handler and the next
                // one.
                mApplication.mAlarmOnToleranceTime--;
                if (mApplication.mAlarmOnToleranceTime <= 0)
                    mApplication.mAlarmOnToleranceTime = 0;
                mTextViewTurnOnRSSITime.setText(getResources().getString(R.string.apos_tempo_de) +
                        " " + mApplication.mAlarmOnToleranceTime + " Segundos");
            }
        });
        mButtonTurnOnRSSITimeSlower = (Button) findViewById(R.id.buttonTurnOnRSSITimeSlower);
        mButtonTurnOnRSSITimeSlower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApplication.mAlarmOnToleranceTime++;
                if (mApplication.mAlarmOnToleranceTime > 10)
                    mApplication.mAlarmOnToleranceTime = 10;
                mTextViewTurnOnRSSITime.setText(getResources().getString(R.string.apos_tempo_de) +
                        " " + mApplication.mAlarmOnToleranceTime + " Segundos");
            }
        });
        mButtonTurnOffRSSINear = (Button) findViewById(R.id.buttonTurnOffRSSINear);
        mButtonTurnOffRSSINear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raising the turn-off level only widens the gap, so the turn-on level is left
                // alone; the cap is 60.
                mApplication.mTurnAlarmOffRSSI++;
                if (mApplication.mTurnAlarmOffRSSI > 60)
                    mApplication.mTurnAlarmOffRSSI = 60;
                mTextViewTurnOffRSSI.setText(getResources().getString(R.string.sinal_maior_que) +
                        " " + mApplication.mTurnAlarmOffRSSI + " %");
            }
        });
        mButtonTurnOffRSSIHere = (Button) findViewById(R.id.buttonTurnOffRSSIHere);
        mButtonTurnOffRSSIHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the turn-on Here button: the current reading becomes the turn-off
                // level and the turn-on level is set exactly 5 below it.
                mApplication.mTurnAlarmOffRSSI = mApplication.GetConnectedRssi()+100;
                mApplication.mTurnAlarmOnRSSI = (mApplication.mTurnAlarmOffRSSI-ON_OFF_RSSI_TOLERANCE);
                mTextViewTurnOnRSSI.setText(getResources().getString(R.string.sinal_menor_que) +
                        " " + mApplication.mTurnAlarmOnRSSI + " %");
                mTextViewTurnOffRSSI.setText(getResources().getString(R.string.sinal_maior_que) +
                        " " + mApplication.mTurnAlarmOffRSSI + " %");
            }
        });
        mButtonTurnOffRSSIFar = (Button) findViewById(R.id.buttonTurnOffRSSIFar);
        mButtonTurnOffRSSIFar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floor of 15 (10 plus the tolerance) makes sure the turn-on level pulled down
                // below never goes under its own floor of 10. For example, off 16 and on 12 become
                // off 15, and since 15 is at most 12+5 the turn-on level is set to 10.
                mApplication.mTurnAlarmOffRSSI--;
                if (mApplication.mTurnAlarmOffRSSI <= 10+ON_OFF_RSSI_TOLERANCE)
                    mApplication.mTurnAlarmOffRSSI = 10+ON_OFF_RSSI_TOLERANCE;
                if (mApplication.mTurnAlarmOffRSSI <= (mApplication.mTurnAlarmOnRSSI+ON_OFF_RSSI_TOLERANCE))
                    mApplication.mTurnAlarmOnRSSI = (mApplication.mTurnAlarmOffRSSI-ON_OFF_RSSI_TOLERANCE);
                // Both labels are rewritten because the turn-on level may have changed above.
                mTextViewTurnOffRSSI.setText(getResources().getString(R.string.sinal_maior_que) +
                        " " + mApplication.mTurnAlarmOffRSSI + " %");
                mTextViewTurnOnRSSI.setText(getResources().getString(R.string.sinal_menor_que) +
                        " " + mApplication.mTurnAlarmOnRSSI + " %");
            }
        });
        mButtonTurnOffRSSITimeFaster = (Button) findViewById(R.id.buttonTurnOffRSSITimeFaster);
        mButtonTurnOffRSSITimeFaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 0 to 10 second range as the turn-on tolerance time.
                mApplication.mAlarmOffToleranceTime--;
                if (mApplication.mAlarmOffToleranceTime <= 0)
                    mApplication.mAlarmOffToleranceTime = 0;
                mTextViewTurnOffRSSITime.setText(getResources().getString(R.string.apos_tempo_de) +
                        " " + mApplication.mAlarmOffToleranceTime + " Segundos");
            }
        });
        mButtonTurnOffRSSITimeSlower = (Button) findViewById(R.id.buttonTurnOffRSSITimeSlower);
        mButtonTurnOffRSSITimeSlower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApplication.mAlarmOffToleranceTime++;
                if (mApplication.mAlarmOffToleranceTime > 10)
                    mApplication.mAlarmOffToleranceTime = 10;
                mTextViewTurnOffRSSITime.setText(getResources().getString(R.string.apos_tempo_de) +
                        " " + mApplication.mAlarmOffToleranceTime + " Segundos");
            }
        });

        // Fills the title and status once at startup, since the receiver is not registered until
        // onResume and no broadcast has reached this screen yet.
        UpdateUserInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so status refreshes arrive only while the
        // Activity is in the foreground.
        registerReceiver(mBluetoothLeReceiver, mBleIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBluetoothLeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Attention this method is called after onPause()

        // Save persistent settings
        SharedPreferences settings = getSharedPreferences(EclipseControleApplication.PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes the values synchronously, so they are saved before onStop returns. The
        // handlers have already stored the values on the application object; this only makes them
        // persist.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(EclipseControleApplication.PREFS_ALARME_ON_RSSI_TOL_TEMPO, mApplication.mAlarmOnToleranceTime);
        editor.putInt(EclipseControleApplication.PREFS_ALARME_OFF_RSSI_TOL_TEMPO, mApplication.mAlarmOffToleranceTime);
        editor.putInt(EclipseControleApplication.PREFS_LIGA_ALARME_RSSI, mApplication.mTurnAlarmOnRSSI);
        editor.putInt(EclipseControleApplication.PREFS_DESLIGA_ALARME_RSSI, mApplication.mTurnAlarmOffRSSI);
        editor.commit();
    }

    /**
     * Can be called from onCreate and from the receiver; the work is posted with runOnUiThread so
     * the widgets are always touched on the UI thread.
     */
    public void UpdateUserInterface(){
        // Run UI elements on the UI Thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                /* Define the window Title */
                mTitleText.setText("Ajustes do Alarme");

                /* Define the status text */
                if( mApplication.GetConnectionStatus()==EclipseControleApplication.BLUETOOTH_CONNECTED ){

                    // Shows the connected device name and the signal as RSSI plus 100, the same
                    // scale the thresholds use; a reading of -60 shows as 40%.
                    mStatusText.setText(mApplication.GetConnectableName()+ " (" + (mApplication.GetConnectedRssi()+100) + "%)");

                } else if( mApplication.GetConnectionStatus()==EclipseControleApplication.BLUETOOTH_CONNECTING ){

                    mStatusText.setText("Conectando...");

                } else if( mApplication.GetScanningStatus()==true ){

                    mStatusText.setText("Buscando");

                } else {
                    mStatusText.setText("Desabilitado");
                }
            }
        });
    }

}
