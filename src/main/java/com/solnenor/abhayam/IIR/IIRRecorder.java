/*
 * Records one video clip for an incident report with the default camera and shows the preview on
 * the videoview surface. onCreate opens and unlocks the camera and configures a MediaRecorder,
 * then surfaceCreated attaches the preview and prepares the recorder. The button's first press
 * starts recording and its second press stops it and opens IIRMain with attach set to "yes". The
 * clip's file name goes into the static IIRImage.imgvideopath, which the other incident screens
 * and the test read. A Timer updates the elapsed-time label while recording runs.
 */
package com.solnenor.abhayam.IIR;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solnenor.abhayam.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records the incident report's video clip with the back camera: a press starts recording, the
 * next stops it and hands the clip to IIRMain.
 */
public class IIRRecorder extends Activity implements SurfaceHolder.Callback {
	SurfaceHolder surfaceHolder;
	MediaRecorder mediaRecorder;
	Camera mCamera;
	boolean recording;
	Button myButton;
	TextView txtTimer;
	Timer timer = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.iir_recording);

		recording = false;
		// Any failure here finishes the screen and returns before the recorder, the surface
		// callback or the button exist.
		try {
			mCamera = Camera.open();
			// Rotates the camera preview by 90 degrees for portrait display.
			mCamera.setDisplayOrientation(90);
			// unlock() lets MediaRecorder.setCamera take control of the camera; without it the
			// recorder cannot use the camera.
			mCamera.unlock();
		} catch (Exception e) {
			finish();
			return;
		}
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(mCamera);
		initMediaRecorder();

		SurfaceView myVideoView = (SurfaceView) findViewById(R.id.videoview);
		surfaceHolder = myVideoView.getHolder();
		// Preparing has to wait for surfaceCreated, because the preview surface must exist first.
		surfaceHolder.addCallback(this);

		LayoutInflater controlInflater = LayoutInflater.from(getBaseContext());
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addContentView(controlInflater.inflate(R.layout.iir_camera_control, null), layoutParamsControl);
		addContentView(controlInflater.inflate(R.layout.iir_video_button, null), layoutParamsControl);

		txtTimer = (TextView) findViewById(R.id.txtShowTimer);
		txtTimer.setText("");
		txtTimer.setTextColor(Color.RED);
		((TextView) findViewById(R.id.txtIIRMainTag)).setText("IIR");
		((TextView) findViewById(R.id.txtIIRSecondTag)).setText("Record video clip for incident report");

		myButton = (Button) findViewById(R.id.mybutton);
		myButton.setBackgroundResource(R.drawable.startrec);
		myButton.setOnClickListener(myButtonOnClickListener);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceCreated(SurfaceHolder holder) {
		// start() in the click listener works only after this prepare() succeeds. A failure here
		// is only printed, and a later start() then throws IllegalStateException, which the
		// listener catches.
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		try {
			mediaRecorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {}

	private void initMediaRecorder() {
		// Creates the IIRIMGVDO folder that the output file is written into.
		File myDirectory = new File(Environment.getExternalStorageDirectory(), "IIRIMGVDO");
		if (!myDirectory.exists()) {
			myDirectory.mkdirs();
		}
		// The timestamp gives each opening of this screen a new file, e.g. "IIRVDO-" + millis +
		// "-.mp4". The name is set before the try, so it is recorded even if configuration fails.
		IIRImage.imgvideopath = "IIRVDO-" + System.currentTimeMillis() + "-" + ".mp4";
		try {
			// MediaRecorder needs the sources before setProfile, which sets the format, the
			// encoders and the size from the high-quality profile, and the output file after it.
			// An error is printed and leaves the recorder unconfigured, so prepare fails later.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
			mediaRecorder.setOutputFile("/sdcard/IIRIMGVDO/" + IIRImage.imgvideopath);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener myButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The same button toggles, and the recording flag decides whether this press stops and
			// hands over or starts.
			if (recording) {
				stopRecording();
				myButton.setBackgroundResource(R.drawable.startrec);
				Intent in = new Intent(IIRRecorder.this, IIRMain.class);
				// attach=yes goes to IIRMain with the clip's name already in
				// IIRImage.imgvideopath. This screen then finishes because its recorder and camera
				// have been released.
				in.putExtra("attach", "yes");
				startActivity(in);
				finish();
			} else {
				try {
					mediaRecorder.start();
					// The flag and the stop icon change only after start() succeeds. If it throws,
					// the screen stays ready to start.
					recording = true;
					myButton.setBackgroundResource(R.drawable.stoprec);
					showTimer();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void stopRecording() {
		// Stops and releases the recorder before the camera it uses. Cancelling the timer stops
		// further label updates.
		mediaRecorder.stop();
		mediaRecorder.release();
		mCamera.release();
		timer.cancel();
		recording = false;
	}

	@Override
	public void onBackPressed() {
		// Backing out mid-recording stops and releases first, so the clip is finalized and the
		// camera is freed.
		if (recording) {
			stopRecording();
		}
		finish();
		super.onBackPressed();
	}

	public void showTimer() {
		// The first tick comes after one second and then one every second, each posted to the UI
		// thread. The label is set before counting, so it lags one second: tick 1 shows "00:0:0",
		// tick 60 shows "00:0:59" and rolls to min 1, and tick 61 shows "00:1:0". Digits are not
		// zero-padded.
		timer.scheduleAtFixedRate(new TimerTask() {
			int sec = 0, min = 0;

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txtTimer.setText("00:" + min + ":" + sec);
						if (sec == 59) {
							sec = 0;
							min++;
						} else
							sec++;
					}
				});
			}
		}, 1000, 1000);
	}
}
