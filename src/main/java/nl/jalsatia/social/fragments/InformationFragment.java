/*
 * Loads one information item, named by the "id" extra, and shows its description, its HTML text
 * and an optional image. The JSON handler fills the text views. When the item has an image id, it
 * starts a second request whose handler puts the bitmap into the image view. Both handlers share
 * the three view fields set in onCreateView.
 */
package nl.jalsatia.social.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one information item of the "id" extra: its description as title, its HTML text and its
 * image.
 */
public class InformationFragment extends SherlockFragment {

	private TextView titleTextView;
	private TextView textTextView;
	private ImageView imageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.information_fragment_layout, null);
		titleTextView = (TextView) view.findViewById(R.id.textViewTitle);
		textTextView = (TextView) view.findViewById(R.id.textViewText);
		imageView = (ImageView) view.findViewById(R.id.imageViewInformation);

		// A missing extra requests item 0.
		int id = getActivity().getIntent().getIntExtra("id", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				JSONObject json = (JSONObject) data;
				if (json != null) {
					try {
						titleTextView.setText(json.getString("description"));
						// The text is rendered from HTML, so markup becomes styled text instead of
						// visible tags.
						textTextView.setText(Html.fromHtml(json.getString("text")));
						// An item without an image has no or a 0 imageId.
						int imageId = json.optInt("imageId", 0);
						// The activity check skips the image request if the fragment has been
						// detached by the time the text arrives, since both the task and the dp
						// conversion need the activity.
						if (imageId > 0 && getActivity() != null) {
							RequestImageAsyncTask imageTask = new RequestImageAsyncTask(new RequestDataHandler() {
								@Override
								public void update(Object data) {
									imageView.setImageBitmap((Bitmap) data);
								}
							}, getActivity());
							// 200 dp converted to pixels is sent with the image id; at density 2
							// that is 400.
							imageTask.setRequest(imageId, ViewHelper.scaleDPtoPixel(getActivity(), 200));
							imageTask.execute();
						}
					} catch (JSONException e) {
						// A missing description or text stops the handler before the image
						// request, so no image loads.
						L.e("InformationFragment.update", e);
					}
				}
			}
		}, getActivity());
		task.setRequest("servlet/information?action=get&id=" + id);
		task.execute();

		return view;
	}
}
