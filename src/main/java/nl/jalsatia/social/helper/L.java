package nl.jalsatia.social.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

/**
 * Logging through android.util.Log with the tag "Social". Debug lines are left out when the
 * context set with setContext belongs to a release (not debuggable) build.
 */
public class L {
	private static final String TAG = "Social";
	private static Context context = null;

	public static void setContext(Context context) {
		L.context = context.getApplicationContext();
	}

	/**
	 * Logs the objects joined together, e.g. d("Sending: ", json).
	 */
	public static void d(Object... objects) {
		if(context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		for(Object object : objects) {
			builder.append(object);
		}
		Log.d(TAG, builder.toString());
	}

	public static void e(String msg, Exception e) {
		e(msg, e, TAG);
	}

	public static void e(String msg, Exception e, String tag) {
		Log.e(tag, msg, e);
	}

	public static void e(String msg, String tag) {
		Log.e(tag, msg);
	}

	/**
	 * The maker and model of this device, e.g. "samsung GT-I9300".
	 */
	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
