/*
 * Shows eight remote-control slots and the connection status of a Bluetooth LE device, using data
 * held by the application object. onCreate binds the views, wires each slot's delete button and
 * builds a runnable that polls with LeRemoteCtrl(0) every second. Polling and the broadcast
 * receiver run only between onResume and onPause, and onPause also sends LeRemoteCtrl(3). An
 * ACTION_UPDATE_UI broadcast refreshes the toolbar status. An ACTION_UPDATE_REMOTE_CTRL broadcast
 * sets mPopulated and redraws the slot list from mRemoteCtrlData. The refresh menu item clears
 * mPopulated, which hides the list until the next such broadcast arrives.
 */
package com.sollatia.eclipsecontrole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProgramRemoteCtrlActivity extends AppCompatActivity
{
	protected EclipseControleApplication mApplication;
	TextView mTitleText, mStatusText;
	LinearLayout mLayoutRemoteCtrlList;
	RelativeLayout mLayoutRemoteCtrl1, mLayoutRemoteCtrl2, mLayoutRemoteCtrl3, mLayoutRemoteCtrl4;
	RelativeLayout mLayoutRemoteCtrl5, mLayoutRemoteCtrl6, mLayoutRemoteCtrl7, mLayoutRemoteCtrl8;
	LinearLayout mLayoutDeleteRemoteCtrl1, mLayoutDeleteRemoteCtrl2, mLayoutDeleteRemoteCtrl3, mLayoutDeleteRemoteCtrl4;
	LinearLayout mLayoutDeleteRemoteCtrl5, mLayoutDeleteRemoteCtrl6, mLayoutDeleteRemoteCtrl7, mLayoutDeleteRemoteCtrl8;
	TextView mTextViewRemoteCtrl1, mTextViewRemoteCtrl2, mTextViewRemoteCtrl3, mTextViewRemoteCtrl4;
	TextView mTextViewRemoteCtrl5, mTextViewRemoteCtrl6, mTextViewRemoteCtrl7, mTextViewRemoteCtrl8;
	/**
	 * Passed to Color.parseColor each time a slot is drawn as active, so it must stay in a format
	 * that method accepts, such as "#rrggbb".
	 */
	String mActiveRemoteCtrlLayoutBackgroundColor = "#59fa8e";
	Handler mTimerHandler;
	Runnable mTmerRunnable;
	/**
	 * Stays false until the first ACTION_UPDATE_REMOTE_CTRL broadcast, and while it is false
	 * UpdateRemoteCtrl hides the whole slot list.
	 */
	boolean mPopulated = false;
	/**
	 * Static, so all instances share one filter, and each onCreate replaces it with a new one
	 * holding the same two actions.
	 */
	private static IntentFilter mBleIntentFilter;
	/**
	 * Registered without a handler, so onReceive runs on the main thread, which lets
	 * UpdateRemoteCtrl change views directly.
	 */
	private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if(EclipseControleApplication.ACTION_UPDATE_UI.equals(action))
			{
				UpdateUserInterface();
			}
			
			if(BluetoothLeService.ACTION_UPDATE_REMOTE_CTRL.equals(action))
            {
	            // Set before the redraw so that UpdateRemoteCtrl shows the list instead of taking
	            // its hide branch.
	            mPopulated = true;
	            UpdateRemoteCtrl();
            }
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_remote_ctrl);
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowTitleEnabled(false);
	    
	    mApplication = (EclipseControleApplication) getApplication();
    
	    mTitleText = (TextView) findViewById(R.id.textToolbarTitle);
	    mStatusText = (TextView) findViewById(R.id.textToolbarStatus);
	    
	    mLayoutRemoteCtrlList = (LinearLayout) findViewById(R.id.layoutRemoteCtrlList);
	    mLayoutRemoteCtrl1 = (RelativeLayout) findViewById(R.id.layoutRemoteCtrl1);
	    mLayoutRemoteCtrl2 = (RelativeLayout) findViewById(R.id.layoutRemoteCtrl2);
	    mLayoutRemoteCtrl3 = (RelativeLayout) findViewById(R.id.layoutRemoteCtrl3);
	    mLayoutRemoteCtrl4 = (RelativeLayout) findViewById(R.id.layoutRemoteCtrl4);
	    mLayoutRemoteCtrl5 = (RelativeLayout) findViewById(R.id.layoutRemoteCtrl5);
	    mLayoutRemoteCtrl6 = (RelativeLayout) findViewById(R.id.layoutRemoteCtrl6);
	    mLayoutRemoteCtrl7 = (RelativeLayout) findViewById(R.id.layoutRemoteCtrl7);
	    mLayoutRemoteCtrl8 = (RelativeLayout) findViewById(R.id.layoutRemoteCtrl8);
	    
	    mTextViewRemoteCtrl1 = (TextView) findViewById(R.id.textNameConv1);
	    mTextViewRemoteCtrl2 = (TextView) findViewById(R.id.textNameConv2);
	    mTextViewRemoteCtrl3 = (TextView) findViewById(R.id.textNameConv3);
	    mTextViewRemoteCtrl4 = (TextView) findViewById(R.id.textNameConv4);
	    mTextViewRemoteCtrl5 = (TextView) findViewById(R.id.textNameConv5);
	    mTextViewRemoteCtrl6 = (TextView) findViewById(R.id.textNameConv6);
	    mTextViewRemoteCtrl7 = (TextView) findViewById(R.id.textNameConv7);
	    mTextViewRemoteCtrl8 = (TextView) findViewById(R.id.textNameConv8);
	    
	    // The first four delete buttons pass 0 to 3 to ApagaCtrlConv, and buttons five to eight
	    // pass 0 to 3 to ApagaCtrlPres, while the display reads indexes 0 to 7. For example, slot
	    // 6 is drawn from index 5 but deleted with ApagaCtrlPres(1).
	    mLayoutDeleteRemoteCtrl1 = (LinearLayout) findViewById(R.id.image_group1);
	    mLayoutDeleteRemoteCtrl1.setOnClickListener( new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    mApplication.ApagaCtrlConv((byte) 0);
		    }
	    });
	    mLayoutDeleteRemoteCtrl2 = (LinearLayout) findViewById(R.id.image_group2);
	    mLayoutDeleteRemoteCtrl2.setOnClickListener( new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			   mApplication.ApagaCtrlConv((byte) 1);
		    }
	    });
	    mLayoutDeleteRemoteCtrl3 = (LinearLayout) findViewById(R.id.image_group3);
	    mLayoutDeleteRemoteCtrl3.setOnClickListener( new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    mApplication.ApagaCtrlConv((byte) 2);
		    }
	    });
	    mLayoutDeleteRemoteCtrl4 = (LinearLayout) findViewById(R.id.image_group4);
	    mLayoutDeleteRemoteCtrl4.setOnClickListener( new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    mApplication.ApagaCtrlConv((byte) 3);
		    }
	    });
	    mLayoutDeleteRemoteCtrl5 = (LinearLayout) findViewById(R.id.image_group5);
	    mLayoutDeleteRemoteCtrl5.setOnClickListener( new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    mApplication.ApagaCtrlPres((byte) 0);
		    }
	    });
	    mLayoutDeleteRemoteCtrl6 = (LinearLayout) findViewById(R.id.image_group6);
	    mLayoutDeleteRemoteCtrl6.setOnClickListener( new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    mApplication.ApagaCtrlPres((byte) 1);
		    }
	    });
	    mLayoutDeleteRemoteCtrl7 = (LinearLayout) findViewById(R.id.image_group7);
	    mLayoutDeleteRemoteCtrl7.setOnClickListener( new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    mApplication.ApagaCtrlPres((byte) 2);
		    }
	    });
	    mLayoutDeleteRemoteCtrl8 = (LinearLayout) findViewById(R.id.image_group8);
	    mLayoutDeleteRemoteCtrl8.setOnClickListener( new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    mApplication.ApagaCtrlPres((byte) 3);
		    }
	    });
	    
	    // Must be built here because onResume, which always runs after onCreate, registers the
	    // receiver with this filter.
	    mBleIntentFilter = new IntentFilter();
	    mBleIntentFilter.addAction(EclipseControleApplication.ACTION_UPDATE_UI);
	    mBleIntentFilter.addAction(BluetoothLeService.ACTION_UPDATE_REMOTE_CTRL);
	    
	    // Together with the call in onResume and the first run of the posted runnable, this sends
	    // several requests in a row when the screen starts.
	    mApplication.LeRemoteCtrl((byte) 0);
	    mTimerHandler = new Handler();
	    // The Handler is created on the main thread, so the runnable runs there. It schedules
	    // itself again every 1000 ms until onPause removes it.
	    mTmerRunnable = new Runnable()
	    {
		    @Override
		    public void run()
		    {
			    mApplication.LeRemoteCtrl((byte) 0);
			    mTimerHandler.postDelayed(this, 1000);
		    }
	    };
	    // Fills in the status text at once instead of waiting for the first broadcast.
	    UpdateUserInterface();
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// post with no delay starts the loop right away. The first run sends a request and
		// schedules the next one a second later.
		mTimerHandler.post(mTmerRunnable);
		registerReceiver(mBluetoothLeReceiver, mBleIntentFilter);
		mApplication.LeRemoteCtrl((byte) 0);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Sent while the activity is still set up, before the polling loop and the receiver are
		// stopped.
		mApplication.LeRemoteCtrl((byte) 3);
		mTimerHandler.removeCallbacks(mTmerRunnable);
		// Pairs with the registration in onResume. Unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay matched.
		unregisterReceiver(mBluetoothLeReceiver);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_remote_ctrl, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		switch(id)
		{
			// Clearing the flag and redrawing hides the list. It reappears only when the reply to
			// the request below arrives as a broadcast.
			case R.id.action_update:
				mPopulated = false;
				UpdateRemoteCtrl();
				mApplication.LeRemoteCtrl((byte) 0);
				break;
		}
		
		// Items not handled above, including the up button, fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	public void UpdateUserInterface()
	{
		// Work is posted with runOnUiThread, so this public method can be called from any thread.
		// When it is called on the main thread, the work runs at once.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mTitleText.setText("Controles");
				if(mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED)
				{
					// The percentage is the RSSI plus 100. For example, an RSSI of -60 is shown as
					// 60 + ... no: -60 + 100, which gives 40%.
					mStatusText.setText(mApplication.GetConnectableName() + " (" + (mApplication.GetConnectedRssi() + 100) + "%)");
				}
				else
				{
					// The status follows a fixed priority: connected, then connecting, then
					// scanning, and otherwise disabled.
					if(mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING)
					{
						mStatusText.setText("Conectando...");
					}
					else
					{
						if(mApplication.GetScanningStatus() == true)
						{
							mStatusText.setText("Buscando");
						}
						else
						{
							mStatusText.setText("Desabilitado");
						}
					}
				}
			}
		});
	}
	
	/**
	 * Changes views directly without runOnUiThread, so it must be called on the main thread. Both
	 * callers, the receiver and the menu handler, already run there.
	 */
	public void UpdateRemoteCtrl()
	{
		if(mPopulated)
		{
			mLayoutRemoteCtrlList.setVisibility(View.VISIBLE);
			// Slot n shows the state at index n-1, from 0 to 7. The slot reads "Cadstrado" when
			// the state is true and "Vazio" when it is false.
			if(mApplication.mRemoteCtrlData.getRemoteCtrlState(0))
			{
				mTextViewRemoteCtrl1.setText("Cadstrado");
			}
			else
			{
				mTextViewRemoteCtrl1.setText("Vazio");
			}
			if(mApplication.mRemoteCtrlData.getRemoteCtrlState(1))
			{
				mTextViewRemoteCtrl2.setText("Cadstrado");
			}
			else
			{
				mTextViewRemoteCtrl2.setText("Vazio");
			}
			if(mApplication.mRemoteCtrlData.getRemoteCtrlState(2))
			{
				mTextViewRemoteCtrl3.setText("Cadstrado");
			}
			else
			{
				mTextViewRemoteCtrl3.setText("Vazio");
			}
			if(mApplication.mRemoteCtrlData.getRemoteCtrlState(3))
			{
				mTextViewRemoteCtrl4.setText("Cadstrado");
			}
			else
			{
				mTextViewRemoteCtrl4.setText("Vazio");
			}
			if(mApplication.mRemoteCtrlData.getRemoteCtrlState(4))
			{
				mTextViewRemoteCtrl5.setText("Cadstrado");
			}
			else
			{
				mTextViewRemoteCtrl5.setText("Vazio");
			}
			if(mApplication.mRemoteCtrlData.getRemoteCtrlState(5))
			{
				mTextViewRemoteCtrl6.setText("Cadstrado");
			}
			else
			{
				mTextViewRemoteCtrl6.setText("Vazio");
			}
			if(mApplication.mRemoteCtrlData.getRemoteCtrlState(6))
			{
				mTextViewRemoteCtrl7.setText("Cadstrado");
			}
			else
			{
				mTextViewRemoteCtrl7.setText("Vazio");
			}
			if(mApplication.mRemoteCtrlData.getRemoteCtrlState(7))
			{
				mTextViewRemoteCtrl8.setText("Cadstrado");
			}
			else
			{
				mTextViewRemoteCtrl8.setText("Vazio");
			}
			
			// An active slot gets the green background. Any other slot gets 0x00FFFFFF, whose
			// alpha byte is zero, so it is fully transparent.
			if(mApplication.mRemoteCtrlData.getActiveRemoteCtrl(0))
			{
				mLayoutRemoteCtrl1.setBackgroundColor(Color.parseColor(mActiveRemoteCtrlLayoutBackgroundColor));
			}
			else
			{
				mLayoutRemoteCtrl1.setBackgroundColor(0x00FFFFFF);
			}
			if(mApplication.mRemoteCtrlData.getActiveRemoteCtrl(1))
			{
				mLayoutRemoteCtrl2.setBackgroundColor(Color.parseColor(mActiveRemoteCtrlLayoutBackgroundColor));
			}
			else
			{
				mLayoutRemoteCtrl2.setBackgroundColor(0x00FFFFFF);
			}
			if(mApplication.mRemoteCtrlData.getActiveRemoteCtrl(2))
			{
				mLayoutRemoteCtrl3.setBackgroundColor(Color.parseColor(mActiveRemoteCtrlLayoutBackgroundColor));
			}
			else
			{
				mLayoutRemoteCtrl3.setBackgroundColor(0x00FFFFFF);
			}
			if(mApplication.mRemoteCtrlData.getActiveRemoteCtrl(3))
			{
				mLayoutRemoteCtrl4.setBackgroundColor(Color.parseColor(mActiveRemoteCtrlLayoutBackgroundColor));
			}
			else
			{
				mLayoutRemoteCtrl4.setBackgroundColor(0x00FFFFFF);
			}
			if(mApplication.mRemoteCtrlData.getActiveRemoteCtrl(4))
			{
				mLayoutRemoteCtrl5.setBackgroundColor(Color.parseColor(mActiveRemoteCtrlLayoutBackgroundColor));
			}
			else
			{
				mLayoutRemoteCtrl5.setBackgroundColor(0x00FFFFFF);
			}
			if(mApplication.mRemoteCtrlData.getActiveRemoteCtrl(5))
			{
				mLayoutRemoteCtrl6.setBackgroundColor(Color.parseColor(mActiveRemoteCtrlLayoutBackgroundColor));
			}
			else
			{
				mLayoutRemoteCtrl6.setBackgroundColor(0x00FFFFFF);
			}
			if(mApplication.mRemoteCtrlData.getActiveRemoteCtrl(6))
			{
				mLayoutRemoteCtrl7.setBackgroundColor(Color.parseColor(mActiveRemoteCtrlLayoutBackgroundColor));
			}
			else
			{
				mLayoutRemoteCtrl7.setBackgroundColor(0x00FFFFFF);
			}
			if(mApplication.mRemoteCtrlData.getActiveRemoteCtrl(7))
			{
				mLayoutRemoteCtrl8.setBackgroundColor(Color.parseColor(mActiveRemoteCtrlLayoutBackgroundColor));
			}
			else
			{
				mLayoutRemoteCtrl8.setBackgroundColor(0x00FFFFFF);
			}
		}
		else
		{
			// GONE also removes the list from the layout, so it takes no space until a broadcast
			// sets mPopulated again.
			mLayoutRemoteCtrlList.setVisibility(View.GONE);
		}
	}

}
