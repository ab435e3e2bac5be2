/*
 * Shows a form for a new account. Once "loginRegistered" is set, it instead shows the stored
 * details, with username and password locked. save checks that both are filled and posts one JSON
 * request to servlet/api/user. The request has action "register" or "update" and an "auth" object
 * holding the company id, GCM registration id, username and password. Only an "ok" reply writes
 * the details to the preferences, sets "loginRegistered" and closes the activity. Any other reply
 * shows a dialog, with a separate message for a taken username.
 */
package nl.jalsatia.social.login;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new account, or updates the details of the logged in one. Username and password
 * can only be chosen at registration, as an update is checked against them.
 */
public class AccountFragment extends SherlockFragment {
	/**
	 * All six are bound in onCreateView and read by save.
	 */
	private EditText firstnameEditText;
	private EditText lastnameEditText;
	private EditText telephoneEditText;
	private EditText emailEditText;
	private EditText usernameEditText;
	private EditText passwordEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_fragment_layout, null);
		firstnameEditText = (EditText) view.findViewById(R.id.firstnameEditText);
		lastnameEditText = (EditText) view.findViewById(R.id.lastnameEditText);
		telephoneEditText = (EditText) view.findViewById(R.id.telephoneEditText);
		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		usernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Before registration every field starts empty and editable.
		if (settings.getBoolean("loginRegistered", false)) {
			firstnameEditText.setText(settings.getString("firstname", ""));
			lastnameEditText.setText(settings.getString("lastname", ""));
			// Telephone and email come from the keys QuestionFragment fills, so details typed for
			// a question also show here.
			telephoneEditText.setText(settings.getString("questionCustomerTelephone", ""));
			emailEditText.setText(settings.getString("questionCustomerEmail", ""));
			usernameEditText.setText(settings.getString("username", ""));
			// Both fields are disabled, so an update always sends the stored username and
			// password.
			usernameEditText.setEnabled(false);
			passwordEditText.setText(settings.getString("password", ""));
			passwordEditText.setEnabled(false);
		}

		Button saveButton = (Button) view.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
	}

	private void save() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// This is decided from the stored flag at the moment of saving, not when the form was
		// built.
		final boolean isRegister = !settings.getBoolean("loginRegistered", false);
		// Names, telephone and email are trimmed; username and password are sent exactly as typed.
		final String firstname = firstnameEditText.getText().toString().trim();
		final String lastname = lastnameEditText.getText().toString().trim();
		final String telephone = telephoneEditText.getText().toString().trim();
		final String email = emailEditText.getText().toString().trim();
		final String username = usernameEditText.getText().toString();
		final String password = passwordEditText.getText().toString();

		// Only username and password are required; the other fields may be empty.
		if (username.length() == 0 || password.length() == 0) {
			showProblem("Vul een gebruikersnaam en wachtwoord in");
			return;
		}

		try {
			JSONObject json = new JSONObject();
			json.put("action", isRegister ? "register" : "update");
			JSONObject authObject = new JSONObject();
			// A missing companyId is sent as 0. A missing GCM id drops the gcmId key, since
			// putting null removes it.
			authObject.put("oai", settings.getInt("companyId", 0));
			authObject.put("gcmId", settings.getString("gcmRegistrationId", null));
			authObject.put("usr", username);
			authObject.put("pwd", password);
			json.put("auth", authObject);
			json.put("firstname", firstname);
			json.put("lastname", lastname);
			json.put("telephone", telephone);
			json.put("email", email);

			PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("servlet/api/user", new RequestDataHandler() {
				@Override
				public void update(Object data) {
					JSONObject jsonObject = (JSONObject) data;
					// The values stored below were captured when save ran, not read from the
					// fields' current text.
					if (jsonObject != null && "ok".equals(jsonObject.optString("status"))) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("firstname", firstname);
						editor.putString("lastname", lastname);
						editor.putString("username", username);
						editor.putString("password", password);
						editor.putBoolean("loginRegistered", true);
						// For example, "Jan" and "" give "Jan", because the trim drops the space
						// when a name part is empty.
						editor.putString("questionCustomerName", (firstname + " " + lastname).trim());
						// An empty telephone or email leaves the stored question details
						// unchanged.
						if (telephone.length() > 0) {
							editor.putString("questionCustomerTelephone", telephone);
						}
						if (email.length() > 0) {
							editor.putString("questionCustomerEmail", email);
						}
						// LoginFragment closes itself on its next resume when this is set.
						if (isRegister) {
							editor.putBoolean("loginRegisteredFirstTime", true);
						}
						editor.commit();
						// The activity closes only after the commit, so the next screen sees the
						// new flags.
						getActivity().finish();
					} else {
						String message = "Opslaan mislukt";
						// Only the error code USERNAME_TAKEN gets its own message. A null reply or
						// any other failure shows the general one.
						if (jsonObject != null && "USERNAME_TAKEN".equals(jsonObject.optString("error"))) {
							message = "Gebruikersnaam is al in gebruik";
						}
						showProblem(message);
					}
				}
			}, getActivity().getApplicationContext(), true, false);
			postTask.execute(json);
		} catch (JSONException e) {
			// A JSONException skips the request with only a log line.
			L.e("AccountFragment.save", e);
		}
	}

	private void showProblem(String message) {
		// Used both by the validation and by a failed reply; the dialog has a single close button.
		new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setTitle("Probleem")
				.setPositiveButton("Sluiten", null)
				.show();
	}
}
