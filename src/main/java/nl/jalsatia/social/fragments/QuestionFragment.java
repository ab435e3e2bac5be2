/*
 * Shows a form for asking the branch a question and posts it as JSON to servlet/question.
 * onCreateView fills name, telephone and email from the preferences. send runs from the button and
 * writes those three back before posting, so they are kept even if the post fails. The reply
 * handler closes the activity when the status is "ok" and otherwise shows a retry dialog.
 */
package nl.jalsatia.social.fragments;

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
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a question to the branch. Name, telephone and email are kept in the preferences for the
 * next question.
 */
public class QuestionFragment extends SherlockFragment {
	/**
	 * These are bound in onCreateView and read by send.
	 */
	private EditText nameEditText;
	private EditText telephoneEditText;
	private EditText emailEditText;
	private EditText questionEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.question_fragment_layout, null);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		nameEditText = (EditText) view.findViewById(R.id.nameEditText);
		telephoneEditText = (EditText) view.findViewById(R.id.telephoneEditText);
		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		questionEditText = (EditText) view.findViewById(R.id.questionEditText);

		// These are empty on first use. AccountFragment writes the same keys after a successful
		// save.
		nameEditText.setText(settings.getString("questionCustomerName", ""));
		telephoneEditText.setText(settings.getString("questionCustomerTelephone", ""));
		emailEditText.setText(settings.getString("questionCustomerEmail", ""));

		Button sendButton = (Button) view.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		return view;
	}

	private void send() {
		// Only the question is trimmed and required. Name, telephone and email may be empty and
		// are sent as typed.
		String question = questionEditText.getText().toString().trim();
		// A blank or whitespace-only question shows a dialog and sends nothing.
		if (question.length() == 0) {
			new AlertDialog.Builder(getActivity())
				.setMessage("Vul een vraag in")
				.setPositiveButton("Sluiten", null)
				.show();
			return;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String name = nameEditText.getText().toString();
		String telephone = telephoneEditText.getText().toString();
		String email = emailEditText.getText().toString();

		// The details are stored before the request, so they come back next time even if sending
		// fails.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("questionCustomerName", name);
		editor.putString("questionCustomerTelephone", telephone);
		editor.putString("questionCustomerEmail", email);
		editor.commit();

		try {
			JSONObject json = new JSONObject();
			json.put("action", "ask");
			// A missing deviceId is put as null, and JSONObject.put with a null value removes the
			// key. A missing branchId is sent as 0.
			json.put("deviceId", settings.getString("deviceId", null));
			json.put("branchId", settings.getInt("branchId", 0));
			json.put("name", name);
			json.put("telephone", telephone);
			json.put("email", email);
			json.put("question", question);

			PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("servlet/question", new RequestDataHandler() {
				@Override
				public void update(Object data) {
					JSONObject jsonObject = (JSONObject) data;
					// The reply can arrive after the fragment has left its activity; in that case
					// it is ignored.
					if (getActivity() == null) {
						return;
					}
					// A null reply, or any status other than "ok", shows the retry dialog and
					// keeps the form open.
					if (jsonObject != null && "ok".equals(jsonObject.optString("status"))) {
						// Finishing closes the form. QuestionListFragment set its reload flag when
						// it opened the form, so it refetches when it resumes.
						getActivity().finish();
					} else {
						new AlertDialog.Builder(getActivity())
							.setTitle("Probleem")
							.setMessage("Versturen mislukt.\nProbeer het nog een keer.")
							.setPositiveButton("Sluiten", null)
							.show();
					}
				}
			}, getActivity().getApplicationContext());
			// The task is given the application context rather than the activity.
			postTask.execute(json);
		} catch (JSONException e) {
			// A JSONException ends the send with only a log line. The details are already stored
			// by then.
			L.e("Error on question", e);
		}
	}
}
