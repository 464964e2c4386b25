/*
 * Drives the registration and profile-update screen: it validates the form, checks the entered ID
 * with the web service, and verifies the mobile number with a one-time password sent by SMS before
 * submitting. A new registration runs onClick, then AsynkCheckRegID and checkRegID, then
 * alertDialogButton, then sendingSMS, and then either IncomingSms or the manual OTP dialog before
 * myAsynchTask and registerMe. An update, chosen when the launching intent carries extras, runs
 * onClick, then myDialog and its local password check, then myAsynchTask. Results travel between
 * the background tasks and the UI through static fields such as registrationRes,
 * registrationResponseMsg and pdFlag. The OTP is shared through the default SharedPreferences key
 * "RandamId".
 */
package com.solnenor.abhayam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.bean.RegistraionRowItem;
import com.solnenor.network_status.ConnectionDetector;
import com.solnenor.rest_webservice.WebService;
import com.google.android.gcm.GCMRegistrar;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the submit button, so onClick below checks the view
 * id before acting.
 */
public class Registration extends Activity implements OnClickListener {

	
	
	/**
	 * Refreshed from ConnectionDetector each time the user submits or accepts the terms, so it
	 * reflects the state at that moment.
	 */
	Boolean isInternetPresent = false;
	 ConnectionDetector connectionDetector;
	 SharedPreferences mPref;
	AsyncTask<Void, Void, Void> mRegisterTask;
	private EditText edtTextOriginalName;
	private EditText edtTextAliasName;
	private EditText edtTextCity;
	private EditText edtTextContactNo;
	private EditText edtTransID;
	private EditText edtTextPassword;
	private EditText edtTextConfPassword;
	private EditText editTextPassowrd;
	private RadioGroup genderRadioGroup;
	private RadioButton radioButton,male,female;
	private Spinner spinState;
	private Button btnSubmitt;
	private ImageView imgHelp;
	private Dialog mydialog;
	private TextView txtRegTitle;
	TextView txtLoginLink;;
	/**
	 * These static fields carry web-service results out of doInBackground so that onPostExecute
	 * and the dialogs can read them on the UI thread.
	 */
	public static String registrationResponse="";
	public static String registrationResponseMsg;
	public static String chekRegIdMSg;
	/**
	 * Filled in parallel by registerMe, one Response_Bool and one Response_Message per element of
	 * the server's RegisterMeResult array, and cleared before every request.
	 */
	public static List<Boolean> registrationRes = new ArrayList<Boolean>();
	public static List<String> registrationMsg= new ArrayList<String>();
	/**
	 * An empty string marks a new registration; in update mode it holds the "updateFlag" extra,
	 * and every branch between INSERT and UPDATE tests it against "".
	 */
	String flagString;
	String responceRegID;
	String spinValue ,stateId;
	
	/**
	 * Holds the body of the most recent SMS the receiver handled, or "onReceiver start" while a
	 * broadcast is being processed.
	 */
	public static String lastMsgRcvd;
	IntentFilter filter;
	BroadcastReceiver smsReceiver;
	/**
	 * SecureRandom instance shared by all instances and used only to generate OTP values in
	 * sendingSMS.
	 */
	private static final Random generator = new SecureRandom(); 
	/**
	 * Set true when OTP verification starts; the SMS receiver and the 30-second timer both clear
	 * it, so whichever finishes first wins and the timer's fallback dialog is shown only if no
	 * matching SMS arrived in time.
	 */
	public static Boolean pdFlag=false;
	
	ProgressDialog pdMobileverify;
	/**
	 * Kept as a field so that onDestroy can cancel a countdown that is still running after the
	 * activity goes away.
	 */
	CountDownTimer otpTimer;
	
	DatabaseAdapter myDatabaseAdapter;
	public static String resString;
	String request;
	WebService webService;
	RegistraionRowItem registrationInfo;
	Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_screen);
		webService= new WebService();
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Both check calls come before reading the registration id, because they verify the device
		// and the manifest support GCM.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId=GCMRegistrar.getRegistrationId(this);
		System.out.println("regidRegistration======"+regId);
		// Registration is requested only when no id is stored yet; GCM registration completes
		// asynchronously, so the id read straight after may still be empty.
		if (regId.equals("")) 
		{
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
			String deviceId=GCMRegistrar.getRegistrationId(this);
			System.out.println("NewdeviceIDRegi====="+deviceId);
		}
		// The SMS filter and receiver are only built here; onResume and onPause register and
		// unregister them, so incoming texts are seen only while the screen is in the foreground.
		filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		smsReceiver = new IncomingSms();
		// This receiver lives from onCreate to onDestroy, unlike the SMS receiver, which is tied
		// to onResume and onPause.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		
	    connectionDetector= new ConnectionDetector(getApplicationContext());																					
		registrationInfo= new RegistraionRowItem();
		
		myDatabaseAdapter = new DatabaseAdapter(getApplicationContext());
		edtTextOriginalName=(EditText) findViewById(R.id.edtTextOrginalName);
		edtTextAliasName=(EditText) findViewById(R.id.edtTextAliasName);
		edtTextCity=(EditText) findViewById(R.id.edtTextCity);
		edtTextContactNo=(EditText) findViewById(R.id.edtTextContactNo);
		edtTransID=(EditText) findViewById(R.id.edtTransID);
		edtTextPassword=(EditText) findViewById(R.id.edtTextPassword);
		edtTextConfPassword=(EditText) findViewById(R.id.edtTextConfPassword);
		genderRadioGroup=(RadioGroup) findViewById(R.id.radiogroup);
		genderRadioGroup.check(R.id.radioBtnFemale);
		
		spinState=(Spinner)findViewById(R.id.spinerState);
		btnSubmitt=(Button) findViewById(R.id.btnSubmit);
		txtRegTitle= (TextView) findViewById(R.id.txtRegTitle);
		
		txtLoginLink=(TextView) findViewById(R.id.txtLoginLink);
		txtLoginLink.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent in= new Intent(getApplicationContext(), Login.class);
				startActivity(in);
				finish();
			}
		});
		
		// Must run before the update branch below, which looks up the saved state's position in
		// the adapter that this call installs on the spinner.
		loadSpinerState();
		
		Bundle extras = getIntent().getExtras(); 
		
		// No extras means a fresh registration; any extras switch the screen into update mode,
		// which is prefilled from the local database.
		if (extras == null) 
		{
			flagString= "";
			registrationInfo.setRegId("");
		}
		else
		{
			// In update mode the ID and contact number are prefilled and then disabled, so the
			// UPDATE request keeps the stored identity while the other fields stay editable.
			txtLoginLink.setVisibility(View.INVISIBLE);
			flagString= extras.getString("updateFlag");
			txtRegTitle.setText("Personal Info");
			btnSubmitt.setText("Update");
			registrationInfo=myDatabaseAdapter.registrationInfoData();
			
			edtTransID.setText(registrationInfo.getRegId());
			edtTransID.setEnabled(false);
			edtTextOriginalName.setText(registrationInfo.getOriginalName());
			edtTextAliasName.setText(registrationInfo.getAliasName());
			edtTextCity.setText(registrationInfo.getCity());
			edtTextContactNo.setText(registrationInfo.getContactNo());
			edtTextContactNo.setEnabled(false);
			edtTextPassword.setText(registrationInfo.getPass());
			edtTextConfPassword.setText(registrationInfo.getPass());
			// A gender matching neither value leaves the female button checked, as set earlier in
			// onCreate.
			if (registrationInfo.getGender().equalsIgnoreCase("male")) 
			{
				genderRadioGroup.check(R.id.radioBtnMale);
			}
			else if (registrationInfo.getGender().equalsIgnoreCase("female")) 
			{
				genderRadioGroup.check(R.id.radioBtnFemale);
			}
			
			// The spinner is reselected by the text of the saved state name, matched against the
			// adapter's items.
			String myState= registrationInfo.getState();
			ArrayAdapter myAdap = (ArrayAdapter) spinState.getAdapter();
			int spinPos = myAdap.getPosition(myState);
			spinState.setSelection(spinPos);
		}
	    btnSubmitt.setOnClickListener(this);
	}
	
	
	@Override
	protected void onResume() {
		// Paired with the unregisterReceiver call in onPause, so the receiver is registered
		// exactly once while the activity is resumed.
		registerReceiver(smsReceiver,filter);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Unregistering here keeps the SMS receiver from firing into a paused screen.
		unregisterReceiver(smsReceiver);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onFinish from building a dialog on a destroyed activity.
		unregisterReceiver(mHandleMessageReceiver);
		if (otpTimer != null) {
			otpTimer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles incoming SMS broadcasts and compares each message body with the OTP stored under
	 * "RandamId"; a match ends the wait and starts the submission.
	 */
	public class IncomingSms extends BroadcastReceiver {

		// Get the object of SmsManager
		final SmsManager sms = SmsManager.getDefault();

		/**
		 * Any exception, including from PDU parsing or a missing progress dialog, is caught and
		 * only logged, so a bad SMS never crashes the activity.
		 */
		public void onReceive(Context context, Intent intent) {

			
			// Retrieves a map of extended data from the intent.
			final Bundle bundle = intent.getExtras();
			System.out.println("Message recived..............");
			lastMsgRcvd="onReceiver start";
			try {

				// The "pdus" extra holds one raw PDU per message part, and each part is parsed and
				// checked on its own.
				if (bundle != null) {

					final Object[] pdusObj = (Object[]) bundle.get("pdus");

					for (int i = 0; i < pdusObj.length; i++) {

						SmsMessage currentMessage = SmsMessage
								.createFromPdu((byte[]) pdusObj[i]);
						String phoneNumber = currentMessage
								.getDisplayOriginatingAddress();

						String senderNum = phoneNumber;
						String message = currentMessage.getDisplayMessageBody();

						Log.i("SmsReceiver", "senderNum: " + senderNum);
					
						lastMsgRcvd=message;
						
						// A message equal to the stored OTP verifies the mobile number
						if (message.equals(Integer.toString(mPref.getInt("RandamId", 0)))) 
						{
							// Cancelling the dialog and clearing pdFlag before submitting keeps
							// the timer's onFinish from also showing the manual-entry dialog.
							pdMobileverify.cancel();
							pdFlag=false;
							new myAsynchTask().execute();
						}
						else
						{
							// A non-matching SMS only shows a toast and keeps the verification
							// waiting, so unrelated texts don't end it.
							Toast.makeText(context, "OTP not matched "+message, Toast.LENGTH_LONG).show();
						}
						
						
					} // end for loop
				}

			} catch (Exception e) {
				Log.e("SmsReceiver", "Exception smsReceiver" +e);

			}

		}
	}
	
	/**
	 * Reads the device id from TelephonyManager; registerMe sends it to the server as the IMEI
	 * field, and saveRegDataInPref stores it.
	 */
	public String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		return imei;
	}
	@Override
	public void onClick(View view) {
		
		// Checks run in form order and stop at the first empty or mismatched field, which gets the
		// error text and focus; for example, an empty city with a blank password flags only the
		// city.
		if(view.getId()==R.id.btnSubmit)
		{			
			if(edtTextOriginalName.getText().toString().equals(""))
			{
				edtTextOriginalName.setError("Name is mandatory");
				edtTextOriginalName.requestFocus();
			}
			else if(edtTextAliasName.getText().toString().equals(""))
			{
				edtTextAliasName.setError("Alias is mandatory");
				edtTextAliasName.requestFocus();
			}
			else if(edtTextCity.getText().toString().equals(""))
			{
				edtTextCity.setError("City is mandatory");
				edtTextCity.requestFocus();
			}
			else if(edtTextContactNo.getText().toString().equals(""))
			{
				edtTextContactNo.setError("Contact number is mandatory");
				edtTextContactNo.requestFocus();
			}
			else if(edtTransID.getText().toString().equals(""))
			{
				edtTransID.setError("ID is mandatory");
				edtTransID.requestFocus();
			}
			else if(edtTextPassword.getText().toString().equals("") || edtTextConfPassword.getText().toString().equals("") )
			{
				edtTextPassword.setError("Password is mandatory");
				edtTextPassword.requestFocus();
			}
			else if (!edtTextPassword.getText().toString().equals(edtTextConfPassword.getText().toString())) 
			{
				edtTextConfPassword.setError("Password doesn't match");
				edtTextConfPassword.requestFocus();
			}
			else
			{	
				// The checked gender button is looked up again on every submit, and its label text
				// is what gets stored and sent as the gender.
				radioButton=(RadioButton) findViewById(genderRadioGroup.getCheckedRadioButtonId());
				registrationInfo.setOriginalName(edtTextOriginalName.getText().toString());
				registrationInfo.setAliasName(edtTextAliasName.getText().toString());
				registrationInfo.setCity(edtTextCity.getText().toString());
				registrationInfo.setContactNo(edtTextContactNo.getText().toString());
				
				registrationInfo.setGender(radioButton.getText().toString());
				registrationInfo.setiMEI(getIMEI());
				registrationInfo.setRegId(edtTransID.getText().toString());
				registrationInfo.setPass(edtTextPassword.getText().toString());
				// Connectivity is checked after the model is filled, so an offline attempt still
				// keeps the entered values in registrationInfo.
				isInternetPresent = connectionDetector.isConnectingToInternet();
				
				
				// A new registration first shows the OTP notice, and OK starts the ID availability
				// check; in update mode the user's stored password is asked for instead.
				if (isInternetPresent && flagString.equals("")) 
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle("Message");
					alertDialog.setMessage("Your one time password (OTP) will be sent to your mobile for validating your number for the registration process.");
					alertDialog.setIcon(R.drawable.fail);
					alertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The string argument is ignored; doInBackground reads the ID
								// straight from edtTransID.
								new AsynkCheckRegID().execute("");
							}
						});
					alertDialog.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
				alertDialog.show();
				}
				else if(isInternetPresent && !flagString.equals(""))
				{
					// Update mode skips both the ID check and the OTP step and goes to the
					// password prompt.
					myDialog();
				}
				else if(!isInternetPresent)
				{
					Toast.makeText(getApplicationContext(), "Please check your internet connection !!!", Toast.LENGTH_LONG).show();
				}
			}		
		}
	}
	
	/**
	 * Runs checkRegID off the UI thread behind a non-cancelable spinner; a true result opens the
	 * terms dialog, and false shows the server's message from chekRegIdMSg.
	 */
	public  class AsynkCheckRegID extends AsyncTask<String, String, Boolean>
	{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Registration.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Registering...");
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b= checkRegID(edtTransID.getText().toString());
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			
			if (result) {
				alertDialogButton();
								
			}
			else
			{
				Toast.makeText(getApplicationContext(), chekRegIdMSg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs on the background thread of myAsynchTask and returns a status string that onPostExecute
	 * switches on: "Registered Successfully", "false", "server error", "Exception", or the value
	 * of responceRegID, which can be "" or "Server Error".
	 */
	public String registerMe()
	{	
		// Reset on each call, so a previous run's registration id or error text can't leak into
		// this result.
		responceRegID="";
		try {
			spinValue = spinState.getSelectedItem().toString();
			stateId = myDatabaseAdapter.getStateId(spinValue);
			registrationRes.clear();
			registrationMsg.clear();
            String responceRegistration;
			// INSERT sends the values captured in registrationInfo at submit time, while UPDATE
			// reads the live form fields and the checked radio button again.
			if(flagString.equals(""))
				{
					// "DEVICEID" and "paid" are passed as fixed literals, and the last argument
					// selects the server operation.
					responceRegistration=webService.registration(edtTransID.getText().toString(),registrationInfo.getOriginalName().toString(), registrationInfo.getGender().toString(), registrationInfo.getCity().toString(), registrationInfo.getAliasName().toString(), registrationInfo.getContactNo().toString(), registrationInfo.getiMEI().toString(), registrationInfo.getPass(), stateId,"DEVICEID","paid","INSERT");
				    System.out.println("response"+responceRegistration);
				
				// A null response means the call returned nothing; this branch stores "Server
				// Error" and falls through with empty result lists, so neither "true" nor "false"
				// matches and that text is returned, which onPostExecute matches
				// case-insensitively against "server error".
				if (responceRegistration != null) {
					
					    JSONObject jsonObj = new JSONObject(responceRegistration); 
						JSONArray jsonSOSArray = jsonObj.getJSONArray("RegisterMeResult");
					
						registrationRes.clear();
						registrationMsg.clear();   
						
						for (int i=0;i < jsonSOSArray.length(); i++)
						{
							JSONObject objSOS = jsonSOSArray.getJSONObject(i);
							registrationRes.add(objSOS.getBoolean("Response_Bool"));
							registrationMsg.add(objSOS.getString("Response_Message"));
						}
					} 
					else 
					{
						responceRegID= "Server Error";
				    }
				 }
			 else
				{
				 // The UPDATE request calls getIMEI again instead of using the stored value, and
				 // reads gender from the radioButton that the last submit set.
				 String responceReeg=webService.registration(edtTransID.getText().toString(), edtTextOriginalName.getText().toString(), radioButton.getText().toString(), edtTextCity.getText().toString(), edtTextAliasName.getText().toString(), edtTextContactNo.getText().toString(), getIMEI(), edtTextPassword.getText().toString(), stateId,"DEVICEID","paid","UPDATE");
				 if (responceReeg!= null)
					{
						JSONObject jsonObj = new JSONObject(responceReeg); 
							// Getting JSON Array node
						JSONArray jsonSOSArray = jsonObj.getJSONArray("RegisterMeResult");
							
						registrationRes.clear();
						registrationMsg.clear();
					    
						for (int i=0;i < jsonSOSArray.length(); i++)
						{
								JSONObject objSOS = jsonSOSArray.getJSONObject(i);
								registrationRes.add(objSOS.getBoolean("Response_Bool"));
								registrationMsg.add(objSOS.getString("Response_Message"));
						}
					}
					else
					{
						// Unlike the INSERT path, a null UPDATE response returns at once.
						return "server error";
					}		
				}
				
				 String registrRess=registrationRes.toString();
				 // The list's toString is flattened by removing the brackets; for example [true]
				 // becomes "true", and two elements [true, false] become "true, false", which
				 // matches neither test below.
				 registrationResponse = registrRess.replaceAll("\\[", "").replaceAll("\\]","");
				 
				 String regiResult=registrationMsg.toString();
				 registrationResponseMsg= regiResult.replaceAll("\\[", "").replaceAll("\\]","");
					
					// On success the server's message is kept as the registration id, which
					// onPostExecute saves locally and shows to the user.
					if(registrationResponse.equalsIgnoreCase("true"))
					{
						responceRegID=registrationResponseMsg;
						return "Registered Successfully";
					}
					
					if (registrationResponse.equalsIgnoreCase("false")) {
						return "false";
					}
					
					
		} catch (Exception e) {
			e.printStackTrace();
			return "Exception";
		}
		// Reached when the flattened result is neither "true" nor "false", such as an empty array
		// or more than one element; responceRegID is then "" or "Server Error".
		return responceRegID;
	}
	
	/**
	 * Loads all state names from the local database into the spinner; the displayed name is later
	 * turned back into an id with getStateId.
	 */
	private void loadSpinerState()
	{	
		// Replaces the adapter created in onCreate with one bound to the activity context, and
		// every later database call uses this instance.
		myDatabaseAdapter= new DatabaseAdapter(this);
		List<String> state = myDatabaseAdapter.getAllState();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, state);
		
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinState.setAdapter(dataAdapter);
	}
	
	/**
	 * Asks for the current password before an update; the entry is compared with the password in
	 * the local database, and only a match starts myAsynchTask.
	 */
	public void myDialog()
	{	
        mydialog = new Dialog(this);
		
        mydialog.setTitle("Enter Exiting Password");
		mydialog.setCancelable(true);
		mydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mydialog.setContentView(R.layout.popupbox);
		Button alertButton = (Button) mydialog.findViewById(R.id.buttonAlert);
		Button cancleButn = (Button) mydialog.findViewById(R.id.buttonCancel);
		editTextPassowrd = (EditText) mydialog.findViewById(R.id.editTextPassword);
		
		mydialog.show();
		alertButton.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) {
				
				mydialog.dismiss();
				// The stored record is read again at confirm time, which replaces the
				// registrationInfo filled at submit; the UPDATE request uses the form fields, so
				// nothing is lost.
				registrationInfo=myDatabaseAdapter.registrationInfoData();
				String stringPass=registrationInfo.getPass();
				
				if (editTextPassowrd.getText().toString().equals(stringPass)) 
				{
				    new myAsynchTask().execute();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Wrong Password....", Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancleButn.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				 mydialog.dismiss();
			}
		});
	}
	
	/**
	 * The status flag picks only the icon; OK always opens Login and finishes this activity,
	 * whether the outcome was success or failure.
	 */
	private void showAlertDialog(Context context, String title, String message, Boolean status) 
	{
		 AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	     alertDialog.setTitle(title);
	     alertDialog.setMessage(message);
	        
	        alertDialog.setIcon(status? R.drawable.success : R.drawable.fail);
	 
	     // Setting OK Button
	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int which) {
	                 intent = new Intent(Registration.this, Login.class);
	                 startActivity(intent);
	     		     finish();
	                 }
	             });
	        alertDialog.show();
	 }
	
	/**
	 * Shows the terms after the ID check passes; Accept starts OTP verification, and Cancel closes
	 * the whole activity.
	 */
	private void alertDialogButton() 
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Terms of Use");
		alertDialog.setMessage("Terms will be provide here !!!");
		alertDialog.setIcon(R.drawable.fail);
		alertDialog.setPositiveButton("Accept",new DialogInterface.OnClickListener() 
				{
	                 public void onClick(DialogInterface dialog, int which) 
	                 {
	                	 	// Connectivity is checked again because time may have passed since the
	                	 	// submit; if the state is online but in update mode, only the dialog
	                	 	// closes.
	                	 	isInternetPresent = connectionDetector.isConnectingToInternet();
							if (isInternetPresent && flagString.equals("")) 
							{	
								// The OTP is generated, stored and sent before the progress dialog
								// appears, so a reply SMS can already be matched against
								// "RandamId".
								sendingSMS();		
			                    pdMobileverify = new ProgressDialog(Registration.this);
			                    pdMobileverify.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			                    pdMobileverify.setMessage("Verifying mobile, it can take few seconds please wait...");
			                    pdMobileverify.setCancelable(false);
			                    pdMobileverify.show();
			                    // Set last, after the dialog exists, so the SMS receiver and timer
			                    // always find pdMobileverify ready when this flag is true.
			                    pdFlag=true;

			                    // Wait 30 seconds for the OTP SMS, then fall back to manual entry
			                    otpTimer = new CountDownTimer(30000, 1000) 
				                    {

				                         // Called once a second; it only prints the remaining
				                         // milliseconds, for example 29000, then 28000 and so on.
				                         public void onTick(long millisUntilFinished) 
				                         {
				                            System.out.println( millisUntilFinished);
				                         }
				                     
				                         // Fires after 30000 ms; if no matching SMS has cleared
				                         // pdFlag, the spinner closes and a dialog offers to type
				                         // the OTP by hand.
				                         public void onFinish() 
				                         {		                            
				                        	 if (pdFlag) 
				                        	 {	 
				                        		 pdMobileverify.cancel();
				                        		 pdFlag = false;
				                        		 
				                        		 AlertDialog.Builder alertDialog = new AlertDialog.Builder(Registration.this);
				                        		 alertDialog.setTitle("Verification Failed");
				                        		 alertDialog.setMessage("The number you gave is incorrect or this mobile could not detect automatically, so enter manually if you have OTP");
				                        		 
				                        		 final EditText edtOtp= new EditText(Registration.this);
				                        		 edtOtp.setHint("Enter OTP");
				                        		 alertDialog.setView(edtOtp);
				                        		 alertDialog.setIcon(R.drawable.fail);
				                        		 alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() 
													{
												     public void onClick(DialogInterface dialog, int which) 
												     {
												    	 // A manual entry must be non-empty and equal the
												    	 // stored OTP as a decimal string; for example, a
												    	 // stored 482913 only accepts "482913", and a wrong
												    	 // entry just closes the dialog without retrying.
												    	 if (!edtOtp.getText().toString().equals("") &&
												    			 edtOtp.getText().toString().equals(Integer.toString(mPref.getInt("RandamId", 0))))
														 {
												    		 new myAsynchTask().execute();
														 }
													}
												});
				                        		 alertDialog.show();
				                        	 }
				                         }
				                       }.start();
							}
							else if(!isInternetPresent)
							{
								showAlertDialog(Registration.this,"Connection Error","Network currently unavailable. Please Check your internet connection !!!",false);
							}
	                     // The terms dialog closes on every Accept path, including when
	                     // verification is already running in the background.
	                     dialog.cancel();
	                 }
	             });
	        alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
			{
          public void onClick(DialogInterface dialog, int which) 
          {
              dialog.cancel();
              // Declining the terms ends the registration screen entirely rather than returning to
              // the form.
              finish();
          }
      });
        alertDialog.show();
	}
	
	/**
	 * Submits the form through registerMe off the UI thread, then maps its status string to a
	 * toast, an alert, or the local save and navigation.
	 */
	public class myAsynchTask extends AsyncTask<Void,Void,String>
	{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Registration.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The spinner text follows the mode: "Registering..." for a new registration and
			// "Updating..." for an update.
			if (flagString.equals("")) 
			{
				pd.setMessage("Registering...");
			}
			else
			{
				pd.setMessage("Updating...");
			}
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			// The result is also kept in the static resString, so it stays readable outside the
			// task after it finishes.
			resString=registerMe();		
			return resString;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{	
			pd.dismiss();
			// The value 1 passed as the duration is Toast.LENGTH_LONG.
			if(result.equalsIgnoreCase("server error"))
			{
				Toast.makeText(getApplicationContext(), "Data not fetched successfully; may be server is busy or internet is too slow....", 1).show();
			}
			else if(result.equals("false"))
			{
				// A failed response shows the server's own message, and dismissing it still goes
				// to Login through showAlertDialog.
				showAlertDialog(Registration.this,"Abhayam Alert",registrationResponseMsg,false);
			}
			else if(result.equals("Exception"))
			{
				Toast.makeText(getApplicationContext(), "Some Exception Occoured..", Toast.LENGTH_LONG).show();	
			}
			else if(result.equals("Registered Successfully"))
				{	
					// A status string that matches none of these branches, such as "", shows
					// nothing and leaves the form open.
					if (flagString.equals("")) 
					{
						// The local record uses the id returned by the server rather than the
						// entered ID, together with the values captured at submit time and the
						// state name shown in the spinner.
						myDatabaseAdapter.registrationData(responceRegID, registrationInfo.getOriginalName(), registrationInfo.getAliasName(), registrationInfo.getCity(), registrationInfo.getContactNo(), registrationInfo.getPass(), registrationInfo.getGender(),spinState.getSelectedItem().toString());
				    		
						showAlertDialog(Registration.this,"Abhayam Alert","Your Abhayam registration id : "+responceRegID + ". Please note down for further use.",true);
				    }
					else
					{
						// The update saves the live form values, shows a toast and goes to
						// TrackerNew instead of the login screen.
						myDatabaseAdapter.registrationData(edtTransID.getText().toString(), edtTextOriginalName.getText().toString(), edtTextAliasName.getText().toString(), edtTextCity.getText().toString(), edtTextContactNo.getText().toString(), edtTextPassword.getText().toString(), radioButton.getText().toString(),spinState.getSelectedItem().toString());
						Toast.makeText(getApplicationContext(), "Your registration details successfully updated.", Toast.LENGTH_LONG).show();
						intent = new Intent(Registration.this, TrackerNew.class);
						startActivity(intent);
						finish();
					}
				} 
		}
	}
	
	// Sends a six-digit OTP to the entered contact number and stores it for verification
	public void sendingSMS() 
	{  
		// nextInt(900000) returns 0 to 899999, so the OTP always has six digits, from 100000 to
		// 999999; for example, 0 gives 100000.
		int randamId= 100000 + generator.nextInt(900000); 
		
		// commit writes synchronously, so the OTP is saved before the SMS goes out and before any
		// reply can be checked.
		SharedPreferences.Editor prefEditor = mPref.edit();
		prefEditor.putInt("RandamId", randamId);
		prefEditor.commit();
		
	    try 
	    {       
	         SmsManager  sms = SmsManager.getDefault();
	         // The OTP is sent as the whole message body, which is why the receiver compares the
	         // full body with the stored number.
	         sms.sendTextMessage(registrationInfo.getContactNo().toString(), null, Integer.toString(randamId), null, null);   
	         System.out.println( "message send... "+registrationInfo.getContactNo().toString());  
	                       
	    } 
	    catch (Exception e) 
	    {
	      e.printStackTrace();
	    }
	    // Runs even when sending failed, because the exception above is only printed.
	    saveRegDataInPref();
	}
	
	/**
	 * Both branches finish the activity after the default back handling, so back always closes
	 * this screen in either mode.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (flagString.equals("")) 
		{
			finish();
		}
		else
			finish();
		
	}
	
	/**
	 * Copies the submitted form values, the state id looked up from the spinner's name, and the
	 * fixed device and payment strings into the default SharedPreferences under fixed keys.
	 */
	public void saveRegDataInPref()
	{
		String stateID = myDatabaseAdapter.getStateId(spinState.getSelectedItem().toString());
		
		SharedPreferences.Editor prefEditor = mPref.edit();
		prefEditor.putString("Regid", registrationInfo.getRegId().toString());
		prefEditor.putString("Name",registrationInfo.getOriginalName().toString() );
		prefEditor.putString("Gender", registrationInfo.getGender().toString());
		prefEditor.putString("City", registrationInfo.getCity().toString());
		prefEditor.putString("Allias", registrationInfo.getAliasName().toString());
		prefEditor.putString("Contact", registrationInfo.getContactNo().toString());
		prefEditor.putString("Imei", registrationInfo.getiMEI().toString());
		prefEditor.putString("Spin", registrationInfo.getPass().toString());
		prefEditor.putString("State", stateID);
		prefEditor.putString("Device","DEVICEID");
		prefEditor.putString("Payment","paid");
		prefEditor.commit();
	}
	
	/**
	 * Receives the app's DISPLAY_MESSAGE_ACTION broadcasts for the whole activity lifetime and
	 * shows their "message" extra as a toast.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = 
   		      new BroadcastReceiver() {
   		     @Override
   		     public void onReceive(Context context, Intent intent) {
   		         String newMessage = intent.getExtras().getString("message");
   		             	                 
   		         // The wake lock is held only while the toast is queued, and the release always
   		         // follows right after.
   		         WakeLocker.acquire(getApplicationContext());
   		         
   		         Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();
   		             	 
   		         WakeLocker.release();
   		     }
   		 };
   		 
   		 /**
   		  * Asks the server about the given ID and returns its Response_Bool; a null response or
   		  * any parse error returns false, and in those cases chekRegIdMSg keeps its earlier value.
   		  */
   		 public Boolean checkRegID(String regid)
   		 {
   			 Boolean b=false;
   			String res= webService.checkRegID(regid);
   			try 
   			{
   				if (res!=null)
   				{
   					JSONObject jsonObj = new JSONObject(res); 
   					
   					// Getting JSON Array node
   					JSONArray jsonSOSArray = jsonObj.getJSONArray("CheckUsernameResult");
   	   
   					// Each element overwrites the result and message, so only the last element of
   					// CheckUsernameResult decides the outcome.
   					for (int i=0;i < jsonSOSArray.length(); i++)
   					{
   						JSONObject objSOS = jsonSOSArray.getJSONObject(i);
   						 b=objSOS.getBoolean("Response_Bool");
   						 chekRegIdMSg= objSOS.getString("Response_Message");
   					}
   				}
   			}
   			catch (Exception e) {
			}
   			// Returns false unless the server's last element said true, so AsynkCheckRegID opens
   			// the terms dialog only on an explicit true.
   			return b;
   		 }
}
