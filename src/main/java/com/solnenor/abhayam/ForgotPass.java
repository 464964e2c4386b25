/*
 * Recovers a password by registration ID. The ID is sent to the web service, and the first
 * GetPasswordResult entry supplies the mobile number, password, flag and message. An alert then
 * shows either the masked number or the server's message. Confirming the alert sends the password
 * by SMS when the flag was true, then closes the screen. responseBool, mobileNO and pwd are set by
 * the click handler and read later by the alert's OK button.
 */
package com.solnenor.abhayam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnenor.rest_webservice.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPass extends Activity implements View.OnClickListener {
	TextView txtLoginLink;
	EditText edtRegid;
	Button btnOK;
	WebService webService;
	String pwd,mobileNO;
	Boolean responseBool=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pass);
		edtRegid=(EditText)findViewById(R.id.edtForgotRegID);
		btnOK=(Button)findViewById(R.id.btnForgotPass);
		txtLoginLink=(TextView)findViewById(R.id.txtLoginLink);
		webService=new WebService();
		btnOK.setOnClickListener(this);
		txtLoginLink.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.txtLoginLink)
		{
			
			
			finish();
			
		}
		
		// The request starts only when a network is connected; without one the click does nothing
		// visible.
		if(v.getId()==R.id.btnForgotPass)
		{
			if (isConnectingToInternet()) {
				if(!edtRegid.getText().toString().equals(""))
				{
					String res=webService.forgotPass(edtRegid.getText().toString());
					// A null reply or a JSONException gives the user no message.
					if(res!=null)
					{
						try {
							JSONObject obj1 = new JSONObject(res);
							JSONArray jsonArray = obj1.getJSONArray("GetPasswordResult");
							
							JSONObject obj = jsonArray.getJSONObject(0);
							 mobileNO = obj.getString("ContactNo");
							 pwd = obj.getString("Pwd");
							
							/**code to display alert*/
							
							responseBool = obj.getBoolean("Response_Bool");
							String msg = obj.getString("Response_Message");
							
							if(responseBool){
								
								// Masks the first six characters: "9876543210" gives mblSub
								// "987654" and is shown as "XXXXXX3210".
								String mblSub=mobileNO.substring(0,6);
								msg="Your password will be send to your registered mobile number ("+mobileNO.replace(mblSub,"XXXXXX")+")";
								showAlert(msg);
								
							}
							else
							{							
								showAlert(msg);								
							}
							
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
						
						
					}
					
				}
				else
				{
					Toast.makeText(getApplicationContext(),"Please enter registration id", Toast.LENGTH_LONG).show();
				}
			}
		}					
	}

	/**
	 * Returns true as soon as any network from getAllNetworkInfo is in the CONNECTED state.
	 * Returns false if there is no ConnectivityManager or no such network.
	 */
	public boolean isConnectingToInternet(){
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  if (connectivity != null)
		  {
		      NetworkInfo[] info = connectivity.getAllNetworkInfo();
		      if (info != null)
		          for (int i = 0; i < info.length; i++)
		              if (info[i].getState() == NetworkInfo.State.CONNECTED)
		              {
		                  return true;
		              }
		 
		  }
		  return false;
	}
	public void sendsms(String address, String msg) {
		try {
			// Sends one plain text message with no sent or delivery callbacks; any exception is
			// only printed.
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(address, null, msg, null,
					null);

			System.out.println("message send...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showAlert(String msg)
	{
		AlertDialog.Builder alertPass=new AlertDialog.Builder(ForgotPass.this);
		alertPass.setTitle("Password Recovery");
		alertPass.setMessage(msg);
		alertPass.setIcon(R.drawable.fail);
		// OK sends the SMS only for a true response flag and always finishes the activity; Cancel
		// just closes the dialog and leaves the screen open.
		alertPass.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				/****************code to send sms*********************/
				if(responseBool)
				{
					sendsms(mobileNO, "Your Abhyam Password is : "+pwd);
				}
				finish();
				
				
			}
		});
		alertPass.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		alertPass.show();

	}	
	
}
