/*
 * Checks that Splash copies the state list from the local test server into the device database.
 * Online, the stored names must match the file the server reads, in the same order. When the
 * mobile network is reported as disconnected, nothing may be stored.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.solnenor.abhayam.database.DatabaseAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StateLoadTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * After 3 s of main-looper time, a latch is queued on AsyncTask's serial executor, which runs
	 * tasks one at a time in order. The latch therefore opens only once every task queued before
	 * it has finished, and the 10 s wait makes the test fail rather than hang.
	 */
	private List<String> statesAfterSplash() throws Exception {
		TestSupport.startServer();
		Robolectric.buildActivity(Splash.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return new DatabaseAdapter(context).getAllState();
	}

	@Test
	public void splashSavesTheServersStates() throws Exception {
		List<String> names = new ArrayList<>();
		// The path is relative to the working directory, so the tests must run from the repo root.
		// Each line is "ID<TAB>Name", and the text after the first tab is the expected name:
		// "X\tKerala" gives "Kerala".
		for (String line : Files.readAllLines(Paths.get("stubs/states.txt"))) {
			names.add(line.substring(line.indexOf('\t') + 1));
		}
		assertEquals(names, statesAfterSplash());
		assertEquals("ST1416101249843", new DatabaseAdapter(context).getStateId("Kerala"));
	}

	@Test
	public void offlineSplashSavesNoStates() throws Exception {
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		assertEquals(0, statesAfterSplash().size());
	}
}
