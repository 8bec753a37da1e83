/*
 * Shows the alarm settings screen and keeps its switches and spinners in step with the config
 * object reached through the host activity's application as mAlarmConfigData. onCreateView
 * inflates the layout and gives each control a listener that reads the stored value, writes the
 * new one only when it differs, and then calls GravaFuncao; UpdateConfigData works the other way,
 * pushing stored values into the controls. Each tagged control starts with tag "1" so that its
 * first callback after setup returns early, after which the handler sets "0". Choosing keyless
 * position 2 launches LearnKeylessActivity with request code 22, and onActivityResult checks the
 * outcome. The host must be an AlarmSettingsActivity, attached before onCreateView runs.
 */
package com.sollatia.eclipsecontrole;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class ConfigFragment extends Fragment {

    /**
     * Clickable text that only opens ProgramRemoteCtrlActivity; it writes no config data and
     * expects no result.
     */
    private TextView mProgramRemoteCtrl;

    /**
     * Keyless mode selector: the spinner position is stored directly as the mode byte, and
     * position 2 starts the learning flow instead of being saved at once.
     */
    private Spinner mSpnModoKeyless; 
    private Switch mSwRearmeAutomatico;
    private Switch mSwIlumCortesia;
    private Switch mSwAutoTrava;
    private Switch mSwAutoDestrava;
    private Switch mSwAlertaFarol;
    private Spinner mSpnTomSirLD; 
    private Spinner mSpnTomSirDisp; 

    private Switch mSwAAPresence;
    private Switch mSwAAPorta; 
    private Spinner mSpnPortaAberFech;
    private Spinner mSpnLedImob;
    private Spinner mSpnTempoEsperaImob;
    
    /**
     * Not tagged and not backed by config data: its state lives in mActivity.mOpcAvancadas, which
     * both this fragment and its host read.
     */
    private Switch mSwOpcAvancadas;

    /**
     * Container shown only while mActivity.mOpcAvancadas is true; its visibility is set in
     * onCreateView and in the advanced-options listener.
     */
    private LinearLayout mLayoutOpcAvanc;
    private Spinner mSpnTempoLevant;
    /**
     * UpdateConfigData enables or disables this spinner and the two below it according to
     * mOpcAvancadas; mSpnTempoLevant is not enabled or disabled that way.
     */
    private Spinner mSpnJanelUS;
    private Spinner mSpnTempoPulsoUS;
    private Spinner mSpnNumPulsosUS;

    /**
     * Root container kept GONE until mActivity.mPopulated is true, so controls are not shown
     * before stored data has been loaded into them.
     */
    private LinearLayout mLayoutAll;
    /**
     * Host set in onAttach and cleared in onDetach; every listener and UpdateConfigData reach the
     * shared config data and GravaFuncao through it, so they need it to be non-null.
     */
    private AlarmSettingsActivity mActivity;

	/**
	 * Android rebuilds fragments through a public no-argument constructor, so this one must stay
	 * even though it is empty.
	 */
	public ConfigFragment() {
		
	}

	/**
	 * Builds the view and wires all listeners but does not call UpdateConfigData, so controls keep
	 * their layout defaults until that method runs. It reads mActivity.mPopulated and
	 * mActivity.mOpcAvancadas, which works because onAttach has already set mActivity by this
	 * point.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment manager adds the returned view to the
	    // container itself.
	    View rootView = inflater.inflate(
	            R.layout.fragment_config, container, false);

	    mLayoutAll = (LinearLayout) rootView.findViewById(R.id.layout_all);

	    mProgramRemoteCtrl = (TextView) rootView.findViewById(R.id.textViewProgramRemoteCtrl);
        mProgramRemoteCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( getActivity(),
                        ProgramRemoteCtrlActivity.class);
                startActivity(intent);
            }
        });

	    mSpnModoKeyless = (Spinner) rootView.findViewById(R.id.spn_keyless_mode);
	    // Spinner reports its initial selection through onItemSelected once it is laid out; tag
	    // "1" makes that first call return before touching config data. The == test works because
	    // both sides are the same interned string literal.
	    mSpnModoKeyless.setTag("1"); // Workaround para prevenir disparo indevido
	    mSpnModoKeyless.setOnItemSelectedListener(new OnItemSelectedListener(){
	        // Kept in the anonymous listener and replaced each time the learning screen is
	        // launched.
	        Intent intent;
	        
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnModoKeyless.getTag() == "1") {
                    mSpnModoKeyless.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                // Acts only when the selection differs from the stored mode. This also absorbs the
                // callback caused by setSelection in UpdateConfigData, since that position equals
                // the stored value.
                if (position != mActivity.mApplication.mAlarmConfigData.getKeyless()) {
                    // Range guard: any position outside the adapter stores mode 0 instead of the
                    // raw position.
                    if ((position >= 0) && (position < mSpnModoKeyless.getAdapter()
                                .getCount())) {
                        if (position == 2) { // Apr keyless
                            // Learning is refused while ignition or door state is set. The mode is
                            // forced to 0 and saved, then UpdateConfigData moves the spinner back
                            // to position 0. That callback matches the stored 0, so nothing is
                            // written again.
                            if (mActivity.mApplication.mStateIgn || mActivity.mApplication.mStateDoor) {
                                AlertDialog.Builder builder = 
                                        new AlertDialog.Builder(getActivity());
                                builder.setTitle("Aprendizado Keyless");
                                builder.setMessage("Para realizar o aprendizado, por favor desligue "
                                    + "a Ignição e fecha as Portas e Capô.");
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.show();
                                mActivity.mApplication.mAlarmConfigData.setKeyless((byte)0);
                                mActivity.mApplication.GravaFuncao();
                                UpdateConfigData();
                            }
                            else {
                                // The chosen mode is set in memory only; GravaFuncao runs here
                                // only if the abort check below fires.
                                mActivity.mApplication.mAlarmConfigData.setKeyless((byte)(position));
                                intent = new Intent(getActivity() , LearnKeylessActivity.class);
                                // startActivityForResult returns at once, so the check below reads
                                // mStateLearnKeyless as it stands before the learning screen runs.
                                // onActivityResult repeats the same check after that screen
                                // closes, matched by request code 22.
                                startActivityForResult(intent, 22);                                    
                                if (mActivity.mApplication.mStateLearnKeyless > 0) { // Abortou
                                    mActivity.mApplication.mAlarmConfigData.setKeyless((byte)0);
                                    mActivity.mApplication.GravaFuncao();
                                }
                            }
                        }
                        else {
                            // Any other in-range mode is stored and saved at once. Example: stored
                            // 0 and the user picks position 1, so setKeyless(1) is followed by
                            // GravaFuncao.
                            mActivity.mApplication.mAlarmConfigData.setKeyless((byte)(position));
                            mActivity.mApplication.GravaFuncao();
                        }
                    }
                    else {
                        // Out-of-range position: falls back to mode 0 and saves it.
                        mActivity.mApplication.mAlarmConfigData.setKeyless((byte)0);
                        mActivity.mApplication.GravaFuncao();
                    }
                }                        
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
	        
	    });

        // Same visibility rule as UpdateConfigData, applied at creation so the screen stays hidden
        // until data is populated.
        if(mActivity.mPopulated) mLayoutAll.setVisibility(View.VISIBLE);
        else mLayoutAll.setVisibility(View.GONE);

	    mSwRearmeAutomatico = (Switch) rootView.findViewById(R.id.sw_rearme_auto);
	    // Tag "1" skips the first change callback. UpdateConfigData sets "0" right after its
	    // setChecked, so once it has run, every later change reaches the comparison below whether
	    // or not the skip was used.
	    mSwRearmeAutomatico.setTag("1"); // Workaround para prevenir disparo indevido
	    mSwRearmeAutomatico.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Workaround para prevenir disparo indevido
                if (mSwRearmeAutomatico.getTag() == "1") { 
                    mSwRearmeAutomatico.setTag("0"); 
                    return;
                }
                
                int lValue = mActivity.mApplication.mAlarmConfigData.getRearmeAuto();
                // Stored data counts as on when nonzero. A write happens only when the switch
                // disagrees with it. Example: stored 0 and switch turned on gives true != false,
                // so 1 is stored and saved; a programmatic setChecked that matches stored data
                // writes nothing.
                if (mSwRearmeAutomatico.isChecked() != (!(lValue == 0))) {
                    // Only 0 or 1 is ever written from this switch.
                    mActivity.mApplication.mAlarmConfigData.setRearmeAuto(!mSwRearmeAutomatico.isChecked() ? (byte)0 : (byte)1);
                    mActivity.mApplication.GravaFuncao();
                }            
            }
        
        });

        mSwIlumCortesia = (Switch) rootView.findViewById(R.id.sw_ilum_cort);
        // Same guard-compare-save pattern as mSwRearmeAutomatico, applied to getIlumCortesia and
        // setIlumCortesia.
        mSwIlumCortesia.setTag("1"); // Workaround para prevenir disparo indevido
        mSwIlumCortesia.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Workaround para prevenir disparo indevido
                if (mSwIlumCortesia.getTag() == "1") { 
                    mSwIlumCortesia.setTag("0"); 
                    return;
                }

                int lValue = mActivity.mApplication.mAlarmConfigData.getIlumCortesia();
                if (mSwIlumCortesia.isChecked() != (!(lValue == 0))) {
                    mActivity.mApplication.mAlarmConfigData.setIlumCortesia(!mSwIlumCortesia.isChecked() ? (byte)0 : (byte)1);
                    mActivity.mApplication.GravaFuncao();
                }            
            }
        
        });

        mSwAutoTrava = (Switch) rootView.findViewById(R.id.sw_auto_trava);
        // Same pattern, on getAutoTrava and setAutoTrava.
        mSwAutoTrava.setTag("1"); // Workaround para prevenir disparo indevido
        mSwAutoTrava.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Workaround para prevenir disparo indevido
                if (mSwAutoTrava.getTag() == "1") { 
                    mSwAutoTrava.setTag("0"); 
                    return;
                }

                int lValue = mActivity.mApplication.mAlarmConfigData.getAutoTrava();
                if (mSwAutoTrava.isChecked() != (!(lValue == 0))) {
                    mActivity.mApplication.mAlarmConfigData.setAutoTrava(!mSwAutoTrava.isChecked() ? (byte)0 : (byte)1);
                    mActivity.mApplication.GravaFuncao();
                }            
            }
        
        });

        mSwAutoDestrava = (Switch) rootView.findViewById(R.id.sw_auto_destrava);
        // Same pattern, on getAutoDestrava and setAutoDestrava.
        mSwAutoDestrava.setTag("1"); // Workaround para prevenir disparo indevido
        mSwAutoDestrava.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Workaround para prevenir disparo indevido
                if (mSwAutoDestrava.getTag() == "1") { 
                    mSwAutoDestrava.setTag("0"); 
                    return;
                }

                int lValue = mActivity.mApplication.mAlarmConfigData.getAutoDestrava();
                if (mSwAutoDestrava.isChecked() != (!(lValue == 0))) {
                    mActivity.mApplication.mAlarmConfigData.setAutoDestrava(!mSwAutoDestrava.isChecked() ? (byte)0 : (byte)1);
                    mActivity.mApplication.GravaFuncao();
                }            
            }
        
        });

        mSwAlertaFarol = (Switch) rootView.findViewById(R.id.sw_alerta_farol);
        // Same pattern, on getAlertaFarol and setAlertaFarol.
        mSwAlertaFarol.setTag("1"); // Workaround para prevenir disparo indevido
        mSwAlertaFarol.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Workaround para prevenir disparo indevido
                if (mSwAlertaFarol.getTag() == "1") { 
                    mSwAlertaFarol.setTag("0"); 
                    return;
                }

                int lValue = mActivity.mApplication.mAlarmConfigData.getAlertaFarol();
                if (mSwAlertaFarol.isChecked() != (!(lValue == 0))) {
                    mActivity.mApplication.mAlarmConfigData.setAlertaFarol(!mSwAlertaFarol.isChecked() ? (byte)0 : (byte)1);
                    mActivity.mApplication.GravaFuncao();
                }            
            }
        
        });

        mSpnTomSirLD = (Spinner) rootView.findViewById(R.id.spn_tom_sir_ld);
        // Same first-callback skip as the keyless spinner; UpdateConfigData sets this tag to "0"
        // after its setSelection.
        mSpnTomSirLD.setTag("1"); // Workaround para prevenir disparo indevido
        mSpnTomSirLD.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnTomSirLD.getTag() == "1") {
                    mSpnTomSirLD.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                // Writes only when the position differs from the stored tone. Example: 4 items,
                // stored 1, user picks 3, so setSireneLD(3) then GravaFuncao; a position of 4 or
                // more would store 0 instead.
                if (position != mActivity.mApplication.mAlarmConfigData.getSireneLD()) {
                    if ((position >= 0) && (position < mSpnTomSirLD.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setSireneLD((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setSireneLD((byte)0);
                    // Saved after either branch, but only when the position differed from the
                    // stored value.
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            
            
        });
        
        mSpnTomSirDisp = (Spinner) rootView.findViewById(R.id.spn_tom_sir_disp);
        // This tag is changed only by the handler below; UpdateConfigData selects this spinner but
        // does not set its tag.
        mSpnTomSirDisp.setTag("1"); // Workaround para prevenir disparo indevido
        mSpnTomSirDisp.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnTomSirDisp.getTag() == "1") {
                    mSpnTomSirDisp.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                // Same compare, range guard and save as the LD tone spinner, on getSireneDisparo
                // and setSireneDisparo.
                if (position != mActivity.mApplication.mAlarmConfigData.getSireneDisparo()) {
                    if ((position >= 0) && (position < mSpnTomSirDisp.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setSireneDisparo((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setSireneDisparo((byte)0);
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            
        });

        mSwAAPresence = (Switch) rootView.findViewById(R.id.sw_aa_presence);
        // Same guard-compare-save pattern as the other switches, on getAAPresence and
        // setAAPresence.
        mSwAAPresence.setTag("1"); // Workaround para prevenir disparo indevido
        mSwAAPresence.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Workaround para prevenir disparo indevido
                if (mSwAAPresence.getTag() == "1") { 
                    mSwAAPresence.setTag("0"); 
                    return;
                }
                
                int lValue = mActivity.mApplication.mAlarmConfigData.getAAPresence();
                if (mSwAAPresence.isChecked() != (!(lValue == 0))) {
                    mActivity.mApplication.mAlarmConfigData.setAAPresence(!mSwAAPresence.isChecked() ? (byte)0 : (byte)1);
                    mActivity.mApplication.GravaFuncao();
                }
            }
        
        });

        mSwAAPorta = (Switch) rootView.findViewById(R.id.sw_aa_porta);
        // Same pattern, on getAAPorta and setAAPorta.
        mSwAAPorta.setTag("1"); // Workaround para prevenir disparo indevido
        mSwAAPorta.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Workaround para prevenir disparo indevido
                if (mSwAAPorta.getTag() == "1") { 
                    mSwAAPorta.setTag("0"); 
                    return;
                }
                
                int lValue = mActivity.mApplication.mAlarmConfigData.getAAPorta();
                if (mSwAAPorta.isChecked() != (!(lValue == 0))) {
                    mActivity.mApplication.mAlarmConfigData.setAAPorta(!mSwAAPorta.isChecked() ? (byte)0 : (byte)1);
                    mActivity.mApplication.GravaFuncao();
                }
            }
        
        });

        mSpnPortaAberFech = (Spinner) rootView.findViewById(R.id.spn_porta_aber_fech);
        // Like mSpnTomSirDisp, this tag is changed only by its own handler, not by
        // UpdateConfigData.
        mSpnPortaAberFech.setTag("1"); // Workaround para prevenir disparo indevido
        mSpnPortaAberFech.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnPortaAberFech.getTag() == "1") {
                    mSpnPortaAberFech.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                // Position maps straight to the stored byte; out-of-range positions store 0, and
                // GravaFuncao runs only on a change.
                if (position != mActivity.mApplication.mAlarmConfigData.getImobFechamentoPorta()) {
                    if ((position >= 0) && (position < mSpnPortaAberFech.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setImobFechamentoPorta((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setImobFechamentoPorta((byte)0);
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        
        });
        
        mSpnLedImob = (Spinner) rootView.findViewById(R.id.spn_led_imob);
        mSpnLedImob.setTag("1"); // Workaround para prevenir disparo indevido
        // Same compare, guard and save pattern, on getLedAlertaImob and setLedAlertaImob.
        mSpnLedImob.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnLedImob.getTag() == "1") {
                    mSpnLedImob.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                if (position != mActivity.mApplication.mAlarmConfigData.getLedAlertaImob()) {
                    if ((position >= 0) && (position < mSpnLedImob.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setLedAlertaImob((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setLedAlertaImob((byte)0);
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        
        });
        
        mSpnTempoEsperaImob = (Spinner) rootView.findViewById(R.id.spn_tempo_espera_imob);
        mSpnTempoEsperaImob.setTag("1"); // Workaround para prevenir disparo indevido
        // Same pattern, on getTempoEsperaImob and setTempoEsperaImob.
        mSpnTempoEsperaImob.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnTempoEsperaImob.getTag() == "1") {
                    mSpnTempoEsperaImob.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                if (position != mActivity.mApplication.mAlarmConfigData.getTempoEsperaImob()) {
                    if ((position >= 0) && (position < mSpnTempoEsperaImob.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setTempoEsperaImob((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setTempoEsperaImob((byte)0);
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        
        });

        mSwOpcAvancadas = (Switch) rootView.findViewById(R.id.sw_opc_avan);
        // No tag guard: every change, including setChecked from UpdateConfigData when the state
        // differs, runs this listener.
        mSwOpcAvancadas.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Stored on the host activity, where onCreateView reads it back to set the
                // container's visibility.
                mActivity.mOpcAvancadas = isChecked;
                if (mActivity.mOpcAvancadas)
                    mLayoutOpcAvanc.setVisibility(View.VISIBLE);
                else
                    mLayoutOpcAvanc.setVisibility(View.GONE);
                // Re-runs UpdateConfigData so the three US spinners pick up the new enabled state.
                // Its setChecked(mOpcAvancadas) now matches the switch, so the listener is not
                // fired again and the loop stops.
                UpdateConfigData();
            }
        
        });

        // Assigned after the listener above is registered; the listener reads this field only when
        // a change arrives, by which time it is set.
        mLayoutOpcAvanc = (LinearLayout) rootView.findViewById(R.id.layout_opc_avan);

        if(mActivity.mOpcAvancadas) mLayoutOpcAvanc.setVisibility(View.VISIBLE);
        else mLayoutOpcAvanc.setVisibility(View.GONE);

        mSpnTempoLevant = (Spinner) rootView.findViewById(R.id.spn_tempo_levant);
        mSpnTempoLevant.setTag("1"); // Workaround para prevenir disparo indevido
        // Same compare, guard and save pattern, on getTempoLevant and setTempoLevant.
        mSpnTempoLevant.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnTempoLevant.getTag() == "1") {
                    mSpnTempoLevant.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                if (position != mActivity.mApplication.mAlarmConfigData.getTempoLevant()) {
                    if ((position >= 0) && (position < mSpnTempoLevant.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setTempoLevant((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setTempoLevant((byte)0);
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            
            
        });

        mSpnJanelUS = (Spinner) rootView.findViewById(R.id.spn_janela_us);
        mSpnJanelUS.setTag("1"); // Workaround para prevenir disparo indevido
        // Same pattern, on getTempoJanelaDisparoUS and setTempoJanelaDisparoUS; UpdateConfigData
        // also enables or disables this spinner with mOpcAvancadas.
        mSpnJanelUS.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnJanelUS.getTag() == "1") {
                    mSpnJanelUS.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                if (position != mActivity.mApplication.mAlarmConfigData.getTempoJanelaDisparoUS()) {
                    if ((position >= 0) && (position < mSpnJanelUS.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setTempoJanelaDisparoUS((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setTempoJanelaDisparoUS((byte)0);
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            
            
        });

        mSpnTempoPulsoUS = (Spinner) rootView.findViewById(R.id.spn_tempo_pulso_us);
        mSpnTempoPulsoUS.setTag("1"); // Workaround para prevenir disparo indevido
        // Same pattern, on getTempoMinPulsoUS and setTempoMinPulsoUS, with the same enablement
        // rule.
        mSpnTempoPulsoUS.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnTempoPulsoUS.getTag() == "1") {
                    mSpnTempoPulsoUS.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                if (position != mActivity.mApplication.mAlarmConfigData.getTempoMinPulsoUS()) {
                    if ((position >= 0) && (position < mSpnTempoPulsoUS.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setTempoMinPulsoUS((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setTempoMinPulsoUS((byte)0);
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            
            
        });

        mSpnNumPulsosUS = (Spinner) rootView.findViewById(R.id.spn_num_pulsos_us);
        mSpnNumPulsosUS.setTag("1"); // Workaround para prevenir disparo indevido
        // Same pattern, on getNumPulsosDisparoUS and setNumPulsosDisparoUS, with the same
        // enablement rule.
        mSpnNumPulsosUS.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                    int position, long id) {
                if (mSpnNumPulsosUS.getTag() == "1") {
                    mSpnNumPulsosUS.setTag("0"); // Workaround para prevenir disparo indevido
                    return;
                }
                if (position != mActivity.mApplication.mAlarmConfigData.getNumPulsosDisparoUS()) {
                    if ((position >= 0) && (position < mSpnNumPulsosUS.getAdapter()
                                .getCount()))
                        mActivity.mApplication.mAlarmConfigData.setNumPulsosDisparoUS((byte)(position));
                    else
                        mActivity.mApplication.mAlarmConfigData.setNumPulsosDisparoUS((byte)0);
                    mActivity.mApplication.GravaFuncao();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            
            
        });
        // All fields used by UpdateConfigData are assigned by this point, so it may be called only
        // after onCreateView has returned.
        return rootView;
	};

    /**
     * Both onAttach overrides store the host cast to AlarmSettingsActivity, so mActivity is set
     * whichever one the platform calls. A host of any other type throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (AlarmSettingsActivity) context;
    }

    /**
     * Older platform versions call only this Activity overload, which is why it is kept despite
     * the deprecation.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mActivity = (AlarmSettingsActivity) context;
    }

    /**
     * After this point mActivity is null, and any listener callback or UpdateConfigData call would
     * dereference it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }
    
    /**
     * Only delegates to the superclass; nothing is saved on pause.
     */
    @Override
	public void onPause(){
        super.onPause();
	}
    
    /**
     * Only delegates to the superclass; controls are not refreshed on resume.
     */
    @Override
    public void onResume(){
        super.onResume();
	}
    
    /**
     * resultCode and data are ignored; the outcome is read from mStateLearnKeyless, where a value
     * above 0 counts as aborted. On abort the mode goes back to 0 and is saved. Otherwise the mode
     * set before launch stays as it was, and it is not saved here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 22 ) { 
            if (mActivity.mApplication.mStateLearnKeyless > 0) { // Abortou
                mActivity.mApplication.mAlarmConfigData.setKeyless((byte)0);
                mActivity.mApplication.GravaFuncao();
            }
            // Resyncs the keyless spinner with the stored mode after either outcome, so an aborted
            // learn shows position 0 again.
            UpdateConfigData();
        }
    } 

    /**
     * Copies stored config values into every control. Call it only after onCreateView and while
     * attached, because it reads the view fields and mActivity without null checks.
     */
    public void UpdateConfigData() {
        if(mActivity.mPopulated) mLayoutAll.setVisibility(View.VISIBLE);
        else mLayoutAll.setVisibility(View.GONE);

        int lValue = mActivity.mApplication.mAlarmConfigData.getKeyless();
        // Stored values equal to or above the item count leave the selection unchanged. Example: 3
        // items and stored 5 means no setSelection. Any selection callback that follows sees the
        // stored value and writes nothing.
        if (lValue < mSpnModoKeyless.getAdapter().getCount()) mSpnModoKeyless.setSelection(lValue);
        mSpnModoKeyless.setTag("0"); // Workaround para prevenir disparo indevido
        // Only a stored value of exactly 1 shows as checked here.
        mSwRearmeAutomatico.setChecked(mActivity.mApplication.mAlarmConfigData.getRearmeAuto()==1);
        mSwRearmeAutomatico.setTag("0"); // Workaround para prevenir disparo indevido
        mSwIlumCortesia.setChecked(mActivity.mApplication.mAlarmConfigData.getIlumCortesia()==1);
        mSwIlumCortesia.setTag("0"); // Workaround para prevenir disparo indevido
        mSwAutoTrava.setChecked(mActivity.mApplication.mAlarmConfigData.getAutoTrava()==1);
        mSwAutoTrava.setTag("0"); // Workaround para prevenir disparo indevido
        mSwAutoDestrava.setChecked(mActivity.mApplication.mAlarmConfigData.getAutoDestrava()==1);
        mSwAutoDestrava.setTag("0"); // Workaround para prevenir disparo indevido
        mSwAlertaFarol.setChecked(mActivity.mApplication.mAlarmConfigData.getAlertaFarol()==1);
        mSwAlertaFarol.setTag("0"); // Workaround para prevenir disparo indevido
        
        // This spinner's tag is not reset here, so its first-callback skip stays in place until
        // its own handler consumes it.
        lValue = mActivity.mApplication.mAlarmConfigData.getTempoLevant();
        if (lValue < mSpnTempoLevant.getAdapter().getCount()) mSpnTempoLevant.setSelection(lValue);

        lValue = mActivity.mApplication.mAlarmConfigData.getSireneLD();
        if (lValue < mSpnTomSirLD.getAdapter().getCount()) mSpnTomSirLD.setSelection(lValue); 
        mSpnTomSirLD.setTag("0"); // Workaround para prevenir disparo indevido

        lValue = mActivity.mApplication.mAlarmConfigData.getSireneDisparo();
        if (lValue < mSpnTomSirDisp.getAdapter().getCount()) mSpnTomSirDisp.setSelection(lValue); 
        mSwAAPresence.setChecked(mActivity.mApplication.mAlarmConfigData.getAAPresence()==1);
        mSwAAPresence.setTag("0"); // Workaround para prevenir disparo indevido
        mSwAAPorta.setChecked(mActivity.mApplication.mAlarmConfigData.getAAPorta()==1);
        mSwAAPorta.setTag("0"); // Workaround para prevenir disparo indevido

        lValue = mActivity.mApplication.mAlarmConfigData.getImobFechamentoPorta();
        if (lValue < mSpnPortaAberFech.getAdapter().getCount()) mSpnPortaAberFech.setSelection(lValue);

        lValue = mActivity.mApplication.mAlarmConfigData.getLedAlertaImob();
        if (lValue < mSpnLedImob.getAdapter().getCount()) mSpnLedImob.setSelection(lValue);

        lValue = mActivity.mApplication.mAlarmConfigData.getTempoEsperaImob();
        if (lValue < mSpnTempoEsperaImob.getAdapter().getCount()) mSpnTempoEsperaImob.setSelection(lValue);

        // If this changes the switch, its listener sets mOpcAvancadas to the same value and calls
        // this method again. The nested call finds the switch already matching, so it does not
        // recurse further.
        mSwOpcAvancadas.setChecked(mActivity.mOpcAvancadas);
        
        lValue = mActivity.mApplication.mAlarmConfigData.getTempoJanelaDisparoUS();
        if (lValue < mSpnJanelUS.getAdapter().getCount()) mSpnJanelUS.setSelection(lValue); 
        // The US timing spinners stay selectable only while advanced options are on; their stored
        // values are still shown either way.
        mSpnJanelUS.setEnabled(mActivity.mOpcAvancadas);

        lValue = mActivity.mApplication.mAlarmConfigData.getTempoMinPulsoUS();
        if (lValue < mSpnTempoPulsoUS.getAdapter().getCount()) mSpnTempoPulsoUS.setSelection(lValue); 
        mSpnTempoPulsoUS.setEnabled(mActivity.mOpcAvancadas);

        lValue = mActivity.mApplication.mAlarmConfigData.getNumPulsosDisparoUS();
        if (lValue < mSpnNumPulsosUS.getAdapter().getCount()) mSpnNumPulsosUS.setSelection(lValue); 
        mSpnNumPulsosUS.setEnabled(mActivity.mOpcAvancadas);
    }

}
