/*
 * Fetches the top 50 for the branch stored as "branchId" in the default shared preferences and
 * shows one row per song. fetchData hands jsonAdapter to the request task. The task's result
 * reaches update, which rebuilds the rows, ends the refresh and redraws the list. A click opens
 * the song screen with the row's id.
 */
package nl.jalsatia.social.custom.top50;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The branch's top 50: "position. title" with the artist. A click opens the song.
 */
public class Top50ListFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void fetchData() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		// Without a stored branch, id 0 is sent.
		task.setRequest("servlet/top50?action=list&id=" + settings.getInt("branchId", 0));
		task.execute();
	}

	@Override
	public void onItemClick(int id, ViewData item) {
		FragmentHelper.startActivity("top50song", getActivity(), id);
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			JSONObject json = (JSONObject) data;

			// Clearing first means null data or a response without "items" leaves the list empty
			// rather than stale.
			items.clear();
			if (json != null && getActivity() != null) {
				try {
					if (json.has("items")) {
						JSONArray array = json.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							JSONObject song = array.getJSONObject(i);
							ViewData item = new ViewData();
							item.setId(song.getInt("id"));
							// The title joins position and title, so position 7 and title "Song"
							// give "7. Song"; the artist becomes the description.
							item.getViewData().put(R.id.textViewTitle, song.getInt("position") + ". " + song.getString("title"));
							item.getViewData().put(R.id.textViewDescription, song.getString("artist"));
							items.add(item);
						}
					}
				} catch (JSONException e) {
					// Songs parsed before the failing entry stay in the list.
					L.e("JSONAdapter.update", e);
				}
			}
			// Called on every path, so the refresh ends even when nothing was loaded.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// Styling is based on the row's position and the total row count.
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}
}
