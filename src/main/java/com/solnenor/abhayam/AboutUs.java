/*
 * Shows the about screen from the aboutus layout and sets its design-credit label text in code.
 */
package com.solnenor.abhayam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutUs extends Activity {
	TextView txtLablDesign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		txtLablDesign = (TextView) findViewById(R.id.txtAbtDgnd);
		txtLablDesign.setText("Designed & Developed By");

	}

}
