/*
 * Signs a user in: it checks the two input fields, runs the server login on a background task,
 * copies the returned registration, contact and transaction records into the local database, and
 * then picks the next screen from the response flag and whether any contacts are stored. onCreate
 * builds two parallel lists of state IDs and state names. These lists fill the local state table
 * on first run and later turn a server STATEID into a state name. The GCM registration ID is read
 * into the static deviceId before any login and is sent along with the credentials and the device
 * IMEI. loginData parses the response on the worker thread, and onPostExecute parses the same
 * string again on the UI thread.
 */
package com.solnenor.abhayam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.functionality.ChangeFunctionality;
import com.solnenor.network_status.ConnectionDetector;
import com.solnenor.rest_webservice.WebService;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {
	private Button btnLogin;
	private EditText edtRegID, edtPassword;
	private TextView txtNewUser, txtForgotPass;
	private String regID, password;
	private ConnectionDetector connectionDetector;
	private DatabaseAdapter myDatabaseAdapter;
	private WebService webService;
	Intent intent;
	Boolean isInternetPresent = false;
	/**
	 * Filled by onPostExecute from the ResponseDtls array. loginResponse and responseMsg are the
	 * list texts with the brackets removed, so a list holding only true becomes the string true.
	 */
	public static List<Boolean> loginRes = new ArrayList<Boolean>();
	public static List<String> loginMsg = new ArrayList<String>();
	public static String loginResponse = ""; // result of server response String
	public static String resString;

	/**
	 * Index-aligned lists, one element per RegistrationDtls entry. Element i of each list
	 * describes the same record.
	 */
	public List<String> stateId, regId, aliasName, city, contactNo, fullName,
			gender, iemi, pass;

	/**
	 * Index-aligned lists filled from StakeHoldersDtls, one element per contact entry.
	 */
	List<String> benName, bentrackMePermission, benContactNo,
			benEmail, benRelation, benOrgConNo;

	List<String> trackStatus, transID;

	/**
	 * Set in onCreate from GCMRegistrar and sent with every login request. It is static, so it
	 * outlives this activity instance.
	 */
	public static String deviceId;
	SharedPreferences prefs;

	String responseMsg;
	
	/**
	 * These two lists are parallel: the ID at index i belongs to the name at index i. Both must
	 * keep the same order and length (37 entries each), because lookups call indexOf on the ID
	 * list and then get on the name list.
	 */
	List<String> stateIdList;
	List<String> stateNameList;

	/**
	 * @Description : Called when the activity is first created
	 * 
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ChangeFunctionality.fullScreenWindow(Login.this);	//call method for full screen
		setContentView(R.layout.login_screen);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		stateIdList = new ArrayList<String>();
		stateNameList = new ArrayList<String>();
		
		// The order here must match stateNameList below, entry for entry.
		stateIdList.add("ST1420133934435");
		stateIdList.add("ST14161098182");
		stateIdList.add("ST1420133956368");
		stateIdList.add("ST1420134034760");
		stateIdList.add("ST141793016137");
		stateIdList.add("ST142013410874");
		stateIdList.add("ST1420134119220");
		stateIdList.add("ST1420135052396");
		stateIdList.add("ST142013515641");
		stateIdList.add("ST141610723334");
		stateIdList.add("ST1420134145522");
		stateIdList.add("ST1416101536607");
		stateIdList.add("ST1416101326331");
		stateIdList.add("ST1420134228188");
		stateIdList.add("ST1420134246689");
		stateIdList.add("ST1420134322913");
		stateIdList.add("ST14201343535");
		stateIdList.add("ST1416101249843");
		stateIdList.add("ST1420135124657");
		stateIdList.add("ST141610820383");
		stateIdList.add("ST1416101436157");
		stateIdList.add("ST1420134438526");
		stateIdList.add("ST1420134456263");
		stateIdList.add("ST1420134515436");
		stateIdList.add("ST142013462813");
		stateIdList.add("ST1420134712264");
		stateIdList.add("ST141163236963");
		stateIdList.add("ST1420134737895");
		stateIdList.add("ST1420134820967");
		stateIdList.add("ST141610144520");
		stateIdList.add("ST14201349863");
		stateIdList.add("ST141610118692");
		stateIdList.add("ST141016331938");
		stateIdList.add("ST1420134943678");
		stateIdList.add("ST141693846801");
		stateIdList.add("ST1420135017359");
		stateIdList.add("ST1416101620552");
	
		
		stateNameList.add("Andaman & Nicobar");
		stateNameList.add("Andhra Pradesh");
		stateNameList.add("Arunachal Pradesh");
		stateNameList.add("Assam");
		stateNameList.add("Bihar");
		stateNameList.add("Chandigarh");
		stateNameList.add("Chhattisgarh");
		stateNameList.add("Dadra and Nagar Haveli");
		stateNameList.add("Daman and Diu");
		stateNameList.add("Delhi");
		stateNameList.add("Goa");
		stateNameList.add("Gujarat");
		stateNameList.add("Haryana");
		stateNameList.add("Himachal Pradesh");
		stateNameList.add("Jammu and Kashmir");
		stateNameList.add("Jharkhand");
		stateNameList.add("Karnataka");
		stateNameList.add("Kerala");
		stateNameList.add("Lakshadweep");
		stateNameList.add("Madhya Pradesh");
		stateNameList.add("Maharashtra");
		stateNameList.add("Manipur");
		stateNameList.add("Meghalaya");
		stateNameList.add("Mizoram");
		stateNameList.add("Nagaland");
		stateNameList.add("Orissa");
		stateNameList.add("Other");
		stateNameList.add("Puducherry");
		stateNameList.add("Punjab");
		stateNameList.add("Rajasthan");
		stateNameList.add("Sikkim");
		stateNameList.add("Tamil Nadu");
		stateNameList.add("Telangana");
		stateNameList.add("Tripura");
		stateNameList.add("Uttar Pradesh");
		stateNameList.add("Uttarakhand");
		stateNameList.add("West Bangal");

		// check manufacture of the device
		GCMRegistrar.checkDevice(Login.this);

		// check for android Manifest file
		GCMRegistrar.checkManifest(Login.this);

		// An empty string means the device has no registration yet. register starts registration
		// without waiting for it to finish, so the ID read right after it can still be empty, and
		// deviceId keeps the value read here.
		deviceId = GCMRegistrar.getRegistrationId(Login.this);
		System.out.println("deviceIdLogin===" + deviceId);

		if (deviceId.equals("")) {

			GCMRegistrar.register(Login.this, CommonUtilities.SENDER_ID);

			String NewdeviceId = GCMRegistrar.getRegistrationId(Login.this);
			System.out.println("NewdeviceIdLogin===" + NewdeviceId);

		}

		// variable for user details
		aliasName = new ArrayList<String>();
		// Created once per activity. loginData appends to these lists and never clears them, so a
		// second login attempt adds its entries after the first attempt's entries.
		city = new ArrayList<String>();
		contactNo = new ArrayList<String>();
		fullName = new ArrayList<String>();
		gender = new ArrayList<String>();
		iemi = new ArrayList<String>();
		regId = new ArrayList<String>();
		pass = new ArrayList<String>();
		stateId = new ArrayList<String>();

		benName = new ArrayList<String>();
		benContactNo = new ArrayList<String>();
		benEmail = new ArrayList<String>();
		bentrackMePermission = new ArrayList<String>();
		benOrgConNo = new ArrayList<String>();
		benRelation = new ArrayList<String>();

		// transaction status
		transID = new ArrayList<String>();
		trackStatus = new ArrayList<String>();

		edtRegID = (EditText) findViewById(R.id.edtTextRegId);
		edtPassword = (EditText) findViewById(R.id.edtTextPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		txtNewUser = (TextView) findViewById(R.id.txtViewNewUser);
		txtForgotPass = (TextView) findViewById(R.id.txtForgotPass);

		connectionDetector = new ConnectionDetector(Login.this);
		myDatabaseAdapter = new DatabaseAdapter(getApplicationContext());
		// fill the state table on first run
		List<String> state = myDatabaseAdapter.getAllState();
		// Seeds the state table only while it is empty, so later launches leave existing rows
		// alone. Each row pairs the i-th ID with the i-th name.
		if (state.size() < 1) {
			for (int i = 0; i < stateNameList.size(); i++) {
				myDatabaseAdapter.stateData(stateIdList.get(i),
						stateNameList.get(i));
			}
		}
		webService = new WebService();
		btnLogin.setOnClickListener(this);
		txtNewUser.setOnClickListener(this);
		txtForgotPass.setOnClickListener(this);

	}

	/**
	 * @Description : used for click listener
	 * */
	@Override
	public void onClick(View v) {
		// The three checks are separate ifs, but a view has only one ID, so at most one branch
		// runs.
		if (v.getId() == R.id.btnLogin) {

			// These fields are set here on the UI thread and read later by loginData on the worker
			// thread.
			regID = edtRegID.getText().toString();
			password = edtPassword.getText().toString();

			// Only an exactly empty field is rejected. A field of spaces passes and goes to the
			// server. The password is checked only after the ID field has a value.
			if (edtRegID.getText().toString().equals("")) {
				edtRegID.setError("This Field is mandatory");
				edtRegID.requestFocus();
			} else if (edtPassword.getText().toString().equals("")) {
				edtPassword.setError("This Field is mandatory");
				edtPassword.requestFocus();
			}

			else {

				// check connection detector state
				isInternetPresent = connectionDetector.isConnectingToInternet();
				// Check if Internet present
				if (isInternetPresent) {

					// run login in background
					LoginAsynk loginAsynk = new LoginAsynk();
					// The argument is ignored; doInBackground calls loginData directly.
					loginAsynk.execute("");

				} else {
					// Internet connection is not present
					showAlertDialog(
							Login.this,
							"Connection Error",
							"Network currently unavailable. Please Check your internet connection !!!",
							false);
				}
			}

		}

		if (v.getId() == R.id.txtViewNewUser) {
			intent = new Intent(Login.this, Registration.class);
			startActivity(intent);
			// This activity is finished when the user opens registration, but not for
			// forgot-password, so Back from that screen returns here.
			finish();

		}

		if (v.getId() == R.id.txtForgotPass) {
			
			intent = new Intent(Login.this, ForgotPass.class);
			startActivity(intent);
			

		}

	}

	/**
	 * @Description : used for login server cal
	 * */
	public String loginData() {
		// Stays null when the device is offline. onPostExecute then cannot parse it, loginRes
		// stays empty, and the Server Error toast is shown.
		String result = null;
		
		// get detect Internet status
		isInternetPresent = connectionDetector.isConnectingToInternet();

		// Check if Internet present
		if (isInternetPresent) { // cal result

			// Returns the raw JSON text. It is parsed here for storage and parsed again in
			// onPostExecute for the yes/no result.
			result = webService.loginData(regID, password, getIMEI(), deviceId);

			try {

				// Expected shape: an object whose LoginMeResult array holds entries with
				// RegistrationDtls, StakeHoldersDtls and TransHistoryDtls arrays. A missing key
				// jumps to the catch, and rows already written to the database stay.
				JSONObject jsonObj = new JSONObject(result);
				JSONArray jsonLoginArray = jsonObj
						.getJSONArray("LoginMeResult");
				System.out.println("Length=" + jsonLoginArray.length());

				for (int i = 0; i < jsonLoginArray.length(); i++) {

					JSONObject jObjLogin = jsonLoginArray.getJSONObject(i);

					// take registration details array from login result
					JSONArray jObjRegDtls = jObjLogin
							.getJSONArray("RegistrationDtls");
					for (int j = 0; j < jObjRegDtls.length(); j++) {

						JSONObject objReg = jObjRegDtls.getJSONObject(j);
						aliasName.add(objReg.getString("ALIAS"));
						city.add(objReg.getString("CITY"));
						contactNo.add(objReg.getString("CONTACTNO"));
						fullName.add(objReg.getString("FULLNAME"));
						gender.add(objReg.getString("GENDER"));
						iemi.add(objReg.getString("IEMI"));
						regId.add(objReg.getString("REGID"));
						pass.add(objReg.getString("SPIN"));
						stateId.add(objReg.getString("STATEID"));

						// The last argument turns STATEID into a name through the parallel lists.
						// An ID not in stateIdList gives indexOf -1, so get throws and the catch
						// stops all further parsing.
						myDatabaseAdapter.registrationData(
								objReg.getString("REGID"),
								objReg.getString("FULLNAME"),
								objReg.getString("ALIAS"),
								objReg.getString("CITY"),
								objReg.getString("CONTACTNO"),
								objReg.getString("SPIN"),
								objReg.getString("GENDER"),
								stateNameList.get(stateIdList.indexOf(objReg.getString("STATEID"))));
					}
					
					

					JSONArray jsonArrayBenfactor = jObjLogin
							.getJSONArray("StakeHoldersDtls");

					for (int k = 0; k < jsonArrayBenfactor.length(); k++) {

						JSONObject jsonObjBenfactor = jsonArrayBenfactor
								.getJSONObject(k);

						benName.add(jsonObjBenfactor.getString("CONTACTNAME"));
						benContactNo
								.add(jsonObjBenfactor.getString("CONTACTNO"));
						benEmail.add(jsonObjBenfactor.getString("EMAILID"));
						benOrgConNo.add(jsonObjBenfactor.getString("ORGCONNO"));
						bentrackMePermission.add(jsonObjBenfactor
								.getString("TRACKMESTS"));
						benRelation.add(jsonObjBenfactor.getString("RELATION"));

						// set for updatr Database

						myDatabaseAdapter.benefactorData(
								jsonObjBenfactor.getString("CONTACTNO"),
								jsonObjBenfactor.getString("CONTACTNAME"),
								jsonObjBenfactor.getString("EMAILID"),
								jsonObjBenfactor.getString("RELATION"));
					}

					// Save status in Database
					JSONArray jsonArrayTrackingStatus = jObjLogin
							.getJSONArray("TransHistoryDtls");
					// The database is opened only around the status loop and closed after it, once
					// per LoginMeResult entry.
					myDatabaseAdapter.open(2);
					for (int l = 0; l < jsonArrayTrackingStatus.length(); l++) {

						JSONObject jsonObjTransactinSts = jsonArrayTrackingStatus
								.getJSONObject(l);
						trackStatus.add(jsonObjTransactinSts
								.getString("STATUS"));
						transID.add(jsonObjTransactinSts.getString("TRANSID"));

						myDatabaseAdapter.deletStsTable();

						myDatabaseAdapter.saveStatus(jsonObjTransactinSts
								.getString("STATUS"), jsonObjTransactinSts
								.getString("TRANSID"));

					}
					myDatabaseAdapter.close();
				}

			} catch (Exception e) {
				// The error is only printed. The raw result is still returned, so onPostExecute
				// decides the outcome from its own parse.
				System.out.println("Error!: " + e.getMessage());
			}

		} else {
			// loginData runs on the AsyncTask's worker thread; a toast needs the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
							"Please check your internet connectivity...",
							Toast.LENGTH_SHORT).show();
				}
			});

		}
		// The same string goes to onPostExecute, or null when there is no connection.
		return result;
	}

	/**
	 * @Description: return IMEI no of device
	 * */
	public String getIMEI() {

		// The IMEI comes from TelephonyManager and is sent with the login request.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		return imei;
	}

	/**
	 * @Description : shows an alert dialog with the given title and message
	 * */
	private void showAlertDialog(Context context, String title,
			String message, Boolean status) {
		// The status flag only chooses the icon. OK just closes the dialog and the user stays on
		// this screen.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting alert dialog icon
		alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);

		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
	
		super.onBackPressed();
		finish();
	}

	/**
	 * @Description : Asynk class used for login
	 * */
	public class LoginAsynk extends AsyncTask<String, String, String> {
		/**
		 * A spinner that cannot be cancelled. It is shown in onPreExecute and dismissed first
		 * thing in onPostExecute, so the screen is blocked for the whole request.
		 */
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Login.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Login Please Wait...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Runs on the worker thread, so loginData does its network and database work off the
			// UI thread.
			return loginData();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pd.dismiss();

			// Cleared before parsing, so a failed parse leaves both lists empty instead of holding
			// an earlier attempt's results.
			loginRes.clear();
			loginMsg.clear();
			try {
				JSONObject jsonObj = new JSONObject(result);
				JSONArray jsonLoginArray = jsonObj
						.getJSONArray("LoginMeResult");

				for (int i = 0; i < jsonLoginArray.length(); i++) {
					JSONObject jObjLogin = jsonLoginArray.getJSONObject(i);
					JSONArray jObjRegDtls = jObjLogin
							.getJSONArray("ResponseDtls");
					// Cleared again for each LoginMeResult entry, so only the last entry's
					// responses remain.
					loginRes.clear();
					loginMsg.clear();
					for (int j = 0; j < jObjRegDtls.length(); j++) {
						JSONObject objReg = jObjRegDtls.getJSONObject(j);
						loginRes.add(objReg.getBoolean("Response_Bool"));
						loginMsg.add(objReg.getString("Response_Message"));

					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

			// For example, [true] becomes "true" and [false] becomes "false". Two entries, such as
			// [true, false], become "true, false", which matches no branch below and ends in the
			// Server Error toast.
			String loginRess = loginRes.toString();

			loginResponse = loginRess.replaceAll("\\[", "").replaceAll("\\]",
					"");
			String loginResult = loginMsg.toString();

			responseMsg = loginResult.replaceAll("\\[", "").replaceAll("\\]",
					"");

			myDatabaseAdapter.open(2);
			// The number of stored contacts picks the destination: none goes to BenefactorInfo,
			// one or more goes to TrackerNew.
			Cursor crBen = myDatabaseAdapter.checkBenContact();

			if (loginResponse.equalsIgnoreCase("true") && crBen.getCount() < 1) {
				// save app open state in shared prefs
				SharedPreferences.Editor prefEditor = prefs.edit();
				// Both success paths store appOpenTime as "open" before leaving this screen.
				prefEditor.putString("appOpenTime", "open");
				prefEditor.commit();
				intent = new Intent(Login.this, BenefactorInfo.class);
				startActivity(intent);
				finish();
			} else if (loginResponse.equalsIgnoreCase("true")
					&& crBen.getCount() > 0) {

				// save app open state in shared prefs
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("appOpenTime", "open");
				prefEditor.commit();

				intent = new Intent(Login.this, TrackerNew.class);
				startActivity(intent);
				finish();
			} else if (loginResponse.toString().equalsIgnoreCase("false")) {
				showAlertDialog(
						Login.this,
						"Abhayam Alert",
						responseMsg,
						false);
			} else {
				// Reached for an empty or unparsable response, or for several joined flags, as in
				// the trace above.
				Toast.makeText(getApplicationContext(), "Server Error !!!",
						Toast.LENGTH_SHORT).show();
			}
			// Closed after every branch, including the ones that started another activity.
			crBen.close();
			myDatabaseAdapter.close();
		}

	}

}
