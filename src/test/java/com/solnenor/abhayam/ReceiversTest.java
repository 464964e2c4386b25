/*
 * Sends broadcasts to the app's receivers and checks what they start: the track-me receiver brings
 * TrackerNew forward, and boot-completed starts PowerbuttonService. A last test checks a fixed
 * label on the AboutUs screen.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solnenor.abhayam.power_button.PowerbuttonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void trackMeBringsTrackerForward() {
		// The explicit intent names the receiver class, so only TrackMeBroadcastReceiver gets it.
		app.sendBroadcast(new Intent(app, TrackMeBroadcastReceiver.class));
		// Broadcasts are delivered through the main looper, so nothing is started until it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		Intent tracker = shadowOf(app).getNextStartedActivity();
		assertEquals(TrackerNew.class.getName(), tracker.getComponent().getClassName());
		assertEquals("update", tracker.getStringExtra("updateFlag"));
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Masking checks that both flags are set and ignores any others.
		assertEquals(flags, tracker.getFlags() & flags);
	}

	@Test
	public void bootStartsPowerButtonService() {
		// The implicit boot intent reaches whichever receiver the manifest matches to it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PowerbuttonService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aboutUsShowsItsText() {
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		assertEquals("Designed & Developed By", ((TextView) about.findViewById(R.id.txtAbtDgnd)).getText().toString());
	}
}
