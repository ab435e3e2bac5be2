/*
 * Tests the profile item list and the item editor for a logged-in user whose stored profile holds
 * the single item MAX. The list passes an item to GenericFragmentActivity hosting
 * ProfileItemFragment as JSON text in "id". It gets the edited item back as JSON in the result
 * extra "result". Each change is then checked in the list rows, in the "profile" pref and in the
 * server's store.
 */
package nl.lorrazo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import nl.jalsatia.social.login.ProfileItemFragment;
import nl.jalsatia.social.main.GenericFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends ScreenTestBase {
	/**
	 * Item JSON used both as the stored profile's only item and as the editor's input in
	 * backReturnsEditedItem.
	 */
	static final String MAX = "{\"name\":\"Max\",\"date\":1555027200000,\"choose\":\"hond\"}";

	@Before
	public void loggedIn() {
		prefs().edit().putString("username", "jan").putString("password", "geheim").putBoolean("loginRegistered", true)
				.putString("profile", "{\"items\":[" + MAX + "]}").commit();
		loadBranch(7577, 75771);
	}

	/**
	 * Mimics an item screen's result whose item holds just a name; the final prefs check shows
	 * such an item stored with no other keys.
	 */
	static Intent result(String name) {
		return new Intent().putExtra("result", "{\"name\":\"" + name + "\"}");
	}

	/**
	 * Profile items of the first user in the server's store, where the saved changes are expected
	 * to arrive.
	 */
	JSONArray serverItems() throws Exception {
		return server.store().getJSONArray("users").getJSONObject(0).getJSONObject("profile").getJSONArray("items");
	}

	/** The list shows the stored items; an edited item replaces the clicked one, a new one is added, "Verwijderen" removes a stored one, and each change reaches prefs and server. */
	@Test
	public void editAndAddItems() throws Exception {
		FragmentActivity a = open(screen("profileItemList"));
		assertEquals(Arrays.asList("Max"), rows(a));

		ListView list = list(a);
		// A row click starts the editor for a result; the shadow then hands back the intent that
		// was started.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(GenericFragmentActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(ProfileItemFragment.class.getName(), edit.intent.getStringExtra("class"));
		assertEquals("Max", new JSONObject(edit.intent.getStringExtra("id")).getString("name"));
		shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, result("Rex"));
		// Lets the list apply the result and finish saving to prefs and server before the checks
		// run.
		idle();
		assertEquals(Arrays.asList("Rex"), rows(a));
		assertEquals("Rex", new JSONObject(prefs().getString("profile", null)).getJSONArray("items").getJSONObject(0).getString("name"));
		assertEquals("Rex", serverItems().getJSONObject(0).getString("name"));

		// Menu item 1 starts the editor for a new item; a canceled result and then a delete of
		// that unsaved item must both leave the list unchanged.
		shadowOf(a).clickMenuItem(1);
		Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(add, Activity.RESULT_CANCELED, null);
		delete(a, add);
		assertEquals(Arrays.asList("Rex"), rows(a));
		shadowOf(a).receiveResult(add, Activity.RESULT_OK, result("Bello"));
		idle();
		assertEquals(Arrays.asList("Rex", "Bello"), rows(a));
		assertEquals(2, serverItems().length());

		// Row 0 is now Rex, so deleting it must leave only Bello in the list, in prefs and on the
		// server.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		delete(a, shadowOf(a).getNextStartedActivityForResult().intent);
		assertEquals(Arrays.asList("Bello"), rows(a));
		assertEquals("{\"items\":[{\"name\":\"Bello\"}]}", prefs().getString("profile", null));
		assertEquals(1, serverItems().length());
	}

	/** Opens the item screen, taps "Verwijderen" and hands its result back to the list. */
	static void delete(FragmentActivity list, Intent item) throws Exception {
		FragmentActivity screen = open(item);
		screen.findViewById(R.id.deleteButton).performClick();
		assertTrue(screen.isFinishing());
		// Passes the list the result code and intent the item screen set before finishing, as
		// Android would deliver them.
		shadowOf(list).receiveResult(item, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** Back on the item screen returns the edited item as the result. */
	@Test
	public void backReturnsEditedItem() throws Exception {
		FragmentActivity a = open(new Intent(context(), GenericFragmentActivity.class)
				.putExtra("class", ProfileItemFragment.class.getName()).putExtra("id", MAX));
		TextView name = (TextView) a.findViewById(R.id.nameEditText);
		assertEquals("Max", name.getText().toString());
		name.setText("Rex");
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		JSONObject item = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("result"));
		assertEquals("Rex", item.getString("name"));
		// Only the day of year and the year are compared, in the default time zone, so a different
		// time of day in the returned date still passes.
		Calendar given = Calendar.getInstance(), got = Calendar.getInstance();
		given.setTimeInMillis(1555027200000L);
		got.setTimeInMillis(item.getLong("date"));
		assertEquals(given.get(Calendar.DAY_OF_YEAR), got.get(Calendar.DAY_OF_YEAR));
		assertEquals(given.get(Calendar.YEAR), got.get(Calendar.YEAR));
		assertTrue(a.isFinishing());
	}
}
