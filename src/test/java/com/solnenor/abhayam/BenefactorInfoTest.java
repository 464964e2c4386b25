/*
 * Drives the benefactor screen under Robolectric against the test server. Adding a benefactor
 * saves it on the server and in the local database, and deleting removes it from both except for
 * the last one. A failing server leaves everything unchanged, and picking a device contact fills
 * the form. Each test gets a new account and a fresh screen.
 */
package com.solnenor.abhayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnenor.abhayam.application.MyApplication;
import com.solnenor.abhayam.database.DatabaseAdapter;
import com.solnenor.rest_webservice.WebService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BenefactorInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private String id;
	private BenefactorInfo screen;

	/** The device's contacts: contact 7, Ravi Kumar, with one phone number. */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Phone lookups use the /data/phones path, and the selection must name contact ID 7,
			// with any spacing around '=', to return the one number. Other URIs are treated as
			// contact lookups and match only ID 7, which has a phone number.
			if (uri.getPath().startsWith("/data/phones")) {
				MatrixCursor phones = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.NUMBER});
				if (selection.matches(Phone.CONTACT_ID + " *= *7")) phones.addRow(new Object[] {"7", "+91 91234 56789"});
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
			if (ContentUris.parseId(uri) == 7) contact.addRow(new Object[] {"7", "Ravi Kumar", "1"});
			return contact;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Before
	public void loggedIn() throws Exception {
		TestSupport.startServer();
		TestSupport.grantPermissions();
		// The returned ID is the registration ID serverBenefactors logs in with, using the
		// password "secret".
		id = TestSupport.account("BEN");
		// setup() runs the screen through create, start and resume, so its views and listeners
		// exist.
		screen = Robolectric.buildActivity(BenefactorInfo.class).setup().get();
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.listViewBenefector);
	}

	private void type(int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	private String text(int field) {
		return ((TextView) screen.findViewById(field)).getText().toString();
	}

	private void add(String number, String name) throws Exception {
		int before = list().getCount();
		type(R.id.edtTextContactNo, number);
		type(R.id.edtTextName, name);
		type(R.id.edtTextEmailID, name + "@mail.test");
		screen.findViewById(R.id.btnAdd).performClick();
		// The add completes later, so this polls until the list has exactly one more row.
		TestSupport.await(() -> list().getCount() == before + 1);
	}

	private View row() {
		// Idles the main looper for 100 ms so the list lays out its rows before getChildAt(0).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list().getChildAt(0);
	}

	private void deleteFirstRow() {
		row().findViewById(R.id.delete).performClick();
		// Presses the positive button of whichever alert dialog is latest, which is the warning
		// when the screen refuses the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String serverBenefactors() {
		// The login response lists the account's benefactors, and the tests search it for contact
		// numbers.
		return new WebService().loginData(id, "secret", "", "");
	}

	private int localBenefactors() {
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open(1);
		int count = db.checkBenContact().getCount();
		db.close();
		return count;
	}

	@Test
	public void addedBenefactorIsSavedAndFinishOpensTracker() throws Exception {
		// Finishing with no benefactor only shows a toast and starts nothing.
		screen.findViewById(R.id.btnfinish).performClick();
		assertEquals("Please add minimum one benfactor name.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		add("9123456780", "Ravi");
		assertTrue(serverBenefactors().contains("\"CONTACTNO\":\"9123456780\""));
		assertEquals(1, localBenefactors());
		// A successful add clears the number field for the next entry.
		assertEquals("", text(R.id.edtTextContactNo));
		screen.findViewById(R.id.btnfinish).performClick();
		assertEquals(TrackerNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deleteRemovesBenefactorButKeepsTheLast() throws Exception {
		// The newest benefactor is listed first, so the first delete removes Mira (…781). The
		// second delete targets Ravi, the last one, and only brings up the "Warning !" dialog, so
		// he stays everywhere.
		add("9123456780", "Ravi");
		add("9123456781", "Mira");
		deleteFirstRow();
		assertEquals(1, list().getCount());
		assertEquals(1, localBenefactors());
		assertFalse(serverBenefactors().contains("9123456781"));
		deleteFirstRow();
		assertEquals("Ravi", ((TextView) row().findViewById(R.id.txtViewName)).getText().toString());
		assertEquals("Warning !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, list().getCount());
		assertEquals(1, localBenefactors());
		assertTrue(serverBenefactors().contains("9123456780"));
	}

	@Test
	public void serverFailureChangesNothing() throws Exception {
		add("9123456780", "Ravi");
		add("9123456781", "Mira");
		// Appending gone/ makes the later add and delete requests fail. MAIN_URL is static, and
		// the test ends by calling startServer again.
		MyApplication.MAIN_URL += "gone/";
		type(R.id.edtTextContactNo, "9123456782");
		type(R.id.edtTextName, "Sita");
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(R.id.btnAdd).performClick();
		TestSupport.await(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Data not fetched successfully"));
		deleteFirstRow();
		// The failed delete leaves both earlier rows in the list and in the database.
		assertEquals(2, list().getCount());
		assertEquals(2, localBenefactors());
		TestSupport.startServer();
	}

	@Test
	public void pickedContactFillsNameAndNumber() {
		// Installs DeviceContacts under the contacts authority so the screen's queries for the
		// picked contact reach it.
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		screen.findViewById(R.id.btnContactList).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the contact URI for ID 7, which DeviceContacts answers with Ravi Kumar and one
		// number.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, 7)));
		assertEquals("Ravi Kumar", text(R.id.edtTextName));
		assertEquals("+91 91234 56789", text(R.id.edtTextContactNo));
	}
}
