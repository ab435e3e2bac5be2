/*
 * Tests loyalty points. Sending a visit with a stored device id adds points for the current branch
 * in the test server's store, and the loyalty screen shows that count. MainActivity's start sends
 * a visit only while the loyalty preference is on.
 */
package nl.lorrazo;

import android.widget.TextView;

import nl.jalsatia.social.loyalty.LoyaltyHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class LoyaltyTest extends ScreenTestBase {
	/**
	 * Returns the stored points for device-1 at this branch, or 0 when there is no entry.
	 */
	int points(int branchId) throws Exception {
		JSONArray loyalty = server.store().getJSONArray("loyalty");
		for (int i = 0; i < loyalty.length(); i++) {
			JSONObject l = loyalty.getJSONObject(i);
			if ("device-1".equals(l.getString("deviceId")) && l.getInt("branchId") == branchId) {
				return l.getInt("points");
			}
		}
		return 0;
	}

	/** A visit saves a point, and the loyalty screen shows the points saved. */
	@Test
	public void visitAndPoints() throws Exception {
		prefs().edit().putString("deviceId", "device-1").commit();
		loadBranch(3804, 38041);
		LoyaltyHandler.sendLoyaltyToServer(context());
		idle();
		// After the send and an idle, the store holds 13 points for this branch and device.
		assertEquals(13, points(38041));
		TextView text = (TextView) open(screen("loyalty")).findViewById(R.id.pointsTextView);
		assertEquals("U heeft 13 punten gespaard", text.getText().toString());
	}

	/** The app's start sends a visit only when the branch has loyalty. */
	@Test
	public void startSendsVisitWithLoyalty() throws Exception {
		prefs().edit().putInt("branchId", 75772).putString("deviceId", "device-1").putBoolean("loyalty", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// The start with loyalty on gives branch 75772 its points.
		assertEquals(4, points(75772));

		prefs().edit().putInt("branchId", 75771).putBoolean("loyalty", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// With loyalty off, branch 75771 gets no entry, and the earlier branch keeps its 4 points.
		assertEquals(0, points(75771));
		assertEquals(4, points(75772));
	}
}
