/*
 * Fetches the information items of one type for the branch stored in the preferences and shows
 * them as a list whose rows open the item. fetchData builds the request from the "type" argument
 * and the stored "branchId", and the task hands its JSON reply to the inner JSONAdapter.
 * JSONAdapter rebuilds its rows from the reply, then ends the list's refresh and redraws.
 */
package nl.jalsatia.social.fragments;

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
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the information items of the branch of the "type" argument (news, information). A click
 * opens the item.
 */
public class InformationListFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inner JSONAdapter receives the results of fetchData, and each of its rows uses the
		// R.layout.listitem layout.
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void fetchData() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String type = getArguments().getString("type");

		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		// A missing branch id is sent as 0. For example, type "news" and branch 7 give
		// servlet/information?action=list&type=news&id=7.
		task.setRequest("servlet/information?action=list&type=" + type + "&id=" + settings.getInt("branchId", 0));
		task.execute();
	}

	@Override
	public void onItemClick(int id, ViewData item) {
		// Only the item id is passed on; the ViewData is not used.
		FragmentHelper.startActivity("information", getActivity(), id);
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			JSONObject json = (JSONObject) data;

			// Cleared first, so a failed request leaves an empty list.
			items.clear();
			// getActivity() is null once the fragment is detached. In that case the reply is
			// dropped, and only the refresh end and the redraw below run.
			if (json != null && getActivity() != null) {
				try {
					if (json.has("items")) {
						JSONArray array = json.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							// Each object becomes a row through ViewDataHelper.createForNews,
							// whatever the type. A JSONException partway through keeps the rows
							// already added.
							items.add(ViewDataHelper.createForNews(array.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					L.e("JSONAdapter.update", e);
				}
			}
			// This runs on every path, including a null or unreadable reply, so the list's refresh
			// always ends.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// The row count is passed along with the position.
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}
}
