package nl.lorrazo;

import android.support.v4.app.FragmentActivity;

import java.util.Collections;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class UserMessagesTest extends ScreenTestBase {
	private FragmentActivity messages(String password) throws Exception {
		prefs().edit().putString("username", "jan").putString("password", password).putBoolean("loginRegistered", true).commit();
		loadBranch(7577, 75771);
		return open(screen("messages"));
	}

	/** The messages screen lists the logged-in user's messages. */
	@Test
	public void listsUsersMessages() throws Exception {
		FragmentActivity activity = messages("geheim");
		waitFor(() -> rows(activity).size() > 0);
		assertEquals(asList("Uw bril ligt klaar", "Tijd voor een oogmeting"), rows(activity));
	}

	/** With a wrong password the server refuses and the list stays empty. */
	@Test
	public void wrongPasswordListsNothing() throws Exception {
		FragmentActivity activity = messages("fout");
		idle();
		assertEquals(Collections.emptyList(), rows(activity));
	}
}
