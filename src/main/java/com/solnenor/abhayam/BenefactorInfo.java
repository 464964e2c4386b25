/*
 * Lets the user enter benefactors (contact number, name, optional email, relation), typed in or
 * picked from the device contacts, and sends each one to the web service on a background task. The
 * reply JSON is reduced to a flag and a message held in static fields. Only a success reply saves
 * the entry through DatabaseAdapter and rebuilds the on-screen list from the database. The entry
 * being sent lives in the shared benefactorInfo field, which the Add click fills before the task
 * reads it. Finishing moves on to TrackerNew only when the database already holds at least one
 * benefactor contact.
 */
package com.solnenor.abhayam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.abhayam.database.MySimpleAdapter;
import com.solnenor.bean.BenefactorRowItem;
import com.solnenor.bean.RegistraionRowItem;
import com.solnenor.network_status.ConnectionDetector;
import com.solnenor.rest_webservice.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BenefactorInfo extends Activity implements View.OnClickListener {
	private Spinner spinnerRelation;
	private EditText edtContact, edtName, edtEmail;
	WebService webService;
	ConnectionDetector connectionDetector;
	RegistraionRowItem registrationInfo;
	BenefactorRowItem benefactorInfo;
	/**
	 * Comma-joined Response_Bool values of the last reply with brackets stripped, so one entry
	 * gives "true" or "false". It is static, so every request overwrites it.
	 */
	public static String benefactorResponse = "";
	public static List<Boolean> benefactorRes = new ArrayList<Boolean>();
	/**
	 * Comma-joined Response_Message values of the last reply, shown in the toast for both the
	 * success and the false outcomes.
	 */
	public static String benefactorResponseMsg;
	public static List<String> benefactorMsg = new ArrayList<String>();

	Intent intent;
	private static final int PICK_CONTACT = 0;
	private String id, hasPhone;
	private Button btnContactList, btnAdd, btnFinish;
	/**
	 * Choices offered by the relation spinner; the selected text is what gets sent and stored.
	 */
	String[] arrayRelation = {"Father", "Mother", "Brother", "Sister", "Daughter",
			"Son", "Nephew", "Friend", "Relative", "Spouse" };
	
	private ListView listViewBenefector ;
	/**
	 * Parallel lists filled by benefactorList: index i in each list refers to the same database
	 * row.
	 */
	List<String> benContact;
	List<String> benName;
	List<String> benEmail;
	List<String> benRelation;
	List<String> benStatus;
	/**
	 * Runs benfactorInfo off the UI thread and turns its result string into a toast, and on
	 * success into a local save and a list refresh.
	 */
	public class myAsynchTask extends AsyncTask<Void, Void, String> {
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(BenefactorInfo.this);
		    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    pd.setMessage("Adding Please Wait...");
		    // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
		    // dismisses it.
		    pd.setCancelable(false);
		    pd.show();
		   
		}

		@Override
		protected String doInBackground(Void... params) {
			resString=benfactorInfo();
			return resString;
		}

		@Override
		protected void onPostExecute(String result) {
			pd.cancel();
	       
			// Matches "Server Error", which benfactorInfo returns when the web service gives null.
			// An empty result matches no branch and shows nothing; for example, a reply with two
			// entries is joined as "true, false" and gives an empty result.
			if(result.equalsIgnoreCase("server error")){
				Toast.makeText(getApplicationContext(), "Data not fetched successfully; may be server is busy or internet is too slow....", Toast.LENGTH_LONG).show();
			}else if(result.equals("Exception")){
				Toast.makeText(getApplicationContext(),  "Some Exception Occoured..", Toast.LENGTH_LONG).show();
			}else if(result.equals("false")){
				Toast.makeText(getApplicationContext(), benefactorResponseMsg, Toast.LENGTH_LONG).show();
			}else if(result.equals("Benefactor add Successfully")){
				// Saved locally only after the server confirmed the add, using the values held in
				// benefactorInfo; the input fields are then cleared so the next entry starts
				// empty.
				myDatabaseAdapter= new DatabaseAdapter(getApplicationContext());
				myDatabaseAdapter.open(2);
				myDatabaseAdapter.benefactorData(benefactorInfo.getBenContactNo(),benefactorInfo.getBenName(),benefactorInfo.getBenEmail(),benefactorInfo.getBenRelation());
				myDatabaseAdapter.close();
				// Rebuilt after the insert so the new entry appears in the list.
				benefactorList();
				Toast.makeText(getApplicationContext(),  benefactorResponseMsg, Toast.LENGTH_LONG).show();
				edtContact.setText("");
				edtName.setText("");
				edtEmail.setText("");
			}
				
			
			
		}

	}
	Boolean isInternetPresent = false;
	DatabaseAdapter myDatabaseAdapter;
	/**
	 * from and to map the HashMap keys Name, ContactNo and Email onto the row layout's three text
	 * views.
	 */
	int[] to;
	String[] from;
	List<HashMap<String, String>> allList;
	MySimpleAdapter mySimpleAdapter;
	/**
	 * Holds the updateFlag extra, or "" when the activity was started without extras;
	 * onBackPressed branches on it.
	 */
	String flagBenString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.benefactor_info_screen);
		edtContact = (EditText) findViewById(R.id.edtTextContactNo);
		edtName = (EditText) findViewById(R.id.edtTextName);
		edtEmail = (EditText) findViewById(R.id.edtTextEmailID);
		spinnerRelation = (Spinner) findViewById(R.id.spinnerRelation);
		btnContactList = (Button) findViewById(R.id.btnContactList);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnFinish = (Button) findViewById(R.id.btnfinish);
		listViewBenefector = (ListView) findViewById(R.id.listViewBenefector);
		benContact=new ArrayList<String>();
		benName=new ArrayList<String>();
		benEmail=new ArrayList<String>();
		benRelation=new ArrayList<String>();
		benStatus=new ArrayList<String>();
		connectionDetector = new ConnectionDetector(getApplicationContext());
		 webService = new WebService();
		 benefactorInfo = new BenefactorRowItem();
		 registrationInfo = new RegistraionRowItem();
		 myDatabaseAdapter= new DatabaseAdapter(getApplicationContext());
		ArrayAdapter<String> relation = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrayRelation);
		relation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerRelation.setAdapter(relation);
		Bundle extras = getIntent().getExtras();
		
		// With extras present, the stored list is shown at once. Without them, the list view keeps
		// its layout state until the first successful add.
		if(extras == null) {
			flagBenString= "";
		} else {
			flagBenString= extras.getString("updateFlag");
			benefactorList();
		}
		
		// inti_Listener
		btnContactList.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnFinish.setOnClickListener(this);
		
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnContactList:
			intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
			break;
		case R.id.btnAdd:
			String email = edtEmail.getText().toString().trim();

			 // Contact and name must be non-empty, checked untrimmed, so a single space passes.
			 // Email may be blank, and relation always has a spinner value.
			 if (edtContact.getText().toString().equals("")) {
					edtContact.setError("Contact Field is mandatory");
					edtContact.requestFocus();
					return;
				} else if (edtName.getText().toString().equals("")) {
					edtName.setError("Name Field is mandatory");
					edtName.requestFocus();
					return;
				} else {
					
					benefactorInfo.setBenContactNo(edtContact.getText().toString());
					benefactorInfo.setBenName(edtName.getText().toString());
					benefactorInfo.setBenEmail(edtEmail.getText().toString());
					benefactorInfo.setBenRelation(spinnerRelation.getSelectedItem()
							.toString());
					// Connectivity is checked before the task starts; without it only a toast is
					// shown and nothing is sent.
					isInternetPresent = connectionDetector
							.isConnectingToInternet();
					if (isInternetPresent) {	
						/*code to add beneficiary detail*/
						new myAsynchTask().execute();
						

					} else
						Toast.makeText(getApplicationContext(),
								"Please check your internet connection !",
								Toast.LENGTH_SHORT).show();

				}
			
			break;
		case R.id.btnfinish:
			// The check counts checkBenContact rows, so a benefactor counts only once it was saved
			// after a successful server add. Cursor and adapter are closed on both paths.
			myDatabaseAdapter.open(2);
				Cursor crBen=myDatabaseAdapter.checkBenContact();
			
			if(crBen.getCount()>0){
				 intent = new Intent(BenefactorInfo.this,
						TrackerNew.class);
				startActivity(intent);
				crBen.close();
				myDatabaseAdapter.close();
				finish();
			}else{
				crBen.close();
				myDatabaseAdapter.close();
				Toast.makeText(getApplicationContext(), "Please add minimum one benfactor name.", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Handles the PICK_CONTACT result: fills the name from the picked contact. When
	 * HAS_PHONE_NUMBER is "1", it queries the phone table by that contact's _ID and puts the
	 * number in the contact field.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		String cNumber="";
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c = managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					id = c
							.getString(c
									.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					String name = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					 hasPhone = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					edtName.setText(name);
				}
				

				// hasPhone is a field, set only when the picked contact's cursor has a row.
				if (hasPhone.equalsIgnoreCase("1")) {
					Cursor phones = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + id, null, null);
					// Only the first phone row is used when the contact has several numbers.
					phones.moveToFirst();
					 cNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					phones.close();
					edtContact.setText(cNumber);

				}else{
					
					Toast.makeText(getApplicationContext(), "There is no contact number added to this contact; you can enter the number manually", Toast.LENGTH_LONG).show();
				}

			}
			break;
		}
	}
	/**
	 * Returns the first column of the first row from findRegID and also keeps it in regID; called
	 * from the background task to fill the request.
	 */
	public String registID(){
		myDatabaseAdapter.open(1);
		Cursor cursor=myDatabaseAdapter.findRegID();
		cursor.moveToFirst();	
		regID=cursor.getString(0);
		cursor.close();
		System.out.println(regID);
		myDatabaseAdapter.close();
		
		return regID;
		
	}
	String regID;
	
	  /**
	   * Reloads benContact, benName and benEmail from selectBenefactorList and binds them to the
	   * list view through MySimpleAdapter.
	   */
	  public void benefactorList(){
		 
		  benContact.clear();
		  benName.clear();
		  benEmail.clear();
		 
		  // Hidden first and made visible again only inside the loop below, so with zero rows the
		  // list stays hidden.
		  listViewBenefector.setVisibility(View.GONE);
			myDatabaseAdapter.open(1);
			Cursor cr=myDatabaseAdapter.selectBenefactorList();
			if (cr!=null) 
			{
				// Walks the cursor from the last row backwards, so the list shows rows in reverse
				// of the cursor's order; for example, rows A, B, C are listed C, B, A.
				cr.moveToLast();
				System.out.println(cr.getCount());
			
			for (int i = 0; i < cr.getCount(); i++) 
			{
					
					benContact.add(cr.getString(0));
					benName.add(cr.getString(1));
					benEmail.add(cr.getString(2));
					System.out.println("in cr" + cr.getString(2));
					
					benRelation.add(cr.getString(3));
					
					cr.moveToPrevious();
					
					}
				cr.close();
			}
			myDatabaseAdapter.close();
			 allList=new ArrayList<HashMap<String, String>>();
			  listViewBenefector=(ListView)findViewById(R.id.listViewBenefector);
 		 for (int i = 0; i < benContact.size(); i++) {
			
			
			 
		 
		 HashMap<String, String> map=new HashMap<String, String>();
		 map.put("Name", benName.get(i));
		 map.put("ContactNo", benContact.get(i));
		  map.put("Email", benEmail.get(i));
		  
		 allList.add(map);
	
	  // The adapter is rebuilt and set on each pass, so after the last pass it covers every row in
	  // allList.
	  from=new String[]{"Name","ContactNo","Email"};
	 to=new int[]{R.id.txtViewName,R.id.txtViewBenContactNo,R.id.txtViewEmailID};
	
	 mySimpleAdapter=new MySimpleAdapter(this,allList, R.layout.benefactor_row_list, from, to);
	 listViewBenefector.setVisibility(View.VISIBLE);
	 // at last set adapter to listview
	 listViewBenefector.setAdapter(mySimpleAdapter);
		 
		
	}
	  
	  }

	String responce = "";
	String resString;
	/**
	 * Sends the current benefactorInfo with the registration ID and device ID, then parses
	 * StakeHoldersInfoResult into benefactorRes and benefactorMsg. It returns "Benefactor add
	 * Successfully" when the joined flag is "true", "false" when it is "false", "Server Error" on
	 * a null reply, "Exception" if anything throws, and "" otherwise.
	 */
	public String benfactorInfo() {

		responce = "";
		try 
		{
		String benefactorResponce = webService.beneFactorInfo(
				registID(), benefactorInfo.getBenName(),
				benefactorInfo.getBenContactNo(), benefactorInfo.getBenRelation(), "",
				benefactorInfo.getBenEmail(),
				"", getIMEI());
		System.out.println("benefactorResponce" + benefactorResponce);
		// Cleared before parsing so the static lists hold only this reply's entries.
		benefactorRes.clear();
		benefactorMsg.clear();
		if (benefactorResponce != null) {
			JSONObject obj = new JSONObject(benefactorResponce);
			JSONArray jsonSOSArray = obj.getJSONArray("StakeHoldersInfoResult");

			for (int i = 0; i < jsonSOSArray.length(); i++) 
			{
				JSONObject objSOS = jsonSOSArray.getJSONObject(i);

				benefactorRes.add(objSOS.getBoolean("Response_Bool"));
				benefactorMsg.add(objSOS.getString("Response_Message"));
			}
		}else{
			responce = "Server Error";
			
		}
		// List.toString gives "[true]" for one entry; stripping the brackets leaves "true", which
		// the checks below compare against.
		benefactorResponse = benefactorRes.toString().replaceAll("\\[", "")
				.replaceAll("\\]", "");
		benefactorResponseMsg = benefactorMsg.toString().replaceAll("\\[", "")
				.replaceAll("\\]", "");
		System.out.println("Benefactor Responce" + responce);
		if (benefactorResponse.equalsIgnoreCase("true")) {
			
			responce = benefactorResponseMsg;
			
			return "Benefactor add Successfully";
		}
		else if (benefactorResponse.equalsIgnoreCase("false")) {
			responce = "false";
		}

		} 
		catch (Exception e) {

			responce = "Exception";
		}

		return responce;

	}

	
	/**
	 * Reads the device ID from TelephonyManager; it is sent as the last argument of the benefactor
	 * request.
	 */
	public String getIMEI() {
	       
	     
	      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	      String imei = telephonyManager.getDeviceId();
	      
	      return imei;
	    
	}
	/**
	 * After the default back handling, it finishes when there is no update flag. With a flag, it
	 * finishes only if the database already holds a benefactor contact.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(flagBenString.equals("")){
			finish();
		}else{
		myDatabaseAdapter.open(2);
		Cursor	crBen=myDatabaseAdapter.checkBenContact();
		
	if(crBen.getCount()>0){
		finish();
		myDatabaseAdapter.close();
		
	}
	
		
		}
	}

}
