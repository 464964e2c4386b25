/*
 * Checks the push path: a "message" extra sent to GCMIntentService produces a toast and starts
 * ResponceScreen. ResponceScreen then shows the text in a dialog whose yes button closes it and
 * finishes the screen.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pushMessageIsToastedAndShownInResponceScreen() throws Exception {
		// The Registration screen is set up first, as the push flow in this test runs with it
		// already created.
		Robolectric.buildActivity(Registration.class).setup();
		Intent push = new Intent(app, GCMIntentService.class).putExtra("message", "Help is on the way");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The activity start is seen first, and idle() then runs the toast still posted on the
		// main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("New Message: Help is on the way", ShadowToast.getTextOfLatestToast());

		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(ResponceScreen.class.getName(), shown.getComponent().getClassName());
		// Built from the started intent so the message extra reaches the screen.
		ActivityController<ResponceScreen> screen = Robolectric.buildActivity(ResponceScreen.class, shown).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Help is on the way", ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
		dialog.findViewById(R.id.btn_yes).performClick();
		assertFalse(dialog.isShowing());
		// Clicking yes both dismisses the dialog and finishes the activity.
		assertTrue(screen.get().isFinishing());
	}
}
