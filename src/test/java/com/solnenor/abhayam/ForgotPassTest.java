/*
 * Checks password recovery against the test server. A registered ID shows its masked number and,
 * on confirmation, sends the password by SMS. An unknown ID shows the server's message, and an
 * empty ID only shows a toast.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.solnenor.rest_webservice.WebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPassTest {
	/**
	 * nanoTime makes the ID unique per run, so it is unregistered until a test registers it.
	 */
	private final String id = "FP" + System.nanoTime();
	private ForgotPass screen;

	@Before
	public void serverUp() throws Exception {
		TestSupport.startServer();
		TestSupport.grantPermissions();
	}

	/**
	 * Each call opens a new screen, submits the ID, idles the looper so the reply is handled and
	 * returns the latest dialog.
	 */
	private AlertDialog ask(String regId) {
		screen = Robolectric.buildActivity(ForgotPass.class).setup().get();
		((EditText) screen.findViewById(R.id.edtForgotRegID)).setText(regId);
		screen.findViewById(R.id.btnForgotPass).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void knownIdShowsMaskedNumberAndSendsPasswordBySms() {
		new WebService().registration(id, "Asha Rao", "Female", "Pune", "Asha", "9876543210", "35000", "s3cret",
				"27", "dev", "", "INSERT");
		AlertDialog dialog = ask(id);
		assertEquals("Password Recovery", shadowOf(dialog).getTitle().toString());
		// Only the last four of the ten digits show, so 9876543210 becomes XXXXXX3210.
		assertEquals("Your password will be send to your registered mobile number (XXXXXX3210)",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("9876543210", sms.getDestinationAddress());
		assertEquals("Your Abhyam Password is : s3cret", sms.getText());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void unknownIdShowsServerMessageAndEmptyIdIsRefused() {
		AlertDialog dialog = ask(id);
		assertEquals("Registration ID not found", shadowOf(dialog).getMessage().toString());
		// An empty ID opens no dialog, so the latest dialog is still the one for the unknown ID. A
		// toast appears instead.
		assertSame(dialog, ask(""));
		assertEquals("Please enter registration id", ShadowToast.getTextOfLatestToast());
	}
}
