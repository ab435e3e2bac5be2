/*
 * Shows the logged-in customer's wash-card number and balance from the washcard API. onCreateView
 * checks the login flag, binds the two TextViews and starts the request. The anonymous handler
 * fills the views when the response arrives, and onResume restyles the background each time the
 * fragment comes back.
 */
package nl.jalsatia.social.custom.totalwash;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the number and balance of the logged in customer's wash card. Without a login it opens
 * the login screen instead.
 */
public class TotalWashCardFragment extends SherlockFragment {
	private TextView cardNumberTextView;
	private TextView balanceTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.washcard_fragment_layout, null);
		// Without the login flag the login screen replaces this activity. The inflated layout is
		// returned with the fields unset and no request made.
		if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("loginRegistered", false)) {
			FragmentHelper.startActivity("login", getActivity());
			getActivity().finish();
			return view;
		}

		cardNumberTextView = (TextView) view.findViewById(R.id.cardNumberTextView);
		balanceTextView = (TextView) view.findViewById(R.id.balanceTextView);

		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				JSONObject json = (JSONObject) data;
				if (json == null) {
					return;
				}
				try {
					cardNumberTextView.setText(json.getString("cardNumber"));
					// The balance is shown with a Dutch decimal comma and two decimals, so 12.5
					// shows as "€ 12,50".
					balanceTextView.setText("€ " + String.format(new Locale("nl", "NL"), "%.2f", json.getDouble("balance")));
				} catch (JSONException e) {
					// If cardNumber is missing, neither text changes. If only balance is missing,
					// the card number is already shown.
					L.e("TotalWashCardFragment.update", e);
				}
			}
		}, getActivity(), true, true);
		task.setRequest("servlet/api/washcard?action=get");
		task.execute();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
	}
}
