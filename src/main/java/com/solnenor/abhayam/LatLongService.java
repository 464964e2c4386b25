/*
 * Background service that, each time it is started, schedules itself to be started again every 20
 * seconds. When NEWGPSTracker holds a non-zero position, it reverse-geocodes it and posts it
 * through WebService.updateNavPoint with the registration ID and stored transaction data. The
 * transaction ID and status are read from the database once in onCreate, and onDestroy cancels the
 * alarm.
 */
package com.solnenor.abhayam;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.IBinder;

import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.rest_webservice.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LatLongService extends Service{
	PendingIntent pintent;
	AlarmManager alarmmanager;
	 Calendar cal;
	 WebService myService;
	 DatabaseAdapter dbAdapter;
	 List<String> idSts;
	 String regID,transactID,transactSts;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		try {
	
			myService=new WebService();
		
			dbAdapter = new DatabaseAdapter(getApplicationContext());
			dbAdapter.open(1);
			idSts=new ArrayList<String>();
			idSts=dbAdapter.getStatus();
			 // getStatus is read with index 1 as the transaction ID and index 0 as the status; any
			 // failure is only printed, leaving the fields null.
			 transactID = idSts.get(1);
			 transactSts = idSts.get(0);
			dbAdapter.close();
			context=this;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Intent servIntent = new Intent(this, LatLongService.class);
		
		// re-run this service every 20 seconds
		pintent = PendingIntent.getService(this, 0, servIntent, 0);
		cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 20);
		alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 20000, pintent);
		
		System.out.println("Heating on server");
		
		if (NEWGPSTracker.lat!=0.0 &&NEWGPSTracker.lang!=0.0 ) {
			
			try {
				MyAsynk asynk=new MyAsynk();
				asynk.execute("");
				
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		 alarmmanager.cancel(pintent);
	}	
	Context context;
	
	public class MyAsynk extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			
			String curAddr=currentLoc();
			// currentLoc runs first because it also sets curCity, which is passed as the first
			// argument.
			myService.updateNavPoint(curCity,"DEST",NEWGPSTracker.lat.toString(),NEWGPSTracker.lang.toString(),"1",curAddr,"Direct",registID(),transactID,transactSts);
			
			return null;
		}
		
	}
	public String registID(){
		dbAdapter.open(1);
		Cursor cursor=dbAdapter.findRegID();
		cursor.moveToFirst();	
		regID=cursor.getString(0);
		System.out.println(regID);
		cursor.close();
		dbAdapter.close();
		
		return regID;
		
	}
	String curCity="";
	public String currentLoc()
	{
		
		 Double lat=NEWGPSTracker.lat;
		  Double lang=NEWGPSTracker.lang;
		 String cuurentAddress="";
		  
		  // Asks for at most one address in English; curCity keeps its previous value when no
		  // address is found or the lookup throws.
		  Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
			try {
				List<Address> addresses = geocoder.getFromLocation(lat, lang, 1);
				if (addresses != null && addresses.size() > 0) 
				{
					Address returnedAddress = addresses.get(0);
					curCity=returnedAddress.getLocality();
					StringBuilder strReturnedAddress = new StringBuilder();
					 // Address lines are joined with no separator, so "12 Main St" and
					 // "Springfield" give "12 Main StSpringfield".
					 for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) 
					 {
						strReturnedAddress.append(returnedAddress.getAddressLine(i));
						cuurentAddress = strReturnedAddress.toString();
					}
					return cuurentAddress;
					
				}
			
				else
				{
					cuurentAddress="";
				}
			} catch (IOException e) {
				e.printStackTrace();
				cuurentAddress="";
			}
			return cuurentAddress;
	}
}
