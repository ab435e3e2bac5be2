/*
 * Reports this device's push registration to the app's server. checkGoogleRegistration checks
 * device and manifest support, reads the id GCMRegistrar holds, and passes it to
 * sendSocialRegistration. When that id is empty it also asks GCMRegistrar to register, and the
 * result arrives later through the intent service's onRegistered. sendSocialRegistration saves the
 * id in default preferences and posts a JSON register request built from other saved settings.
 */
package nl.jalsatia.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMHelper {
	public static void sendSocialRegistration(Context context, String registrationId) {
		PostAsyncTask task = new PostAsyncTask("servlet/registration", null, context);
		JSONObject json = new JSONObject();
		try {
            // The id is saved first so a later unregister call can read it back under the
            // gcmRegistrationId key.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString("gcmRegistrationId", registrationId);
        	editor.commit();
			
			json.put("action", "register");
			json.put("id", registrationId);
			// Missing settings fall back to null for deviceId and 0 for branchId.
			json.put("deviceId", settings.getString("deviceId", null));
			json.put("deviceType", "Android");
			json.put("deviceVersion", Build.VERSION.RELEASE);
			json.put("deviceModel", L.getDeviceModel());
			json.put("branchId", settings.getInt("branchId", 0));
			json.put("type", "gcm");
		}	catch (JSONException e) {
			L.e("", e, "Social");
		} 
		task.execute(json);
	}

	public static void checkGoogleRegistration(Context context) {		
		L.d("checkGoogleRegistration");
		
		try {
			// Each check throws when the device or manifest is unsupported; the catch below logs
			// it and skips registration.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			
			final String regId = GCMRegistrar.getRegistrationId(context);
			if (regId.equals("")) {
				Log.i("Social", "GCM not registered");
				sendSocialRegistration(context, regId);
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			} else {
				// Registratie is er, vertel anderen wie we zijn. 
				sendSocialRegistration(context, regId);
			}

		} catch (Exception exp) {
			L.e("GCM registration error", exp, "Social");
		}
	}	
}
