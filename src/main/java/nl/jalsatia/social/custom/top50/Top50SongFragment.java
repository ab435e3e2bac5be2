/*
 * Loads one top-50 song, named by the "id" extra, and writes its position, title and artist into
 * three TextViews. The views are final locals captured by the anonymous handler, which runs when
 * the request finishes, after onCreateView has already returned the view.
 */
package nl.jalsatia.social.custom.top50;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One song of the top 50 (the "id" extra): position, title and artist.
 */
public class Top50SongFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.top50song_fragment_layout, null);
		final TextView positionTextView = (TextView) view.findViewById(R.id.textViewPosition);
		final TextView titleTextView = (TextView) view.findViewById(R.id.textViewTitle);
		final TextView artistTextView = (TextView) view.findViewById(R.id.textViewArtist);

		// A missing extra requests id 0.
		int id = getActivity().getIntent().getIntExtra("id", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				JSONObject json = (JSONObject) data;
				// Null data leaves the views as inflated. A missing field stops at that field, so
				// fields set before it keep their new text.
				if (json != null) {
					try {
						positionTextView.setText(String.valueOf(json.getInt("position")));
						titleTextView.setText(json.getString("title"));
						artistTextView.setText(json.getString("artist"));
					} catch (JSONException e) {
						L.e("Top50SongFragment.update", e);
					}
				}
			}
		}, getActivity());
		task.setRequest("servlet/top50?action=get&id=" + id);
		task.execute();

		return view;
	}
}
