/*
 * Tests the Login activity against the server that TestSupport starts. Before each test a fresh
 * account is registered through WebService. Each test fills and submits the login form, then
 * checks the next screen, the local database, the stored preference, or the refusal shown as a
 * field error, alert or toast. The helpers split into an action (login, offline) and a wait for
 * the outcome (nextScreen, alertAfter), and the waits are needed because the result arrives after
 * the click returns.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.solnenor.abhayam.application.MyApplication;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.rest_webservice.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final WebService server = new WebService();
	/**
	 * nanoTime makes each instance's ID differ, so a registration never meets an ID already taken
	 * on the server.
	 */
	private final String id = "L" + System.nanoTime();

	@Before
	public void register() throws Exception {
		TestSupport.startServer();
		TestSupport.grantPermissions();
		server.registration(id, "Asha Rao", "Female", "Pune", "Asha", "9876543210", "", "pw1", "ST1416101249843",
				"DEVICEID", "paid", "INSERT");
	}

	/**
	 * setup() takes the activity through create, start and resume before the fields are filled.
	 * The method returns right after the click, without waiting for the answer.
	 */
	private Login login(String regId, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.edtTextRegId)).setText(regId);
		((EditText) login.findViewById(R.id.edtTextPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/**
	 * peek leaves the intent queued, so the following getNextStartedActivity takes that same
	 * intent off the queue.
	 */
	private String nextScreen(Login login) throws Exception {
		TestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * ProgressDialog is a subclass of AlertDialog, so the latest alert may still be the spinner.
	 * The wait ignores it and ends only when a real message dialog is shown.
	 */
	private String alertAfter(Login login) throws Exception {
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Sets the mobile network to DISCONNECTED, marked available but not connected, so the app's
	 * connectivity check fails.
	 */
	private void offline() {
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
	}

	@Test
	public void accountLogsInToBenefactorsThenTracker() throws Exception {
		// With no benefactor stored on the server, the first login leads to BenefactorInfo.
		assertEquals(BenefactorInfo.class.getName(), nextScreen(login(id, "pw1")));
		DatabaseAdapter db = new DatabaseAdapter(context);
		assertEquals("Asha Rao", db.registrationInfoData().getOriginalName());
		assertEquals("open", PreferenceManager.getDefaultSharedPreferences(context).getString("appOpenTime", ""));

		server.beneFactorInfo(id, "Ravi", "9123456780", "Brother", "9123456780", "ravi@mail.test", "1", "");
		String trans = server.updateTrackStatus("Pune", "Mumbai", "18.5", "73.8", "150", "", "Car", id, "Start", "",
				"", "MH12", "3h").replaceAll(".*\"Response_Message\":\"([^\"]*)\".*", "$1");
		// Once a benefactor and a track status exist, the same login leads to TrackerNew and fills
		// the local tables checked below.
		assertEquals(TrackerNew.class.getName(), nextScreen(login(id, "pw1")));
		assertEquals("9123456780", db.fetchBenefectorData().get(0)[0]);
		db.open(1);
		// getStatus gives the status first and the transaction ID second.
		assertEquals(Arrays.asList("Start", trans), db.getStatus());
	}

	@Test
	public void refusalsShowTheirMessages() throws Exception {
		Login login = login("", "pw1");
		assertEquals("This Field is mandatory", ((EditText) login.findViewById(R.id.edtTextRegId)).getError().toString());
		assertEquals("Invalid registration ID or password", alertAfter(login(id, "wrong")));
		offline();
		assertEquals("Network currently unavailable. Please Check your internet connection !!!", alertAfter(login(id, "pw1")));
	}

	@Test
	public void noAnswerAfterARefusalShowsServerError() throws Exception {
		// A refused login comes first, so this test covers a failure that follows an earlier
		// refusal.
		alertAfter(login(id, "wrong"));
		// Nothing listens on port 1, so the connection is refused.
		MyApplication.MAIN_URL = "http://localhost:1/";
		login(id, "pw1");
		TestSupport.await(() -> "Server Error !!!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void networkLostBeforeTheRequestIsToldOnScreen() throws Exception {
		List<Runnable> work = new ArrayList<>();
		// The AsyncTask's runnable is captured instead of run. This lets the network be cut after
		// the login task is queued but before its background work runs.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		login(id, "pw1");
		offline();
		Thread worker = new Thread(work.get(0));
		// The task runs on its own thread and join() lets it finish before the test waits for the
		// toast. work.get(0) needs the login to have queued a task.
		worker.start();
		worker.join();
		TestSupport.await(() -> ShadowToast.showedToast("Please check your internet connectivity..."));
	}
}
