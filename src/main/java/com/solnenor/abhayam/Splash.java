/*
 * Shows a splash screen for three seconds and decides where to go next. At start it resets
 * TravelCount, registers with GCM when no registration id is stored, and loads the state list in
 * the background. After the delay, FirstHelpActivity opens when appOpenTime is empty. Otherwise
 * the registration and beneficiary-contact tables decide between TrackerNew and Login.
 */
package com.solnenor.abhayam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.solnenor.abhayam.complaint.FirstHelpActivity;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.functionality.ChangeFunctionality;
import com.solnenor.network_status.ConnectionDetector;
import com.solnenor.rest_webservice.WebService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Splash extends Activity {
	/** Duration of wait **/
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	ConnectionDetector connectionDetector;
	WebService webService ;
	Boolean isInternetPresent = false;
	Intent intent;
	SharedPreferences prefs;
	public static String[] STATEID , STATEDESC;
	private DatabaseAdapter myDatabaseAdapter;
	String appOpenTime="";
	Handler handler = new Handler();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChangeFunctionality.fullScreenWindow(this);
		setContentView(R.layout.splash_screen);
		
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}
		// The version is only printed.
		String version = pInfo.versionName;
		System.out.println(""+version);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		connectionDetector = new ConnectionDetector(getApplicationContext());
		webService = new WebService();
		
		SharedPreferences.Editor prefEditor = prefs.edit();
		// TravelCount is reset to 0 on every launch.
		prefEditor.putInt("TravelCount", 0);
		prefEditor.commit();
		
		// An empty appOpenTime sends the user to the first-run help screen.
		appOpenTime=prefs.getString("appOpenTime", "");

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String deviceId = GCMRegistrar.getRegistrationId(this);
		System.out.println("deviceIdSplash===" + deviceId);
		if (deviceId.equals("")) {
			// GCMRegistrar.register works asynchronously, so the id read right after it may still
			// be empty.
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
			final String NewdeviceId = GCMRegistrar.getRegistrationId(this);
			System.out.println("NewdeviceIdSplash===" + NewdeviceId);
		}

		myDatabaseAdapter = new DatabaseAdapter(this);
		// The state download runs alongside the three-second wait; neither waits for the other.
		new StateLoadAsynk().execute();
		handler.postDelayed(new Runnable(){
            @Override
            public void run() {
            	
            	myDatabaseAdapter.open(2);
        		Cursor crReg = myDatabaseAdapter.findRegID();
        		Cursor crBen = myDatabaseAdapter.checkBenContact();
            	
            	if (appOpenTime.equals("")) {
          			intent = new Intent(Splash.this, FirstHelpActivity.class);
          			intent.putExtra("from", "splash");
          			startActivity(intent);
          			finish();
          		} else {
          			// TrackerNew opens only when both tables have rows. Login opens when there is
          			// no registration, or a registration without any beneficiary contact.
          			if (crReg.getCount() > 0 && crBen.getCount() > 0) {
          				intent = new Intent(Splash.this, TrackerNew.class);
          				startActivity(intent);
          				finish();
          			} else if (crReg.getCount() > 0 && crBen.getCount() < 1) {
          				intent = new Intent(Splash.this, Login.class);
          				startActivity(intent);
          				finish();
          			} else if (crReg.getCount() < 1) {
          				intent = new Intent(Splash.this, Login.class);
          				startActivity(intent);
          				finish();
          			} 
          		}

          		// startActivity does not block, so the cursors and database are closed after
          		// navigation is requested.
          		crReg.close();
          		crBen.close();
          		myDatabaseAdapter.close();
            	
            }
        }, SPLASH_DISPLAY_LENGHT);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		// a splash left before its 3 s opens no next screen
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public class StateLoadAsynk extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			stateName();

			return null;
		}
	}
	
	/**
	 * Fills the static STATEID and STATEDESC arrays by index and stores each pair through
	 * stateData. Without a connection nothing changes.
	 */
	public void stateName() {
		isInternetPresent = connectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			String result = webService.get_State();
		
			System.out.println("Sate result="+result);

			try {
			// The reply is expected to look like
			// {"GetStatesResult":[{"STATEID":..,"STATEDESC":..}]}. Any parse error is caught and
			// leaves the arrays partly filled.
			JSONArray contacts = new JSONObject(result).getJSONArray("GetStatesResult");
				STATEDESC = new String[contacts.length()];
				STATEID = new String[contacts.length()];
				for (int i = 0; i < contacts.length(); i++) {

					JSONObject c = contacts.getJSONObject(i);
					if (contacts.length() != 0) {
						STATEDESC[i] = c.getString("STATEDESC");
						
						
						System.out.println("StateId="+c.getString("STATEID"));
						
						STATEID[i] = c.getString("STATEID");

						new DatabaseAdapter(getApplicationContext()).stateData(c.getString("STATEID"), c.getString("STATEDESC"));
					}				
				}
				
			} catch (Exception e) {
				System.out.println("Error!: " + e.getMessage());
			}
		}

	}
}
