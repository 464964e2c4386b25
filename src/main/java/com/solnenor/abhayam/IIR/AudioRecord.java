/*
 * Records microphone audio into a file in the IIRIMGVDO folder on external storage, started and
 * stopped by a single button whose background drawable also serves as the state flag. The
 * generated file name goes into the static IIRImage.imgvideopath, which IIRMain reads to find the
 * file to upload. While recording, a timer shows the elapsed time, updated on the UI thread.
 * Stopping opens the report screen with attach "yes" and closes this one.
 */
package com.solnenor.abhayam.IIR;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnenor.abhayam.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecord extends Activity implements View.OnClickListener {
	Button btnRecord;
	TextView txtTimer;
	Boolean recording = false;

	Timer timer = new Timer();
	MediaRecorder mediaRecorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audiorecording);
		btnRecord = (Button) findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(this);
		txtTimer = (TextView) findViewById(R.id.txtAudioTimer);
	}

	@Override
	public void onClick(View v) {
		// The current background decides the action: startrec means start, anything else means
		// stop. Constant states are compared because two loaded drawables are separate objects.
		if (btnRecord.getBackground().getConstantState() == getResources()
				.getDrawable(R.drawable.startrec).getConstantState()) {
			startRecording();
			// startRecording leaves recording false when setup fails, so the timer and the stop
			// icon appear only once the recorder really runs.
			if (!recording)
				return;
			showTimer();
			btnRecord.setBackgroundResource(R.drawable.stoprec);
		} else {
			stopRecording();
			timer.cancel();
			btnRecord.setBackgroundResource(R.drawable.startrec);
			Intent in = new Intent(AudioRecord.this, IIRMain.class);
			in.putExtra("attach", "yes");
			startActivity(in);
			finish();
		}
	}

	public void startRecording() {
		File myDirectory = new File(Environment.getExternalStorageDirectory(), "IIRIMGVDO");
		if (!myDirectory.exists()) {
			myDirectory.mkdirs();
		}
		// At 1000 ms this gives "IIRADO-1000-.wav". The extension is only part of the name; the
		// encoder set below decides the content.
		IIRImage.imgvideopath =  "IIRADO-"+System.currentTimeMillis()+"-"+".wav";

		try {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mediaRecorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// This path must match the one IIRMain builds from imgvideopath, or the upload sends a
			// missing file.
			mediaRecorder.setOutputFile("/sdcard/IIRIMGVDO/"
					+ IIRImage.imgvideopath);
			// MediaRecorder needs source, format, encoder and output file set in this order before
			// prepare.
			mediaRecorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// Setup failed: the recorder is not started and the screen stays idle.
			return;
		}
		mediaRecorder.start();
		recording = true;
	}

	public void stopRecording() {
		// Reached only after the button shows stoprec, which is set only after a successful start,
		// so mediaRecorder is non-null here.
		mediaRecorder.stop();
		mediaRecorder.release();
		mediaRecorder = null;
		recording = false;
	}
	
	@Override
    public void onBackPressed() {
        // Stops only a running recorder. The file written so far is kept, but no report screen is
        // opened.
        if(recording)
        {
        	mediaRecorder.stop();
			mediaRecorder.release();
			recording = false;
		
        }
        timer.cancel();
        finish();
        super.onBackPressed();
    }

	public void showTimer() {
		// The first tick comes after one second. The text is shown before the counters advance, so
		// tick 61 shows "00:1:0": ticks 1 to 60 show seconds 0 to 59, and tick 60 rolls min to 1.
		timer.scheduleAtFixedRate(new TimerTask() {
			int sec = 0;
			int min = 0;
			int hour = 0;
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						txtTimer.setText("00" + ":" + min + ":" + sec);
						if (sec == 59) {
							min++;
							sec = 0;
						} else {
							sec++;
						}
					}
				});
			}
		}, 1000, 1000);
	}
}
