/*
 * Lists the logged-in customer's receipts from the receipt API, one row per receipt with its date
 * as the title and its total as the description. fetchData passes jsonAdapter to the request task.
 * The result reaches update, which rebuilds items, ends the refresh and redraws the list. A click
 * passes the row's id on to the receipt screen.
 */
package nl.jalsatia.social.custom.retailvista;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
 * Lists the receipts of the logged in customer: date and total. A click opens the receipt.
 * Without a login it opens the login screen instead.
 */
public class ReceiptListFragment extends ListFragmentBase {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter is set before the login check, so it exists even when the activity is about
		// to finish.
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));

		// Without the login flag the login screen starts and this activity finishes, but the base
		// view is still created and returned.
		if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("loginRegistered", false)) {
			FragmentHelper.startActivity("login", getActivity());
			getActivity().finish();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void fetchData() {
		RequestJsonAsyncTask asyncTask = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		asyncTask.setRequest("servlet/api/receipt?action=list");
		asyncTask.execute();
	}

	@Override
	public void onItemClick(int id, ViewData item) {
		FragmentHelper.startActivity("receipt", getActivity(), id);
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		public void update(Object obj) {
			JSONObject json = (JSONObject) obj;

			// Old rows are dropped first, so null data or a response without "items" leaves an
			// empty list.
			items.clear();
			if (json != null && getActivity() != null) {
				try {
					if (json.has("items")) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
						JSONArray array = json.getJSONArray("items");
						for (int i = 0; i < array.length(); ++i) {
							JSONObject receipt = array.getJSONObject(i);
							ViewData item = new ViewData();
							item.setId(receipt.getInt("id"));
							// The title is the receipt date in the device locale. The description
							// is the total with a Dutch decimal comma, so 23.5 shows as "€ 23,50".
							item.getViewData().put(R.id.textViewTitle, dateFormat.format(new Date(receipt.getLong("date"))));
							item.getViewData().put(R.id.textViewDescription,
									"€ " + String.format(new Locale("nl", "NL"), "%.2f", receipt.getDouble("total")));
							items.add(item);
						}
					}
				} catch (JSONException e) {
					// A parse error keeps the rows read before the failing entry.
					L.e("JSONAdapter.update", e);
				}
			}
			// Reached on every path, including null data and parse errors, so the refresh always
			// ends before the list is redrawn.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// Each row is styled from its position and the total row count.
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}
}
