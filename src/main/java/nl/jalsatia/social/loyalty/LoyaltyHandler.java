/*
 * Posts a visit to the loyalty servlet without waiting for a reply. The JSON carries the device id
 * and branch id read from the default preferences.
 */
package nl.jalsatia.social.loyalty;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyHandler {

	/**
	 * Tells the server that this device visited the selected branch. The reply is not read.
	 */
	public static void sendLoyaltyToServer(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			JSONObject json = new JSONObject();
			json.put("action", "visit");
			json.put("deviceId", settings.getString("deviceId", null));
			json.put("branchId", settings.getInt("branchId", 0));
			// With a null handler, PostAsyncTask calls nothing once the post, run off the UI
			// thread, ends.
			new PostAsyncTask("servlet/loyalty", null, context).execute(json);
		} catch (JSONException e) {
			L.e("LoyaltyHandler.sendLoyaltyToServer", e);
		}
	}
}
