package nl.jalsatia.social.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;

/**
 * The lens timer: a start date and a period of 14, 30 or 90 days give the replacement date, on
 * which TimerAlarmReceiver shows a notification.
 */
public class TimerFragment extends SherlockFragment {
	private DatePicker datePicker;
	private RadioGroup periodRadioGroup;
	private TextView replacementDateTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.timer_fragment_layout, null);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		periodRadioGroup = (RadioGroup) view.findViewById(R.id.periodRadioGroup);
		replacementDateTextView = (TextView) view.findViewById(R.id.replacementDateTextView);

		// Shows the stored timer; without one the picker keeps today and the layout's period.
		long start = settings.getLong("timerStart", 0);
		if (start > 0) {
			int period = settings.getInt("timerPeriod", 30);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start);
			datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			if (period == 14) {
				periodRadioGroup.check(R.id.period14RadioButton);
			} else if (period == 90) {
				periodRadioGroup.check(R.id.period90RadioButton);
			} else {
				periodRadioGroup.check(R.id.period30RadioButton);
			}
			showReplacementDate(start, period);
		}

		Button setButton = (Button) view.findViewById(R.id.setTimerButton);
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimer();
			}
		});

		return view;
	}

	/**
	 * Stores the picked date, at the current time of day, and the period, and sets the alarm for
	 * the replacement date.
	 */
	private void setTimer() {
		Calendar cal = Calendar.getInstance();
		cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		long start = cal.getTimeInMillis();
		int period = 30;
		if (periodRadioGroup.getCheckedRadioButtonId() == R.id.period14RadioButton) {
			period = 14;
		} else if (periodRadioGroup.getCheckedRadioButtonId() == R.id.period90RadioButton) {
			period = 90;
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putLong("timerStart", start);
		editor.putInt("timerPeriod", period);
		editor.commit();

		long time = showReplacementDate(start, period);

		Context context = getActivity().getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent every time, so a new timer replaces the old alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TimerAlarmReceiver.class), 0);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}

	/**
	 * Shows start + period days and returns that time.
	 */
	private long showReplacementDate(long start, int period) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		cal.add(Calendar.DATE, period);
		SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale("nl", "NL"));
		replacementDateTextView.setText("Vervangen op " + dateFormat.format(cal.getTime()));
		return cal.getTimeInMillis();
	}
}
