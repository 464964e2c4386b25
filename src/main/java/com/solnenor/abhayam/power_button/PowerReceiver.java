/*
 * Counts screen on/off broadcasts to detect rapid power-button presses and raises an SOS. The
 * first event opens a 5-second window that resets the static count; the fourth event in that
 * window, while no call is in progress, triggers the alert. Without internet it places a phone
 * call; with internet it checks the stored status, reverse-geocodes the GPS position and posts an
 * SOS through WebService. On success it stores the returned message as the new SOS status, opens
 * TrackerNew and vibrates. count and the SOS result fields are static, so every instance shares
 * them.
 */
package com.solnenor.abhayam.power_button;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.solnenor.abhayam.NEWGPSTracker;
import com.solnenor.abhayam.TrackerNew;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.network_status.ConnectionDetector;
import com.solnenor.rest_webservice.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PowerReceiver extends BroadcastReceiver
{
	private boolean screenOff;
	TrackerNew myTracker;
	Context context;
	Vibrator vib;

	String regID, responceTransID, trIdRes;
	Geocoder geocoder;
	String cuurentAddress;
	public static String imei;
	DatabaseAdapter mydbhandler;
	ConnectionDetector connectionDetector;
	Boolean isInternetPresent = false;

	/**
	 * Screen events counted since the current 5-second window opened.
	 */
	public static int count=0;
	/**
	 * Results of the last SOS request, one entry per element of the response array.
	 */
	public static List<Boolean> sosRes = new ArrayList<Boolean>();
	public static List<String> sosMsg = new ArrayList<String>();
	public static String sosResponse = "";
	public static String sosResponseMsg;
	/**
	 * Filled by currentLoc as a side effect, so currentLoc must run before the request that sends
	 * curCity.
	 */
	String curCity="";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		this.context = context;
		mydbhandler = new DatabaseAdapter(context);
		connectionDetector = new ConnectionDetector(context);
		myTracker = new TrackerNew();
		isInternetPresent = connectionDetector.isConnectingToInternet();
		vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// PowerbuttonService holds 1 while ringing or off-hook, so presses are ignored during a
		// call.
		if(PowerbuttonService.phoneState==0)
		{
			// Both screen-on and screen-off count, so each press that toggles the screen adds one.
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)||intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				// The window starts only at count 0. Example: events at 0 s, 1 s, 2 s and 3 s
				// reach 4 and fire; only three events in 5 s leave onFinish to reset count to 0.
				if(count==0)
				{
					new CountDownTimer(5000, 1000) 
					{	    	 
						@Override
						public void onTick(long millisUntilFinished) 
						{
							System.out.println(millisUntilFinished);
						}		 
						@Override
						public void onFinish() 
						{
							count=0;
							System.out.println(count);
						}
					}.start();	  
				}

				count++;
				// Fires exactly at the fourth event; later events in the same window do not fire
				// again.
				if(count==4)
				{
					if(PowerbuttonService.phoneState==0)
					{
						if (!isInternetPresent)
						{
							Intent intentcall = new Intent();
							intentcall.setAction(Intent.ACTION_CALL);
							intentcall.setData(Uri.parse("tel:5550100"));
							// NEW_TASK is required to start an activity from a receiver's
							// non-activity context. In this branch count isn't reset, so the
							// timer's onFinish clears it.
							intentcall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentcall);
						}
						else
						{
							System.out.println(count);

							WebService webService = new WebService();
							mydbhandler.open(2);
							Cursor cursor = mydbhandler.statusData();
							cursor.moveToFirst();
							String sts ; 
							// An empty status table gives "", which isn't "chase me" or "SOS" and
							// so takes the second branch.
							if (cursor.getCount() > 0){
								sts = cursor.getString(0);
							} else{
								sts = "";

							}
							cursor.close();
							mydbhandler.close();

							// A "chase me" status sends the stored transaction ID; statuses other
							// than "SOS" send an empty one; an existing "SOS" status sends nothing
							// and only resets count.
							if (sts.equalsIgnoreCase("chase me")) 
							{
								mydbhandler.open(2);
								mydbhandler.close();

								// A failed request leaves no result, so an earlier SOS's result
								// can't pass for this one.
								sosRes.clear();
								sosMsg.clear();
								try {
									String curAddr = currentLoc();
									// Any exception, whether from the lookups, the request or JSON
									// parsing, is caught and leaves both lists empty.
									String sosService = webService.updateTrackStatus(curCity, "DEST", NEWGPSTracker.lat.toString(), NEWGPSTracker.lang.toString(), "0.0", curAddr, "Direct", registID(), "SOS", transID(), imei, "", "");
									if (sosService != null) {
										JSONObject jsonObj = new JSONObject(sosService);
										// Each array element must carry Response_Bool and
										// Response_Message.
										JSONArray jsonSOSArray = jsonObj.getJSONArray("UpdateTrackStatusResult");
										sosRes.clear();
										sosMsg.clear();
										for (int i = 0; i < jsonSOSArray.length(); i++)
										{	JSONObject objSOS = jsonSOSArray.getJSONObject(i);
										sosRes.add(objSOS.getBoolean("Response_Bool")); sosMsg.add(objSOS.getString("Response_Message"));
										}
									} else {
										Toast.makeText(context, "Server Error !!!", Toast.LENGTH_SHORT).show();

									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								String sosRess = sosRes.toString();
								// List.toString gives "[true]", which stripping turns into "true".
								// Two elements give "true, false" and an empty list gives "",
								// neither of which matches, so both end in "Server Error".
								sosResponse = sosRess.replaceAll("\\[", "").replaceAll("\\]","");
								String sosResult = sosMsg.toString();
								sosResponseMsg = sosResult.replaceAll("\\[", "").replaceAll("\\]","");

								if (sosResponse.equalsIgnoreCase("false")) {
									Toast.makeText(context, sosResponseMsg, Toast.LENGTH_SHORT).show();

								} else if (sosResponse.equalsIgnoreCase("true")) {					
									// The response message is stored as the transaction ID of the
									// new SOS status.
									trIdRes = sosResponseMsg;
									mydbhandler.open(2);
									// Deleting first keeps a single status row, which statusData
									// reads as its first row.
									mydbhandler.deletStsTable();
									mydbhandler.saveStatus("SOS", trIdRes);
									mydbhandler.close();

									Intent i = new Intent(context, TrackerNew.class);
									i.putExtra("screen_state", screenOff);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(i);

									System.out.println(1);
									System.out.println(2);
									System.out.println(3);
									vib.vibrate(3000);
								}
								else
								{
									Toast.makeText(context, "Server Error !!!", Toast.LENGTH_SHORT).show();
								}

							}
							else  if (!sts.equals("SOS")) 
							{
								sosRes.clear();
								sosMsg.clear();
								try {
									String curAddr = currentLoc();
									String sosService = webService.updateTrackStatus(curCity, "DEST", NEWGPSTracker.lat.toString(), NEWGPSTracker.lang.toString(), "0.0", curAddr, "Direct", registID(), "SOS", "", imei, "", "");
									if (sosService != null) 
									{
										JSONObject jsonObj = new JSONObject(sosService);
										JSONArray jsonSOSArray = jsonObj.getJSONArray("UpdateTrackStatusResult");
										sosRes.clear();
										sosMsg.clear();
										for (int i = 0; i < jsonSOSArray.length(); i++) 
										{	JSONObject objSOS = jsonSOSArray.getJSONObject(i);
										sosRes.add(objSOS.getBoolean("Response_Bool")); sosMsg.add(objSOS.getString("Response_Message"));
										}
									} else {
										Toast.makeText(context, "Server Error !!!",Toast.LENGTH_SHORT).show();

									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								String sosRess = sosRes.toString();
								sosResponse = sosRess.replaceAll("\\[", "").replaceAll("\\]","");
								String sosResult = sosMsg.toString();
								sosResponseMsg = sosResult.replaceAll("\\[", "").replaceAll("\\]","");

								if (sosResponse.equalsIgnoreCase("false")) {
									Toast.makeText(context, sosResponseMsg,	Toast.LENGTH_SHORT).show();

								} else if (sosResponse.equalsIgnoreCase("true")){

									trIdRes = sosResponseMsg;
									mydbhandler.open(2);
									mydbhandler.deletStsTable();
									mydbhandler.saveStatus("SOS", trIdRes);
									mydbhandler.close();

									Intent i = new Intent(context, TrackerNew.class);
									i.putExtra("screen_state", screenOff);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(i);

									System.out.println(1);		
									System.out.println(2);
									System.out.println(3);
									vib.vibrate(3000);
								}
								else
								{
									Toast.makeText(context, "Server Error !!!", Toast.LENGTH_SHORT).show();
								}

							}
							// Requires a fresh four-press sequence before the next SOS.
							count=0;
						}
					}
				}
			}
		}
	}
	/**
	 * Reads the first row of the registration query; if that fails, as with an empty cursor, it
	 * returns this instance's previous regID, which starts as null.
	 */
	public String registID() 
	{
		try
		{
			mydbhandler.open(1);
			Cursor cursor = mydbhandler.findRegID();
			cursor.moveToFirst();
			regID = cursor.getString(0);
			System.out.println(regID);
			cursor.close();
			mydbhandler.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return regID;
	}

	/**
	 * With no try block, a failure here propagates to the caller's catch and aborts the request.
	 */
	public String transID() 
	{
		mydbhandler.open(1);
		Cursor cursor = mydbhandler.transactionID();
		cursor.moveToFirst();
		String transacID = cursor.getString(0);
		System.out.println(transacID);
		cursor.close();
		mydbhandler.close();

		return transacID;
	}

	/**
	 * Reverse-geocodes the tracker's position to at most one address, sets curCity from its
	 * locality and returns "" when there is no result or an IOException.
	 */
	public String currentLoc() 
	{

		Double lat = NEWGPSTracker.lat;
		Double lang = NEWGPSTracker.lang;
		String cuurentAddress = "";

		Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);

		try 
		{
			// Without a fix NEWGPSTracker holds 0.0, 0.0.
			List<Address> addresses = geocoder.getFromLocation(lat, lang, 1); 

			if (addresses != null && addresses.size() > 0)
			{
				Address returnedAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder();
				curCity = returnedAddress.getLocality();
				for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) 
				{
					// Lines are joined with no separator, e.g. "A" and "B" give "AB".
					strReturnedAddress.append(returnedAddress.getAddressLine(i));
					cuurentAddress = strReturnedAddress.toString();
				}
			} 
			else 
			{
				cuurentAddress = "";
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			cuurentAddress = "";
		}
		return cuurentAddress;
	}
}
