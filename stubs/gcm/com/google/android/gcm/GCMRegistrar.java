// Stand-in for Google's GCM client library, which no registry serves here. No push service is
// reachable: register() makes the registration ID on the device and keeps it in the app's
// SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PROPERTY_REG_ID = "gcmRegistrationId";

	/** Checks nothing: every device counts as supported. */
	public static void checkDevice(Context context) {
	}

	/** Checks nothing: the manifest counts as set up. */
	public static void checkManifest(Context context) {
	}

	/** The kept registration ID, or "" before register(). */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Unlike GCM, the ID is set at once, with no onRegistered callback.
	 */
	public static void register(Context context, String... senderIds) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PROPERTY_REG_ID, UUID.randomUUID().toString()).commit();
	}
}
