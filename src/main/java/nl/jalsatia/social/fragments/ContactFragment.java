/*
 * Shows the contact details of the branch stored under the "branchId" preference, and loads an
 * optional background image behind them. onCreateView creates the JSONAdapter and inflates the
 * layout. onResume then either re-applies JSON handed in through setData or asks the server for
 * the branch info, with the adapter as the receiver of the result. JSONAdapter.update does not
 * fill list rows: it looks up views by id in the hosting activity and sets texts, visibility and
 * click intents for phone, mail, maps, opening times, social links and sharing. So it only has an
 * effect once the layout is attached.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact informatie
 *
 */
public class ContactFragment extends SherlockFragment {

	/**
	 * Display label for the maps intent. update resets it to the contactinfo string and then to
	 * the JSON "name" when present; the maps click listener reads it when tapped, so it uses the
	 * latest value.
	 */
	private String name = "Onbekend";
	/**
	 * Set only by setData; a fetched result is passed straight to the adapter and is not stored
	 * here, so a later resume without setData fetches again.
	 */
	private JSONObject json;
	/**
	 * Null until onCreateView runs, which is why setData checks it before use.
	 */
	private JSONAdapter jsonAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		jsonAdapter = new JSONAdapter(getActivity(), R.layout.listitem);
		return inflater.inflate(R.layout.contact_fragment_layout, null);
	}

	@Override
	public void onResume() {
		// Data already handed in through setData is re-applied instead of requesting it again.
		if (json != null) {
			jsonAdapter.update(json);
		} else {
			// check if the user has choose to a branch. If so, fetch data
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// 0 is the default when no branch was chosen; then no request is made and the views
			// keep their layout contents.
			int branchId = settings.getInt("branchId", 0);

			if (branchId > 0) {
				// The adapter is the task's handler, so the server result ends up in
				// JSONAdapter.update.
				RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
				task.setRequest("servlet/branchinfo?action=get&id=" + branchId);
				task.execute();
			}
		}

		// 0 means no background image is configured and the download is skipped.
		int imageId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("backgroundImageId", 0);
		if (imageId != 0) {

			// Passed together with the image id to setRequest.
			final int displaySize = 600;
			// Retrieve background image and set it for our layout
			RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {

				@Override
				public void update(Object data) {
					// The image can arrive after the fragment has left its activity or while the
					// layout is not attached; both cases drop the bitmap.
					if (getActivity() != null && getActivity().findViewById(R.id.contactLayout) != null) {
						LinearLayout contactLayout = (LinearLayout) getActivity().findViewById(R.id.contactLayout);

						if (contactLayout != null) {
							// The handler's data is cast to Bitmap and wrapped as a drawable for
							// the layout background.
							Drawable d = new BitmapDrawable(getResources(), (Bitmap) data);
							contactLayout.setBackgroundDrawable(d);
						}
					}
				}

			}, getActivity());
			task.setRequest(imageId, displaySize);
			task.execute();
		}

		super.onResume();
	}

	/**
	 * Stores the JSON for later resumes, and applies it right away only when the fragment's view
	 * exists, since update looks its views up in the activity; otherwise the next onResume applies
	 * it.
	 */
	public void setData(JSONObject json) {
		this.json = json;
		if ((jsonAdapter != null) && getView() != null) {
			jsonAdapter.update(json);
		}
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			// A null result, or one that arrives once the fragment has left its activity, skips
			// every field and only notifies the adapter.
			JSONObject json = (JSONObject) data;
			if (json != null && getActivity() != null) {
				try {
					// Get contact data
					name = getResources().getString(R.string.contactinfo);

					// Without a "name" key the label stays at the contactinfo string.
					if (json.has("name"))
						name = json.getString("name");

					// Telephone
					if (json.has("telephone")) {
						final String telephoneNumber = json.getString("telephone");
						TextView telephone = (TextView) getActivity().findViewById(R.id.textViewBranchTelephone);
						telephone.setText(Html.fromHtml(telephoneNumber));
						LinearLayout telephoneLayout = (LinearLayout) getActivity().findViewById(R.id.telephone);
						// An empty number hides the row with INVISIBLE, which keeps its space; the
						// click listener below is still attached.
						if ((telephoneNumber == null) || (telephoneNumber.length() == 0))
							telephoneLayout.setVisibility(View.INVISIBLE);

						telephoneLayout.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								// ACTION_DIAL opens the dialer with the number filled in and does
								// not place the call.
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephoneNumber));
								getActivity().startActivity(intent);
							}
						});
					}
					// eMail
					if (json.has("email")) {
						final String emailAddress = json.getString("email");

						TextView email = (TextView) getActivity().findViewById(R.id.textViewBranchEmail);
						// Html.fromHtml renders any markup in the value rather than showing it
						// literally.
						email.setText(Html.fromHtml(emailAddress));

						LinearLayout emailLayout = (LinearLayout) getActivity().findViewById(R.id.email);

						emailLayout.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
								getActivity().startActivity(intent);
							}
						});
					}
					// Get address data
					TextView address = (TextView) getActivity().findViewById(R.id.textViewBranchAddress);
					// Two strings are built from the same keys: HTML text for display and a query
					// for maps. Example: address "Main Street 1", zipcode "1234 AB", city "Town"
					// gives the display "Main Street 1<br/>1234 AB Town" and the query
					// "Main+Street+1,Town,nl+". The zipcode never enters the query.
					String addressString = "";
					String mapsAddress = "";
					if (json.has("address")) {
						addressString += json.getString("address") + "<br/>";
						mapsAddress += json.getString("address").replace(' ', '+') + ",";

					}
					if (json.has("zipcode")) {
						addressString += json.getString("zipcode") + " ";
					}
					if (json.has("city")) {
						addressString += json.getString("city");
						mapsAddress += json.getString("city").replace(' ', '+');
					}

					// The suffix is appended even when no address key exists, leaving just ",nl+"
					// as the query.
					mapsAddress += ",nl+";
					address.setText(Html.fromHtml(addressString));

					final String mapsAddressFinal = mapsAddress;

					// add click listener to button
					LinearLayout addressToMaps = (LinearLayout) getActivity().findViewById(R.id.addressToMaps);

					addressToMaps.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// geo:0,0 with a q parameter asks a maps app to search for the query;
							// the text in parentheses is the label.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + mapsAddressFinal + "(" + name + ")"));
							getActivity().startActivity(intent);
						}
					});

					// check if opening times are visible
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// The whole opening-times block is hidden unless the preference is true
					// (default false). When it is shown, a day without a key keeps whatever text
					// the view already has.
					if (!settings.getBoolean("openingVisible", false))
						getActivity().findViewById(R.id.openingTimes).setVisibility(View.GONE);
					else {
						if (json.has("monday")) {
							((TextView) getActivity().findViewById(R.id.textViewMonday)).setText(json.getString("monday"));
						}
						if (json.has("tuesday")) {
							((TextView) getActivity().findViewById(R.id.textViewTuesday)).setText(json.getString("tuesday"));
						}
						if (json.has("wednesday")) {
							((TextView) getActivity().findViewById(R.id.textViewWednesday)).setText(json.getString("wednesday"));
						}
						if (json.has("thursday")) {
							((TextView) getActivity().findViewById(R.id.textViewThursday)).setText(json.getString("thursday"));
						}
						if (json.has("friday")) {
							((TextView) getActivity().findViewById(R.id.textViewFriday)).setText(json.getString("friday"));
						}
						if (json.has("saturday")) {
							((TextView) getActivity().findViewById(R.id.textViewSaturday)).setText(json.getString("saturday"));
						}
						if (json.has("sunday")) {
							((TextView) getActivity().findViewById(R.id.textViewSunday)).setText(json.getString("sunday"));
						}
						if (json.has("otherday")) {
							((TextView) getActivity().findViewById(R.id.textViewOtherday)).setText(json.getString("otherday"));
						}
					}

					// Each of the four link blocks (twitter, facebook, googleplus, website)
					// follows this pattern: its icon is shown only for a present, non-empty key
					// and is otherwise set to GONE, so stale links from an earlier update
					// disappear.
					if (json.has("twitter") && json.getString("twitter").length() > 0) {
						ImageView twitterImageView = (ImageView) getActivity().findViewById(R.id.imageTwitter);
						twitterImageView.setVisibility(View.VISIBLE);
						String url = json.getString("twitter");
						if (!url.startsWith("http://") && !url.startsWith("https://"))
							url = "http://" + url;
						final String twitterUrl = url;
						twitterImageView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
								getActivity().startActivity(intent);
							}
						});

					}

					else {
						ImageView twitterImageView = (ImageView) getActivity().findViewById(R.id.imageTwitter);
						twitterImageView.setVisibility(View.GONE);

					}

					if (json.has("facebook") && json.getString("facebook").length() > 0) {
						ImageView facebookImageView = (ImageView) getActivity().findViewById(R.id.imageFacebook);
						facebookImageView.setVisibility(View.VISIBLE);
						String url = json.getString("facebook");
						if (!url.startsWith("http://") && !url.startsWith("https://"))
							url = "http://" + url;
						final String facebookUrl = url;
						facebookImageView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
								getActivity().startActivity(intent);
							}
						});

					}

					else {
						ImageView facebookImageView = (ImageView) getActivity().findViewById(R.id.imageFacebook);
						facebookImageView.setVisibility(View.GONE);

					}

					if (json.has("googleplus") && json.getString("googleplus").length() > 0) {
						ImageView googleplusImageView = (ImageView) getActivity().findViewById(R.id.imageGooglePlus);
						googleplusImageView.setVisibility(View.VISIBLE);
						String url = json.getString("googleplus");
						if (!url.startsWith("http://") && !url.startsWith("https://"))
							url = "http://" + url;
						final String googlePlusUrl = url;
						googleplusImageView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlusUrl));
								getActivity().startActivity(intent);
							}
						});

					}

					else {
						ImageView googleplusImageView = (ImageView) getActivity().findViewById(R.id.imageGooglePlus);
						googleplusImageView.setVisibility(View.GONE);

					}

					if (json.has("website") && json.getString("website").length() > 0) {
						ImageView webImageView = (ImageView) getActivity().findViewById(R.id.imageWeb);
						webImageView.setVisibility(View.VISIBLE);
						String url = json.getString("website");
						if (!url.startsWith("http://") && !url.startsWith("https://"))
							url = "http://" + url;
						final String webUrl = url;
						webImageView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
								getActivity().startActivity(intent);
							}
						});

					}

					else {
						ImageView webImageView = (ImageView) getActivity().findViewById(R.id.imageWeb);
						webImageView.setVisibility(View.GONE);

					}

					LinearLayout shareLayout = (LinearLayout) getActivity().findViewById(R.id.shareLink);
					shareLayout.setVisibility(View.VISIBLE);
					String servername = settings.getString("serverNameForSharing", "sharing.example");
					int companyId = settings.getInt("companyId", 0);
					final String webUrl = "http://" + servername + "/web/gotostore/" + companyId;
					shareLayout.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// The app label is loaded when tapped, from the activity's application
							// info.
							String appName = (String) getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager());
							Intent sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
							String preText = getResources().getString(R.string.sharepretext);
							String postText = getResources().getString(R.string.shareposttext);

							// The message reads preText, a space, the app name, ". ", postText, a
							// space, then the URL.
							sharingIntent.putExtra(Intent.EXTRA_TEXT, preText + " " + appName + ". " + postText + " " + webUrl);
							sharingIntent.setType("text/plain");
							startActivity(Intent.createChooser(sharingIntent, "Delen naar"));
						}
					});

				} catch (JSONException e) {
					// Views set before the failing key keep their new values, and
					// notifyDataSetChanged below still runs.
					L.e("JSONAdapter.update", e);
				}

			}

			// Runs for null and failed results too.
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Adds nothing to the base row view.
			View v = super.getView(position, convertView, parent);

			return v;
		}

	}
}
