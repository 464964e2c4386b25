/*
 * Starts the incident report flow with four buttons, each of which opens one screen and closes
 * this one. The image, video and audio screens open IIRMain themselves after capturing. The text
 * button goes straight to IIRMain with attach "no".
 */
package com.solnenor.abhayam.IIR;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnenor.abhayam.R;

public class IIRFirstPage extends Activity implements View.OnClickListener {
	Button btnImage, btnVideo, btnAudio, btnTextMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iir_first_page);
		btnImage = (Button) findViewById(R.id.btnImage);
		btnVideo = (Button) findViewById(R.id.btnVideo);
		btnAudio = (Button) findViewById(R.id.btnAudio);
		btnTextMsg = (Button) findViewById(R.id.btnTextMsg);
		btnImage.setOnClickListener(this);
		btnVideo.setOnClickListener(this);
		btnAudio.setOnClickListener(this);
		btnTextMsg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The checks are separate ifs, but a view id matches at most one of them.
		if (v.getId() == R.id.btnImage) {
			startActivity(new Intent(getApplicationContext(), IIRImage.class));
			finish();
		}
		if (v.getId() == R.id.btnVideo) {
			startActivity(new Intent(getApplicationContext(),
					IIRRecorder.class));
			finish();
		}
		if (v.getId() == R.id.btnAudio) {
			startActivity(new Intent(getApplicationContext(),
					AudioRecord.class));
			finish();
		}
		if (v.getId() == R.id.btnTextMsg) {
			Intent in=new Intent(getApplicationContext(), IIRMain.class);
			// IIRMain uploads the IIRIMGVDO file named here whenever the name is non-empty and no
			// file was picked. Clearing it keeps an earlier capture from being sent with a
			// text-only report.
			IIRImage.imgvideopath="";
			in.putExtra("attach", "no");
			startActivity(in);
			finish();
		}

	}

}
