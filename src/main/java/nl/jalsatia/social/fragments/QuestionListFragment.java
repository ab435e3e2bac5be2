/*
 * Lists the questions this device has asked the stored branch, each with its answer or a
 * placeholder, and adds an action-bar item that opens the question form. fetchData requests the
 * list by deviceId and branchId. JSONAdapter turns each JSON object into a row, with the question
 * as title and the answer as description. Opening the form sets reloadOnResume; onResume clears it
 * and refetches, so a newly sent question appears when the list shows again.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the questions this device asked the branch, each with its answer. The menu item opens a
 * new question.
 */
public class QuestionListFragment extends ListFragmentBase {
	/**
	 * Set when "Nieuwe vraag" opens the form, so the list reloads when it shows again.
	 */
	private boolean reloadOnResume;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));
		// Without this, onCreateOptionsMenu is not called and the "Nieuwe vraag" item never
		// appears.
		setHasOptionsMenu(true);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before fetching, so one return from the form gives one reload. The
		// first resume after creation does not fetch here, because the flag starts false.
		if (reloadOnResume) {
			reloadOnResume = false;
			fetchData();
		}
	}

	@Override
	public void fetchData() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		// A missing deviceId becomes the text "null" in the query, and a missing branchId becomes
		// 0. For example, device abc at branch 3 gives ...&deviceId=abc&id=3.
		task.setRequest("servlet/question?action=list&deviceId=" + settings.getString("deviceId", null) + "&id=" + settings.getInt("branchId", 0));
		task.execute();
	}

	/**
	 * Rows open nothing; the answer is already shown in the row.
	 */
	@Override
	public void onItemClick(int id, ViewData item) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item id 1 is the id matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, "Nieuwe vraag")
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item id falls through to the base class.
		if (item.getItemId() == 1) {
			// The flag is set before starting the form, so the resume that follows the form's
			// closing refetches the list.
			reloadOnResume = true;
			FragmentHelper.startActivity("question", getActivity());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			JSONObject json = (JSONObject) data;

			items.clear();
			// A null reply or a detached fragment leaves the list empty, since it was cleared
			// above.
			if (json != null && getActivity() != null) {
				try {
					if (json.has("items")) {
						JSONArray array = json.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							JSONObject question = array.getJSONObject(i);
							ViewData item = new ViewData();
							// getInt and getString throw when "id" or "question" is missing. That
							// ends the loop and keeps the rows added so far.
							item.setId(question.getInt("id"));
							item.getViewData().put(R.id.textViewTitle, question.getString("question"));
							// A missing, null or empty answer means it has not been answered yet.
							String answer = question.isNull("answer") ? "" : question.getString("answer");
							// For example, an answer of "" shows "Nog geen antwoord", while an
							// answer of "Ja" shows "Ja".
							item.getViewData().put(R.id.textViewDescription, answer.length() > 0 ? answer : "Nog geen antwoord");
							items.add(item);
						}
					}
				} catch (JSONException e) {
					L.e("JSONAdapter.update", e);
				}
			}
			// This runs after every update, so the refresh ends even without data.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}
}
