/*
 * Drives the camera flash as a blinking torch. Each flashlight() call reopens the camera and then
 * toggles: turning on sets torch mode and starts a Timer whose BlinkTimer flips the flash every
 * second, and turning off sets the mode to off and cancels the task and timer. camera, p and timer
 * are shared between the caller's thread and the timer thread. Devices that lack the camera or
 * flash feature get an alert instead. onDestroy stops the timer and frees the camera.
 */
package com.solnenor.abhayam.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class FlashLight extends Activity {
	AlertDialog alert;
	private boolean hasFlash = false;
	private boolean isLighOn = false;
	PackageManager pm;
	Camera camera;
	Context contex;
	private Camera.Parameters p; 
	private BlinkTimer blinkTimerTask;
	private Timer timer;
	/**
	 * Used both as the first delay and as the period, so the first flip comes one second after the
	 * torch turns on and a full on/off cycle takes two seconds.
	 */
	private static final long TORCH_ON_OF_TIME_INTERVAL = 1000;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contex=this;
		pm = contex.getPackageManager();
	}

	public void flashlight() {

		
			// Any earlier camera is released before reopening, because Camera.open() throws while
			// the camera is still held.
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			camera = null;

			// Camera.open() gives null on a device without a rear camera; the feature check below
			// then shows the alert.
			camera = Camera.open();
			if (camera != null)
				p = camera.getParameters();		
			hasFlash = (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));

			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
					&& pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

				// The toggle follows isLighOn, not the current flash mode; mid-blink the flash may
				// be off while isLighOn is still true, and the next call then turns the torch off.
				if (!isLighOn)
				{
					Log.i("info", "torch is turn on!");
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
					isLighOn = true;
					manageOnOffTorch();
				}
				else 
				{
					Log.i("info", "torch is turn off!");
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(p);
					isLighOn= false;
					// Both the task and the timer are cancelled so no later flip can turn the
					// flash back on.
					if(blinkTimerTask!=null)
					{
						blinkTimerTask.cancel();
						blinkTimerTask=null;
					}
					if(timer!=null)
					{
						timer.cancel();
						timer.purge();
						timer=null;
					}
				}
			}
			else
			{
				alert = new AlertDialog.Builder(this).create();
				alert.setTitle("Message");
				alert.setMessage("Sorry, your device doesn't support flash light!");
				alert.setButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						alert.cancel();
					}
				});
				alert.show();
			}	 
	}
	@Override
	protected void onDestroy() {
		// Leaving the screen stops the blinking and frees the camera.
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
	private void manageOnOffTorch()
    {       
		// Any running timer is cleared first so only one blink task flips the flash.
		if(timer!=null&&blinkTimerTask!=null)
		{		
			blinkTimerTask.cancel();
			blinkTimerTask=null;
			timer.cancel();
			timer.purge();
			timer=null;
		}
		timer = new Timer();
		blinkTimerTask =  new BlinkTimer();
		timer.schedule(blinkTimerTask, TORCH_ON_OF_TIME_INTERVAL, TORCH_ON_OF_TIME_INTERVAL);     
    }
	/**
	 * Runs on the Timer's background thread and flips the flash relative to the mode currently
	 * stored in p.
	 */
	public class BlinkTimer extends TimerTask {

		@Override
		public void run() {
			try {				
				// Calling equals on the constant tolerates a null mode, which falls through to
				// turning the torch on.
				if (Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) 
				{				
					Log.i("info", "torch is turn off!");
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(p);
				} 
				else 
				{				
					Log.i("info", "torch is turn on!");
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
				}			
			} catch (Exception e) {
				// The exception is caught, so the timer thread keeps running and the next tick
				// tries again.
				Log.i("info", "torch is turn off!");
			}
		}		
	}
}
