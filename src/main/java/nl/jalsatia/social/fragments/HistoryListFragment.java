/*
 * Lists the history items of one day for the stored branch, with previous/next buttons to move
 * between days. onCreateView sets the JSONAdapter and inserts a navigation bar above the existing
 * content. The shared Calendar cal is the selected day: the buttons shift it and call fetchData,
 * fetchData formats it into the request, and JSONAdapter.update rewrites the date label from it
 * when a result arrives. Each result replaces the whole list with the entries of its "items"
 * array.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListFragment extends ListFragmentBase implements BranchManager.BranchListener {

	/**
	 * Null until onCreateView creates it, so update checks it first.
	 */
	private TextView dateTextView;
	/**
	 * The selected day, starting at the current time. It is shared by the buttons, fetchData and
	 * the date label.
	 */
	private Calendar cal = Calendar.getInstance();
	/**
	 * Day without leading zero followed by the full month name in the device locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_history));

		View v = super.onCreateView(inflater, container, savedInstanceState);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		LinearLayout navigationBar = new LinearLayout(getActivity());

		LinearLayout.LayoutParams navigationBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Uses "headerColor" (default black); Color.parseColor throws IllegalArgumentException for
		// a string it cannot parse.
		navigationBar.setBackgroundColor(Color.parseColor(settings.getString("headerColor", "#000000")));

		navigationBar.setLayoutParams(navigationBarParams);
		navigationBar.setOrientation(LinearLayout.HORIZONTAL);

		// Index 0 places the bar above whatever masterView already holds.
		masterView.addView(navigationBar, 0);

		Button previousButton = new Button(getActivity());
		// Width is 90dp converted by ViewHelper; setMargins takes raw pixels, so the margins do
		// not scale with density.
		LinearLayout.LayoutParams previousButtonParams = new LinearLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 90), LinearLayout.LayoutParams.WRAP_CONTENT);
		previousButtonParams.setMargins(20, 20, 5, 20);
		previousButton.setText("Vorige");
		previousButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		previousButton.setLayoutParams(previousButtonParams);

		previousButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Calendar.add rolls over month and year boundaries; the label only changes when
				// the next result reaches update.
				cal.add(Calendar.DATE, -1);
				fetchData();
			}
		});

		navigationBar.addView(previousButton);

		Button nextButton = new Button(getActivity());
		LinearLayout.LayoutParams nextButtonParams = new LinearLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 90), LinearLayout.LayoutParams.WRAP_CONTENT);
		nextButtonParams.setMargins(5, 20, 20, 20);
		nextButton.setText("Volgende");
		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		nextButton.setLayoutParams(nextButtonParams);

		nextButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// No upper bound, so days after today can be requested.
				cal.add(Calendar.DATE, 1);
				fetchData();

			}
		});

		navigationBar.addView(nextButton);

		dateTextView = new TextView(getActivity());
		LinearLayout.LayoutParams dateTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dateTextViewParams.setMargins(20, 20, 20, 20);
		dateTextView.setLayoutParams(dateTextViewParams);

		dateTextView.setText(dateFormat.format(cal.getTime()));
		dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		navigationBar.addView(dateTextView);

		return v;
	}

	@Override
	public void fetchData() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Retrieve data from server
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		int branchId = settings.getInt("branchId", 0);
		// Two-digit day, two-digit month and four-digit year with no separators.
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());

		// A missing branch preference still sends id 0.
		task.setRequest("servlet/history?action=song&date=" + formatter.format(cal.getTime()) + "&id=" + branchId);
		task.execute();
	}

	@Override
	public void onItemClick(int id, ViewData item) {
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {

			// Refreshed on every result, null included, so the label follows cal after a button
			// press.
			if (dateTextView != null)
				dateTextView.setText(dateFormat.format(cal.getTime()));
			JSONObject json = (JSONObject) data;
			// Cleared before the checks, so a null result or missing activity leaves an empty
			// list.
			items.clear();

			if ((json != null) && (getActivity() != null) && (getActivity().getIntent() != null)) {
				ViewData vdata;
				// Put converted data in view data array to be used by our adapter
				try {
					if (json.has("items")) {
						JSONArray songItems = json.getJSONArray("items");
						for (int i = 0; i < songItems.length(); i++) {
							JSONObject item = songItems.getJSONObject(i);
							vdata = new ViewData();
							// Each entry needs "title" and "date"; a missing key throws, and the
							// catch keeps only the entries added before it.
							vdata.getViewData().put(R.id.TextViewName, item.getString("title"));
							Calendar cal = Calendar.getInstance();
							// "date" is read as epoch milliseconds and shown as 24-hour HH:mm in
							// local time; this local cal shadows the field.
							cal.setTimeInMillis(item.getLong("date"));
							SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
							vdata.getViewData().put(R.id.TextViewTime, formatter.format(cal.getTime()));
							items.add(vdata);
						}
					}

				} catch (JSONException e) {
					L.e("JSONAdapter.update", e);
				}
			}
			// Called for every result so the list's refresh state ends even when nothing was
			// loaded.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// Styling gets the position and the total count.
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}
}
