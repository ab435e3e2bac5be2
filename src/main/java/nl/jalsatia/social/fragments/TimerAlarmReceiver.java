package nl.jalsatia.social.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;

/**
 * Receives the lens timer alarm set by TimerFragment and shows a notification that opens this
 * app's MainActivity with "lensTimerNotification".
 */
public class TimerAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Class<?> c = null;
		try {
			// Resolved from the app's package, so each app opens its own MainActivity.
			c = Class.forName(context.getPackageName() + ".MainActivity");
		} catch (ClassNotFoundException e) {
			L.e("TimerAlarmReceiver.onReceive", e);
		}
		Intent mainIntent = new Intent(context, c);
		mainIntent.putExtra("lensTimerNotification", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("Lenzen vervangen")
			.setContentText("Tijd om uw lenzen te vervangen")
			.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, builder.build());
	}
}
