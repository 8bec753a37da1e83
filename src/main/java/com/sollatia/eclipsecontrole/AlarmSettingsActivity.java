/*
 * Runs the alarm settings screen: a toolbar showing connection status, and a ConfigFragment
 * showing the configuration held by the application object. It asks the application for a
 * configuration read on create and on resume, and listens for broadcasts about connection changes
 * or newly arrived configuration data. Menu actions re-read the configuration, store it in or load
 * it from shared preferences as Base64, write a built-in default set of values, or show a help
 * dialog.
 */
package com.sollatia.eclipsecontrole;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AlarmSettingsActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "EclipseControlePrefsConfig";
    public static final String PREFS_CONFIG = "config";
    public static final String PREFS_OPC_AVANCADAS = "opcAvancadas";

    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    private ConfigFragment mConfigFragment;
    protected byte[] mSavedConfig;
    protected boolean mOpcAvancadas;
    protected EclipseControleApplication mApplication;
    TextView mTitleText;
    TextView mStatusText;
    /**
     * Cleared before the reads started in onCreate, action_update and action_restore. It is set
     * only when ACTION_UPDATE_CONFIG_DATA arrives.
     */
    boolean mPopulated;

    /**
     * Declaração da classe BroadcastReceiver
     * <p>
     * Recebe os seguintes eventos (Intents):
     * ACTION_UPDATE_UI - Atualiza a interface com o estado da conexão
     * ACTION_CONFIG_DATA - Dados de configuração do alarme disponíveis
     */
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two checks are separate ifs, so each action is matched on its own. A config-data
            // broadcast sets mPopulated before asking the fragment to refresh.
            final String action = intent.getAction();
            if (EclipseControleApplication.ACTION_UPDATE_UI.equals(action))
                UpdateUserInterface();

            if (EclipseControleApplication.ACTION_UPDATE_CONFIG_DATA.equals(action)) {

                mPopulated = true;
                mConfigFragment.UpdateConfigData();
            }
        }
    };
    /**
     * The filter is static, so each onCreate builds a new one that replaces the one shared by all
     * instances. It must exist before onResume registers the receiver with it.
     */
    private static IntentFilter mBleIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTitleText = (TextView) findViewById(R.id.textToolbarTitle);
        mStatusText = (TextView) findViewById(R.id.textToolbarStatus);

        mApplication = (EclipseControleApplication) getApplication();
        // Cria um filtro de intenção pra usar na classe BroadcastReceiver
        mBleIntentFilter = new IntentFilter();
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_UI);
        mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_CONFIG_DATA);

        mFragmentManager = getFragmentManager();

        mConfigFragment = new ConfigFragment();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.contentalarmsettings, mConfigFragment);
        mFragmentTransaction.commit();

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Default of four zero bytes, encoded to Base64 so that a missing preference decodes back
        // to {0, 0, 0, 0}.
        mSavedConfig = new byte[]{0, 0, 0, 0};
        mSavedConfig = Base64.decode(settings.getString(PREFS_CONFIG, Base64.encodeToString(mSavedConfig, Base64.DEFAULT)), Base64.NO_WRAP);
        mOpcAvancadas = settings.getBoolean(PREFS_OPC_AVANCADAS, false);

        mPopulated = false;
        mApplication.LeConfig();
        UpdateUserInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBluetoothLeReceiver, mBleIntentFilter);
        // The receiver is registered only between onResume and onPause, so a broadcast sent before
        // this point is not delivered. This second LeConfig call is made with the receiver in
        // place.
        mApplication.LeConfig();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registerReceiver in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mBluetoothLeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save preferences
        SharedPreferences prefs = getSharedPreferences(AlarmSettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the advanced-options flag is saved on stop; the configuration bytes are saved only
        // by action_store_config.
        editor.putBoolean(AlarmSettingsActivity.PREFS_OPC_AVANCADAS, mOpcAvancadas);
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alarm_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Restore preferences
        SharedPreferences prefs = getSharedPreferences(EclipseControleApplication.PREFS_NAME, Context.MODE_PRIVATE);

        // The store and load actions use the preferences file named by
        // EclipseControleApplication.PREFS_NAME, while onCreate and onStop use this class's
        // PREFS_NAME.
        switch (id) {
            case R.id.action_update:
                // Clears mPopulated and refreshes the fragment before requesting a new read.
                // mPopulated then stays false until a config-data broadcast sets it again.
                mPopulated = false;
                mConfigFragment.UpdateConfigData();
                mApplication.LeConfig();
                break;
            case R.id.action_store_config:

                SharedPreferences.Editor editor = prefs.edit();
                // Stores the application's current four configuration bytes, Base64-encoded
                // without line breaks.
                editor.putString(PREFS_CONFIG, Base64.encodeToString(mApplication.mAlarmConfigData.getConfigData(), Base64.NO_WRAP));
                editor.putBoolean(PREFS_OPC_AVANCADAS, mOpcAvancadas);
                editor.commit();
                Toast.makeText(getApplicationContext(), "Ajustes Salvos", Toast.LENGTH_SHORT).show();

                break;
            case R.id.action_load_config:

                mSavedConfig = new byte[]{0, 0, 0, 0};
                // If nothing was stored, the four zero bytes are decoded and sent. A stored string
                // that decodes to fewer than four bytes makes setConfigData throw.
                mSavedConfig = Base64.decode(prefs.getString(PREFS_CONFIG, Base64.encodeToString(mSavedConfig, Base64.NO_WRAP)), Base64.NO_WRAP);
                mOpcAvancadas = prefs.getBoolean(PREFS_OPC_AVANCADAS, false);
                mApplication.mAlarmConfigData.setConfigData(mSavedConfig);
                mApplication.GravaFuncao();

                break;
            case R.id.action_restore:

                AlarmConfigData confData = new AlarmConfigData();

                // Starts from all-zero bytes, so fields not set here (AtivacaoPassiva,
                // NumPulsosDisparoUS and bits 2-7 of byte 3) stay 0. The result is 0x2C, 0x74,
                // 0x00, 0x03; for example, byte 0 = RearmeAuto 0x04 + AlertaFarol 0x08 +
                // IlumCortesia 0x20.
                confData.setConfigData(new byte[]{0, 0, 0, 0});
                confData.setTempoLevant((byte) 0x00);
                confData.setLedAlertaImob((byte) 0x01);
                confData.setImobFechamentoPorta((byte) 0x01);
                confData.setTempoEsperaImob((byte) 0x00);
                confData.setAAPorta((byte) 0x01);
                confData.setAAPresence((byte) 0x00);
                confData.setAlertaFarol((byte) 0x01);
                confData.setAutoDestrava((byte) 0x01);
                confData.setAutoTrava((byte) 0x01);
                confData.setIlumCortesia((byte) 0x01);
                confData.setKeyless((byte) 0x00);
                confData.setRearmeAuto((byte) 0x01);
                confData.setSireneLD((byte) 0x04);
                confData.setSireneDisparo((byte) 0x00);
                confData.setTempoJanelaDisparoUS((byte) 0x00);
                confData.setTempoMinPulsoUS((byte) 0x00);

                mApplication.mAlarmConfigData.setConfigData(confData.getConfigData());
                mApplication.GravaFuncao();

                // Repeats action_update's sequence: clear mPopulated, refresh the fragment, then
                // request a read.
                mPopulated = false;
                mConfigFragment.UpdateConfigData();
                mApplication.LeConfig();
                break;
            case R.id.action_help:
                // Get layout inflater
                LayoutInflater inflater = getLayoutInflater();
                View messageView = inflater.inflate(R.layout.help_dialog, null, false);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setView(messageView);
                dialogBuilder.setIcon(R.mipmap.ic_eclipse);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setTitle("Ajuda");

                dialogBuilder.create();
                dialogBuilder.show();
                break;
            default:
                break;
        }

        // Every item, handled or not, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    public void UpdateUserInterface() {

        // The views are changed inside runOnUiThread, so UpdateUserInterface can be called from
        // any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTitleText.setText("Ajustes do Alarme");

                // Status is chosen in priority order: connected, connecting, scanning, otherwise
                // disabled. When connected, the RSSI plus 100 is shown as a percentage; for
                // example, an RSSI of -60 shows as 40%.
                if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED)
                    mStatusText.setText(mApplication.GetConnectableName() +
                            " (" + (mApplication.GetConnectedRssi() + 100) + "%)");
                else if (mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING)
                    mStatusText.setText("Conectando...");
                else if (mApplication.GetScanningStatus())
                    mStatusText.setText("Buscando");
                else
                    mStatusText.setText("Desabilitado");
            }
        });
    }

}
