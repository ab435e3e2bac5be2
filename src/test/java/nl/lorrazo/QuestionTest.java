/*
 * Tests the question list and the question screen, with deviceId "device-1" stored and a branch
 * loaded before each test. The list shows the questions this device asked at that branch, with the
 * answer or a placeholder as description. The question screen rejects blank input. Otherwise it
 * sends the question with the contact details, keeps the details in prefs and finishes, after
 * which the resumed list shows the new question.
 */
package nl.lorrazo;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.util.Arrays;

import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.main.BasePortraitActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionTest extends ScreenTestBase {
	@Before
	public void device() {
		prefs().edit().putString("deviceId", "device-1").commit();
		loadBranch(2004, 20041);
	}

	static String text(FragmentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list shows this device's questions of the branch with their answers; the menu opens a new question. */
	@Test
	public void listAndNewQuestion() throws Exception {
		FragmentActivity a = open(screen("questionlist"));
		assertEquals(Arrays.asList("Hoe lang kan ik mijn maandlenzen dragen?", "Zijn jullie op tweede kerstdag open?"), rows(a));
		// Row 0 has an answer that becomes its description; row 1 has none and shows the
		// placeholder text instead.
		assertTrue(String.valueOf(((ViewData) list(a).getAdapter().getItem(0)).getViewData().get(R.id.textViewDescription)).startsWith("Maandlenzen"));
		assertEquals("Nog geen antwoord", ((ViewData) list(a).getAdapter().getItem(1)).getViewData().get(R.id.textViewDescription));
		shadowOf(a).clickMenuItem(1);
		assertEquals("question", shadowOf(a).getNextStartedActivity().getStringExtra("activity"));
	}

	/** An empty question is refused with a message and nothing is sent. */
	@Test
	public void emptyQuestionIsRefused() throws Exception {
		FragmentActivity a = open(screen("question"));
		((TextView) a.findViewById(R.id.questionEditText)).setText("  ");
		// Text made only of spaces must count as empty.
		a.findViewById(R.id.sendButton).performClick();
		idle();
		assertEquals("Vul een vraag in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The questions table must still hold its 4 entries, proving nothing was sent.
		assertEquals(4, server.store().getJSONArray("questions").length());
		assertFalse(a.isFinishing());
	}

	/** A question is sent with the prefilled contact details, which are kept; the screen closes and the list shows it. */
	@Test
	public void questionIsSent() throws Exception {
		prefs().edit().putString("questionCustomerName", "Jan Jansen").putString("questionCustomerTelephone", "06-12345678")
				.putString("questionCustomerEmail", "jan@voorbeeld.example").commit();
		// The list is built by hand so its controller can be paused while the question screen is
		// in front and resumed afterwards, as when the user comes back to it.
		ActivityController<BasePortraitActivity> list = Robolectric.buildActivity(BasePortraitActivity.class, screen("questionlist")).setup();
		idle();
		shadowOf(list.get()).clickMenuItem(1);
		FragmentActivity a = open(shadowOf(list.get()).getNextStartedActivity());
		list.pause();
		assertEquals("Jan Jansen", text(a, R.id.nameEditText));
		assertEquals("06-12345678", text(a, R.id.telephoneEditText));
		assertEquals("jan@voorbeeld.example", text(a, R.id.emailEditText));
		((TextView) a.findViewById(R.id.emailEditText)).setText("jan@elders.example");
		((TextView) a.findViewById(R.id.questionEditText)).setText("Verkopen jullie ook lenzenvloeistof?");
		a.findViewById(R.id.sendButton).performClick();
		idle();
		JSONArray questions = server.store().getJSONArray("questions");
		// The new question is expected as the last entry of the table.
		JSONObject q = questions.getJSONObject(questions.length() - 1);
		assertEquals("Verkopen jullie ook lenzenvloeistof?", q.getString("question"));
		assertEquals("device-1", q.getString("deviceId"));
		assertEquals(20041, q.getInt("branchId"));
		assertEquals("Jan Jansen", q.getString("name"));
		assertEquals("jan@elders.example", q.getString("email"));
		// The edited email, not the prefilled one, must be sent and also replace the stored value
		// for the next question.
		assertEquals("jan@elders.example", prefs().getString("questionCustomerEmail", null));
		assertTrue(a.isFinishing());
		// The new question must show up once the list is resumed and the looper has idled.
		list.resume();
		idle();
		assertTrue(rows(list.get()).contains("Verkopen jullie ook lenzenvloeistof?"));
	}
}
