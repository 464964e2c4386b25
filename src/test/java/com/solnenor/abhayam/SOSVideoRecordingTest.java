/*
 * Drives SOSVideoRecording as it is reached from TrackerNew's SOS button, with a stored account
 * and a "Start" status. For recording, a camera and a camcorder profile are registered and
 * surfaceCreated is called by hand. The tests check a 10 s recording saved under the transaction
 * ID, that the screen closes after 11 s, and that the clip reaches the server's uploads byte for
 * byte. Two nested shadows change the platform for single tests: one makes Camera.open() give
 * null, and one makes stop() after release() throw.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solnenor.abhayam.database.DatabaseAdapter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SOSVideoRecordingTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Implements(Camera.class)
	public static class NoBackCamera extends ShadowCamera {
		/**
		 * Returning null makes the activity find no camera.
		 */
		@Implementation
		protected static Camera open() {
			return null;
		}
	}

	/** The device's recorder: stop() after release() throws. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// ShadowMediaRecorder on its own lets stop() follow release(); this check makes that
			// order throw instead.
			if (getState() == STATE_RELEASED) {
				throw new IllegalStateException();
			}
			super.stop();
		}
	}

	/**
	 * Starts the server, stores an account and a "Start" status for transId, then presses SOS on
	 * TrackerNew. It returns the intent that press started, which carries the transaction to the
	 * recording screen.
	 */
	private Intent sosFromTracker(String transId) throws Exception {
		TestSupport.startServer();
		TestSupport.grantPermissions();
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.registrationData("ABH9", "Asha Rao", "Asha", "Pune", "9876543210", "secret", "Female", "Maharashtra");
		db.open(2);
		db.saveStatus("Start", transId);
		db.close();
		Activity tracker = Robolectric.buildActivity(TrackerNew.class).setup().get();
		tracker.findViewById(R.id.btnSOS).performClick();
		return shadowOf(tracker).getNextStartedActivity();
	}

	private SOSVideoRecording recording(String transId) throws Exception {
		// Camera 0 and a high-quality profile for it are registered so the activity can open a
		// camera and set up the recorder.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(10, 1, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 1));
		SOSVideoRecording sos = Robolectric.buildActivity(SOSVideoRecording.class, sosFromTracker(transId)).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) sos.findViewById(R.id.videoview)).getFakeSurfaceHolder();
		// The fake surface holder never creates a surface itself, so each registered callback is
		// told here, and recording starts.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return sos;
	}

	@Test
	public void recordsTenSecondsThenUploadsClip() throws Exception {
		String transId = "TRSOS" + System.nanoTime();
		SOSVideoRecording sos = recording(transId);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(sos.mediaRecorder).getState());
		assertEquals(10000, shadowOf(sos.mediaRecorder).getMaxDuration());
		File clip = new File(shadowOf(sos.mediaRecorder).getOutputPath());
		assertEquals(transId + ".mp4", clip.getName());
		// The recorder shadow writes no file, so the test writes known bytes at the output path to
		// have something to upload.
		clip.getParentFile().mkdirs();
		clip.deleteOnExit();
		Files.write(clip.toPath(), "ten seconds of video".getBytes());

		// At 10 s of looper time the screen is still open, and it finishes by 11 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(sos.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(sos.isFinishing());
		TestSupport.await(() -> "SOS voice file send".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The uploaded copy under TestSupport.uploads must match the written clip byte for byte.
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(TestSupport.uploads, clip.getName()).toPath()));
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void backDuringRecordingEndsTheCountdown() throws Exception {
		SOSVideoRecording sos = recording("TRBACK");
		// With DeviceRecorder active, pressing back during recording must still let the countdown
		// finish the screen.
		sos.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(sos.isFinishing());
	}

	@Test
	@Config(shadows = NoBackCamera.class)
	public void withoutCameraTheScreenCloses() throws Exception {
		// With NoBackCamera, the screen is already finishing once setup returns.
		Activity sos = Robolectric.buildActivity(SOSVideoRecording.class, sosFromTracker("TR1")).setup().get();
		assertTrue(sos.isFinishing());
	}
}
