/*
 * Wraps a local SQLite database with four tables: one registration record, a state list,
 * benefactor contacts and transaction status rows. A nested SQLiteOpenHelper creates the tables on
 * first open and drops and recreates them all when the version rises. Every method shares the db
 * field. Some methods open and close it themselves. The cursor-returning queries, checkLogin,
 * saveStatus and the delete helpers expect the caller to call open first and close afterwards.
 * State and benefactor writes first query by key, then update or insert.
 */
package com.solnenor.abhayam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solnenor.bean.RegistraionRowItem;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAdapter {

	/**
	 * Shared handle used by every method; each open call replaces it, and close or any
	 * self-opening method leaves it closed.
	 */
	SQLiteDatabase db;
	MyHelper helper;

	private static final String KEY_REG_ID = "RegID";
	private static final String KEY_ORIGINAL_NAME = "OriginalName";
	private static final String KEY_ALIAS_NAME = "AliasName";
	private static final String KEY_GENDER = "Gender";

	private static final String KEY_CITY = "City";
	private static final String KEY_CONTACT_NO = "ContactNumber";

	private static final String KEY_PASSWORD = "Password";
	private static final String KEY_STATENAME = "StateName";

	public static final String TABLE_REGISTRATION_DATA = "RegistrationData";
	public static final String TABLE_STATE_DATA = "StateData";
	public static final String TABLE_BENEFATOR_DATA = "BenefactorData";
	public static final String TABLE_BUTTON_CHECK = "ButtonCheckData";

	private static final String KEY_SOS_CONST = "SOSConst";
	private static final String KEY_TRACKME_CONST = "TrackMeConst";
	private static final String KEY_SWITCH_CONST = "SwitchConst";

	
	private static final String KEY_STATE_ID = "StateID";
	private static final String KEY_STATE_DESC = "StateDesc";

	private static final String KEY_BEN_CONTACT = "BenContact";
	private static final String KEY_BEN_NAME = "BenName";
	private static final String KEY_BEN_RELATION = "BenRelation";
	private static final String KEY_BEN_EMAIL = "BenEmail";

	private static final String DATABASE_NAME = "Abhayam.db";
	/**
	 * Raising this makes MyHelper.onUpgrade drop all four tables and recreate them empty.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Only builds the helper; the database file is created or opened by the first open call.
	 */
	public DatabaseAdapter(Context context) {
		helper = new MyHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// 1 opens the database read-only, any other value read-write
	public void open(int Read_Write_State) {
		if (Read_Write_State == 1) {
			db = helper.getReadableDatabase();
		} else {
			db = helper.getWritableDatabase();
		}
	}

	// Saving Transaction Id and Status
	public void saveStatus(String sts, String trnsID) {
		// Appends a new row on each call rather than replacing one, so older rows remain until
		// deletStsTable or removeAll empties the table.
		ContentValues cv = new ContentValues();
		cv.put("Status", sts);
		cv.put("TransactionID", trnsID);
		db.insert("TrckStatus", null, cv);
	}

	/**
	 * A null where clause deletes every row of TrckStatus.
	 */
	public void deletStsTable(){
	db.delete("TrckStatus", null, null);	
	}
	/**
	 * Returns an open cursor over every Status value; db must already be open and the caller
	 * closes the cursor.
	 */
	public Cursor statusData() {
		Cursor cr = db.query("TrckStatus", new String[] { "Status" }, null,
				null, null, null, null);
		return cr;
	}

	// Retriving Transaction ID From TrckStatus Table
	public Cursor transactionID() {
		Cursor cr = db.query("TrckStatus", new String[] { "TransactionID" },
				null, null, null, null, null);
		return cr;
	}

	// Get both Status and TransactionID
	public List<String> getStatus() {
		// Reads only the first row returned: the list is [Status, TransactionID] from that row, or
		// empty when the table has no rows. With rows ('A','T1') and ('B','T2') returned in that
		// order, the result is [A, T1].
		List<String> statusIdList = new ArrayList<String>();
		Cursor cr = db.query("TrckStatus", new String[] { "Status",
				"TransactionID" }, null, null, null, null, null);

		if (cr.getCount() > 0) {
			cr.moveToFirst();
			statusIdList.add(cr.getString(0));
			statusIdList.add(cr.getString(1));
		}
		return statusIdList;
	}

	public void close() {
		db.close();
	}

	/**
	 * Keeps this table at one row by wiping it before inserting. The method opens and closes db
	 * itself, so the shared handle is closed when it returns.
	 */
	public void registrationData(String regID, String originalName,
			String aliasName, String city, String contactNumber,
			String password, String gender, String stateName) {

		open(2);
		db.delete(TABLE_REGISTRATION_DATA, null, null);

		ContentValues cv = new ContentValues();
		cv.put(KEY_REG_ID, regID);
		cv.put(KEY_ORIGINAL_NAME, originalName);
		cv.put(KEY_ALIAS_NAME, aliasName);
		cv.put(KEY_CITY, city);
		cv.put(KEY_CONTACT_NO, contactNumber);
		cv.put(KEY_PASSWORD, password);
		cv.put(KEY_GENDER, gender);
		cv.put(KEY_STATENAME, stateName);
		db.insert(TABLE_REGISTRATION_DATA, null, cv);

		db.close();
	}

	/**
	 * Upsert keyed by StateID: a lookup counts rows with that ID, and if any exist they all get
	 * the new description, otherwise one row is inserted. Calling ('5','X') then ('5','Y') leaves
	 * a single row '5','Y'.
	 */
	public void stateData(String stateID, String stateDesc) {
		open(2);
		Cursor cr = db.query(TABLE_STATE_DATA, new String[] { KEY_STATE_ID },
				KEY_STATE_ID + "=?", new String[] { stateID }, null, null,
				null);

		if (cr.getCount() > 0) {
			// record exist
			ContentValues cv = new ContentValues();
			cv.put(KEY_STATE_ID, stateID);
			cv.put(KEY_STATE_DESC, stateDesc);
			db.update(TABLE_STATE_DATA, cv, KEY_STATE_ID + "=?",
					new String[] { stateID });
		} else {
			// new record
			ContentValues cv = new ContentValues();
			cv.put(KEY_STATE_ID, stateID);
			cv.put(KEY_STATE_DESC, stateDesc);
			db.insert(TABLE_STATE_DATA, null, cv);
		}
		cr.close();
		db.close();
	}

	/**
	 * Same upsert pattern keyed on the contact number. A second call with an existing contact
	 * overwrites name, email and relation instead of adding a row.
	 */
	public void benefactorData(String benContact, String benName,
			String benEmail, String benRelation) {

		open(2);
		Cursor cr = db.query(TABLE_BENEFATOR_DATA,
				new String[] { KEY_BEN_CONTACT }, KEY_BEN_CONTACT + "=?",
				new String[] { benContact }, null, null, null);

		if (cr.getCount() > 0) {
			ContentValues cv = new ContentValues();
			cv.put(KEY_BEN_CONTACT, benContact);
			cv.put(KEY_BEN_NAME, benName);
			cv.put(KEY_BEN_EMAIL, benEmail);
			cv.put(KEY_BEN_RELATION, benRelation);

			db.update(TABLE_BENEFATOR_DATA, cv, KEY_BEN_CONTACT + "=?",
					new String[] { benContact });
		} else {
			ContentValues cv = new ContentValues();
			cv.put(KEY_BEN_CONTACT, benContact);
			cv.put(KEY_BEN_NAME, benName);
			cv.put(KEY_BEN_EMAIL, benEmail);
			cv.put(KEY_BEN_RELATION, benRelation);

			db.insert(TABLE_BENEFATOR_DATA, null, cv);
		}
		cr.close();
		db.close();
	}
	/**
	 * Cursor over RegID of every registration row, which is at most one when written by
	 * registrationData; db must be open and the caller closes it.
	 */
	public Cursor findRegID() {
		Cursor cr = db.query(TABLE_REGISTRATION_DATA,
				new String[] { KEY_REG_ID }, null, null, null, null, null);
		return cr;
	}

	public Cursor findPassword() {
		Cursor cr = db.query(TABLE_REGISTRATION_DATA,
				new String[] { KEY_PASSWORD }, null, null, null, null, null);
		return cr;
	}

	public Cursor checkBenContact() {
		Cursor cr = db.query(TABLE_BENEFATOR_DATA,
				new String[] { KEY_BEN_CONTACT }, null, null, null, null, null);
		return cr;
	}

	/**
	 * Maps the first registration row onto a RegistraionRowItem. Requires at least one row: on an
	 * empty table the cursor sits before any row and getString throws. Gender and contact number
	 * are read inside a try whose exceptions are ignored, so if reading gender throws, contact
	 * number is skipped too, while the other fields stay set.
	 */
	public RegistraionRowItem registrationInfoData() {
		RegistraionRowItem regRowData = new RegistraionRowItem();
		open(2);
		String selectQuery1 = "SELECT  * FROM " + TABLE_REGISTRATION_DATA;
		Cursor cursor = db.rawQuery(selectQuery1, null);
		cursor.moveToFirst();
		regRowData.setRegId(cursor.getString(cursor.getColumnIndex(KEY_REG_ID)));
		regRowData.setOriginalName(cursor.getString(cursor
				.getColumnIndex(KEY_ORIGINAL_NAME)));
		regRowData.setAliasName(cursor.getString(cursor
				.getColumnIndex(KEY_ALIAS_NAME)));
		regRowData.setCity(cursor.getString(cursor.getColumnIndex(KEY_CITY)));
		regRowData.setPass(cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
		regRowData.setState(cursor.getString(cursor
				.getColumnIndex(KEY_STATENAME)));

		try {
			regRowData
					.setGender(cursor.getString(cursor.getColumnIndex(KEY_GENDER)));
			regRowData.setContactNo(cursor.getString(cursor
					.getColumnIndex(KEY_CONTACT_NO)));
		} catch (Exception e) {
		}
		cursor.getCount();
		cursor.close();
		db.close();

		return regRowData;
	}

	/**
	 * Columns come back in the order contact, name, email, relation; db must be open and the
	 * caller closes the cursor.
	 */
	public Cursor selectBenefactorList() {
		String[] columnList = { KEY_BEN_CONTACT, KEY_BEN_NAME, KEY_BEN_EMAIL,
				KEY_BEN_RELATION };

		Cursor cursor = db.query(TABLE_BENEFATOR_DATA, columnList, null, null,
				null, null, null);
		return cursor;
	}

	public Cursor selectBenefactorContactList() {
		String[] columnList = { KEY_BEN_CONTACT };

		Cursor cursor = db.query(TABLE_BENEFATOR_DATA, columnList, null, null,
				null, null, null);
		return cursor;
	}

	/**
	 * Matches with LIKE, so '%' and '_' in the arguments act as wildcards and SQLite compares
	 * ASCII letters case-insensitively. A row is removed only when all three columns match.
	 */
	public void selectedBenefactorDelete(String benName, String benContact,
			String benEmail) {
		db.delete(TABLE_BENEFATOR_DATA,
				KEY_BEN_NAME + " LIKE ? AND " + KEY_BEN_CONTACT + " LIKE ? AND " + KEY_BEN_EMAIL + " LIKE ?", new String[] { benName, benContact, benEmail});
	}

	/**
	 * Uses the same three-way LIKE filter as selectedBenefactorDelete. The projection order name,
	 * contact, email, relation matters because callers read columns by index 0 to 3.
	 */
	public Cursor getHistory(final String benName, final String benContact,
			final String benEmail) {
		Cursor cr = db.query(
				TABLE_BENEFATOR_DATA,
				new String[] { KEY_BEN_NAME, KEY_BEN_CONTACT, KEY_BEN_EMAIL,
						KEY_BEN_RELATION }, KEY_BEN_NAME
						+ " LIKE ? AND " + KEY_BEN_CONTACT + " LIKE ? AND " + KEY_BEN_EMAIL + " LIKE ?", new String[] { benName, benContact, benEmail },
				null, null, null);
		return cr;
	}

	/**
	 * Reads column index 1 of every row, which is StateDesc given the column order in onCreate;
	 * opens read-only and closes db before returning.
	 */
	public List<String> getAllState() {
		List<String> states = new ArrayList<String>();
		String selectQuery = "SELECT  * FROM StateData";
		open(1);
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				states.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return states;
	}

	/**
	 * Looks up the name by exact description and returns the ID of the first match. For an unknown
	 * name the cursor has no row, and getString throws.
	 */
	public String getStateId(String name){
		open(2);
		Cursor cr = db.query(TABLE_STATE_DATA,new String[] { KEY_STATE_ID },KEY_STATE_DESC + "=?", new String[] { name }, null,null,null);
		cr.moveToFirst();
		String id=cr.getString(0);
		cr.close();
		db.close();
		return id;
	}

	/**
	 * True when at least one registration row matches both ID and password exactly; db must
	 * already be open.
	 */
	public boolean checkLogin(String regID, String password) {
		Cursor cr = db.query(TABLE_REGISTRATION_DATA, new String[] { KEY_REG_ID,
				KEY_PASSWORD }, KEY_REG_ID + " = ? AND " + KEY_PASSWORD
				+ " = ?", new String[] { regID, password }, null, null, null);
		boolean loginStatus;
		if (cr.getCount() > 0) {
			loginStatus = true;
		} else {
			loginStatus = false;
		}
		cr.close();
		return loginStatus;
	}

	/**
	 * Returns four parallel arrays rather than rows: index 0 holds contacts, 1 names, 2 relations
	 * and 3 emails, each sized to the row count. Element i of every array comes from the same row.
	 * Two rows give four arrays of length two; an empty table gives four empty arrays.
	 */
	public ArrayList<String[]> fetchBenefectorData() {
		ArrayList<String[]> myArrayList = new ArrayList<String[]>();
		int Row = 0, i=0;
		open(2);
		String selectQuery1 = "SELECT  * FROM " + TABLE_BENEFATOR_DATA;
		Cursor cursor = db.rawQuery(selectQuery1, null);
		Row = cursor.getCount();
		cursor.moveToFirst();
		String[] arrayContact = new String[Row];
		String[] arrayRelation = new String[Row];
		String[] arrayName = new String[Row];
		String[] arrayEmail = new String[Row];
		for (i = 0; i < Row; i++) {
			arrayContact[i] = cursor.getString(cursor.getColumnIndex(KEY_BEN_CONTACT));
			arrayName[i] = cursor.getString(cursor.getColumnIndex(KEY_BEN_NAME));
			arrayRelation[i] = cursor.getString(cursor.getColumnIndex(KEY_BEN_RELATION));
			arrayEmail[i] = cursor.getString(cursor.getColumnIndex(KEY_BEN_EMAIL));
			// Advancing at the end of each pass keeps the cursor in step with i; the last move
			// past the final row is never read because the loop stops.
			cursor.moveToNext();
		}

		myArrayList.add(arrayContact);
		myArrayList.add(arrayName);
		myArrayList.add(arrayRelation);
		myArrayList.add(arrayEmail);
		cursor.close();
		db.close();
		return myArrayList;
	}

	/**
	 * Empties all four tables but keeps their schema.
	 */
	public void removeAll() {
		open(2);
		db.delete(TABLE_REGISTRATION_DATA, null, null);
		db.delete(TABLE_BENEFATOR_DATA, null, null);
		db.delete(TABLE_STATE_DATA, null, null);
		db.delete("TrckStatus", null, null);
		db.close();
	}

	/**
	 * Creates the schema on first open. Every column is text, with no primary key or unique
	 * constraint, so unique StateID and BenContact values depend only on the upsert methods above.
	 */
	public class MyHelper extends SQLiteOpenHelper {

		public MyHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table "
					+ TABLE_REGISTRATION_DATA
					+ "("
					+ KEY_REG_ID
					+ " text,"
					+ KEY_ORIGINAL_NAME
					+ " text,"
					+ KEY_ALIAS_NAME
					+ " text,"
					+ KEY_CITY
					+ " text,"
					+ KEY_CONTACT_NO
					+ " text,"
					+ KEY_PASSWORD
					+ " text,"
					+ KEY_GENDER
					+ " text,"
					+ KEY_STATENAME + " text)");
			db.execSQL("create table " + TABLE_STATE_DATA
					+ "(" + KEY_STATE_ID + " text, " + KEY_STATE_DESC
					+ " text)");
			db.execSQL("create table " + TABLE_BENEFATOR_DATA
					+ "(" + KEY_BEN_CONTACT + " text," + KEY_BEN_NAME
					+ " text," + KEY_BEN_EMAIL + " text,"
					+ KEY_BEN_RELATION + " text)");
			db.execSQL("create table TrckStatus(Status text , TransactionID text)");

		}

		/**
		 * Runs when DATABASE_VERSION rises and discards all stored data by dropping and recreating
		 * every table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_REGISTRATION_DATA);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BENEFATOR_DATA);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATE_DATA);
			db.execSQL("DROP TABLE IF EXISTS TrckStatus");
			onCreate(db);
		}
	}

}
