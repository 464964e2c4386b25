/*
 * Shows the "answered call" screen with the contact name and relation that FakeCall put in the
 * intent extras. A long press on the finish area opens TrackerNew with FLAG_ACTIVITY_CLEAR_TOP and
 * an EXIT extra and closes this screen; the back key opens TrackerNew with neither.
 */
package com.solnenor.abhayam.fakecall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnenor.abhayam.R;
import com.solnenor.abhayam.TrackerNew;

public class Fake_Call2 extends Activity{

	LinearLayout layout;
	TextView textViewContact, textViewRelation;
	MyCount counter;
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fake_call2);

		textViewContact=(TextView)findViewById(R.id.textContact);
		textViewRelation=(TextView)findViewById(R.id.textviewRelation);
		layout=(LinearLayout)findViewById(R.id.LayFinish);

		textViewContact.setText(this.getIntent().getStringExtra("contactName"));
		textViewRelation.setText(this.getIntent().getStringExtra("relation"));

		layout.setOnLongClickListener(new View.OnLongClickListener() {		

			@Override
			public boolean onLongClick(View v) 
			{	
				intent = new Intent(getApplicationContext(), TrackerNew.class);
				// With CLEAR_TOP, if TrackerNew is already in the task, the activities above it
				// are removed and that existing instance receives this intent.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The EXIT flag only carries meaning for TrackerNew's own handling of the intent.
				intent.putExtra("EXIT", true);
				startActivity(intent);

				finish();
				return false;
			}
		});
	}

	class MyCount extends CountDownTimer
	{	

		public MyCount(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() 
		{
		}

		@Override
		public void onTick(long millisUntilFinished) 
		{

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back leads to TrackerNew rather than to the fake call screen, which FakeCall finished
		// when it opened this one.
		Intent intent = new Intent(this, TrackerNew.class);
		startActivity(intent);
		finish();
	}
	
}
