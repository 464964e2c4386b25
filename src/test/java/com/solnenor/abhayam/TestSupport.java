package com.solnenor.abhayam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.solnenor.abhayam.application.MyApplication;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.rest_webservice.WebService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.AbhayamServer;

/** The device's and the server's part in the tests. */
public final class TestSupport {
	private static HttpServer server;
	public static File uploads;

	/** Starts the server stand-in once on a free localhost port and points the app at it. */
	public static synchronized String startServer() throws Exception {
		// The server is started once per JVM, and later calls reuse it and its upload folder. Port
		// 0 lets the OS pick a free port, which is read back for MAIN_URL.
		if (server == null) {
			uploads = Files.createTempDirectory("abhayam-uploads").toFile();
			server = AbhayamServer.start(0, uploads);
		}
		MyApplication.MAIN_URL = "http://localhost:" + server.getAddress().getPort() + "/";
		return MyApplication.MAIN_URL;
	}

	/** The permissions a user grants the app on install. */
	public static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** An account on the server and on the device, as after Login; returns its registration ID. */
	public static String account(String prefix) {
		// The server keeps accounts for the whole run and rejects an INSERT of an existing ID. The
		// nanoTime suffix keeps each call's ID new.
		String regId = prefix + System.nanoTime();
		// The account is registered on the server first, then stored in the device database under
		// the same ID, so both sides agree.
		new WebService().registration(regId, "Asha Rao", "Female", "Pune", "Asha", "9876543210", "", "secret",
				"ST1416101436157", "", "paid", "INSERT");
		new DatabaseAdapter(RuntimeEnvironment.getApplication()).registrationData(regId, "Asha Rao", "Asha", "Pune",
				"9876543210", "secret", "Female", "Maharashtra");
		return regId;
	}

	/** A GPS fix, as the device reports it. */
	public static void locationFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		// Runs callbacks the fix posted on the main looper before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as background work (network) finishes. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The 10 s deadline makes a missed condition fail the test instead of hanging it. Each
		// round idles the main looper so results posted from background threads are handled; the
		// 20 ms sleep lets those threads progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			Thread.sleep(20);
		}
	}
}
