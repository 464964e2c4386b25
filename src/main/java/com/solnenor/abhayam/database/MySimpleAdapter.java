/*
 * Extends SimpleAdapter to show benefactor rows, each with a delete button. Tapping delete asks
 * for confirmation and re-reads the matching row through DatabaseAdapter.getHistory. It then asks
 * the web service to delete the benefactor by registration ID, stripped contact and device ID.
 * Only a true Response_Bool removes the row from the local table and the backing list. A static
 * context set in the constructor serves delBenContact and registID, and deleteRecord separately
 * removes every benefactor queued in the three static selection lists.
 */
package com.solnenor.abhayam.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solnenor.abhayam.R;
import com.solnenor.network_status.ConnectionDetector;
import com.solnenor.rest_webservice.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySimpleAdapter extends SimpleAdapter {

	/**
	 * Parallel lists: index i of each describes one benefactor queued for deleteRecord, so they
	 * must be filled and cleared together.
	 */
	public static List<String> selectBenName = new ArrayList<String>();
	public static List<String> selectBenContact = new ArrayList<String>();
	public static List<String> selectBenEmail = new ArrayList<>();
	public static String imei;
	private ConnectionDetector connectionDetector;
	private WebService webService;
	AlertDialog.Builder alertDialog;
	/**
	 * Static, so each new adapter overwrites it for every instance; delBenContact and registID use
	 * it instead of the row's context.
	 */
	static Context context;
	/**
	 * Set by the delete dialog and read later by delBenContact, so they carry state between the
	 * two calls.
	 */
	String regID, contact, name, email;
	List<Integer> intPos = new ArrayList<Integer>();
	Boolean isInternetPresent = false;
	/**
	 * Same list object handed to the superclass, so removing from it and calling
	 * notifyDataSetChanged updates the displayed rows.
	 */
	List<? extends Map<String, ?>> list;

	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		list = data;
		MySimpleAdapter.context = context;
	}

	public class ViewHolder {
		TextView txtViewName;
		TextView txtViewContact;
		TextView txtViewEmail;
		Button btnDelete;

	}

	@SuppressWarnings("unused")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = super.getView(position, convertView, parent);
		// Row views are recycled, so the holder is built and tagged only when a view has none yet.
		ViewHolder holder = (ViewHolder) row.getTag();
		if (holder == null) {
			holder = new ViewHolder();

			holder.txtViewName = (TextView) row.findViewById(R.id.txtViewName);
			holder.txtViewContact = (TextView) row
					.findViewById(R.id.txtViewBenContactNo);
			holder.txtViewEmail = (TextView) row
					.findViewById(R.id.txtViewEmailID);
			holder.btnDelete = (Button) row.findViewById(R.id.delete);
			row.setTag(holder);
		}

		final Context context = row.getContext();
		// The listener below captures this map and position, so each button deletes the entry it
		// was bound with.
		HashMap<String, String> article = (HashMap<String, String>) this
				.getItem(position);
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog = new AlertDialog.Builder(context);
				// Setting Dialog Title
				alertDialog.setTitle("Delete");

				// Setting Dialog Message
				alertDialog
						.setMessage("Are you sure, you want to delete this benefactor?");

				// Setting Positive "Yes" Btn
				alertDialog.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String benName = article.get("Name");
								String benContact = article.get("ContactNo");
								String benEmail = article.get("Email");

								System.out.println(benName + "-" + benContact
										+ "-" + benEmail);
								DatabaseAdapter adaptr = new DatabaseAdapter(
										context);
								adaptr.open(2);
								Cursor cr1 = adaptr.getHistory(benName,
										benContact, benEmail);
								cr1.moveToFirst();
								name = cr1.getString(0);
								String contactNo=cr1.getString(1);
								// Strips '-', '+' and '^' before sending to the server, so
								// '+91-98765' becomes '9198765'; the local delete below still uses
								// the unstripped contactNo.
								contact= contactNo.replaceAll("[-+^]*", "");
								email = cr1.getString(2);
								String relation = cr1.getString(3);
								cr1.close();
								
								// the last remaining benefactor may not be deleted
								if(list.size()>1){
								// With no connection the result is null, the JSONObject
								// constructor throws, and the catch below only prints it, leaving
								// the row in place.
								String res = delBenContact();
								
								try {
									JSONObject obj = new JSONObject(res);
									JSONArray jarray = obj
											.getJSONArray("DeleteStakeHoldersResult");
									JSONObject jobj1 = jarray.getJSONObject(0);
									Boolean b = jobj1.getBoolean("Response_Bool");
									String msg = jobj1.getString("Response_Message");
									// The local row and list entry go only after the server
									// confirms; a rejection leaves both and shows the server's
									// message.
									if (b) {
										adaptr.selectedBenefactorDelete(
												name, contactNo, email);
										list.remove(position);
										notifyDataSetChanged();
									}else{
										showAlertDialog(context, "Warning !", msg, false);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								}else{
									showAlertDialog(context, "Warning !", "Its seems that you are deleting last and only record. System needs atleast one benefactor, please add one before deleting.", false);
								}
								adaptr.close();
							}
						});
				// Setting Negative "NO" Btn
				alertDialog.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				// Showing Alert Dialog
				alertDialog.show();

			}
		});
		return row;
	}

	/**
	 * Loops over the contact list's size, so all three lists need the same length; they are
	 * emptied once the deletes finish.
	 */
	public static void deleteRecord(Context context) {
		DatabaseAdapter dbadapter = new DatabaseAdapter(context);
		dbadapter.open(2);
		for (int i = 0; i < selectBenContact.size(); i++) {
			String name = selectBenName.get(i);
			String contact = selectBenContact.get(i);
			String email = selectBenEmail.get(i);
			dbadapter.selectedBenefactorDelete(name, contact, email);
		}
		dbadapter.close();
		selectBenName.clear();
		selectBenContact.clear();
		selectBenEmail.clear();
	}

	/**
	 * Returns the raw web-service reply, or null when ConnectionDetector reports no connection.
	 * Requires contact to be set first by the delete dialog, and stores the device ID in the
	 * static imei field.
	 */
	public String delBenContact() {
		String result = null;
		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		imei = telephonyManager.getDeviceId();

		connectionDetector = new ConnectionDetector(context);
		webService = new WebService();
		isInternetPresent = connectionDetector.isConnectingToInternet();
		if (isInternetPresent) {

			result = webService.deleteBenContact(registID(), contact, imei);
			System.out.println("result ben Delete=" + result);
		}

		return result;
	}

	/**
	 * status selects the success or fail icon; the OK button only dismisses the dialog.
	 */
	private void showAlertDialog(Context context, String title,
			String message, Boolean status) {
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
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Reads RegID from the first registration row. On any exception it prints the trace and
	 * returns the previous regID value, which starts as null.
	 */
	public String registID() {
		try {
			DatabaseAdapter adaptr = new DatabaseAdapter(context);
			adaptr.open(2);
			Cursor cursor = adaptr.findRegID();
			cursor.moveToFirst();
			regID = cursor.getString(0);
			cursor.close();
			System.out.println("Registration ID" + regID);
			adaptr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return regID;
	}

}
