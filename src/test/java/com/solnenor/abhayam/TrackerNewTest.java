/*
 * Opens TrackerNew for a stored registration and checks its labels, the services it starts, and
 * the screens its buttons and menu start. With a saved status it shows that status and starts
 * LatLongService after PowerbuttonService; without one, only PowerbuttonService starts. The saved
 * transaction ID reaches the SOS screen as the TransID extra.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.solnenor.abhayam.IIR.IIRFirstPage;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.abhayam.fakecall.FakeCall;
import com.solnenor.abhayam.power_button.PowerbuttonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerNewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The status and transaction ID are saved before the activity is built, so its first create,
	 * start and resume already find them. With withStatus false, nothing but the registration is
	 * stored.
	 */
	private TrackerNew tracker(boolean withStatus) {
		TestSupport.grantPermissions();
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.registrationData("TRK7", "Asha Rao", "Asha", "Pune", "9876543210", "s3cret", "Female", "Maharashtra");
		if (withStatus) {
			db.open(2);
			db.saveStatus("Tracking", "TR77");
			db.close();
		}
		return Robolectric.buildActivity(TrackerNew.class).setup().get();
	}

	/**
	 * Asserts that the intent targets the given screen and returns the intent, so a caller can
	 * check its extras in the same expression.
	 */
	private static Intent opened(Intent intent, Class<?> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void showsAccountAndStartsBackgroundParts() {
		// Both coordinates are static fields, so they are set to 0 first; otherwise a value left
		// over from an earlier test could pass the checks made after the fix.
		NEWGPSTracker.lat = NEWGPSTracker.lang = 0.0;
		TrackerNew screen = tracker(true);
		assertEquals("TRK7", ((TextView) screen.findViewById(R.id.txtViewRegID)).getText().toString());
		assertEquals("Tracking", ((TextView) screen.findViewById(R.id.txtViewTransactionStatus)).getText().toString());
		// getNextStartedService removes each intent it returns, so these two calls pin the start
		// order: PowerbuttonService first, then LatLongService.
		opened(shadowOf(app).getNextStartedService(), PowerbuttonService.class);
		opened(shadowOf(app).getNextStartedService(), LatLongService.class);
		TestSupport.locationFix(18.52, 73.85);
		// A delta of 0 demands exactly the coordinates of the simulated fix.
		assertEquals(18.52, NEWGPSTracker.lat, 0);
		assertEquals(73.85, NEWGPSTracker.lang, 0);
	}

	@Test
	public void withoutStatusNoPositionReporting() {
		tracker(false);
		opened(shadowOf(app).getNextStartedService(), PowerbuttonService.class);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		TrackerNew screen = tracker(true);
		screen.findViewById(R.id.btnSOS).performClick();
		assertEquals("TR77", opened(shadowOf(screen).getNextStartedActivity(), SOSVideoRecording.class).getStringExtra("TransID"));
		screen.findViewById(R.id.btnIIR).performClick();
		opened(shadowOf(screen).getNextStartedActivity(), IIRFirstPage.class);
		screen.findViewById(R.id.btnFakeCall).performClick();
		opened(shadowOf(screen).getNextStartedActivity(), FakeCall.class);
		int[] items = {R.id.m1, R.id.m2, R.id.m3};
		Class<?>[] screens = {Registration.class, BenefactorInfo.class, AboutUs.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(screen).clickMenuItem(items[i]);
			Intent next = opened(shadowOf(screen).getNextStartedActivity(), screens[i]);
			// The menu items at index 0 and 1 must pass updateFlag "update", and the item at index
			// 2 must pass no such extra.
			assertEquals(i < 2 ? "update" : null, next.getStringExtra("updateFlag"));
		}
	}
}
