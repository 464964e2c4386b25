/*
 * Drives the flashlight button on TrackerNew. The tracker helper returns TrackerNew as a
 * FlashLight, so TrackerNew must be a FlashLight subtype. With flash hardware, a press turns the
 * torch on and blinking later turns it off, while a second press leaves it off. Destroying the
 * screen releases the camera and stops further changes. Without flash or a rear camera, a press
 * shows a "not supported" dialog.
 */
package com.solnenor.abhayam.flashlight;

import static android.content.pm.PackageManager.FEATURE_CAMERA;
import static android.content.pm.PackageManager.FEATURE_CAMERA_FLASH;
import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;

import com.solnenor.abhayam.R;
import com.solnenor.abhayam.SOSVideoRecordingTest;
import com.solnenor.abhayam.TestSupport;
import com.solnenor.abhayam.TrackerNew;
import com.solnenor.abhayam.database.DatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FlashLightTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<TrackerNew> screen;

	/**
	 * Sets the camera feature on and the flash feature as requested before the activity is built.
	 * It keeps the controller in screen so a test can later drive pause, stop and destroy.
	 */
	private FlashLight tracker(boolean flash) {
		shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_CAMERA_FLASH, flash);
		TestSupport.grantPermissions();
		new DatabaseAdapter(app).registrationData("ABH7", "Asha Rao", "Asha", "Pune", "9876543210", "secret", "Female", "Maharashtra");
		screen = Robolectric.buildActivity(TrackerNew.class).setup();
		return screen.get();
	}

	/**
	 * Polls every 20 ms for up to 3 s and returns the last mode seen either way, so a timeout
	 * shows up as a failed assertion naming the actual mode. It uses real sleeps and never idles
	 * the main looper, so it can only see changes made off the main looper.
	 */
	private String torchAfter(FlashLight tracker, String expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		while (!expected.equals(tracker.camera.getParameters().getFlashMode()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return tracker.camera.getParameters().getFlashMode();
	}

	@Test
	public void pressBlinksTorchAndNextPressTurnsItOff() throws Exception {
		FlashLight tracker = tracker(true);
		tracker.findViewById(R.id.btnFlashLight).performClick();
		assertEquals(FLASH_MODE_TORCH, tracker.camera.getParameters().getFlashMode());
		assertEquals(FLASH_MODE_OFF, torchAfter(tracker, FLASH_MODE_OFF));
		tracker.findViewById(R.id.btnFlashLight).performClick();
		// The mode is checked right after the second press and again 1.5 s later, so the torch
		// must go off and stay off, not merely be caught between blinks.
		assertEquals(FLASH_MODE_OFF, tracker.camera.getParameters().getFlashMode());
		Thread.sleep(1500);
		assertEquals(FLASH_MODE_OFF, tracker.camera.getParameters().getFlashMode());
	}

	@Test
	public void withoutFlashTheDeviceSaysSo() {
		tracker(false).findViewById(R.id.btnFlashLight).performClick();
		assertEquals("Sorry, your device doesn't support flash light!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void leavingTheScreenStopsBlinkAndReleasesCamera() throws Exception {
		FlashLight tracker = tracker(true);
		tracker.findViewById(R.id.btnFlashLight).performClick();
		// The camera is read before teardown so it can still be checked after the activity is
		// destroyed.
		Camera camera = tracker.camera;
		screen.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		// The mode at teardown and the mode 1.5 s later must match, which shows that no blinking
		// goes on after destroy.
		String mode = camera.getParameters().getFlashMode();
		Thread.sleep(1500);
		assertEquals(mode, camera.getParameters().getFlashMode());
	}

	@Test
	@Config(shadows = SOSVideoRecordingTest.NoBackCamera.class)
	public void withoutRearCameraTheDeviceSaysSo() {
		FlashLight tracker = tracker(false);
		// With NoBackCamera from SOSVideoRecordingTest active, the camera feature is turned off
		// only after the screen is built, so only the press happens with neither a camera nor
		// flash reported.
		shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_CAMERA, false);
		tracker.findViewById(R.id.btnFlashLight).performClick();
		assertEquals("Sorry, your device doesn't support flash light!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
