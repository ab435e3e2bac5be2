/*
 * Tests the song history screen by stepping through days with its Vorige and Volgende buttons and
 * comparing the list rows for each day.
 */
package nl.lorrazo;

import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class SongHistoryTest extends ScreenTestBase {
	private static void press(FragmentActivity activity, String label, int times) {
		for (Button button : find(fragment(activity).getView(), Button.class)) {
			// Each button whose label matches is clicked the given number of times; for any other
			// button the condition fails at once and it is skipped.
			for (int i = 0; button.getText().toString().equals(label) && i < times; i++) {
				button.performClick();
			}
		}
		idle();
	}

	/** Vorige and Volgende move the history one day and the list shows that day's songs. */
	@Test
	public void buttonsMoveOneDay() throws Exception {
		loadBranch(9139, 91391);
		FragmentActivity history = open(screen("historylist"));
		Calendar today = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		target.set(2026, Calendar.DECEMBER, 15, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
		// Counts whole days between now and the target day at the current time, rounded so an
		// hour's shift still counts as a day; for example, 3 days after the target gives 3 presses
		// of Vorige, and 0 presses nothing.
		int days = (int) Math.round((today.getTimeInMillis() - target.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
		press(history, days > 0 ? "Vorige" : "Volgende", Math.abs(days));
		List<String> day = asList("De Zuiderzee - Lang leve de polder", "Anne Wit - Zomer in december", "Het Dijkorkest - Over de dijk");
		assertEquals(day, rows(history));
		press(history, "Volgende", 1);
		assertEquals(asList("Marit Zand - Wind uit het westen", "De Zuiderzee - Eb en vloed"), rows(history));
		press(history, "Vorige", 1);
		assertEquals(day, rows(history));
	}
}
