/*
 * Drives push handling end to end through GCM. push builds a GCM intent from key-value extras and
 * hands it to GCMBroadcastReceiver. It then runs the started service intent through
 * GCMIntentService and idles. openNotification takes the first posted notification and starts
 * MainActivity with the intent saved in its content PendingIntent. The tests check the message
 * dialog, the information screen, and the device registration in the server's store.
 */
package nl.lorrazo;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends MainActivityTestBase {

	private static void push(String action, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		// Extras come as key, value pairs, so their count must be even; an odd count reads past
		// the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		new GCMBroadcastReceiver().onReceive(context(), intent);
		// The test takes the service intent the receiver started and handles it itself, so the
		// app's work is finished when push returns.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
		idle();
	}

	private ActivityController<MainActivity> openNotification() {
		Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		prefs().edit().putInt("branchId", 75771).commit();
		return start(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent());
	}

	/** Push: a message's notification opens MainActivity, which shows the message in a dialog once. */
	@Test
	public void messageShownOnce() {
		push("RECEIVE", "action", "message", "title", "Bril klaar", "message", "Haal hem op");
		ActivityController<MainActivity> main = openNotification();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bril klaar", shadowOf(dialog).getTitle().toString());
		assertEquals("Haal hem op", shadowOf(dialog).getMessage().toString());
		// A pause and resume must not show the message again: the latest dialog must stay the same
		// object.
		main.pause().resume();
		idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Push: new information's notification opens the information screen of that id. */
	@Test
	public void newInformationOpensIt() {
		push("RECEIVE", "action", "new_information_available", "id", "403", "type", "information", "description", "Over Lorrazo");
		ActivityController<MainActivity> main = openNotification();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("information", next.getStringExtra("activity"));
		assertEquals(403, next.getIntExtra("id", 0));
	}

	private JSONArray registrations() {
		return server.store().optJSONArray("registrations");
	}

	/** Push: choosing a branch registers the device; the GCM id reaches the server and leaves it on unregistration. */
	@Test
	public void registrationReachesServer() throws Exception {
		prefs().edit().putInt("branchId", 75771).commit();
		start(MainActivity.class);
		// Registration completes after start returns, so the test polls until the server holds one
		// entry.
		waitFor(() -> registrations().length() == 1);
		assertEquals(prefs().getString("deviceId", null), registrations().getJSONObject(0).getString("deviceId"));
		assertEquals(75771, registrations().getJSONObject(0).getInt("branchId"));
		// The registration_id push must update the existing entry rather than add one, so the
		// count stays 1 and the entry gets id "reg-1".
		push("REGISTRATION", "registration_id", "reg-1");
		assertEquals(1, registrations().length());
		assertEquals("reg-1", registrations().getJSONObject(0).getString("id"));
		// The unregistration push must remove the entry, leaving the table empty.
		push("REGISTRATION", "unregistered", "nl.lorrazo");
		assertEquals(0, registrations().length());
	}
}
