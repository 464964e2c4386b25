/*
 * Shows the report form, where the user picks an incident type, writes a description and a place,
 * and may attach a file. Submitting sends everything as one multipart POST to the upload service
 * and closes the screen at once. The "attach" extra from the opening screen sets whether the
 * attach button shows and which file is sent: one picked here, or the file named by
 * IIRImage.imgvideopath in IIRIMGVDO. The upload runs in an AsyncTask. It adds the registration ID
 * from the local database, the coordinates in NEWGPSTracker and the device ID, then turns the
 * service's JSON reply into a toast.
 */
package com.solnenor.abhayam.IIR;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnenor.abhayam.NEWGPSTracker;
import com.solnenor.abhayam.R;
import com.solnenor.abhayam.application.MyApplication;
import com.solnenor.abhayam.database.DatabaseAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IIRMain extends Activity {

	String msg;
	DatabaseAdapter dbAdapterr;
	String path;
	EditText edtMsg, edtIIRType, edtIncidentPlace;
	/**
	 * Set on submit from the spinner or the free-text field, then read by the upload task.
	 */
	public static String spinvalue = "";
	Button btnUpload, btnAttach;
	Spinner spinIIR;
	/**
	 * Holds the last line of the latest response body, or the error text when the upload failed.
	 */
	public static String result;
	/**
	 * The endpoint is MyApplication.MAIN_URL followed by "abhayamnew.svc/upload".
	 */
	static String Serverpath = MyApplication.MAIN_URL
			+ "abhayamnew.svc/upload";
	private static int RESULT_LOAD_IMAGE = 1;
	String newAttachedPath = null;
	String regID;
	TextView txtAttachInfo;
	String attach;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iir_main);
		spinIIR = (Spinner) findViewById(R.id.spinIIRType);
		edtMsg = (EditText) findViewById(R.id.editTextMSG);
		edtIncidentPlace = (EditText) findViewById(R.id.edtIncidentPlace);
		edtIIRType = (EditText) findViewById(R.id.editTextIIRType);
		btnUpload = (Button) findViewById(R.id.btnSubmit);
		btnAttach = (Button) findViewById(R.id.btnAttach);
		txtAttachInfo = (TextView) findViewById(R.id.txtAtachedInfo);
		
		// Get extra
				Intent intent = new Intent();
				path =  intent.getStringExtra("path");
				// Every shown caller puts "yes" or "no" here. The extra is required, because
				// equals is called on it.
				attach = getIntent().getStringExtra("attach");
				
				if (attach.equals("yes")) {
					txtAttachInfo.setText("Media file attached ");
					btnAttach.setVisibility(View.GONE);
				}
				else
				{
					txtAttachInfo.setText("Media file not attached click to attach");
					btnAttach.setVisibility(View.VISIBLE);	
				}
		
				// attach button click
				btnAttach.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = 
					                 new Intent(Intent.ACTION_PICK);
					    // Any MIME type may be picked, but onActivityResult can only attach items
					    // whose provider answers the DATA column.
					    i.setType("*/*");
					     
					    startActivityForResult(i, RESULT_LOAD_IMAGE);
										
					}
						
					});

		// The order matters: index 2 ("Default") is matched by position when an item is selected
		// and by text on submit.
		List<String> spinArray = new ArrayList<String>();
		spinArray.add("Accident");
		spinArray.add("Rape");
		spinArray.add("Default");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(IIRMain.this,
				android.R.layout.simple_spinner_item, spinArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinIIR.setAdapter(adapter);

		spinIIR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// "Default" reveals a field where the user types a custom incident type.
						if (position == 2) {
							edtIIRType.setVisibility(View.VISIBLE);
							edtIIRType.requestFocus();

						} else {
							edtIIRType.setVisibility(View.GONE);

						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		btnUpload.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			public void onClick(View v) {
				spinvalue = spinIIR.getSelectedItem().toString();
				if (spinvalue.equalsIgnoreCase("Default")) {
					// With "Default", the typed text becomes the type, even if it is empty.
					spinvalue = edtIIRType.getText().toString();
				} else {
					spinvalue = spinIIR.getSelectedItem().toString();
				}

				msg = edtMsg.getText().toString();
				
				System.out.println("buttonclicked.....");
				UploadTask upTask = new UploadTask();
				// The task keeps using this activity's fields after finish below. Its toast uses
				// the application context, so it does not depend on this screen.
				upTask.execute();
		        
		        Toast.makeText(getApplicationContext(), "IIR request sent.", Toast.LENGTH_SHORT ).show();
				 
		        
				finish();

			}
		});

		// Only registID uses the adapter, and it runs from the upload task after a click, so the
		// adapter is set by then.
		dbAdapterr = new DatabaseAdapter(getApplicationContext());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
	     
	    // The chosen item is turned into a file path through the MediaStore DATA column. Only the
	    // first row is read. A provider other than the media store may answer no cursor, no row or
	    // no DATA column; then nothing is attached.
	    if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
	        Uri selectedImage = data.getData();
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	 
	        Cursor cursor = getContentResolver().query(selectedImage,
	                filePathColumn, null, null, null);
	        if (cursor == null)
	        	return;
	        boolean found = cursor.moveToFirst();
	 
	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	       String picturePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
	        cursor.close();
	        if (picturePath != null) {
	        	newAttachedPath=picturePath;
	        	txtAttachInfo.setText("File attached: "+newAttachedPath);
	        }
	        }
	}

	/**
	 * The params are not used. doInBackground returns the toast text, which onPostExecute shows on
	 * the UI thread.
	 */
	public class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpost = new HttpPost(Serverpath);

				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				// The picked file is sent only when this screen was opened with attach "no" and a
				// path was chosen. Otherwise, the captured or recorded file under IIRIMGVDO is
				// sent, if there is one; a text-only report sends no file.
				if (attach.equals("no")&&newAttachedPath!=null&&!newAttachedPath.equals("")) {
					entity.addPart("fileContents", new FileBody(
							new File(newAttachedPath)));
				}
				else if (!IIRImage.imgvideopath.equals("")) {
					entity.addPart("fileContents", new FileBody(new File(
							"/sdcard/IIRIMGVDO/" + IIRImage.imgvideopath)));
				}

				entity.addPart("iirtype", new StringBody(spinvalue));
				System.out.println("iirType" + spinvalue);

				// For example, "Car crash" with place "MG Road" becomes "Car crash (Place of
				// incident : MG Road )". An empty description with that place gives "(Place of
				// incident : MG Road )".
				if (msg.equals("")) {
					if (edtIncidentPlace.getText().toString().equals("")) {
						msg = "";
					} else {
						msg = "(Place of incident : "
								+ edtIncidentPlace.getText().toString() + " )";
					}

				} else {
					if (edtIncidentPlace.getText().toString().equals("")) {
						msg = msg;
					} else {
						msg = msg + " (Place of incident : "
								+ edtIncidentPlace.getText().toString() + " )";
					}
				}
				entity.addPart("iirdesc", new StringBody(msg));

				// The database and telephony lookups run on the task's thread. Any exception they
				// throw ends up in the failure message.
				entity.addPart("regid", new StringBody(registID()));
				// If lat or lang is null, toString throws, and the catch below turns that into the
				// failure message.
				entity.addPart("lat", new StringBody(NEWGPSTracker.lat
						.toString()));
				entity.addPart("long", new StringBody(NEWGPSTracker.lang
						.toString()));
				entity.addPart("imeino", new StringBody(getIMEI()));

				httpost.setEntity(entity);
				HttpResponse response = httpclient.execute(httpost);
				// This only describes the response object. The body itself is read below.
				String res = response.toString();
				System.out.println("response==" + res);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				String line = "";
				// Each line overwrites result, so only the last line of the response body is kept.
				// An empty body leaves result empty, not the previous upload's text.
				result = "";
				while ((line = rd.readLine()) != null) {
					Log.d("****Status Line***", "Webservice: " + line);
					result = line;
				}
				System.out.println("result==" + result);

			} catch (Exception e) {
				// Any failure during the upload puts its error in result. That is not JSON, so it
				// is shown as is.
				result = "Failed to send IIR: " + e;
			}

			String message = null;
			// The response carries "Response_Bool" and "Response_Message"
			if (result != null && !result.equals("")) {
				try {
					// The expected shape is
					// {"PostImageResult":[{"Response_Bool":...,"Response_Message":...}]}. A true
					// flag with message "123" gives "Image saved, Your IIR ID is 123".
					JSONArray jsonArray = (new JSONObject(result))
							.getJSONArray("PostImageResult");

					JSONObject jsonObject = jsonArray.getJSONObject(0);

					Boolean success = jsonObject.getBoolean("Response_Bool");
					String function = jsonObject.getString("Response_Message");

					if (success) {
						message = "Image saved, Your IIR ID is " + function;
					} else
						message = "Failed to save image";

				} catch (JSONException e) {
					e.printStackTrace();
					// A reply of any other shape, including the failure text set above, is shown
					// unchanged.
					message = result;
				}
			}

			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public String registID() {

		// The registration ID is the first column of the first row that findRegID returns. The
		// cursor and the adapter are closed again before returning.
		dbAdapterr.open(1);
		Cursor cursor = dbAdapterr.findRegID();
		// The result of moveToFirst is not checked. An empty result makes getString throw, which
		// inside the task becomes the failure message.
		cursor.moveToFirst();

		regID = cursor.getString(0);
		System.out.println(regID);
		cursor.close();
		dbAdapterr.close();
		return regID;
	}

	public String getIMEI() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission. Called from the upload task, a
		// SecurityException is caught there and reported as a failure.
		final String tmDevice = tm.getDeviceId();
		return tmDevice;
	}
}
