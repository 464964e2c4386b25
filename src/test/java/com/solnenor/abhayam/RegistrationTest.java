/*
 * Tests registration from the Login link through to a stored account. After the form is submitted,
 * the test accepts the Message and Terms of Use dialogs and the app sends an OTP by SMS. The OTP
 * is then given back by a received SMS, typed into the dialog shown after a 30 s wait, or entered
 * on MobileVerify. The tests then check that the server account exists and that the app goes back
 * to Login. Other tests cover refusals, an unreachable server, leaving the screen during the wait,
 * and updating an account, which asks for the current password.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.solnenor.abhayam.application.MyApplication;
import com.solnenor.rest_webservice.WebService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final WebService server = new WebService();
	/**
	 * nanoTime keeps the ID unused, so only this test's registration holds it.
	 */
	private final String id = "R" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.grantPermissions();
		// Fixes the device ID that the TelephonyManager shadow reports to the app.
		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
	}

	private Registration fromLogin() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.txtViewNewUser).performClick();
		// The Registration screen is built from the intent the "new user" link started, as it is
		// when reached from Login.
		return Robolectric.buildActivity(Registration.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private void submit(Registration reg, String regId) {
		// fields and values pair up by index. The registration ID goes into the edtTransID field,
		// and the password is entered twice to match.
		int[] fields = {R.id.edtTextOrginalName, R.id.edtTextAliasName, R.id.edtTextCity, R.id.edtTextContactNo,
				R.id.edtTransID, R.id.edtTextPassword, R.id.edtTextConfPassword};
		String[] values = {"Asha Rao", "Asha", "Pune", "9876543210", regId, "pw1", "pw1"};
		for (int i = 0; i < fields.length; i++) {
			((EditText) reg.findViewById(fields[i])).setText(values[i]);
		}
		reg.findViewById(R.id.btnSubmit).performClick();
	}

	private AlertDialog dialog(String title) throws Exception {
		TestSupport.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing title into "null", which never matches, so the wait
			// simply goes on.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, so the next dialog or SMS exists before the
		// caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String requestOtp(Registration reg, String regId) throws Exception {
		submit(reg, regId);
		ok(dialog("Message"));
		ok(dialog("Terms of Use"));
		// The full text of the SMS the app sent is returned and used as the OTP in later steps.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	private void receiveSms(String text) {
		// The text is packed at 7 bits per character after a 20-byte start. "12345" needs
		// (5*7+7)/8 = 5 bytes, so pdu has 25.
		byte[] pdu = new byte[20 + (text.length() * 7 + 7) / 8];
		// The first 19 bytes are a fixed header copied as given, and the last of them carries the
		// text length.
		System.arraycopy(new byte[] {0, 4, 10, (byte) 0x91, 0x19, (byte) 0x89, 0x67, 0x45, 0x23, 0, 0,
				0x51, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length()}, 0, pdu, 0, 19);
		for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
			// Character i starts at bit 7*i. Its low bits go into one byte, shifted by bit % 8,
			// and the bits that overflow go into the next byte. For i = 1 (bit 7), one bit lands
			// in pdu[19] and the rest in pdu[20], shifted right by 1.
			pdu[19 + bit / 8] |= text.charAt(i) << bit % 8;
			pdu[20 + bit / 8] |= text.charAt(i) >> 8 - bit % 8;
		}
		// The pdus array and the format extra are the form in which an SMS_RECEIVED broadcast
		// carries a message.
		context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean registered() {
		// The account counts as registered once a login with this ID returns the full name.
		return server.loginData(id, "pw1", "", "").contains("\"FULLNAME\":\"Asha Rao\"");
	}

	private void assertShowsIdThenLogin(Activity reg) throws Exception {
		AlertDialog shown = dialog("Abhayam Alert");
		assertTrue(shadowOf(shown).getMessage().toString().contains(id));
		assertTrue(registered());
		ok(shown);
		// The test accepts the dialog that shows the new ID, and the screen then starts Login.
		assertEquals(Login.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
	}

	private void confirmUpdate(Registration reg, String password) {
		// For an existing account, submitting opens a custom dialog that asks for the current
		// password before anything is sent.
		reg.findViewById(R.id.btnSubmit).performClick();
		Dialog box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.editTextPassword)).setText(password);
		box.findViewById(R.id.buttonAlert).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void emptyFieldOrTakenIdIsRefused() throws Exception {
		Registration reg = fromLogin();
		// With every field empty, the first error appears on the name field.
		reg.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Name is mandatory", ((EditText) reg.findViewById(R.id.edtTextOrginalName)).getError().toString());
		// The ID is taken on the server first, so submitting it must fail with the "already
		// exists" toast.
		server.registration(id, "Other", "Male", "Goa", "O", "9000000000", "", "x", "", "DEVICEID", "paid", "INSERT");
		submit(reg, id);
		ok(dialog("Message"));
		TestSupport.await(() -> "Registration ID already exists".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void otpBySmsRegistersAndShowsId() throws Exception {
		Registration reg = fromLogin();
		String otp = requestOtp(reg, id);
		receiveSms("12345");
		// A wrong code leaves the account unregistered, and the correct OTP received afterwards
		// still completes the registration.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("OTP not matched"));
		assertFalse(registered());
		receiveSms(otp);
		assertShowsIdThenLogin(reg);
	}

	@Test
	public void otpTypedAfterWaitRegisters() throws Exception {
		Registration reg = fromLogin();
		String otp = requestOtp(reg, id);
		// 30 s of looper time ends the SMS wait, and a dialog then asks for the code to be typed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AlertDialog manual = dialog("Verification Failed");
		((EditText) shadowOf(manual).getView()).setText(otp);
		ok(manual);
		assertShowsIdThenLogin(reg);
	}

	@Test
	public void noAnswerAfterAnEarlierRegistrationShowsServerError() throws Exception {
		Registration reg = fromLogin();
		// A first registration completes, so the failure below comes after an earlier success.
		receiveSms(requestOtp(reg, id));
		dialog("Abhayam Alert");
		// A second ID, with a "b" suffix, asks for a new OTP. The server is then pointed at a dead
		// port before that OTP arrives.
		String otp = requestOtp(reg, id + "b");
		MyApplication.MAIN_URL = "http://localhost:1/";
		receiveSms(otp);
		TestSupport.await(() -> ShadowToast.showedToast(
				"Data not fetched successfully; may be server is busy or internet is too slow...."));
	}

	@Test
	public void screenGoneDuringTheOtpWaitShowsNoLaterDialog() throws Exception {
		Robolectric.buildActivity(Login.class).setup();
		ActivityController<Registration> screen = Robolectric.buildActivity(Registration.class).setup();
		requestOtp(screen.get(), id);
		// The screen is destroyed during the wait. After the 30 s pass, the latest alert must not
		// be the manual-entry dialog.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNotEquals("Verification Failed", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void updateNeedsTheExistingPassword() throws Exception {
		server.registration(id, "Asha Rao", "Female", "Pune", "Asha", "9876543210", "", "pw1", "ST1416101249843",
				"DEVICEID", "paid", "INSERT");
		server.beneFactorInfo(id, "Ravi", "9123456780", "Brother", "9123456780", "ravi@mail.test", "1", "");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.edtTextRegId)).setText(id);
		((EditText) login.findViewById(R.id.edtTextPassword)).setText("pw1");
		login.findViewById(R.id.btnLogin).performClick();
		TestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		TrackerNew tracker = Robolectric.buildActivity(TrackerNew.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// Menu item m1 on the tracker opens Registration for the existing account.
		shadowOf(tracker).clickMenuItem(R.id.m1);
		Registration reg = Robolectric.buildActivity(Registration.class, shadowOf(tracker).getNextStartedActivity()).setup().get();
		((EditText) reg.findViewById(R.id.edtTextCity)).setText("Kochi");
		// A wrong password only shows a toast, and the same screen then accepts the right one.
		confirmUpdate(reg, "wrong");
		assertEquals("Wrong Password....", ShadowToast.getTextOfLatestToast());
		confirmUpdate(reg, "pw1");
		TestSupport.await(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(TrackerNew.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		String account = server.loginData(id, "pw1", "", "");
		// After the update, the server holds the new city and still the state ID set at
		// registration.
		assertTrue(account.contains("\"CITY\":\"Kochi\"") && account.contains("\"STATEID\":\"ST1416101249843\""));
	}

	@Test
	public void mobileVerifyRegistersFromTheSavedDetails() throws Exception {
		String otp = requestOtp(fromLogin(), id);
		// MobileVerify is built with no intent and works from the details left behind by
		// requestOtp.
		MobileVerify verify = Robolectric.buildActivity(MobileVerify.class).setup().get();
		EditText code = verify.findViewById(R.id.edtMobleVerify);
		code.setText("12345");
		verify.findViewById(R.id.btnVerify).performClick();
		assertEquals("Please enter valid code", ShadowToast.getTextOfLatestToast());
		code.setText(otp);
		verify.findViewById(R.id.btnVerify).performClick();
		assertShowsIdThenLogin(verify);
	}
}
