/*
 * Tests login, logout and registration against the user list in the test server's store. Each test
 * first sets company 7577. The helpers type into fields, press the button, idle until the request
 * answers and then read the latest alert dialog's message. The preferences hold the logged-in
 * user, and user() reads what the server stored, so tests can check both sides.
 */
package nl.lorrazo;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import nl.jalsatia.social.login.AccountFragment;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.GenericFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends ScreenTestBase {
	/**
	 * Runs before each test, so the login requests and the lookup in user() both concern company
	 * 7577.
	 */
	@Before
	public void company() {
		prefs().edit().putInt("companyId", 7577).commit();
	}

	/**
	 * Sets the field's text directly, as typing would leave it.
	 */
	static void type(FragmentActivity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads the message of the most recently shown alert dialog as text, so each check sees the
	 * dialog its own click produced.
	 */
	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Opens the login screen, fills in both fields, presses login and idles until the answer's
	 * dialog is shown. It returns the screen for further checks.
	 */
	static FragmentActivity login(String user, String pwd) throws Exception {
		FragmentActivity a = open(screen("login"));
		type(a, R.id.usernameEditText, user);
		type(a, R.id.passwordEditText, pwd);
		a.findViewById(R.id.loginButton).performClick();
		idle();
		return a;
	}

	/**
	 * Finds the first stored user with this username in company 7577, and returns null if there is
	 * none.
	 */
	JSONObject user(String name) throws Exception {
		JSONArray users = server.store().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (name.equals(users.getJSONObject(i).optString("username")) && users.getJSONObject(i).optInt("companyId") == 7577) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Opens the account screen through the generic host activity, which is given the fragment's
	 * class name.
	 */
	static Intent account() {
		return new Intent(context(), GenericFragmentActivity.class).putExtra("class", AccountFragment.class.getName());
	}

	/** Login stores the user and says so; logging out clears it again. */
	@Test
	public void loginAndLogout() throws Exception {
		FragmentActivity a = login("jan", "geheim");
		assertEquals("Ingelogd als Jan Jansen", message());
		assertEquals("jan", prefs().getString("username", null));
		assertEquals("geheim", prefs().getString("password", null));
		assertEquals("2000123456789", prefs().getString("externalId", null));
		assertTrue(prefs().getBoolean("loginRegistered", false));
		// Confirming the login dialog closes the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());

		// While the user is stored, the same screen offers logout on its login button.
		FragmentActivity out = open(screen("login"));
		assertEquals("Uitloggen", ((TextView) out.findViewById(R.id.loginButton)).getText().toString());
		out.findViewById(R.id.loginButton).performClick();
		idle();
		assertEquals("Uitgelogd", message());
		assertFalse(prefs().getBoolean("loginRegistered", true));
		assertNull(prefs().getString("username", null));
		assertNull(prefs().getString("externalId", null));
	}

	/** A wrong password is refused with the server's reason and stores nothing. */
	@Test
	public void wrongPasswordIsRefused() throws Exception {
		login("jan", "fout");
		assertTrue(message().contains("Gebruikersnaam of wachtwoord onjuist"));
		assertFalse(prefs().getBoolean("loginRegistered", false));
		assertNull(prefs().getString("username", null));
	}

	/** Register opens the account screen; a new account is stored, closes both screens and can log in. */
	@Test
	public void registerThenLogin() throws Exception {
		// The login screen is kept as a controller, so it can later be paused and resumed to see
		// how it reacts to the finished registration.
		ActivityController<BasePortraitActivity> loginScreen = Robolectric.buildActivity(BasePortraitActivity.class, screen("login")).setup();
		loginScreen.get().findViewById(R.id.registerButton).performClick();
		Intent next = shadowOf(loginScreen.get()).getNextStartedActivity();
		assertEquals(GenericFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(AccountFragment.class.getName(), next.getStringExtra("class"));

		FragmentActivity a = open(next);
		type(a, R.id.firstnameEditText, "Kim");
		type(a, R.id.lastnameEditText, "de Wit");
		type(a, R.id.usernameEditText, "kim");
		type(a, R.id.passwordEditText, "kim123");
		a.findViewById(R.id.saveButton).performClick();
		idle();
		// The new account reaches the server's user list with the typed values.
		assertEquals("kim123", user("kim").getString("password"));
		assertEquals("de Wit", user("kim").getString("lastname"));
		assertTrue(prefs().getBoolean("loginRegistered", false));
		assertTrue(prefs().getBoolean("loginRegisteredFirstTime", false));
		assertTrue(a.isFinishing());

		// On resume, the login screen sees the first-time registration flag, finishes itself and
		// clears the flag.
		loginScreen.pause().resume();
		assertTrue(loginScreen.get().isFinishing());
		assertFalse(prefs().getBoolean("loginRegisteredFirstTime", true));

		// loginRegistered is reset because, while it is set, the login button logs out instead of
		// in.
		prefs().edit().putBoolean("loginRegistered", false).commit();
		login("kim", "kim123");
		assertEquals("Ingelogd als Kim de Wit", message());
	}

	/** Registration without username or password, or with a taken name, is refused and stores nothing. */
	@Test
	public void accountRefusals() throws Exception {
		// The username stays empty, so the first save is refused.
		FragmentActivity a = open(account());
		type(a, R.id.passwordEditText, "x");
		a.findViewById(R.id.saveButton).performClick();
		idle();
		assertEquals("Vul een gebruikersnaam en wachtwoord in", message());

		type(a, R.id.usernameEditText, "jan");
		type(a, R.id.passwordEditText, "nieuw");
		a.findViewById(R.id.saveButton).performClick();
		idle();
		// The taken name leaves the existing user's password unchanged, and the list still holds
		// its 3 users.
		assertEquals("Gebruikersnaam is al in gebruik", message());
		assertEquals("geheim", user("jan").getString("password"));
		assertEquals(3, server.store().getJSONArray("users").length());
		assertFalse(prefs().getBoolean("loginRegistered", false));
		assertFalse(a.isFinishing());
	}

	/** A logged-in user's account screen is prefilled and updates the stored user. */
	@Test
	public void accountUpdate() throws Exception {
		// These preferences make the screen treat the user as logged in.
		prefs().edit().putString("username", "jan").putString("password", "geheim").putBoolean("loginRegistered", true)
				.putString("firstname", "Jan").putString("lastname", "Jansen").commit();
		FragmentActivity a = open(account());
		TextView username = (TextView) a.findViewById(R.id.usernameEditText);
		assertEquals("jan", username.getText().toString());
		// A logged-in user cannot change their username.
		assertFalse(username.isEnabled());
		assertEquals("Jansen", ((TextView) a.findViewById(R.id.lastnameEditText)).getText().toString());
		type(a, R.id.lastnameEditText, "Jansen-Smit");
		a.findViewById(R.id.saveButton).performClick();
		idle();
		assertEquals("Jansen-Smit", user("jan").getString("lastname"));
		assertEquals("Jansen-Smit", prefs().getString("lastname", null));
		// An update is not a first registration, so that flag stays unset.
		assertFalse(prefs().getBoolean("loginRegisteredFirstTime", false));
		assertTrue(a.isFinishing());
	}
}
