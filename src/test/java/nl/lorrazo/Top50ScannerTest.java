/*
 * Tests the top 50 list and song screens of a loaded branch, and the scanner screen. The scanner
 * test sends scan results back through the intent started for a result. It then checks whether the
 * text is shown on screen or a browser screen is started. noScanner makes Robolectric refuse
 * activities that nothing resolves.
 */
package nl.lorrazo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import nl.jalsatia.social.data.ViewData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class Top50ScannerTest extends ScreenTestBase {
	static String text(FragmentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The top 50 lists "position. title" with the artist; a click opens the song with position, title and artist. */
	@Test
	public void top50() throws Exception {
		loadBranch(9139, 91391);
		FragmentActivity a = open(screen("top50"));
		assertEquals(5, rows(a).size());
		assertEquals("1. Lang leve de polder", rows(a).get(0));
		assertEquals("De Zuiderzee", ((ViewData) list(a).getAdapter().getItem(0)).getViewData().get(R.id.textViewDescription));
		// Row index 2 is the third song, which must open top50song with id 903.
		Intent song = click(a, 2);
		assertEquals("top50song", song.getStringExtra("activity"));
		assertEquals(903, song.getIntExtra("id", 0));

		a = open(song);
		assertEquals("3", text(a, R.id.textViewPosition));
		assertEquals("Wind uit het westen", text(a, R.id.textViewTitle));
		assertEquals("Marit Zand", text(a, R.id.textViewArtist));
	}

	/** The scanner hands the scan to a scanner app; a web address opens the browser, other text is shown. */
	@Test
	public void scan() throws Exception {
		FragmentActivity a = open(screen("scanner"));
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(a).getNextStartedActivity().getAction());
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8712345678906"));
		assertEquals("8712345678906", text(a, R.id.scanTextView));
		// Plain text must not start any activity.
		assertNull(shadowOf(a).getNextStartedActivity());

		// A second result on the same screen, this time a web address, must start the browser
		// screen with the address as id.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://www.lorrazo.example/actie"));
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals("browser", browser.getStringExtra("activity"));
		assertEquals("http://www.lorrazo.example/actie", browser.getStringExtra("id"));
	}

	/** Without a scanner app the screen says so. */
	@Test
	public void noScanner() throws Exception {
		// With activity checking on, starting the scan intent throws because no installed activity
		// handles it, and the screen must report that.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals("Geen barcodescanner gevonden", text(open(screen("scanner")), R.id.scanTextView));
	}
}
