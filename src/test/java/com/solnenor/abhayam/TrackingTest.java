/*
 * Checks that LatLongService and TrackPassengerService send a position to the local test server
 * only once a GPS fix exists, and that each then schedules itself to repeat every 20 s. Each test
 * opens a transaction for a fresh account on the server. It starts the service once before and
 * once after a simulated fix, then reads back the points the server recorded for that transaction.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import com.solnenor.abhayam.application.MyApplication;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.rest_webservice.WebService;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackingTest.DeviceGeocoder.class)
public class TrackingTest {
	/** The device's geocoder: Robolectric's keeps results per Geocoder, and the app makes a new one each time. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Every Geocoder the app creates gets this same one-address answer, whatever the
		 * coordinates or the max count, so the address and city of a sent point are known in
		 * advance.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lang, int max) {
			Address address = new Address(Locale.ENGLISH);
			address.setAddressLine(0, "12 MG Road");
			address.setLocality("Pune");
			return List.of(address);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private String transId;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.grantPermissions();
		NEWGPSTracker.lat = 0.0;
		NEWGPSTracker.lang = 0.0;
		// account appends System.nanoTime to the prefix, so each test gets a registration ID the
		// in-memory server has not seen before.
		String regId = TestSupport.account("TRK");
		// The server answers UpdateTrackStatus with the transaction's ID in Response_Message and
		// also stores that call as a point of the transaction. That point is why sentPoint skips
		// index 0.
		transId = new JSONObject(new WebService().updateTrackStatus("Pune", "DEST", "0", "0", "0", "", "Direct", regId, "chase me", "",
				"", "", "")).getJSONArray("UpdateTrackStatusResult").getJSONObject(0).getString("Response_Message");
	}

	private void locationFix() {
		// Constructs a NEWGPSTracker on the application before simulating the fix at 18.52, 73.85;
		// the tests then expect those coordinates in the point the service sends.
		new NEWGPSTracker(app);
		TestSupport.locationFix(18.52, 73.85);
	}

	private JSONArray pointsOnServer() {
		// MAIN_URL was set by startServer. Failures are rethrown unchecked because this method
		// runs inside the BooleanSupplier given to await, which cannot throw checked exceptions.
		try (InputStream in = new URL(MyApplication.MAIN_URL + "abhayamnew.svc/TransPoints?transid=" + transId).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("TransPointsResult");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The point sent after the one that opened the transaction. */
	private JSONObject sentPoint() throws Exception {
		// A one-element array lets the lambda pass out the last array it fetched, since a captured
		// local variable must be effectively final.
		JSONArray[] points = new JSONArray[1];
		TestSupport.await(() -> (points[0] = pointsOnServer()).length() > 1);
		return points[0].getJSONObject(1);
	}

	private void assertRestartsEvery20s(Class<?> service) {
		// The alarm must repeat every 20000 ms, and its PendingIntent must start the given service
		// rather than an activity or a broadcast.
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(20000, alarm.getIntervalMs());
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(service.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void latLongServiceSendsGeocodedNavPointOnlyWithFix() throws Exception {
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open(2);
		db.saveStatus("chase me", transId);
		db.close();
		// The first start comes before any fix, while the NEWGPSTracker coordinates are 0. Because
		// sentPoint reads index 1, a point sent by this start would be the one checked, and the
		// coordinate assertion would fail.
		ServiceController<LatLongService> service = Robolectric.buildService(LatLongService.class).create().startCommand(0, 1);
		locationFix();
		service.startCommand(0, 2);
		JSONObject point = sentPoint();
		// The expected address and city are the ones DeviceGeocoder returns, and the status is the
		// one saved to the database above.
		assertEquals("18.52 73.85 12 MG Road Pune chase me", point.getString("lat") + " " + point.getString("long") + " "
				+ point.getString("address") + " " + point.getString("city") + " " + point.getString("status"));
		assertRestartsEvery20s(LatLongService.class);
	}

	@Test
	public void trackPassengerServiceSendsPositionForTravelIdOnlyWithFix() throws Exception {
		// This test hands over the transaction ID only through the TravelTransid default
		// preference, so it passes only if the service reads it from there.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TravelTransid", transId).commit();
		ServiceController<TrackPassengerService> service = Robolectric.buildService(TrackPassengerService.class).create().startCommand(0, 1);
		locationFix();
		service.startCommand(0, 2);
		JSONObject point = sentPoint();
		assertEquals("18.52 73.85", point.getString("lat") + " " + point.getString("long"));
		assertRestartsEvery20s(TrackPassengerService.class);
	}
}
