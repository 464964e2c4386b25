package com.solnenor.abhayam.complaint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnenor.abhayam.Login;
import com.solnenor.abhayam.R;

/**
 * First-run help. Going on opens Login when it came from the splash, and closes the screen.
 */
public class FirstHelpActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_help);
		findViewById(R.id.skipp_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only a from=splash extra leads on to Login. A missing extra counts as not from the
		// splash, and then the screen just closes back to its caller.
		if ("splash".equals(getIntent().getStringExtra("from"))) {
			startActivity(new Intent(this, Login.class));
		}
		finish();
	}
}
