/*
 * Main screen. It reads the stored registration ID and tracking status from the local database and
 * shows them, wires the four action buttons, and starts the power-button service and the location
 * tracker. The location service starts, and SOS receives a transaction ID, only when a status is
 * stored. The options menu reopens the registration or benefactor details in update mode, or shows
 * the about screen.
 */
package com.solnenor.abhayam;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solnenor.abhayam.IIR.IIRFirstPage;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.abhayam.fakecall.FakeCall;
import com.solnenor.abhayam.flashlight.FlashLight;
import com.solnenor.abhayam.power_button.PowerbuttonService;

import java.util.List;

/**
 * Main screen after login: shows the registration ID and tracking status, hands on to SOS, incident
 * report, fake call and torch, and starts the background parts.
 */
public class TrackerNew extends FlashLight implements View.OnClickListener {
	DatabaseAdapter myDatabaseAdapter;
	String transID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracker_screen);

		myDatabaseAdapter = new DatabaseAdapter(getApplicationContext());
		// The database is read and closed before any view work. An empty registration cursor shows
		// an empty ID.
		myDatabaseAdapter.open(1);
		Cursor crReg = myDatabaseAdapter.findRegID();
		String regID = crReg.moveToFirst() ? crReg.getString(0) : "";
		List<String> status = myDatabaseAdapter.getStatus();
		myDatabaseAdapter.close();

		((TextView) findViewById(R.id.txtViewRegID)).setText(regID);
		// A non-empty status list is read as the status text at index 0 and the transaction ID at
		// index 1. With no status, transID stays empty.
		if (status.size() > 0) {
			((TextView) findViewById(R.id.txtViewTransactionStatus)).setText(status.get(0));
			transID = status.get(1);
		}

		findViewById(R.id.btnSOS).setOnClickListener(this);
		findViewById(R.id.btnIIR).setOnClickListener(this);
		findViewById(R.id.btnFakeCall).setOnClickListener(this);
		findViewById(R.id.btnFlashLight).setOnClickListener(this);

		startService(new Intent(this, PowerbuttonService.class));
		// The tracker registers itself for location updates, so this unkept instance still keeps
		// NEWGPSTracker.lat and lang current.
		new NEWGPSTracker(this);
		if (status.size() > 0) {
			startService(new Intent(this, LatLongService.class));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSOS:
			// SOS receives the transaction ID, which is empty when no status is stored.
			startActivity(new Intent(this, SOSVideoRecording.class).putExtra("TransID", transID));
			break;
		case R.id.btnIIR:
			startActivity(new Intent(this, IIRFirstPage.class));
			break;
		case R.id.btnFakeCall:
			startActivity(new Intent(this, FakeCall.class));
			break;
		case R.id.btnFlashLight:
			flashlight();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mymenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.m1:
			// Both edit screens receive updateFlag set to "update". Unmatched items fall through
			// to the default handling.
			startActivity(new Intent(this, Registration.class).putExtra("updateFlag", "update"));
			return true;
		case R.id.m2:
			startActivity(new Intent(this, BenefactorInfo.class).putExtra("updateFlag", "update"));
			return true;
		case R.id.m3:
			startActivity(new Intent(this, AboutUs.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
