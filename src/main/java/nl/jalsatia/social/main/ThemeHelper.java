/*
 * Applies stored theme preferences to views. The list item methods take a border style from
 * borderStyleOverride, falling back to borderStyle, and reshape a GradientDrawable background and
 * padding to match; styleActionBar swaps in a custom action bar layout showing a banner fetched by
 * id, a bundled image or a colored company title, tints the up indicator and paints a gradient
 * from headerColor. styleBackground fetches an image and sets it as a view background. Fetched
 * images go through RequestImageAsyncTask and are applied when its callback runs. The class holds
 * no state; preferences are reread on each call.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

public class ThemeHelper {
	// style listitem background
	public static void styleListItem(View convertView, int position, int itemCount)
	{
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(convertView.getContext());
		// The override wins when set; with neither key set the style stays null, which
		// styleListItemInsets treats as the rounded default.
		String style = settings.getString("borderStyleOverride", null);
		if (style == null)
			style = settings.getString("borderStyle", null);

		// style for rounded background
		LinearLayout back = (LinearLayout) convertView.findViewById(R.id.listitembackground);
		// The background shape is applied for every style, before any compact padding.
		styleListItemInsets(back, position, itemCount);

		// compact style
		if ("compact".equals(style)) {
			// style padding
			int offset = ViewHelper.scaleDPtoPixel(convertView.getContext(), 10);
			// Compact style uses 10dp side padding. Top padding is added only at position 0, and
			// bottom padding only at the last position, itemCount - 1.
			int left = offset;
			int top = 0;
			int right = offset;
			int bottom = 0;
			
			// With a single item, position 0 is also the last, so both top and bottom get the
			// offset.
			if (position == 0)
				top = offset;
			if (position == itemCount - 1)
				bottom = offset;

			// adjust parent padding
			convertView.setPadding(left, top, right, bottom);			
		}
	}
	
	// style listitem background
	public static void styleListItemInsets(View back, int position, int itemCount)
	{
		// style for rounded background
		if (back != null && back.getBackground() instanceof GradientDrawable) {
            // Only a GradientDrawable background is reshaped; a missing view or any other
            // background is left alone.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(back.getContext());
    		String style = settings.getString("borderStyleOverride", null);
    		if (style == null)
    			style = settings.getString("borderStyle", null);

            // Defaults to a gray border; an unparsable color string makes parseColor throw.
            int color = Color.parseColor(settings.getString("borderColor", "#606060"));

            // change the corner radius
			GradientDrawable drawable = (GradientDrawable) back.getBackground();
			// rightangled gives square corners with a 2dp stroke, compact and none square with
			// 1dp, and any other value, including null, 12dp rounded corners with 2dp.
			if ("rightangled".equals(style)) {
				// square corners, border
				drawable.setCornerRadius(0);
	        	drawable.setStroke(ViewHelper.scaleDPtoPixel(back.getContext(), 2), color);
			} else if ("compact".equals(style)) {
				// square corners, border
				drawable.setCornerRadius(0);
	        	drawable.setStroke(ViewHelper.scaleDPtoPixel(back.getContext(), 1), color);
			} else if ("none".equals(style)) {
				// square corners, border
				drawable.setCornerRadius(0);
	        	drawable.setStroke(ViewHelper.scaleDPtoPixel(back.getContext(), 1), color);
			} else {
				// rounded corners, thicker border
				drawable.setCornerRadius(ViewHelper.scaleDPtoPixel(back.getContext(), 12));

	        	drawable.setStroke(ViewHelper.scaleDPtoPixel(back.getContext(), 2), color);
			}
		}	
	}

	
	private static int getActionBarHeight(Activity activity) {
        ImageView image = (ImageView) activity.findViewById(R.id.actionBarImage);

	    // Height includes padding
	    return image.getHeight();
	}
	
	/**
	 * Locates the up indicator under the decor view: by the platform's up id when it exists,
	 * otherwise by library id or by fixed child positions per API level.
	 */
	public static ImageView getHomeAndUpIndicator(View v) {
		ImageView ret = null;
		
		// try to find the image!
		int id = Resources.getSystem().getIdentifier("up", "id", "android");
		// getIdentifier returns 0 when the system has no resource named up, which sends the search
		// to the fallbacks.
		if (id > 0) {
		    ret = ((ImageView) v.findViewById(id));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // oldapi
			ret = ((ImageView) v.findViewById(R.id.abs__up));
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // walk the action bar view hierarchy down to the up indicator
            ViewGroup root = (ViewGroup)v;
            // API levels 14 and 15 after Honeycomb MR2 and before Jelly Bean: the indicator is
            // reached by fixed child indices, and a different tree makes a cast fail.
            ViewGroup acbOverlay = (ViewGroup)root.getChildAt(0);
            ViewGroup abcFrame = (ViewGroup)acbOverlay.getChildAt(0);
            ViewGroup abLL = (ViewGroup)abcFrame.getChildAt(0);
            ViewGroup abF = (ViewGroup)abLL.getChildAt(1);
            ret = (ImageView)abF.getChildAt(0);
        } else {
            // newapi
            ViewGroup root = (ViewGroup)v;
            ViewGroup acbOverlay = (ViewGroup)root.getChildAt(0);
            // From Jelly Bean on, the frame sits at child 1 of the overlay and the path is one
            // level deeper.
            ViewGroup abcFrame = (ViewGroup)acbOverlay.getChildAt(1);
            ViewGroup actionBar = (ViewGroup)abcFrame.getChildAt(0);
            ViewGroup abLL = (ViewGroup)actionBar.getChildAt(0);
            ViewGroup abF = (ViewGroup)abLL.getChildAt(0);
            ret = (ImageView)abF.getChildAt(0);
		}
		
		return ret;
	}
	
	public static void styleActionBar(final Activity activity, ActionBar ab)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		
		// style title
		if (ab != null) {
			// The custom layout is set before the tinting and may be replaced below by the
			// title-only layout.
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			ab.setCustomView(R.layout.actionbar);
			
			// style back button - the home up indicator
			BitmapDrawable d = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_tab_back);
			// The back icon is tinted with headerTextColor, black when unset.
			d.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);

            ImageView homeImage = ThemeHelper.getHomeAndUpIndicator(activity.getWindow().getDecorView());
			homeImage.setImageDrawable(d);
		    
			// check for banner
			if (settings.getInt("bannerId", 0) > 0) {
				// Order of choice: a positive bannerId, then a positive resource id, then a stored
				// headerTextColor; with none, the plain actionbar layout set above remains.
				ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				ab.setCustomView(R.layout.actionbar);

				// The callback casts its data to Bitmap and looks up actionBarImage at that time;
				// any failure is caught and handed to L.e.
				RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
						@Override
						public void update(Object data) {
							try {
								Bitmap bitmap = (Bitmap) data;
								Drawable d = new BitmapDrawable(activity.getResources(), bitmap);
								ImageView imageView = (ImageView)activity.findViewById(R.id.actionBarImage);
								imageView.setImageDrawable(d);
							} catch (Exception e) {
								L.e("Update banner", e);
							}
						}}, activity);
				// The same bannerId is requested with 96 as the second argument.
				task.setRequest(settings.getInt("bannerId", 0), 96);
				task.execute();
			} else if (settings.getInt("actiobarBackgroundResourceId", -1) > 0) {
				ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				ab.setCustomView(R.layout.actionbar);

				// set background image
				int id = settings.getInt("actiobarBackgroundResourceId", -1);
				if (id > 0) {
					ImageView imageView = (ImageView)activity.findViewById(R.id.actionBarImage);
					imageView.setImageDrawable(activity.getResources().getDrawable(id));
				}
			} else if (settings.getString("headerTextColor", null) != null) {
				ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				ab.setCustomView(R.layout.actionbartitleonly);
				
				// show the company name as title
				String text = settings.getString("companyName", "");
				String textColor = settings.getString("headerTextColor", null);
				// actionBarText comes from the title-only layout set just above; an unset
				// companyName shows an empty title.
				TextView textView = ((TextView)activity.findViewById(R.id.actionBarText));
				textView.setTextColor(Color.parseColor(textColor));
				textView.setText(text);
			}

			// Show the home icon
			ab.setDisplayShowHomeEnabled(true);
			// Both home and up are enabled so the up indicator tinted above is shown.
			ab.setDisplayHomeAsUpEnabled(true);
			
			// gradient color?
			if (settings.getString("headerColor", null) != null) {
				// For headerColor #336699 the colors become #AA336699 and #FF336699, so the bar
				// runs from partly transparent at the bottom to opaque at the top.
				int startColor = Color.parseColor(settings.getString("headerColor", null).replace("#", "#AA")); // increase transparency
				int endColor = Color.parseColor(settings.getString("headerColor", null).replace("#", "#FF"));
				GradientDrawable gd = new GradientDrawable(
						GradientDrawable.Orientation.BOTTOM_TOP, // this is bottom to top gradient
						new int[] { startColor, endColor});
				ab.setBackgroundDrawable(gd);
			}
		}
	}
	
	public static void styleBackground(final Context context, final View v) {
		// An id of 0, the default, means no background image and leaves the view unchanged.
		int backgroundImageId = PreferenceManager.getDefaultSharedPreferences(context).getInt("backgroundImageId", 0);
		if (backgroundImageId != 0)
		{
			RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
					@Override
					public void update(Object data) {
						// The view is checked when the image arrives, and the fetched bitmap
						// replaces the current background.
						if (v != null) {
							Bitmap bitmap = (Bitmap) data;
							Drawable d = new BitmapDrawable(context.getResources(), bitmap);
							v.setBackgroundDrawable(d);
						}
					}}, context);
			// The image is requested with 600 as the second argument.
			task.setRequest(backgroundImageId, 600);
    		task.execute();
		}
	}
}
