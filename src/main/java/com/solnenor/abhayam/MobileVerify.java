/*
 * Checks a code the user types against a number saved in preferences under RandamId, then
 * registers the user with the server on a background task, using profile values already saved in
 * preferences. registerMe reduces the server reply to a short status string, and onPostExecute
 * chooses a toast or a dialog from that string. On success, the returned registration ID is stored
 * in preferences and the local database. The dialog's OK button then opens the login screen.
 */
package com.solnenor.abhayam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.network_status.ConnectionDetector;
import com.solnenor.rest_webservice.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileVerify extends Activity implements View.OnClickListener{
	private EditText edtCode;
	private Button btnVerify;
	WebService webService;
	SharedPreferences mPref;
	AsyncTask<Void,Void,Void> mRegisterTask;
	DatabaseAdapter myDatabaseAdapter;
	public static String resString;
	public static String registrationResponse=""; //result of server response String
	/**
	 * Filled by registerMe from RegisterMeResult. registrationResponse and registrationResponseMsg
	 * are the same lists with the brackets removed.
	 */
	public static List<Boolean> registrationRes=new ArrayList<Boolean>();
	public static List<String> registrationMsg=new ArrayList<String>();
	/**
	 * Holds an empty string, "Server Error", or the new registration ID, depending on how
	 * registerMe ends.
	 */
	String responceRegID; 
	public static String registrationResponseMsg;
	/**
	 * The registration call and the saving of its result both run only while flagString is empty.
	 * It is only read in this class.
	 */
	String request, spinValue, stateId, flagString="";
	Boolean isInternetPresent = false;
	 ConnectionDetector connectionDetector;
	 Intent intent;
	 private Dialog mydialog;
	
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	  		super.onCreate(savedInstanceState);
	  		setContentView(R.layout.mobile_verify);
	  		
	  		webService = new WebService();
	  		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	  		myDatabaseAdapter = new DatabaseAdapter(getApplicationContext());
	  		
	  		edtCode = (EditText) findViewById(R.id.edtMobleVerify);
	  		btnVerify = (Button) findViewById(R.id.btnVerify);
	  		btnVerify.setOnClickListener(this);
	 }
	@Override
	public void onClick(View v) {
		boolean validCode;
		try {
			// Text that is not a whole number, such as 12a4, throws NumberFormatException and
			// counts as a wrong code.
			validCode = mPref.getInt("RandamId", 0) == Integer.parseInt(edtCode.getText()
					.toString());
		} catch (NumberFormatException e) {
			validCode = false;
		}
		if (validCode) {
			new myAsynchTask().execute();

		} else {
			Toast.makeText(getApplicationContext(), "Please enter valid code",
					Toast.LENGTH_LONG).show();
		}

	}
	public class myAsynchTask extends AsyncTask<Void,Void,String>{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {

			pd=new ProgressDialog(MobileVerify.this)	;	
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Registering...");
			pd.setCancelable(false);
			pd.show();
		}
		@Override
		protected String doInBackground(Void... params) {

			// The result is also kept in the static resString.
			resString = registerMe();

			return resString;
		}
		/**
		 * @Description : Set Information in view
		 * @Response Msgs :
		 * 				 Success -"Registered Successfully"
		 * 				 False operation-"false"
		 * 				 Excption-"Exception"
		 * 				 Server Error-"server error"
		 * */
		@Override
		protected void onPostExecute(String result) {

			pd.dismiss();

			// Matches the "Server Error" value that registerMe returns when the web service gives
			// null, because the comparison ignores case.
			if (result.equalsIgnoreCase("server error")) {
				Toast.makeText(getApplicationContext(),
						"Data not fetched successfully; may be server is busy or internet is too slow....", Toast.LENGTH_LONG).show();
			} else if (result.equals("false")) {
				showAlertDialog(MobileVerify.this, "Abhayam Alert", registrationResponseMsg, false);

			} else if (result.equals("Exception")) {
				Toast.makeText(getApplicationContext(),
						"Some Exception Occoured..", Toast.LENGTH_LONG).show();
			} else if (result.equals("Registered Successfully")) {
				
				// An empty result string, returned when the call was skipped, matches no branch,
				// so only the spinner is dismissed.
				if(flagString.equals("")){
					
				SharedPreferences.Editor prefEditor = mPref.edit();
				prefEditor.putString("RegID", responceRegID);
				prefEditor.commit();

				// The local record is built from the profile values saved in preferences, plus the
				// ID the server just issued.
				myDatabaseAdapter.registrationData(responceRegID,
						mPref.getString("Name", ""),
						mPref.getString("Allias", ""),
						mPref.getString("City", ""),
						mPref.getString("Contact", ""),
						mPref.getString("Spin", ""),
						mPref.getString("Gender", ""),
						mPref.getString("State", ""));
				showAlertDialog(
						MobileVerify.this,
						"Abhayam Alert",
						"Your Abhayam registration id : " + responceRegID + ". Please note down for further use.",
						true);
				
				}
			}
		}

	}
	private void showAlertDialog(Context context, String title,
			String message, Boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);

		// OK always opens Login and finishes this screen, whether the dialog reports success or
		// failure.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				intent = new Intent(MobileVerify.this, Login.class);
				startActivity(intent);
				finish();

			}
		});

		// Showing Alert Message
		alertDialog.show();

	}
	
	public String registerMe() {

		// Reset on each call so an earlier attempt's ID or error cannot leak into this one.
		responceRegID = "";
		try {
			stateId = mPref.getString("State", "");
			registrationRes.clear();
			registrationMsg.clear();
			
			// If flagString is not empty, no request is made. Both lists stay empty, the joined
			// response is "", and the method returns "".
			if (flagString.equals("")) {
				String responceRegistration = webService
						.registration(mPref.getString("Regid", ""),
								mPref.getString("Name", ""),
								mPref.getString("Gender", ""),
								mPref.getString("City", ""),
								mPref.getString("Allias", ""),
								mPref.getString("Contact", ""),
								mPref.getString("Imei", ""),
								mPref.getString("Spin", ""), stateId,
								"DEVICEID", "paid", "INSERT");

				System.out.println("response" + responceRegistration);
				// A null reply sets responceRegID to "Server Error". The lists stay empty, so
				// neither flag test matches and that text is returned.
				if (responceRegistration != null) {
				
					JSONObject jsonObj = new JSONObject(responceRegistration);
					JSONArray jsonSOSArray = jsonObj
							.getJSONArray("RegisterMeResult");
					registrationRes.clear();
					registrationMsg.clear();
					for (int i = 0; i < jsonSOSArray.length(); i++) {

						JSONObject objSOS = jsonSOSArray.getJSONObject(i);

						registrationRes.add(objSOS.getBoolean("Response_Bool"));
						registrationMsg
								.add(objSOS.getString("Response_Message"));

					}
				} else {
					responceRegID = "Server Error";
				}
			}
			// One entry [true] becomes "true". Several entries join as "true, false" and fall
			// through to return responceRegID.
			String registrRess = registrationRes.toString();
			registrationResponse = registrRess.replaceAll("\\[", "").replaceAll(
					"\\]", "");

			String regiResult = registrationMsg.toString();

			registrationResponseMsg = regiResult.replaceAll("\\[", "")
					.replaceAll("\\]", "");

			if (registrationResponse.equalsIgnoreCase("true")) {
				// On success the server's message text is taken as the new registration ID.
				responceRegID = registrationResponseMsg;
				return "Registered Successfully";
			} else if (registrationResponse.equalsIgnoreCase("false")) {
				return "false";
			} else {
				return responceRegID;
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Any parse or network failure ends here, and onPostExecute shows the generic
			// exception toast.
			return "Exception";
		}// catch

	}
}
