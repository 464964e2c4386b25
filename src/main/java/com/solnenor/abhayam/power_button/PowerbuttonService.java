/*
 * Runs in the background to register a PowerReceiver for screen on/off broadcasts and a call-state
 * listener, for as long as the service lives. The listener keeps the static phoneState at 1 while
 * ringing or off-hook and at 0 when idle, and PowerReceiver checks it before counting presses.
 * Each start re-reads the stored status into sts. onDestroy unregisters both and sets status to
 * false.
 */
package com.solnenor.abhayam.power_button;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solnenor.abhayam.database.DatabaseAdapter;

public class PowerbuttonService extends Service
{	
	public static Boolean status = false;
	BroadcastReceiver mReceiver;
	DatabaseAdapter mydbhandler;
	TelephonyManager mTM;
	PhoneStateListener callListener;
	Context context;
	String sts;
	/**
	 * 0 when idle, 1 while ringing or off-hook.
	 */
	public static int phoneState = 0;

	/******** Service Phone State ********/
	private class EndCallListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) 
		{
			if(TelephonyManager.CALL_STATE_RINGING == state) 
			{
				Log.i("PHONE", "RINGING, number: " + incomingNumber);
				phoneState = 1;
				System.out.println("phoneState="+phoneState);
			}

			if(TelephonyManager.CALL_STATE_OFFHOOK == state)
			{
				Log.i("PHONE", "OFFHOOK");
				phoneState = 1;
				Log.i("PHONE", "RINGING, number: " + phoneState);
				System.out.println("phoneState="+phoneState);
			}

			if(state == TelephonyManager.CALL_STATE_IDLE)
			{
				Log.i("PHONE", "IDLE");
				phoneState = 0;
				System.out.println("phoneState="+phoneState);
			}
		}
	}

	public void onCreate()
	{
		super.onCreate();		 
		// Screen on/off broadcasts reach only receivers registered at runtime, so the receiver is
		// registered here rather than declared statically.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);		
		mReceiver = new PowerReceiver();
		registerReceiver(mReceiver, filter);
		System.out.println("Registerd");
		this.context=this;

		mTM = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mydbhandler= new DatabaseAdapter(getApplicationContext());		
		callListener = new EndCallListener();

		// The listener lives as long as the service; onDestroy removes it.
		mTM.listen(callListener,PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void onDestroy() 
	{		 
		unregisterReceiver(mReceiver);		
		mTM.listen(callListener,PhoneStateListener.LISTEN_NONE);
		Log.i("onDestroy Reciever", "Called");
		status = false;
		super.onDestroy();		
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		System.out.println("PService....");
		mydbhandler.open(2);
		Cursor cursor = mydbhandler.statusData();
		cursor.moveToFirst();
		// An empty status table gives "".
		if (cursor.getCount() > 0) 
		{
			sts = cursor.getString(0);
		} 
		else 
		{
			sts = "";
		}
		cursor.close();
		mydbhandler.close();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service runs only when started.
		return null;
	}
}
