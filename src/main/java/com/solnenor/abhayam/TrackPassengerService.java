/*
 * Sends the passenger's position to the server on a repeating alarm. Each start sets an alarm that
 * restarts the service 10 seconds later and every 20 seconds after that. When NEWGPSTracker holds
 * non-zero coordinates, each start also sends them through MyAsynk, keyed by the TravelTransid
 * preference. onDestroy cancels the alarm, which ends the cycle.
 */
package com.solnenor.abhayam;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.solnenor.rest_webservice.WebService;

import java.util.Calendar;

public class TrackPassengerService extends Service{

	AlarmManager alarmmanager;
	Context context;
	WebService myService;
	Calendar cal;
	PendingIntent pintent;
	SharedPreferences prefs; 
	 @Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }
	 @Override
	  public void onCreate() {
	   super.onCreate();
	    try 
	    {
	    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			myService = new WebService();	    			    	
	    	context=this;		
		} 
	    catch (Exception e) 
	    {
		 e.printStackTrace();
		}
	 }
	 @Override
	  public void onStart(Intent intent, int startId) {
	      super.onStart(intent, startId);
	      Intent servIntent = new Intent(this,TrackPassengerService.class);
	      // The same intent and request code 0 give a matching PendingIntent each time, so
	      // setRepeating replaces the earlier alarm instead of adding another.
	      pintent =PendingIntent.getService(this, 0, servIntent, 0);
	      cal=Calendar.getInstance();
	      cal.add(Calendar.SECOND, 10);
	      alarmmanager = (AlarmManager)(this.getSystemService( Context.ALARM_SERVICE ));
	      alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (20 * 1000), pintent);
	      // Both coordinates must be non-zero; (0.0, 0.0) is treated as having no fix yet.
	      if (NEWGPSTracker.lat != 0.0 && NEWGPSTracker.lang != 0.0) {
				try {
					MyAsynk asynk = new MyAsynk();
					asynk.execute("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

	 }
	 @Override
	    public void onDestroy() {
	  alarmmanager.cancel(pintent);
	    }
	 public class MyAsynk extends AsyncTask<String, String, String>
		{
			
			@Override
			protected String doInBackground(String... params) 
			{
				// An unset TravelTransid is sent as an empty string.
				myService.trackPassenger(prefs.getString("TravelTransid", ""), NEWGPSTracker.lat.toString(), NEWGPSTracker.lang.toString());
				return null;
			}
			
			}
}
