/*
 * Tests the lens timer. Setting a date and period stores both in the preferences, shows the
 * replacement date and schedules an alarm for TimerAlarmReceiver. When the receiver fires, it
 * posts one notification whose intent opens MainActivity. Opening from that intent starts the
 * appointment screen only when the appointment module preference is on.
 */
package nl.lorrazo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.social.fragments.AppointmentFragment;
import nl.jalsatia.social.fragments.TimerAlarmReceiver;
import nl.jalsatia.social.main.GenericFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LensTimerTest extends ScreenTestBase {
	/** Setting the timer stores it, shows the replacement date and sets the alarm for it. */
	@Test
	public void setTimer() throws Exception {
		FragmentActivity a = open(screen("timer"));
		((DatePicker) a.findViewById(R.id.datePicker)).updateDate(2025, Calendar.JANUARY, 10);
		a.findViewById(R.id.period90RadioButton).performClick();
		a.findViewById(R.id.setTimerButton).performClick();
		assertEquals(90, prefs().getInt("timerPeriod", 0));
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(prefs().getLong("timerStart", 0));
		// Only the day is checked. The alarm check below reuses the stored millis, so any time of
		// day that was stored carries into the expected trigger.
		assertEquals(10, start.get(Calendar.DAY_OF_MONTH));
		// For example, 10 January plus 90 days gives 10 April: 21 days to the end of January, 28
		// in February, 31 in March and 10 in April.
		assertEquals("Vervangen op 10 april 2025", ((TextView) a.findViewById(R.id.replacementDateTextView)).getText().toString());
		start.add(Calendar.DATE, 90);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(start.getTimeInMillis(), alarm.triggerAtTime);
		// The alarm's PendingIntent targets the receiver class, so firing it runs
		// TimerAlarmReceiver.
		assertEquals(TimerAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Fires the receiver directly with an empty intent and returns the intent saved in the one
	 * notification's content PendingIntent. It fails if there is not exactly one notification.
	 */
	static Intent notification() {
		new TimerAlarmReceiver().onReceive(context(), new Intent());
		List<Notification> all = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		return shadowOf(all.get(0).contentIntent).getSavedIntent();
	}

	/** The alarm shows a notification that opens MainActivity as a lens timer notification. */
	@Test
	public void alarmNotifies() {
		Intent open = notification();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("lensTimerNotification", false));
	}

	/**
	 * Drains every activity start recorded for the screen, in order, and collects each one's
	 * "class" extra. The result holds null for a start that has no such extra.
	 */
	static List<String> startedClasses(FragmentActivity a) {
		List<String> classes = new ArrayList<String>();
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
			classes.add(i.getStringExtra("class"));
		}
		return classes;
	}

	/** The notification's start opens the appointment screen only with the appointment module. */
	@Test
	public void notificationOpensAppointment() {
		Intent notified = notification();
		prefs().edit().putBoolean("appointmentModule", true).commit();
		// Each build gets its own copy of the notification's intent, so the second launch starts
		// from the same extras.
		FragmentActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(notified)).setup().get();
		assertTrue(startedClasses(a).contains(AppointmentFragment.class.getName()));

		prefs().edit().putBoolean("appointmentModule", false).commit();
		a = Robolectric.buildActivity(MainActivity.class, new Intent(notified)).setup().get();
		// With the module off, the same notification intent must start no appointment screen.
		assertFalse(startedClasses(a).contains(AppointmentFragment.class.getName()));
	}

	/** The appointment screen without a customer number: its back item does nothing. */
	@Test
	public void appointmentBackWithoutCustomerNumber() throws Exception {
		FragmentActivity a = open(new Intent(context(), GenericFragmentActivity.class).putExtra("class", AppointmentFragment.class.getName()));
		// The back item's click must be handled, with clickMenuItem returning true, and must throw
		// nothing even though no customer number is stored.
		assertTrue(shadowOf(a).clickMenuItem(2));
	}
}
