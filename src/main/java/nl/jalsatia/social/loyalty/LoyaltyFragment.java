/*
 * Requests the stored device's point total at the stored branch each time the view is created, and
 * shows it as a sentence. The view is returned before the reply arrives, and the handler fills the
 * text later. A null reply is ignored, and a reply without an integer "points" value is logged. In
 * both cases the text view keeps what the layout set.
 */
package nl.jalsatia.social.loyalty;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the points this device has saved at the selected branch.
 */
public class LoyaltyFragment extends SherlockFragment {
	private TextView pointsTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loyalty_fragment_layout, null);
		pointsTextView = (TextView) view.findViewById(R.id.pointsTextView);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The handler writes to pointsTextView, which is bound just above, before the task starts.
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				JSONObject json = (JSONObject) data;
				if (json == null) {
					return;
				}
				try {
					pointsTextView.setText("U heeft " + json.getInt("points") + " punten gespaard");
				} catch (JSONException e) {
					L.e("LoyaltyFragment.update", e);
				}
			}
		}, getActivity());
		// An absent deviceId is sent as an empty value and an absent branchId as 0.
		task.setRequest("servlet/loyalty?action=get&deviceId=" + settings.getString("deviceId", "")
				+ "&id=" + settings.getInt("branchId", 0));
		task.execute();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
	}
}
