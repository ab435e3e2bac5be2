/*
 * Tests the start and home screen. MainActivity offers a dialog of branches, and picking a row
 * stores the branch, loads its info into the preferences and then styles the bar, background and
 * slideshow. A company with one branch skips the dialog and shows six buttons. Most checks poll
 * with waitFor, because results arrive after the click. The radio test watches every media player
 * created, so it can tell the first screen's player from the second one's.
 */
package nl.lorrazo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.main.MainActivityButtonBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends MainActivityTestBase {

	/**
	 * Reads the current text of a view found by id.
	 */
	private static String text(FragmentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a button and describes the next started intent as its "activity" extra, followed by
	 * the "type" extra when there is one. For example, a news button gives "informationlist news"
	 * and a contact button gives "contact".
	 */
	private static String opened(FragmentActivity a, int buttonId) {
		a.findViewById(buttonId).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		return next.getStringExtra("activity") + (next.hasExtra("type") ? " " + next.getStringExtra("type") : "");
	}

	/**
	 * Starts MainActivity and picks a branch row, leaving the branch's info to load in the
	 * background.
	 */
	private MainActivity chooseBranch(int position) throws Exception {
		MainActivity a = start(MainActivity.class);
		pick(a, position);
		return a;
	}

	private static void pick(MainActivity a, int position) throws Exception {
		// The dialog's list appears and fills asynchronously, so the click waits until both
		// branches are listed.
		waitFor(() -> branchList(a) != null && branchList(a).getCount() == 2);
		ListView list = branchList(a);
		// The row view comes from the adapter, not from the laid-out list, so the click works even
		// when the list has drawn no children yet.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Start: the company's branches are offered in the branch dialog; the four corner buttons open their screens. */
	@Test
	public void startOffersBranchesAndCornerButtons() throws Exception {
		MainActivity a = start(MainActivity.class);
		waitFor(() -> branchList(a) != null && branchList(a).getCount() == 2);
		ListView list = branchList(a);
		for (int i = 0; i < 2; i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.BranchName);
			assertEquals(i == 0 ? "Lorrazo Centrum" : "Lorrazo Noord", row.getText().toString());
		}
		// With four buttons the middle row is hidden, and only the corner buttons remain.
		assertEquals(View.GONE, a.findViewById(R.id.layoutMiddleRow).getVisibility());
		assertEquals("Catalogus Nieuws Informatie Contact", text(a, R.id.textViewLeftRow1) + " " + text(a, R.id.textViewRightRow1)
				+ " " + text(a, R.id.textViewLeftRow2) + " " + text(a, R.id.textViewRightRow2));
		assertEquals("catalog", opened(a, R.id.textViewLeftRow1));
		assertEquals("informationlist news", opened(a, R.id.textViewRightRow1));
		assertEquals("informationlist information", opened(a, R.id.textViewLeftRow2));
		assertEquals("contact", opened(a, R.id.textViewRightRow2));
	}

	/** Start: a company with one branch gets it without a dialog, its info in the preferences and its six buttons. */
	@Test
	public void singleBranchIsChosenWithSixButtons() throws Exception {
		// Company 2004 has a single branch, so no dialog is needed.
		prefs().edit().putInt("companyId", 2004).commit();
		MainActivityButtonBase a = start(MainActivityButtonBase.class);
		// companyName is waited on as the sign that the branch info has been stored.
		waitFor(() -> prefs().contains("companyName"));
		assertEquals(20041, prefs().getInt("branchId", 0));
		assertEquals("Optiek Van Dam", prefs().getString("companyName", null));
		assertEquals("#FFFFFF", prefs().getString("headerTextColor", null));
		assertEquals("Stel een vraag", prefs().getString("questionTitle", null));
		// No fragment is registered under the branch dialog's tag, so the dialog was never shown.
		assertNull(a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.branch)));
		StringBuilder texts = new StringBuilder();
		// The six buttons are read left to right, first row then second, and each is joined with a
		// trailing slash.
		for (int id : new int[] { R.id.textViewLeftRow1, R.id.textViewMiddleRow1, R.id.textViewRightRow1, R.id.textViewLeftRow2, R.id.textViewMiddleRow2, R.id.textViewRightRow2 }) {
			assertTrue(a.findViewById(id).isShown());
			texts.append(text(a, id)).append('/');
		}
		assertEquals("Nieuws/Informatie/Adres/Timer/Contact/Kies filiaal/", texts.toString());
		assertEquals("timer", opened(a, R.id.textViewLeftRow2));
	}

	/** Branch choice: a row of the dialog stores the branch, fetches its info and styles the action bar. */
	@Test
	public void choosingBranchStylesBar() throws Exception {
		MainActivity a = chooseBranch(1);
		// borderStyle is written once the chosen branch's info has arrived, so the checks below
		// see the styled bar.
		waitFor(() -> "rightangled".equals(prefs().getString("borderStyle", null)));
		assertEquals(75772, prefs().getInt("branchId", 0));
		// Picking a row closes the dialog, so its list can no longer be found.
		assertNull(branchList(a));
		TextView title = (TextView) a.findViewById(R.id.actionBarText);
		assertEquals("Lorrazo", title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
	}

	/** Home: the branch's background image and the slideshow of its home media are shown; a branch without home media shows no photo of the previous one. */
	@Test
	public void backgroundAndSlideshow() throws Exception {
		MainActivity a = chooseBranch(0);
		View home = a.findViewById(R.id.buttonHomeLayout);
		ImageView slide = (ImageView) a.findViewById(R.id.imageView);
		waitFor(() -> home.getBackground() instanceof BitmapDrawable);
		waitFor(() -> slide.getDrawable() instanceof TransitionDrawable);
		// Layer 1 of the transition is the incoming slide, which must be a loaded bitmap.
		assertTrue(((TransitionDrawable) slide.getDrawable()).getDrawable(1) instanceof BitmapDrawable);

		// Removing the fourth media relation from the store before the second branch is chosen
		// again leaves that branch with no home media to show.
		server.store().getJSONArray("mediarelations").remove(3);
		// Menu item 1 reopens the branch dialog, and pick then waits for its two rows.
		shadowOf(a).clickMenuItem(1);
		pick(a, 1);
		// The slide falls back to a plain colour instead of keeping the first branch's photo.
		waitFor(() -> slide.getDrawable() instanceof ColorDrawable);
	}

	/** Home: a slideshow list that arrives while the screen is paused starts nothing until it resumes. */
	@Test
	public void slideshowWaitsForResume() throws Exception {
		ActivityController<MainActivity> home = start(MainActivity.class, null);
		MainActivity a = home.get();
		ImageView slide = (ImageView) a.findViewById(R.id.imageView);
		pick(a, 0);
		// The pause happens before the branch's slideshow list is loaded, so the list arrives
		// while the screen is paused.
		home.pause();
		idle();
		// Sleeping between two idles lets work that finishes in the background post its result
		// before the check, so a list that was delivered but held back is still seen as a plain
		// colour.
		Thread.sleep(500);
		idle();
		assertTrue(slide.getDrawable() instanceof ColorDrawable);
		home.resume();
		waitFor(() -> slide.getDrawable() instanceof TransitionDrawable);
	}

	/** Radio: the play item starts the stream and shows pause, a second click stops it; a closed screen is let go. */
	@Test
	public void playItemTogglesStream() throws Exception {
		String url = "http://radio.example/stream";
		prefs().edit().putString("RadioStream", url).commit();
		// Registers the stream URL with the shadow player, with a 1000 ms duration and no
		// preparation delay, so it prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Every player created is recorded in order, so players.get(1) is the one started from the
		// second screen.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = first.get();
		MenuBuilder menu = new MenuBuilder(a);
		// The menu is built by hand so the test holds the play item and can read its title and
		// icon.
		a.onCreateOptionsMenu(menu);
		MenuItem play = menu.findItem(2);
		assertEquals("Play", play.getTitle().toString());
		assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getIcon()).getCreatedFromResId());

		assertTrue(shadowOf(a).clickMenuItem(2));
		idle();
		// Starting takes an idle, so the player is checked only after the looper has run.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getIcon()).getCreatedFromResId());

		shadowOf(a).clickMenuItem(2);
		// The second click releases the player, and the icon returns to play.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getIcon()).getCreatedFromResId());

		// A closed home screen hears of the stream no more.
		first.pause().stop().destroy();
		MainActivity next = start(MainActivity.class);
		shadowOf(next).clickMenuItem(2);
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
		// The play item belongs to the destroyed first screen. Its icon stays at play while the
		// new screen's stream runs, so the closed screen is no longer updated.
		assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getIcon()).getCreatedFromResId());
		// Stops the second stream again.
		shadowOf(next).clickMenuItem(2);
	}
}
