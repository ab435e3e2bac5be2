/*
 * Checks the news and information screens of a loaded branch, and how MainActivity reacts to
 * notification intents. The first test opens a list per type, clicks a row and opens the intent
 * that click starts. The second builds MainActivity with a ShowInformation or ShowMessage action,
 * then cycles pause and resume to prove each action is handled once.
 */
package nl.lorrazo;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsInformationTest extends ScreenTestBase {
	/** News and information list the branch's items of their type; a row opens the item with title, text and image. */
	@Test
	public void listsOpenTheItem() throws Exception {
		// Both lists are filtered by this branch, so it must be loaded before either screen opens.
		loadBranch(7577, 75771);
		assertEquals(asList("Nieuwe collectie binnen", "Gratis oogmeting in december"),
				rows(open(screen("informationlist").putExtra("type", "news"))));
		FragmentActivity list = open(screen("informationlist").putExtra("type", "information"));
		assertEquals(asList("Over Lorrazo", "Garantie en service"), rows(list));

		// Row index 1 is the second item, "Garantie en service", so its intent must carry id 404.
		Intent next = click(list, 1);
		assertEquals("information", next.getStringExtra("activity"));
		assertEquals(404, next.getIntExtra("id", 0));
		FragmentActivity item = open(next);
		ImageView image = (ImageView) item.findViewById(R.id.imageViewInformation);
		// The image is set later than the texts, so the test polls until the view has a drawable
		// before checking title and text.
		waitFor(() -> image.getDrawable() != null);
		assertEquals("Garantie en service", ((TextView) item.findViewById(R.id.textViewTitle)).getText().toString());
		assertTrue(((TextView) item.findViewById(R.id.textViewText)).getText().toString().contains("twee jaar garantie"));
	}

	/** A ShowInformation intent opens its item once, a ShowMessage intent shows its dialog once. */
	@Test
	public void notificationIntentsActOnce() throws Exception {
		prefs().edit().putInt("branchId", 75771).commit();
		ActivityController<MainActivity> info = Robolectric.buildActivity(MainActivity.class,
				new Intent("ShowInformation401").putExtra("id", 401)).setup();
		Intent next = shadowOf(info.get()).getNextStartedActivity();
		assertEquals("information", next.getStringExtra("activity"));
		assertEquals(401, next.getIntExtra("id", 0));
		// A second resume must not start the information screen again, so no further started
		// activity may be queued.
		info.pause().resume();
		assertNull(shadowOf(info.get()).getNextStartedActivity());

		ActivityController<MainActivity> message = Robolectric.buildActivity(MainActivity.class, new Intent("ShowMessage7")
				.putExtra("id", 7).putExtra("title", "Let op").putExtra("message", "Uw bril ligt klaar")).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Uw bril ligt klaar", shadowOf(dialog).getMessage().toString());
		// Counts the dialogs shown so far; after pause and resume, both the count and the latest
		// dialog must be unchanged, which proves the message was not shown twice.
		int shown = ShadowDialog.getShownDialogs().size();
		message.pause().resume();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
