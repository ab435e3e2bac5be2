/*
 * Lists messages loaded from the server's message list request. fetchData, reached through the
 * base update after a branch selection or a deferred resume, starts a RequestJsonAsyncTask built
 * with this adapter. The adapter's update reads the "items" array of the JSON object and turns
 * each entry into a message row. Tapping a message does nothing.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends ListFragmentBase implements BranchManager.BranchListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_message));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void fetchData() {
        RequestJsonAsyncTask asyncTask = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
        // The path is relative; the task builds the full request from it.
        asyncTask.setRequest("servlet/api/message?action=list");
        asyncTask.execute();
    }

    @Override
    public void onItemClick(int position, ViewData item) {
    }

    public class JSONAdapter extends DataViewAdapter {

        public JSONAdapter(Activity activity, int listViewItemId) {
            super(activity, listViewItemId);
        }

        public void update(Object obj) {
            JSONObject json = (JSONObject) obj;
            JSONArray array;

            // Cleared first, so a null response, a detached fragment, an activity without an
            // intent, or no "items" key all give an empty list.
            items.clear();
            if (json != null && MessagesFragment.this.getActivity() != null
                    && MessagesFragment.this.getActivity().getIntent() != null) {
                // A JSONException ends the loop and is logged; rows added before the bad entry
                // stay in the list.
                try {
                    if (json.has("items")) {
                        array = json.getJSONArray("items");
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject message = array.getJSONObject(i);
                            ViewData item = ViewDataHelper.createForMessage(message);
                            items.add(item);
                        }
                    }
                } catch (JSONException e) {
                    L.e("JSONAdapter.update", e);
                }
            }
            // Runs after errors as well, so the pull-to-refresh indicator always stops.
            listView.onRefreshComplete();
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v != null) {
                // The position and item count let the theme style rows by their place in the list.
                ThemeHelper.styleListItem(v, position, items.size());
            }
            return v;
        }
    }

}
