/*
 * Drives a keyless-learning screen. It sends LeKeyless commands through the application and shows
 * a prompt chosen by mApplication.mStateLearnKeyless whenever an ACTION_UPDATE_KEYLESS broadcast
 * arrives. While the screen is resumed, a Handler resends code 0 every second and the receiver
 * listens for UI and keyless broadcasts. onPause sends code 3, stops the timer and unregisters the
 * receiver. The toolbar status line is refreshed from the application's connection and scanning
 * state.
 */
package com.sollatia.eclipsecontrole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class LearnKeylessActivity extends AppCompatActivity {
    Handler mTimerHandler;
    /**
     * Posted in onResume and removed in onPause, so it repeats only while the activity is in the
     * foreground.
     */
    Runnable mTmerRunnable;
    TextView mTextViewProgress;
    TextView mTitleText;
    TextView mStatusText;

    /**
     * Application pointer
     */
    protected EclipseControleApplication mApplication;

    /**
     * Static and rebuilt by each onCreate, covering both the toolbar refresh action and the
     * keyless progress action.
     */
    private static IntentFilter mBleIntentFilter;
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (EclipseControleApplication.ACTION_UPDATE_UI.equals(action)) {
                UpdateUserInterface();
            }
            // This is a separate if, not an else, so a single action only matches one branch; the
            // prompt is read from application state, not from the intent.
            if (BluetoothLeService.ACTION_UPDATE_KEYLESS.equals(action)) {
                {
                    Log.i("RemoteCtrlActivity", "Received Keyless");
                    // States 0, 1 and 2 each have their own prompt; any other value falls back to
                    // the screen title text.
                    if(mApplication.mStateLearnKeyless == 0){
                        mTextViewProgress.setText("Finalizado!");
                    } else if(mApplication.mStateLearnKeyless == 1){
                        mTextViewProgress.setText("Aperte a tecla \nTrava");
                    } else if(mApplication.mStateLearnKeyless == 2){
                        mTextViewProgress.setText("Aperte a tecla \nDestrava");
                    } else {
                        mTextViewProgress.setText("Aprendizado Keyless");
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_keyless);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mApplication = (EclipseControleApplication) getApplication();

        mTitleText = (TextView) findViewById(R.id.textToolbarTitle);
        mStatusText = (TextView) findViewById(R.id.textToolbarStatus);

        mTextViewProgress = (TextView) findViewById(R.id.textViewProgress);

        mBleIntentFilter = new IntentFilter();
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_UI);
        mBleIntentFilter.addAction(BluetoothLeService.ACTION_UPDATE_KEYLESS);

        mApplication.LeKeyless((byte)0);

        // A Handler created here is bound to the main thread, so the runnable and the lifecycle
        // callbacks never run at the same time.
        mTimerHandler = new Handler();
        mTmerRunnable = new Runnable() {
            @Override
            public void run() {
                mApplication.LeKeyless((byte)0);
                // Reschedules itself 1000 ms ahead each time, so code 0 goes out about once a
                // second until removeCallbacks stops it.
                mTimerHandler.postDelayed(this, 1000);
            }
        };

        // Fills the toolbar at once instead of waiting for the first ACTION_UPDATE_UI broadcast.
        UpdateUserInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post queues the first run right away, so resuming sends code 0 both directly below and
        // almost at once from the timer.
        mTimerHandler.post(mTmerRunnable);
        registerReceiver(mBluetoothLeReceiver, mBleIntentFilter);

        mApplication.LeKeyless((byte)0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both this call and the runnable run on the main thread, so no timed code 0 can follow
        // this code 3 once removeCallbacks below has run.
        mApplication.LeKeyless((byte)3);

        mTimerHandler.removeCallbacks(mTmerRunnable);
        unregisterReceiver(mBluetoothLeReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_remote_ctrl, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The update menu item resends code 0 by hand. It then still falls through to the
            // superclass handler, so Up navigation keeps working.
            case R.id.action_update:{
                mApplication.LeKeyless((byte)0);
            } break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void UpdateUserInterface(){
        runOnUiThread(new Runnable() {
            public void run() {
                mTitleText.setText("Aprendizado Keyless");
                if(mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED) {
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
