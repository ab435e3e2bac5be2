/*
 * Shows a login form that sends either a login or a logout request to servlet/api/user, chosen by
 * the loginRegistered preference. onCreateView wires the buttons, and onResume sets the labels and
 * whether the fields can be edited from that same preference. loginOrOut builds the JSON request,
 * and its asynchronous handler writes or clears the user fields in the default SharedPreferences
 * and then shows a dialog. Those preferences are the shared state: loginRegistered sets both the
 * button texts and the action of the next press.
 */
package nl.jalsatia.social.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends SherlockFragment {
	private Button loginButton;
	private Button registerButton;
	private EditText usernameEditText;
	private EditText passwordEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_fragment_layout, null);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// companyId is 0 when not stored, so only the two listed ids get the changed username
		// label and the forgot-password button.
		int companyId = settings.getInt("companyId", 0);
		if (companyId == 7154 || companyId == 3906){
			TextView usernameLabelTextView = (TextView) view.findViewById(R.id.usernameLabelTextView);
			usernameLabelTextView.setText("Pasnummer/Gebruikersnaam");

			// Read once and captured by the listener, so a later change to webtabUrl is not seen
			// until the view is recreated; the page name is appended directly, so the stored URL
			// needs its own trailing separator.
			final String url = settings.getString("webtabUrl", null);
			
			Button forgotPasswordTotalWashButton = (Button) view.findViewById(R.id.forgotPasswordTotalWashButton);
			forgotPasswordTotalWashButton.setVisibility(View.VISIBLE);
			forgotPasswordTotalWashButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            String forgotPasswordUrl = url + "ForgotPassword.aspx";
		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordUrl));
		            getActivity().startActivity(intent);				
				}
			});
		}
		
		usernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
		loginButton = (Button) view.findViewById(R.id.loginButton);
		registerButton = (Button) view.findViewById(R.id.registerButton);
		
		// Both buttons close the soft keyboard before acting; the login button sends login or
		// logout according to the stored flag, not the button label.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				loginOrOut();
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				register();
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Runs on every resume, so coming back from the account screen refreshes the form; when
		// registered, the stored credentials are put into the disabled fields because loginOrOut
		// reads the logout credentials from those fields.
		if( settings.getBoolean("loginRegistered", false) ){//gegevens opgegeven
			loginButton.setText("Uitloggen");
			registerButton.setText("Gegevens aanpassen");
			usernameEditText.setEnabled(false);
			usernameEditText.setText( settings.getString("username", "") );
			passwordEditText.setEnabled(false);
			passwordEditText.setText( settings.getString("password", "") );
		}
		else{//geen gegevens opgegeven
			loginButton.setText("Inloggen");
			registerButton.setText("Registreren");
			// Typed text is left as it is here; only editability is restored.
			usernameEditText.setEnabled(true);
			passwordEditText.setEnabled(true);
		}
		
		// The flag is cleared and committed before finishing, so the activity closes only on the
		// first resume after the flag was set elsewhere.
		boolean loginRegisteredFirstTime = settings.getBoolean("loginRegisteredFirstTime", false);
		if(loginRegisteredFirstTime){
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("loginRegisteredFirstTime", false);
			editor.commit();
			getActivity().finish();
		}
	}
	
	private void loginOrOut() {
		try {
			JSONObject json = new JSONObject();
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int companyId = settings.getInt("companyId", 0);
			final String username = usernameEditText.getText().toString();
			final String password = passwordEditText.getText().toString();
			// A missing loginRegistered flag reads as false, so the default action is login.
			final boolean isLogin = !settings.getBoolean("loginRegistered", false);
			
			if(isLogin){
				json.put("action", "login");
			}
			else{
				json.put("action", "logout");
			}
			JSONObject authObject = new JSONObject();
			// Every request carries the company id, the GCM registration id (null if none is
			// stored) and the current field texts.
			authObject.put("oai", companyId);
			authObject.put("gcmId", settings.getString("gcmRegistrationId", null));
			authObject.put("usr", username);
			authObject.put("pwd", password);
			json.put("auth", authObject);
			
			// The handler runs when the response arrives, but isLogin, username and password were
			// captured at the press, so edits made while waiting do not change what is stored.
			PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("servlet/api/user", new RequestDataHandler() {
				@Override
				public void update(Object data) {
					JSONObject jsonObject = (JSONObject)data;
					try {						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// Only a status of exactly "ok" counts as success; a null response, a
						// missing status or any other value takes the failure branch.
						if(jsonObject != null && jsonObject.has("status") && "ok".equals(jsonObject.getString("status"))){
							L.d(jsonObject);
							SharedPreferences.Editor editor = settings.edit();
							if(isLogin){
								String firstname = jsonObject.getString("firstname");
								String lastname = jsonObject.getString("lastname");
								// The optional fields become null when absent or JSON null, but
								// firstname and lastname must be present, or getString throws and
								// the catch below skips both the commit and the dialog.
								String telephone = jsonObject.isNull("telephone") ? null :  jsonObject.getString("telephone");
								String email = jsonObject.isNull("email") ? null :  jsonObject.getString("email");
								String profile = jsonObject.isNull("profile") ? null :  jsonObject.getJSONObject("profile").toString();
								String externalId = jsonObject.isNull("externalId") ? null :  jsonObject.getString("externalId");
								editor.putString("firstname", firstname);
								editor.putString("lastname", lastname);
								editor.putString("username", username);
								editor.putString("password", password);
								editor.putString("externalId", externalId);
								editor.putBoolean("loginRegistered", true);	
								editor.putString("profile", profile);
								// Trimmed so a missing part leaves no stray space, e.g. firstname
								// "A" and lastname "" give "A".
								editor.putString("questionCustomerName", (firstname + " " + lastname).trim());
								// The question contact fields are overwritten only by non-empty
								// values, so earlier entries survive a login without a phone
								// number or email.
								if(telephone != null && telephone.length() > 0){
									editor.putString("questionCustomerTelephone", telephone);
								}
								if(email != null && email.length() > 0){
									editor.putString("questionCustomerEmail", email);
								}
								builder.setMessage("Ingelogd als " +firstname + " " + lastname)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										getActivity().finish();
									}
								});
							}
							else{
								// A successful logout clears the identity fields but leaves the
								// question contact fields untouched.
								editor.putString("firstname", null);
								editor.putString("lastname", null);
								editor.putString("username", null);
								editor.putString("password", null);
								editor.putString("externalId", null);
								editor.putBoolean("loginRegistered", false);	
								editor.putString("profile", null);
								builder.setMessage("Uitgelogd")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										getActivity().finish();
									}
								});
							}
							// One commit serves both branches; the Ok button of the dialog then
							// finishes the activity.
							editor.commit();
						}
						else{
							String message = "";
							// A failed login leaves the stored state unchanged; only the
							// USERNAME_OR_PASSWORD_INVALID error code selects the more precise
							// message.
							if(isLogin){
								message = "Inloggen mislukt.\nProbeer het nog een keer.";
								if(jsonObject != null && jsonObject.has("error") && "USERNAME_OR_PASSWORD_INVALID".equals(jsonObject.getString("error"))){
									message = "Inloggen mislukt:\nGebruikersnaam of wachtwoord onjuist.";
								}
							}
							else{
								// A failed logout still clears the credentials and sets
								// loginRegistered false; message stays empty, so the dialog shows
								// only its title.
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("firstname", null);
								editor.putString("lastname", null);
								editor.putString("username", null);
								editor.putString("password", null);
								editor.putBoolean("loginRegistered", false);	
								editor.commit();
							}
							builder.setMessage(message)
							.setTitle("Probleem")
							.setPositiveButton("Sluiten",  null);
						}
						builder.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, getActivity().getApplicationContext(), true, false);
			postTask.execute(json);
		} catch (JSONException e) {
			L.e("Error on login", e);
		}
	}
	
	private void register() {
		FragmentHelper.startActivity(AccountFragment.class, getActivity());
	}
	
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = getActivity().getCurrentFocus();
		// The window token comes from the focused view, so nothing happens when no view has focus.
		if(inputManager!=null && currentFocus!=null) inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}
}
