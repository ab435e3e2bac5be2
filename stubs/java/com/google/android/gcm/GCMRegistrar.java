/*
 * Stand-in for the GCM client library, which no registry serves: keeps the registration id in the
 * app's preferences. Nothing is sent; a real device gets its id later through a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

public final class GCMRegistrar {

	/** Preference key of the registration id. */
	static final String KEY_REGISTRATION_ID = "gcm.registrationId";

	private GCMRegistrar() {
	}

	/** Nothing to check here. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check here. */
	public static void checkManifest(Context context) {
	}

	/** The stored id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	/** Sends nothing: the id arrives later through a REGISTRATION intent. */
	public static void register(Context context, String... senderIds) {
	}

	/** Stores the id, or removes it when null. */
	static void setRegistrationId(Context context, String registrationId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString(KEY_REGISTRATION_ID, registrationId).commit();
	}
}
