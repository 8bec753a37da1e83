/*
 * Shows the vehicle alarm status and six command cards, and turns card taps into alarm commands on
 * the EclipseControleApplication object. onAttach stores the host MainActivity and the application
 * before any view exists. onCreateView binds every view and attaches click handlers that read
 * mStateAlarm at tap time to choose a command. UpdateControlFragment repaints the screen from
 * application state: disconnected and connecting hide all icons and cards, while a connected state
 * shades the engine, ignition, door and beam icons and sets card labels and images by alarm state.
 * It runs in onStart and does nothing while the fragment has no view.
 */
package com.sollatia.eclipsecontrole;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds no alarm state of its own; each redraw and each tap reads fields of mApplication, so the
 * screen is only as current as the last UpdateControlFragment call.
 */
public class ControlFragment extends Fragment {

    //Application Reference
    protected EclipseControleApplication mApplication;

    // Activity Reference
    private MainActivity mActivity;

    // UI Variables
    TextView mStateAlarmText;

    // Status Icons
    ImageView mImgCarAlarm;
    /**
     * Each status icon is drawn at alpha 255 when its condition is on and dimmed to alpha 60 when
     * it is off.
     */
    ImageView mImgEngine;
    ImageView mImgIgnition;
    ImageView mImgDoor;
    ImageView mImgBeam;

    // Texts on the Cards
    TextView mCardText1;
    /**
     * Cards are addressed by number; a card's label, icon and click action all depend on the alarm
     * state, so the same card sends different commands in different states.
     */
    TextView mCardText2;
    TextView mCardText3;
    TextView mCardText4;
    TextView mCardText5;
    TextView mCardText6;

    // Images on the Cards
    ImageView mCardImg1;
    ImageView mCardImg2;
    ImageView mCardImg3;
    ImageView mCardImg4;
    ImageView mCardImg5;
    ImageView mCardImg6;

    // Cards Views
    View mCardView1;
    View mCardView2;
    View mCardView3;
    View mCardView4;
    View mCardView5;
    View mCardView6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_control, container, false);

        // Initialize UI Components
        mStateAlarmText = (TextView) rootView.findViewById(R.id.textStateAlarm);

        //Get Image Views
        mImgCarAlarm = (ImageView) rootView.findViewById(R.id.imageCarAlarm);
        mImgEngine = (ImageView) rootView.findViewById(R.id.imageEngine);
        mImgIgnition = (ImageView) rootView.findViewById(R.id.imageIgnition);
        mImgDoor = (ImageView) rootView.findViewById(R.id.imageDoor);
        mImgBeam = (ImageView) rootView.findViewById(R.id.imageBeam);

        //Get Texts on the Cards
        mCardText1 = (TextView) rootView.findViewById(R.id.textViewCard1);
        mCardText2 = (TextView) rootView.findViewById(R.id.textViewCard2);
        mCardText3 = (TextView) rootView.findViewById(R.id.textViewCard3);
        mCardText4 = (TextView) rootView.findViewById(R.id.textViewCard4);
        mCardText5 = (TextView) rootView.findViewById(R.id.textViewCard5);
        mCardText6 = (TextView) rootView.findViewById(R.id.textViewCard6);

        //Get Images on the Cards
        mCardImg1 = (ImageView) rootView.findViewById(R.id.imageViewCard1);
        mCardImg2 = (ImageView) rootView.findViewById(R.id.imageViewCard2);
        mCardImg3 = (ImageView) rootView.findViewById(R.id.imageViewCard3);
        mCardImg4 = (ImageView) rootView.findViewById(R.id.imageViewCard4);
        mCardImg5 = (ImageView) rootView.findViewById(R.id.imageViewCard5);
        mCardImg6 = (ImageView) rootView.findViewById(R.id.imageViewCard6);

        //Get Views of Cards
        // Alarm states 1 and 3 offer the disarm commands, state 2 the arm commands
        mCardView1 = rootView.findViewById(R.id.cardView1);
        // Card 1 sends DesligaAlarme with byte 11 in states 1 and 3, and LigaAlarme with byte 15
        // in state 2; in state 0 or any other value the tap does nothing.
        mCardView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mApplication.mStateAlarm == 1 || mApplication.mStateAlarm == 3)
                    mApplication.DesligaAlarme((byte) 11);
                else if (mApplication.mStateAlarm == 2 )
                    mApplication.LigaAlarme((byte) 15);
            }
        });

        mCardView2 = rootView.findViewById(R.id.cardView2);
        // Card 2 passes byte 14 to whichever call the state selects, so the arm and disarm paths
        // share that value.
        mCardView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mApplication.mStateAlarm == 1 || mApplication.mStateAlarm == 3)
                    mApplication.DesligaAlarme((byte) 14);
                else if (mApplication.mStateAlarm == 2 )
                    mApplication.LigaAlarme((byte) 14);
            }
        });

        mCardView3 = rootView.findViewById(R.id.cardView3);
        // Card 3 calls Localizador in states 1 and 3 and LigaAux1 in state 2, matching the
        // "Localizador" and "Baixar Vidros" labels set for those states.
        mCardView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mApplication.mStateAlarm == 1 || mApplication.mStateAlarm == 3)
                    mApplication.Localizador();
                else if (mApplication.mStateAlarm == 2 )
                    mApplication.LigaAux1();
            }
        });

        mCardView4 = rootView.findViewById(R.id.cardView4);
        // Card 4 calls Panico in states 1 and 3 and LigaAux2 in state 2.
        mCardView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mApplication.mStateAlarm == 1 || mApplication.mStateAlarm == 3)
                    mApplication.Panico();
                else if (mApplication.mStateAlarm == 2 )
                    mApplication.LigaAux2();
            }
        });

        mCardView5 = rootView.findViewById(R.id.cardView5);
        // In state 2 card 5 calls LigaAlarme with byte 11, the same byte card 1 sends to
        // DesligaAlarme in the other states.
        mCardView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mApplication.mStateAlarm == 1 || mApplication.mStateAlarm == 3)
                    mApplication.DesativaUS();
                else if (mApplication.mStateAlarm == 2 )
                    mApplication.LigaAlarme((byte) 11);
            }
        });

        mCardView6 = rootView.findViewById(R.id.cardView6);
        // Card 6 acts only in state 2, which is also the only state in which UpdateControlFragment
        // makes it visible.
        mCardView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mApplication.mStateAlarm == 2 )
                    mApplication.TravaDestrava();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        // The cast requires the host to be a MainActivity and throws ClassCastException otherwise.
        // The Activity overload below repeats the same two assignments, so whichever overload the
        // platform calls leaves both fields set before onCreateView's handlers and onStart use
        // them.
        super.onAttach(context);
        // Save reference to parent activity
        mActivity = (MainActivity) context;
        mApplication = (EclipseControleApplication) mActivity.getApplication();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Save reference to parent activity
        mActivity = (MainActivity) context;
        mApplication = (EclipseControleApplication) mActivity.getApplication();
    }

    @Override
    public void onDetach() {
        // Only the activity reference is cleared; mApplication keeps its value.
        super.onDetach();
        // Release reference to parent activity
        mActivity = null;
    }

    @Override
    public void onStart()
    {
        // Redrawing on every start makes the screen match application state as soon as it becomes
        // visible, without waiting for a later update call.
        super.onStart();
        // Update the Fragment UI state
        UpdateControlFragment();
    }

    ///////////////////////////////////////////////////////////////
    //                      UI  INTERFACE                        //
    ///////////////////////////////////////////////////////////////
    public void UpdateControlFragment()
    {
        // Only update when the view exists
        if (getView() != null) {

            // Create the current state text
            if(mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_DISCONNECTED)
            {
                // The icons and cards are set to INVISIBLE rather than GONE, so they keep their
                // layout space and the grid does not shift when they reappear.
                mStateAlarmText.setVisibility(View.VISIBLE);
                mStateAlarmText.setText("Desconectado");
                // Turn off the images
                mImgCarAlarm.setVisibility(View.INVISIBLE);
                mImgEngine.setVisibility(View.INVISIBLE);
                mImgIgnition.setVisibility(View.INVISIBLE);
                mImgDoor.setVisibility(View.INVISIBLE);
                mImgBeam.setVisibility(View.INVISIBLE);

                // Turn off the buttons
                mCardView1.setVisibility(View.INVISIBLE);
                mCardView2.setVisibility(View.INVISIBLE);
                mCardView3.setVisibility(View.INVISIBLE);
                mCardView4.setVisibility(View.INVISIBLE);
                mCardView5.setVisibility(View.INVISIBLE);
                mCardView6.setVisibility(View.INVISIBLE);
            }
            else if(mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING)
            {
                // The connecting branch hides the same views as the disconnected branch; only the
                // status text differs.
                mStateAlarmText.setVisibility(View.VISIBLE);
                mStateAlarmText.setText("Conectando");
                // Turn off the images
                mImgCarAlarm.setVisibility(View.INVISIBLE);
                mImgEngine.setVisibility(View.INVISIBLE);
                mImgIgnition.setVisibility(View.INVISIBLE);
                mImgDoor.setVisibility(View.INVISIBLE);
                mImgBeam.setVisibility(View.INVISIBLE);

                // Turn off the buttons
                mCardView1.setVisibility(View.INVISIBLE);
                mCardView2.setVisibility(View.INVISIBLE);
                mCardView3.setVisibility(View.INVISIBLE);
                mCardView4.setVisibility(View.INVISIBLE);
                mCardView5.setVisibility(View.INVISIBLE);
                mCardView6.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Modify status icons
                if(mActivity.mApplication.mStateImob > 2)
                {
                    // mStateImob sets the engine icon's look: above 2 is full red, above 1 up to 2
                    // is full orange, and anything else is dimmed black, e.g. 3 gives red, 2
                    // orange, 1 dimmed. This shading runs before the alarm switch, so it is still
                    // applied in state 0, where the icons are then hidden.
                    mImgEngine.setImageAlpha(255);
                    mImgEngine.setColorFilter(Color.parseColor("#F50800")); // red
                }
                else if(mActivity.mApplication.mStateImob > 1)
                {
                    mImgEngine.setImageAlpha(255);
                    mImgEngine.setColorFilter(Color.parseColor("#F5A800")); // orange
                }
                else
                {
                    mImgEngine.setImageAlpha(60);
                    mImgEngine.setColorFilter(Color.parseColor("#000000")); // black
                }
                // Ignition, door and beam are plain on/off icons: full alpha when the flag is true
                // and alpha 60 when it is false. Only alpha changes, never the color.
                if(mApplication.mStateIgn)
                    mImgIgnition.setImageAlpha(255);
                else
                    mImgIgnition.setImageAlpha(60);
                if(mApplication.mStateDoor)
                    mImgDoor.setImageAlpha(255);
                else
                    mImgDoor.setImageAlpha(60);
                if(mApplication.mStateBeam)
                    mImgBeam.setImageAlpha(255);
                else
                    mImgBeam.setImageAlpha(60);

                // Create the current state and command text
                switch(mActivity.mApplication.mStateAlarm)
                {
                    // A connected device in alarm state 0 hides the whole control area, as the
                    // disconnected branch does, and shows the alarm-off text instead.
                    case 0:
                        // Modify UI interface alarm responses
                        mStateAlarmText.setText("Alarme Desativado");
                        mStateAlarmText.setVisibility(View.VISIBLE);

                        // Turn off the images
                        mImgCarAlarm.setVisibility(View.INVISIBLE);
                        mImgEngine.setVisibility(View.INVISIBLE);
                        mImgIgnition.setVisibility(View.INVISIBLE);
                        mImgDoor.setVisibility(View.INVISIBLE);
                        mImgBeam.setVisibility(View.INVISIBLE);

                        // Turn off the buttons
                            mCardView1.setVisibility(View.INVISIBLE);
                            mCardView2.setVisibility(View.INVISIBLE);
                            mCardView3.setVisibility(View.INVISIBLE);
                            mCardView4.setVisibility(View.INVISIBLE);
                            mCardView5.setVisibility(View.INVISIBLE);
                            mCardView6.setVisibility(View.INVISIBLE);
                        break;

                    case 1:
                        // In states 1 to 3 the state text is hidden and the status is shown by the
                        // icons.
                        mStateAlarmText.setVisibility(View.INVISIBLE);

                        // Turn on the images
                        mImgCarAlarm.setVisibility(View.VISIBLE);
                        mImgEngine.setVisibility(View.VISIBLE);
                        mImgIgnition.setVisibility(View.VISIBLE);
                        mImgDoor.setVisibility(View.VISIBLE);
                        mImgBeam.setVisibility(View.VISIBLE);
                        // State 1 draws the alarm icon at full alpha and state 2 dims it to 60;
                        // both reset its color filter to black.
                        mImgCarAlarm.setImageAlpha(255);
                        mImgCarAlarm.setColorFilter(Color.parseColor("#000000")); // black

                        // Show the buttons, except the last one
                        mCardView1.setVisibility(View.VISIBLE);
                        mCardView2.setVisibility(View.VISIBLE);
                        mCardView3.setVisibility(View.VISIBLE);
                        mCardView4.setVisibility(View.VISIBLE);
                        mCardView5.setVisibility(View.VISIBLE);
                        // Card 6's text and image are not changed here, so they keep the state 2
                        // values while hidden.
                        mCardView6.setVisibility(View.INVISIBLE);

                        mCardText1.setText("Desligar Alarme");
                        mCardText2.setText("Desligar Alarme\nSilencioso");
                        mCardText3.setText("Localizador");
                        mCardText4.setText("Pânico");
                        mCardText5.setText("Desativar UltraSom");

                        mCardImg1.setImageResource(R.drawable.ic_lock_open_black_48dp);
                        mCardImg2.setImageResource(R.drawable.ic_volume_off_black_48dp);
                        mCardImg3.setImageResource(R.drawable.ic_room_black_48dp);
                        mCardImg4.setImageResource(R.drawable.ic_hearing_black_48dp);
                        mCardImg5.setImageResource(R.drawable.ic_portable_wifi_off_black_48dp);
                        break;

                    case 2:
                        mStateAlarmText.setVisibility(View.INVISIBLE);

                        // Turn on the images
                        mImgCarAlarm.setVisibility(View.VISIBLE);
                        mImgEngine.setVisibility(View.VISIBLE);
                        mImgIgnition.setVisibility(View.VISIBLE);
                        mImgDoor.setVisibility(View.VISIBLE);
                        mImgBeam.setVisibility(View.VISIBLE);
                        mImgCarAlarm.setImageAlpha(60);
                        mImgCarAlarm.setColorFilter(Color.parseColor("#000000")); // black

                        // Turn on the buttons
                        mCardView1.setVisibility(View.VISIBLE);
                        mCardView2.setVisibility(View.VISIBLE);
                        mCardView3.setVisibility(View.VISIBLE);
                        mCardView4.setVisibility(View.VISIBLE);
                        mCardView5.setVisibility(View.VISIBLE);
                        // State 2 is the only state that shows card 6.
                        mCardView6.setVisibility(View.VISIBLE);

                        mCardText1.setText("Ligar Alarme");
                        mCardText2.setText("Ligar Alarme\nSilencioso");
                        mCardText3.setText("Baixar Vidros");
                        mCardText4.setText("Abrir\nPorta-Malas");
                        mCardText5.setText("Ligar Alarme\nSem UltraSom");
                        mCardText6.setText("Travar/Destravar\nPortas");

                        mCardImg1.setImageResource(R.drawable.ic_lock_black_48dp);
                        mCardImg2.setImageResource(R.drawable.ic_volume_off_black_48dp);
                        mCardImg3.setImageResource(R.drawable.ic_window_down_black_48dp);
                        mCardImg4.setImageResource(R.drawable.ic_trunk_black_48dp);
                        mCardImg5.setImageResource(R.drawable.ic_pets_black_48dp);
                        mCardImg6.setImageResource(R.drawable.ic_lock_door_black_48dp);

                        // Every redraw in state 2 cancels the NOTIFICATION_DISPARO_ALARME
                        // notification; cancelling one that is not showing has no effect.
                        NotificationManager mNotificationManager =
                                (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Cancels (clears) Notifications
                        mNotificationManager.cancel(EclipseControleApplication.NOTIFICATION_DISPARO_ALARME);
                        break;

                    case 3:
                        // State 3 shows the same cards, labels and images as state 1, and the
                        // click handlers treat both states the same. The alarm icon's alpha and
                        // color are not set here, so they keep whatever the previous redraw left.
                        mStateAlarmText.setVisibility(View.INVISIBLE);

                        // Turn on the images
                        mImgCarAlarm.setVisibility(View.VISIBLE);
                        mImgEngine.setVisibility(View.VISIBLE);
                        mImgIgnition.setVisibility(View.VISIBLE);
                        mImgDoor.setVisibility(View.VISIBLE);
                        mImgBeam.setVisibility(View.VISIBLE);

                        // Show the buttons, except the last one
                        mCardView1.setVisibility(View.VISIBLE);
                        mCardView2.setVisibility(View.VISIBLE);
                        mCardView3.setVisibility(View.VISIBLE);
                        mCardView4.setVisibility(View.VISIBLE);
                        mCardView5.setVisibility(View.VISIBLE);
                        mCardView6.setVisibility(View.INVISIBLE);

                        mCardText1.setText("Desligar Alarme");
                        mCardText2.setText("Desligar Alarme\nSilencioso");
                        mCardText3.setText("Localizador");
                        mCardText4.setText("Pânico");
                        mCardText5.setText("Desativar UltraSom");

                        mCardImg1.setImageResource(R.drawable.ic_lock_open_black_48dp);
                        mCardImg2.setImageResource(R.drawable.ic_volume_off_black_48dp);
                        mCardImg3.setImageResource(R.drawable.ic_room_black_48dp);
                        mCardImg4.setImageResource(R.drawable.ic_hearing_black_48dp);
                        mCardImg5.setImageResource(R.drawable.ic_portable_wifi_off_black_48dp);
                        break;

                    // For any other alarm value only the icon shading above is applied;
                    // visibility, labels and card images keep their previous state.
                    default:
                        break;
                }
            }
        }
    }
}
