/*
 * Keeps the profile as one JSON string under the "profile" preference and lists its "items" array
 * by each item's name. Rows and the "Toevoegen" action start ProfileItemFragment for a result,
 * using the row index plus one as request code and the item's JSON as extra. onActivityResult uses
 * that code to know which item came back. The result replaces, appends or, when empty, removes an
 * item; the profile is then stored, posted to servlet/api/user with the stored login, and the list
 * is rebuilt.
 */
package nl.jalsatia.social.login;

import android.app.Activity;
import android.content.Intent;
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
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the items of the stored profile by name. A click or "Toevoegen" opens ProfileItemFragment;
 * the item it returns replaces the clicked one or is added, an empty one ("Verwijderen") removes
 * it, and the profile is stored and sent.
 */
public class ProfileItemListFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void fetchData() {
		// This reads only the stored profile and makes no request.
		jsonAdapter.update(getProfile());
	}

	@Override
	public void onItemClick(int id, ViewData item) {
		// The row id is its index in the items array, set in JSONAdapter.update. The metadata
		// holds the item's JSON.
		editItem(id, item.getMetaDataString("item"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, 1, Menu.NONE, "Toevoegen").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// -1 marks a new item and becomes request code 0.
			editItem(-1, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the item at index (-1 for a new one); the request code carries index + 1.
	 */
	private void editItem(int index, String itemJson) {
		// For example, index 2 gives request code 3 and a new item gives 0. onActivityResult turns
		// these back into 2 and -1.
		FragmentHelper.startActivityForResult(ProfileItemFragment.class, getActivity(), index + 1, itemJson);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit, or one that returns no data, changes nothing.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		try {
			JSONObject profile = getProfile();
			JSONArray items = profile.getJSONArray("items");
			// The "result" extra holds the edited item as JSON text.
			JSONObject item = new JSONObject(data.getStringExtra("result"));
			int index = requestCode - 1;
			// Code 0 (a new item) or an index past the end counts as not stored. For example, with
			// 3 items, codes 1 to 3 are stored and 0 is not.
			boolean stored = index >= 0 && index < items.length();
			if (item.length() == 0) {
				// An empty result for a new item has nothing to remove, so nothing is stored or
				// sent.
				if (!stored) {
					return;
				}
				// The array is rebuilt without the entry at index. For example, removing index 1
				// of [a, b, c] gives [a, c].
				JSONArray kept = new JSONArray();
				for (int i = 0; i < items.length(); i++) {
					if (i != index) {
						kept.put(items.get(i));
					}
				}
				profile.put("items", kept);
			} else if (stored) {
				// This overwrites the entry in the array that profile holds, so profile already
				// carries the change.
				items.put(index, item);
			} else {
				// The item is appended to the end of the same array.
				items.put(item);
			}

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The profile is stored before sending, so the local copy keeps the change whatever
			// the post's outcome.
			settings.edit().putString("profile", profile.toString()).commit();
			sendProfile(settings, profile);
			// This rebuilds the rows from the stored profile, which renumbers them after a
			// removal.
			fetchData();
		} catch (JSONException e) {
			L.e("ProfileItemListFragment.onActivityResult", e);
		}
	}

	/**
	 * The stored profile, with an "items" array even when none is stored.
	 */
	private JSONObject getProfile() {
		// The profile starts empty for the case where nothing is stored.
		JSONObject profile = new JSONObject();
		try {
			String stored = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("profile", null);
			if (stored != null) {
				profile = new JSONObject(stored);
			}
			// The array is added so callers can read "items" when a stored profile lacks it.
			if (!profile.has("items")) {
				profile.put("items", new JSONArray());
			}
		} catch (JSONException e) {
			L.e("ProfileItemListFragment.getProfile", e);
		}
		return profile;
	}

	/**
	 * A JSONException here goes to the caller, where it is only logged; the profile is already
	 * stored by then.
	 */
	private void sendProfile(SharedPreferences settings, JSONObject profile) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("action", "profile");
		JSONObject authObject = new JSONObject();
		authObject.put("oai", settings.getInt("companyId", 0));
		authObject.put("gcmId", settings.getString("gcmRegistrationId", null));
		authObject.put("usr", settings.getString("username", null));
		authObject.put("pwd", settings.getString("password", null));
		json.put("auth", authObject);
		json.put("profile", profile);
		// The request is posted with no reply handler, so the outcome of sending is not checked
		// here.
		new PostAsyncWithResponseTask("servlet/api/user", null, getActivity().getApplicationContext(), true, false).execute(json);
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		public void update(Object obj) {
			JSONObject json = (JSONObject) obj;

			items.clear();
			try {
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); ++i) {
					JSONObject profileItem = array.getJSONObject(i);
					ViewData item = new ViewData();
					// The index is used as the row id, which onItemClick passes back to editItem.
					item.setId(i);
					// optString gives "" for an item without a name, so such a row has an empty
					// title.
					item.getViewData().put(R.id.textViewTitle, profileItem.optString("name"));
					// The full item JSON travels with the row so it can be handed to the editor.
					item.setMetaData("item", profileItem.toString());
					items.add(item);
				}
			} catch (JSONException e) {
				L.e("JSONAdapter.update", e);
			}
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}
}
