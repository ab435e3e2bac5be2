/*
 * Drives the contact screen against the test server's branch data. The first two tests pick a
 * branch, open the screen, wait until the telephone text has arrived, and then read its views and
 * the intents its links start. The last test holds back the screen's background requests, destroys
 * the screen, and only then runs them, so their results reach a closed screen.
 */
package nl.lorrazo;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.main.BasePortraitActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactScreenTest extends ScreenTestBase {
	/**
	 * Reads a view's current text by id; the waits below poll it, because the branch info is
	 * filled in only after the screen opens.
	 */
	private static String text(FragmentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Contact shows the branch's address, telephone, email and opening times; the website and share links open. */
	@Test
	public void showsBranchAndLinks() throws Exception {
		// The store is changed before loadBranch, so the loaded branch carries the website.
		JSONObject branch = server.store().getJSONArray("branches").getJSONObject(0);
		branch.put("website", "www.lorrazo.example");
		loadBranch(7577, 75771);
		FragmentActivity contact = open(screen("contact"));
		waitFor(() -> text(contact, R.id.textViewBranchTelephone).equals("020-5551234"));
		assertEquals("Kalverstraat 12\n1012 NX Amsterdam", text(contact, R.id.textViewBranchAddress));
		assertEquals("centrum@lorrazo.example", text(contact, R.id.textViewBranchEmail));
		assertEquals(View.VISIBLE, contact.findViewById(R.id.openingTimes).getVisibility());
		assertEquals("13:00 - 18:00", text(contact, R.id.textViewMonday));
		assertEquals("Koopavond op donderdag tot 21:00", text(contact, R.id.textViewOtherday));

		contact.findViewById(R.id.imageWeb).performClick();
		Intent web = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The stored website has no scheme, and the started view intent gets it prefixed with
		// http.
		assertEquals("http://www.lorrazo.example", web.getDataString());
		contact.findViewById(R.id.shareLink).performClick();
		String text = shared(shadowOf(contact).getNextStartedActivity());
		// The share text ends with a link built from 7577, the first number passed to loadBranch.
		assertTrue(text, text.endsWith(" http://lorrazo.example/web/gotostore/7577"));
	}

	/** A branch without visible opening times hides them. */
	@Test
	public void hidesOpeningTimesWhenNotVisible() throws Exception {
		loadBranch(9139, 91391);
		FragmentActivity contact = open(screen("contact"));
		waitFor(() -> text(contact, R.id.textViewBranchTelephone).equals("0320-555999"));
		assertEquals(View.GONE, contact.findViewById(R.id.openingTimes).getVisibility());
	}

	/** Changed branch info that arrives after the screen was closed is dropped. */
	@Test
	public void lateBranchInfoAfterLeaving() throws Exception {
		loadBranch(7577, 75771);
		server.store().getJSONArray("branches").getJSONObject(0).put("telephone", "020-5554321");
		List<Runnable> requests = new ArrayList<Runnable>();
		// Each async task is put in the list instead of being run, so no answer can come back
		// before the screen is gone.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ActivityController<BasePortraitActivity> contact = Robolectric.buildActivity(BasePortraitActivity.class, screen("contact")).setup();
		contact.pause().stop().destroy();
		assertTrue(requests.size() > 0);
		// No assert follows. The test passes if running the held requests and idling throw nothing
		// against the destroyed screen.
		requests.forEach(Runnable::run);
		idle();
	}
}
