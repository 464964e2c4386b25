/*
 * Shows a popup dialog carrying a pushed message when the screen is started with extras, and
 * closes the screen when the dialog's button is pressed.
 */
package com.solnenor.abhayam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ResponceScreen extends Activity{
	TextView text;
	public String responce="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        setContentView(R.layout.my_popup_window);		
		Bundle extras = getIntent().getExtras();
		Intent intent = getIntent();
	     // With no extras, no dialog is built and the screen shows only its layout.
	     if (extras != null) {
	    	  final String msg = intent.getStringExtra("msg");
	    	  responce = extras.getString("msg");
	    	  System.out.println(responce);
	    	  System.out.println("msgggggg="+msg);
	    	  final Dialog dialog = new Dialog(this);
	 		dialog.setContentView(R.layout.my_popup_window);
	 		dialog.setTitle("Abhayam Response");
	 		text = (TextView) dialog.findViewById(R.id.txt_dia);
             // The dialog text comes from the static msg field of GCMIntentService, not from the
             // "msg" extra; the extra copied into responce is only printed.
             text.setText(GCMIntentService.msg);             
 			Button dialogButton = (Button) dialog.findViewById(R.id.btn_yes);
 			// if button is clicked, close the custom dialog
 			dialogButton.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View v) {
	    	  // Clears the stored text before the dialog is cancelled and the screen finishes.
	    	  responce="";
		      text.setText("");				   
 						dialog.cancel();
 						ResponceScreen.this.finish();
				}
 			});
			dialog.show();
	     }
	}
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			finish();
		}
		}
