/*
 * Stand-in for the GCM client library, which no registry serves: an IntentService that hands c2dm
 * REGISTRATION intents to onRegistered/onUnregistered/onError, storing the id, and RECEIVE intents
 * to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/** The sender ids are not used: nothing is sent. */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(this, registrationId);
				onRegistered(this, registrationId);
			}	else	if (intent.getStringExtra("unregistered") != null) {
				// Hands over the id that was stored before
				String oldId = GCMRegistrar.getRegistrationId(this);
				GCMRegistrar.setRegistrationId(this, null);
				onUnregistered(this, oldId);
			}	else	if (intent.getStringExtra("error") != null) {
				onError(this, intent.getStringExtra("error"));
			}
		}	else	if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(this, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);
}
