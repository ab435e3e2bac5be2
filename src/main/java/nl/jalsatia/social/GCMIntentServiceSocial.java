/*
 * Receives push callbacks and turns them into server calls, saved settings and status-bar
 * notifications. Registration results go to GCMHelper, unregistration posts an unregister request
 * using the id GCMHelper saved, and incoming messages are routed by their action extra. Both
 * notification paths build a tap intent for the MainActivity found in the runtime class's package,
 * so a subclass in another package points taps at that package's MainActivity.
 */
package nl.jalsatia.social;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import nl.jalsatia.social.network.PostAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentServiceSocial extends GCMBaseIntentService {

	public GCMIntentServiceSocial() {
		// The super constructor receives the sender id this service accepts messages for.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Unknown or missing actions fall through and are ignored.
		String action = intent.getStringExtra("action");
		if ("new_information_available".equals(action)) {
			notifyNewInformation(intent);
		}	else	if ("registered".equals(action)) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
	    	// A registered action from the server sets this flag.
	    	editor.putBoolean("gcmRegisteredAtSocialServer", true);
	    	editor.commit();
	    }	else	if ("message".equals(action)) {
	    	notifyNewMessage(intent.getStringExtra("title"), intent.getStringExtra("message"));
	    }
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMHelper.sendSocialRegistration(getApplicationContext(), registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String unregisteredId) {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Social registratie
		PostAsyncTask task = new PostAsyncTask("servlet/registration", null, getApplicationContext());
		JSONObject json = new JSONObject();
		String registrationId = settings.getString("gcmRegistrationId", null);
		// Skips the request when no id was saved, since the server call needs it.
		if(registrationId != null && registrationId.length() > 0) {
			try {
				json.put("action", "unregister");
				json.put("id", registrationId);
				json.put("deviceId", settings.getString("deviceId", null));
				json.put("branchId", settings.getInt("branchId", 0));
				json.put("type", "gcm");
			}	catch (JSONException e) {
				e.printStackTrace();
			} 
			task.execute(json);
		}
	}
	

	@SuppressWarnings("unchecked")
	private void notifyNewInformation(Intent incomingIntent) {
		// The id extra must be numeric text, or parseInt throws. It doubles as the notification
		// id, so a second notice with the same id replaces the first.
		int id = Integer.parseInt(incomingIntent.getStringExtra("id"));
		String type = incomingIntent.getStringExtra("type");
		String strTicker;
		if("information".equals(type)) {
			strTicker = "Nieuwe informatie";
		}	else	{
			strTicker = "Nieuws";
		}
		String strTitle = strTicker;
		// When a text extra exists, the title comes from description and the body from text;
		// otherwise the body is description and the title stays the ticker label.
		if (incomingIntent.hasExtra("text")) {
			strTitle = incomingIntent.getStringExtra("description");
		}
		String strText = strTitle;
		if (incomingIntent.hasExtra("text")) {
			strText = incomingIntent.getStringExtra("text");
		}	else	{
			strText = incomingIntent.getStringExtra("description");
		}
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(strTitle)
			.setContentText(strText)
			.setSound(sound);
		
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Class c = null;
		try {
			c = Class.forName(getClass().getPackage().getName() + ".MainActivity");
		}	catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Intent notificationIntent = new Intent(getApplicationContext(), c);
		// The action includes the id because PendingIntents with equal actions and request code 0
		// would match, and the first one's extras would be reused.
		notificationIntent.setAction("ShowInformation" + id);
		notificationIntent.putExtra("id", id);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0); 
		Notification notify = mNotifyBuilder.setContentIntent(pendingIntent).build();
		mNotificationManager.notify(id, notify);
	}

	@SuppressWarnings("unchecked")
	private void notifyNewMessage(String title, String message) {
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(title)
			.setContentText(message)
			.setSound(sound);	
		
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Class c = null;
		try {
			c = Class.forName(getClass().getPackage().getName() + ".MainActivity");
		}	catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// A random id from 0 to Integer.MAX_VALUE minus one gives each message its own
		// notification; for example, 0.5 gives 1073741823.
		int id = (int)(Math.random() * Integer.MAX_VALUE);
		Intent notificationIntent = new Intent(getApplicationContext(), c);
		notificationIntent.setAction("ShowMessage" + id);
		notificationIntent.putExtra("id", id);
		// Title and message travel with the tap intent so the activity can show them.
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("title", title);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0); 
		Notification notify = mNotifyBuilder.setContentIntent(pendingIntent).build();
		mNotificationManager.notify(id, notify);
	}
}
