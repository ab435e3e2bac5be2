/*
 * Checks how BranchManager picks a branch and copies its info into the default preferences,
 * against the data the test server serves.
 */
package nl.lorrazo;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.main.BranchManager;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BranchManagerTest extends MainActivityTestBase {

	/**
	 * Stores company 7577 and the given branch, collects every branch BranchManager reports, then
	 * refreshes and idles so the reply is handled before returning.
	 */
	private static List<JSONObject> refresh(int branchId) {
		prefs().edit().putInt("companyId", 7577).putInt("branchId", branchId).commit();
		List<JSONObject> selected = new ArrayList<>();
		BranchManager.getInstance().setContext(context());
		BranchManager.getInstance().addBranchListener(selected::add);
		BranchManager.getInstance().refresh();
		idle();
		return selected;
	}

	/** BranchManager: a stored branch that is still in the company's list is fetched without asking. */
	@Test
	public void storedBranchIsKept() throws Exception {
		List<JSONObject> selected = refresh(75772);
		assertEquals(1, selected.size());
		assertEquals(75772, selected.get(0).getInt("id"));
		// Both preferences are read with defaults that differ from the expected values, so each
		// must have been written.
		assertEquals("rightangled", prefs().getString("borderStyle", null));
		assertFalse(prefs().getBoolean("oneBranchOnly", true));
	}

	/** BranchManager: a stored branch that left the company's list makes the user choose again. */
	@Test
	public void storedBranchNotInListAsks() throws Exception {
		prefs().edit().putInt("branchId", 12345).commit();
		MainActivity main = start(MainActivity.class);
		// Waits until the branch list shown by MainActivity has two entries; the stored id stays
		// as it was.
		waitFor(() -> branchList(main) != null && branchList(main).getCount() == 2);
		assertEquals(12345, prefs().getInt("branchId", 0));
		assertFalse(prefs().contains("companyName"));
	}

	/** BranchManager: branch info is mirrored into the preferences and keys the branch lacks are reset. */
	@Test
	public void branchInfoMirroredAndReset() throws Exception {
		prefs().edit().putInt("bannerId", 7).putInt("backgroundImageId", 99).putString("questionTitle", "Vraag")
				.putString("webtabUrl", "http://web.example").putString("webtabName", "Web").putString("webtabCss", "a{}").commit();
		// The first stored branch loses imageId before refresh(75771).
		server.store().getJSONArray("branches").getJSONObject(0).remove("imageId");
		assertEquals(1, refresh(75771).size());
		assertEquals("Monturen", prefs().getString("catalogTitle", null));
		assertEquals(4711, prefs().getInt("optifileCustomerNumber", 0));
		assertTrue(prefs().getBoolean("appointmentModule", false));
		// bannerId goes from 7 to -1 and backgroundImageId from 99 to 0. The read default of -1
		// proves the 0 was written.
		assertEquals(-1, prefs().getInt("bannerId", 0));
		assertEquals(0, prefs().getInt("backgroundImageId", -1));
		for (String key : new String[] { "questionTitle", "webtabUrl", "webtabName", "webtabCss" }) {
			assertFalse(key, prefs().contains(key));
		}
	}
}
