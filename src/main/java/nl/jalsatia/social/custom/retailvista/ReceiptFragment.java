/*
 * Loads one receipt, named by the "id" extra, from the receipt API and fills the date, one
 * TextView per receipt line and the total. The response reaches showReceipt through an anonymous
 * RequestDataHandler. That handler writes into the three view fields, so onCreateView assigns them
 * before the task starts.
 */
package nl.jalsatia.social.custom.retailvista;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one receipt (the "id" extra): its date, a row per line and the total.
 */
public class ReceiptFragment extends SherlockFragment {
	private TextView dateTextView;
	private LinearLayout linesLayout;
	private TextView totalTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.receipt_fragment_layout, null);
		dateTextView = (TextView) view.findViewById(R.id.dateTextView);
		linesLayout = (LinearLayout) view.findViewById(R.id.linesLayout);
		totalTextView = (TextView) view.findViewById(R.id.totalTextView);

		// A missing extra gives id 0, which is still sent in the request.
		int id = getActivity().getIntent().getIntExtra("id", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				showReceipt((JSONObject) data);
			}
		}, getActivity(), true, true);
		task.setRequest("servlet/api/receipt?action=get&id=" + id);
		task.execute();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
	}

	private void showReceipt(JSONObject json) {
		// Skips null data and a fragment no longer attached to an activity, since the line
		// TextViews below need the activity as their context.
		if (json == null || getActivity() == null) {
			return;
		}
		try {
			Locale dutch = new Locale("nl", "NL");
			// The date field holds epoch milliseconds and is shown as day-month-year hours:minutes
			// in the device's locale and time zone.
			dateTextView.setText(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date(json.getLong("date"))));
			// Cleared first, as the cached receipt may already have been shown.
			linesLayout.removeAllViews();
			JSONArray lines = json.getJSONArray("lines");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				TextView lineTextView = new TextView(getActivity());
				// Each row shows the description, then "quantity x € price" with a Dutch decimal
				// comma; for example, quantity 2 and price 1.5 give "2 x € 1,50".
				lineTextView.setText(line.getString("description") + "\n"
						+ line.getString("quantity") + " x € " + String.format(dutch, "%.2f", line.getDouble("price")));
				lineTextView.setPadding(0, 0, 0, 10);
				linesLayout.addView(lineTextView);
			}
			// A missing field throws JSONException and stops the filling, so rows added before it
			// stay and the total keeps its old text.
			totalTextView.setText("Totaal: € " + String.format(dutch, "%.2f", json.getDouble("total")));
		} catch (JSONException e) {
			L.e("ReceiptFragment.showReceipt", e);
		}
	}
}
