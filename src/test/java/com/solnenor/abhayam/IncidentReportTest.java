/*
 * Runs each incident report path end to end against the test server: photo, video, audio and text
 * with a gallery file, plus refused picks and a failed upload. Each test opens IIRFirstPage,
 * follows the started intents into the capture screen and IIRMain, and submits. It then reads the
 * report back through the server's Report operation and compares its fields and the uploaded
 * file's bytes. Setup fixes the device ID and coordinates so every report carries the same values.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnenor.abhayam.IIR.AudioRecord;
import com.solnenor.abhayam.IIR.IIRImage;
import com.solnenor.abhayam.IIR.IIRMain;
import com.solnenor.abhayam.IIR.IIRRecorder;
import com.solnenor.abhayam.application.MyApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncidentReportTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private String regId;

	/**
	 * Acts as the media store. call() records the path it is given and answers with a fixed image
	 * URI under EXTRA_STREAM. query() returns one row holding that path, under the requested
	 * columns for the media authority and under _display_name for any other authority.
	 */
	public static class Media extends ContentProvider {
		/**
		 * It is static so tests can set the path a pick resolves to and can read the path passed
		 * to call().
		 */
		static String file;
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String path, Bundle extras) {
			file = path;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
			return out;
		}
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor row = new MatrixCursor("media".equals(uri.getAuthority()) ? columns : new String[] {"_display_name"});
			row.addRow(new Object[] {file});
			return row;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Before
	public void device() throws Exception {
		TestSupport.startServer();
		TestSupport.grantPermissions();
		regId = TestSupport.account("IIR");
		// The fixed device ID and coordinates reappear in the expected report as imeino, lat and
		// long.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		NEWGPSTracker.lat = 18.52;
		NEWGPSTracker.lang = 73.85;
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/**
	 * Builds the next activity from the same intent the previous one started, so extras such as
	 * attach pass through.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private <T extends Activity> T choose(int button, Class<T> type) {
		Activity first = Robolectric.buildActivity(com.solnenor.abhayam.IIR.IIRFirstPage.class).setup().get();
		first.findViewById(button).performClick();
		return next(first, type);
	}

	private static File recorded(String name) throws Exception {
		// Writes "recorded <name>" into the file the recorder or audio screen named, so the upload
		// can be compared byte for byte.
		File clip = new File("/sdcard/IIRIMGVDO", name);
		clip.getParentFile().mkdirs();
		clip.deleteOnExit();
		return Files.write(clip.toPath(), ("recorded " + name).getBytes()).toFile();
	}

	/**
	 * Spinner indexes 0, 1 and 2 are expected to give Accident, Rape and Stalking. The description
	 * is msg + " (Place of incident : " + place + " )": it is only msg when the place is empty and
	 * has no leading space when msg is empty. sent is null for a report without a file.
	 */
	private void submitAndCheck(IIRMain main, int type, String msg, String place, String iirType, String desc, File sent) throws Exception {
		((Spinner) main.findViewById(R.id.spinIIRType)).setSelection(type, false);
		((EditText) main.findViewById(R.id.editTextIIRType)).setText("Stalking");
		((EditText) main.findViewById(R.id.editTextMSG)).setText(msg);
		((EditText) main.findViewById(R.id.edtIncidentPlace)).setText(place);
		main.findViewById(R.id.btnSubmit).performClick();
		TestSupport.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image saved, Your IIR ID is IIR"));
		// The toast prefix "Image saved, Your IIR ID is " is 28 characters long, so "...is IIR42"
		// yields "IIR42".
		String id = ShadowToast.getTextOfLatestToast().toString().substring(28);
		try (InputStream in = new URL(MyApplication.MAIN_URL + "abhayamnew.svc/Report?reportid=" + id).openStream()) {
			JSONObject report = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("ReportResult").getJSONObject(0);
			// All seven fields are compared as one pipe-joined string, so a mismatch shows them
			// side by side.
			assertEquals(iirType + "|" + desc + "|" + regId + "|18.52|73.85|356938035643809|" + (sent == null ? "" : sent.getName()),
					report.getString("iirtype") + "|" + report.getString("iirdesc") + "|" + report.getString("regid") + "|"
							+ report.getString("lat") + "|" + report.getString("long") + "|" + report.getString("imeino") + "|"
							+ report.getString("file"));
		}
		if (sent != null)
			assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(TestSupport.uploads, sent.getName()).toPath()));
	}

	@Test
	public void photoReport() throws Exception {
		IIRImage image = choose(R.id.btnImage, IIRImage.class);
		image.findViewById(R.id.button1).performClick();
		Intent camera = shadowOf(image).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Media.file holds the path the screen passed to call() during the capture click. A 64x48
		// JPEG is written there before the result arrives.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(Media.file));
		shadowOf(image).receiveResult(camera, Activity.RESULT_OK, null);
		File saved = new File("/sdcard/IIRIMGVDO", IIRImage.imgvideopath);
		saved.deleteOnExit();
		submitAndCheck(next(image, IIRMain.class), 0, "Chased", "MG Road", "Accident", "Chased (Place of incident : MG Road )", saved);
	}

	@Test
	public void videoReport() throws Exception {
		// Adds a camera and a QUALITY_HIGH profile for camera 0 so Camera.open and
		// CamcorderProfile.get succeed in IIRRecorder.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(10, 1, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 1));
		IIRRecorder recorder = choose(R.id.btnVideo, IIRRecorder.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) recorder.findViewById(R.id.videoview)).getFakeSurfaceHolder();
		// Fires surfaceCreated by hand so the recorder gets its preview and prepare() runs before
		// the first press.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		View button = recorder.findViewById(R.id.mybutton);
		button.performClick();
		assertEquals(R.drawable.stoprec, shadowOf(button.getBackground()).getCreatedFromResId());
		// The clip is written between start and stop, under the name initMediaRecorder chose.
		File clip = recorded(IIRImage.imgvideopath);
		button.performClick();
		submitAndCheck(next(recorder, IIRMain.class), 2, "", "Station", "Stalking", "(Place of incident : Station )", clip);
	}

	@Test
	public void soundReport() throws Exception {
		// Creates the clip folder before the audio screen starts.
		new File("/sdcard/IIRIMGVDO").mkdirs();
		AudioRecord audio = choose(R.id.btnAudio, AudioRecord.class);
		audio.findViewById(R.id.btnRecord).performClick();
		File clip = recorded(IIRImage.imgvideopath);
		audio.findViewById(R.id.btnRecord).performClick();
		submitAndCheck(next(audio, IIRMain.class), 1, "Followed home", "", "Rape", "Followed home", clip);
	}

	@Test
	public void textReportWithPickedFile() throws Exception {
		IIRMain main = choose(R.id.btnTextMsg, IIRMain.class);
		main.findViewById(R.id.btnAttach).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = Files.write(Files.createTempFile("gallery", ".jpg"), "a picture".getBytes()).toFile();
		Media.file = picked.getPath();
		// The pick returns a media URI, and Media.query answers it with the temp file's path.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		submitAndCheck(main, 2, "Snatched", "Market", "Stalking", "Snatched (Place of incident : Market )", picked);
	}

	@Test
	public void pickOutsideMediaStore() throws Exception {
		// Media now also answers the files authority, and the downloads URI has no provider here.
		// Both picks must leave the attachment unset.
		Robolectric.setupContentProvider(Media.class, "files");
		IIRMain main = choose(R.id.btnTextMsg, IIRMain.class);
		for (String picked : new String[] {"content://downloads/document/5", "content://files/shared/a.jpg"}) {
			main.findViewById(R.id.btnAttach).performClick();
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
			assertEquals("Media file not attached click to attach", ((TextView) main.findViewById(R.id.txtAtachedInfo)).getText().toString());
		}
	}

	@Test
	public void failedUploadShown() throws Exception {
		IIRMain main = choose(R.id.btnTextMsg, IIRMain.class);
		main.findViewById(R.id.btnAttach).performClick();
		File gone = Files.createTempFile("gallery", ".jpg").toFile();
		// The picked path is deleted first, so the upload of the missing file fails and the screen
		// reports it.
		gone.delete();
		Media.file = gone.getPath();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		main.findViewById(R.id.btnSubmit).performClick();
		TestSupport.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to send IIR: "));
	}

	@Test
	public void textOnlyReport() throws Exception {
		IIRMain main = choose(R.id.btnTextMsg, IIRMain.class);
		// There is no attachment, so the expected file field is empty and no upload is compared.
		submitAndCheck(main, 2, "Chain snatching", "Mylapore tank", "Stalking", "Chain snatching (Place of incident : Mylapore tank )", null);
	}
}
