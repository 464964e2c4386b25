/*
 * Simulates power-button presses by sending screen-off and screen-on broadcasts, in turn, to a
 * started PowerbuttonService. The tests then check three effects of an SOS: the transactions the
 * server lists for the account, the status rows in the local database, and the activity or call
 * started. setUp clears the static press counter and phone state, makes a fresh account and starts
 * the service. Each test then shapes the status table, network, call state or server URL before
 * pressing.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solnenor.abhayam.application.MyApplication;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.abhayam.power_button.PowerReceiver;
import com.solnenor.abhayam.power_button.PowerbuttonService;
import com.solnenor.rest_webservice.WebService;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerButtonTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WebService web = new WebService();
	private String regId;
	private PowerbuttonService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.grantPermissions();
		// These are statics, so values left by an earlier test would carry into this one if not
		// reset.
		PowerReceiver.count = 0;
		PowerbuttonService.phoneState = 0;
		regId = TestSupport.account("PWR");
		service = Robolectric.buildService(PowerbuttonService.class).create().startCommand(0, 1).get();
	}

	private void press(int times) {
		for (int i = 0; i < times; i++) {
			// Even presses send SCREEN_OFF and odd ones SCREEN_ON. Each is followed by 500 ms of
			// looper time, so press(4) sends off, on, off, on over 2 s.
			app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	/**
	 * Logs in with the account's password and joins each history entry as "STATUS:TRANSID" with
	 * spaces between. With no history it returns "", which the tests compare against.
	 */
	private String serverTransactions() throws Exception {
		JSONArray list = new JSONObject(web.loginData(regId, "secret", "", "")).getJSONArray("LoginMeResult")
				.getJSONObject(0).getJSONArray("TransHistoryDtls");
		String all = "";
		for (int i = 0; i < list.length(); i++) {
			all += list.getJSONObject(i).getString("STATUS") + ":" + list.getJSONObject(i).getString("TRANSID") + " ";
		}
		return all.trim();
	}

	private List<String> storedStatus() {
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open(1);
		List<String> status = db.getStatus();
		db.close();
		return status;
	}

	private void assertTrackerBroughtForward() {
		Intent tracker = shadowOf(app).getNextStartedActivity();
		assertEquals(TrackerNew.class.getName(), tracker.getComponent().getClassName());
		// A start from outside an activity needs FLAG_ACTIVITY_NEW_TASK, and the bitmask checks it
		// is set whatever other flags are present.
		assertTrue((tracker.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void fourPressesSendSosForChaseMeTransaction() throws Exception {
		String trans = new JSONObject(web.updateTrackStatus("Pune", "DEST", "0", "0", "0", "", "Direct", regId, "chase me",
				"", "", "", "")).getJSONArray("UpdateTrackStatusResult").getJSONObject(0).getString("Response_Message");
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open(2);
		// Stores the server's transaction as the local "chase me" status, so the SOS reuses that
		// transaction rather than opening a new one.
		db.saveStatus("chase me", trans);
		db.close();
		press(4);
		assertEquals("SOS:" + trans, serverTransactions());
		assertEquals(List.of("SOS", trans), storedStatus());
		assertTrackerBroughtForward();
	}

	@Test
	public void withoutStatusSosOpensTransactionThenSosStatusSendsNothing() throws Exception {
		press(4);
		// With no stored status, the SOS itself opens the transaction, and its ID is read back
		// from the table.
		List<String> sos = storedStatus();
		assertEquals("SOS", sos.get(0));
		assertEquals("SOS:" + sos.get(1), serverTransactions());
		assertTrackerBroughtForward();
		// The second set of four presses finds status "SOS" already stored, so the server list
		// stays the same and no activity starts.
		press(4);
		assertEquals("SOS:" + sos.get(1), serverTransactions());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** After an SOS the server took, the status is set and the server can't be reached: nothing of that SOS is reused. */
	private void sosWithServerDown(String status) throws Exception {
		press(4);
		String trans = storedStatus().get(1);
		// Clears the tracker start left by the first SOS, so the null check below only covers the
		// second round.
		shadowOf(app).clearNextStartedActivities();
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open(2);
		// The row written by the first SOS is replaced by the given status, which keeps the same
		// transaction ID.
		db.deletStsTable();
		db.saveStatus(status, trans);
		db.close();
		MyApplication.MAIN_URL = "http://localhost:1/";
		press(4);
		assertEquals(List.of(status, trans), storedStatus());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedChaseMeSosKeepsStatus() throws Exception {
		sosWithServerDown("chase me");
	}

	@Test
	public void failedSosKeepsStatus() throws Exception {
		sosWithServerDown("Start");
	}

	@Test
	public void offlinePlacesCall() throws Exception {
		// With no active default network, four presses place a phone call and send nothing to the
		// server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		press(4);
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
		assertEquals("", serverTransactions());
	}

	@Test
	public void pressesDuringCallAreIgnored() throws Exception {
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// While the call state is OFFHOOK, presses cause nothing. Once it is back to IDLE, four
		// presses work again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		press(4);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", serverTransactions());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		press(4);
		assertTrackerBroughtForward();
	}

	@Test
	public void fewerThanFourWithinFiveSecondsDoNothing() throws Exception {
		press(3);
		// Three presses take 1.5 s; the 5 s of idle looper time between the two rounds means six
		// presses never count as four in one window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		press(3);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", serverTransactions());
	}
}
