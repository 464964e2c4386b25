/*
 * Launches Splash under Robolectric and checks which screen it starts next, depending on what the
 * device already holds. On a fresh install it starts FirstHelpActivity, whose skip button leads to
 * Login. When the appOpenTime preference and a registration are stored, it starts TrackerNew if a
 * benefactor row is stored too, and Login if not.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solnenor.abhayam.complaint.FirstHelpActivity;
import com.solnenor.abhayam.database.DatabaseAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds Splash through create, start and resume, then moves the paused main looper's clock
	 * ahead 3 s so that work posted with a delay of up to 3 s runs. getNextStartedActivity then
	 * takes the first intent the activity started.
	 */
	private Intent screenAfterSplash() {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(splash).getNextStartedActivity();
	}

	/**
	 * Puts the device in the state of an earlier run. The preference is written with commit so it
	 * is on disk before Splash is built, and a registration row is stored; withBenefactor decides
	 * whether one benefactor row is added as well.
	 */
	private void returningUser(boolean withBenefactor) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("appOpenTime", "open").commit();
		DatabaseAdapter db = new DatabaseAdapter(context);
		db.registrationData("ABH1", "Asha Rao", "Asha", "Pune", "9876543210", "secret", "Female", "Maharashtra");
		if (withBenefactor) {
			db.benefactorData("9123456780", "Ravi", "ravi@mail.test", "Brother");
		}
	}

	@Test
	public void newInstallShowsHelpThenLogin() {
		Intent help = screenAfterSplash();
		assertEquals(FirstHelpActivity.class.getName(), help.getComponent().getClassName());
		// The help screen is built from the intent Splash sent, so it receives any extras Splash
		// put there.
		Activity helpScreen = Robolectric.buildActivity(FirstHelpActivity.class, help).setup().get();
		helpScreen.findViewById(R.id.skipp_button).performClick();
		assertEquals(Login.class.getName(), shadowOf(helpScreen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountWithBenefactorsOpensTracker() {
		returningUser(true);
		assertEquals(TrackerNew.class.getName(), screenAfterSplash().getComponent().getClassName());
	}

	@Test
	public void accountWithoutBenefactorsOpensLogin() {
		returningUser(false);
		assertEquals(Login.class.getName(), screenAfterSplash().getComponent().getClassName());
	}
}
