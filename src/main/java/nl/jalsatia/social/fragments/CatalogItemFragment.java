/*
 * Shows one catalog item as a list. fetchData requests the item by the "id" intent extra, and the
 * inner adapter's update turns the JSON reply into a header row, one row per chapter and an
 * optional price footer. getView lays out media thumbnails in rows of five, downloads each bitmap
 * once into a cache shared by the fragment, and opens the image screen when a thumbnail is
 * clicked. The share menu action reads the title and description back from the header row, so it
 * does nothing until a reply has filled the list.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BaseActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogItemFragment extends ListFragmentBase {

	/**
	 * Thumbnail cache keyed by media id, shared by every row. A key mapped to null means a
	 * download has started but its bitmap has not yet arrived.
	 */
	private HashMap<Integer, Bitmap> previewImages = new HashMap<Integer, Bitmap>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setListAdapter(new JSONAdapter(getActivity(),
				R.layout.listitem_article));
		setHasOptionsMenu(true);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void fetchData() {
		// A missing extra gives 0, and a request for item 0 is still sent.
		final int id = getActivity().getIntent().getIntExtra("id", 0);
		// The parsed reply is handed to jsonAdapter's update method.
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		task.setRequest("servlet/catalog/item?action=get&id=" + id);
		task.execute();
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			try {
				JSONObject json = (JSONObject) data;
				if ( json != null ) {
					// Rows are rebuilt from scratch, so a refresh replaces the list instead of
					// appending to it. The header is always row 0, and onOptionsItemSelected
					// relies on that.
					items.clear();
					items.add( ViewDataHelper.createForCatalogItemDetailHeader(json) );
					
					if ( json.has("chapters") ) {
						// Gegevens goed opbouwen
						JSONArray jsonChapterArray = json.getJSONArray("chapters");
						// Chapter rows follow the header in the order of the array.
						for(int i=0; i < jsonChapterArray.length(); i++) {
							JSONObject jsonChapter = jsonChapterArray.getJSONObject(i);
							items.add( ViewDataHelper.createForCatalogItemDetailChapter(jsonChapter) );
						}
					}					

					// A price that is absent, zero or negative adds no footer.
					if ( json.has("price") && json.getDouble("price")>0 ) {
						ViewData viewData = new ViewData();
						viewData.setLayoutId(R.layout.listitem_catalog_item_detail_footer);
						// Formats to two decimals in the default locale. For example, 12.5 becomes
						// "12.50", or "12,50" under a locale that uses a decimal comma.
						viewData.getViewData().put(R.id.textViewPrice, "Prijs: € "+String.format("%.2f", json.getDouble("price") ));
						items.add(viewData);
					}
				}
			} catch (Exception e) {
				// Any failure, including a reply that is not a JSONObject, is only logged. Rows
				// added before the failure stay in the list.
				L.e("", e);
			}
			// These calls run even after a failure, so the refresh still ends and the list shows
			// whatever rows were built.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		/**
		 * Builds a list of ids for each row that renders media, so a click sends the ids of its
		 * own row.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View itemView = super.getView(position, view, parent);
			ViewData viewData = (ViewData) getItem(position);
			ThemeHelper.styleListItem(itemView, position, items.size() );
			
			try {
				// Only rows whose ViewData carries "media" metadata get thumbnails. Other rows are
				// returned as the superclass built them.
				if ( viewData.getMetaData("media") != null ) {
					LinearLayout previewLayout = (LinearLayout) itemView.findViewById(R.id.imagePreviewLayout);
					JSONArray jsonMediaArray = ((JSONArray) viewData.getMetaData("media"));
					LinearLayout mediaLayout = null;
					int numberOfImagesPerRow = 5;
					final List<Integer> imageIdList = new ArrayList<Integer>();
					
					// Eerste media id apart opzoeken voor Intent
					if ( jsonMediaArray.length() > 0 ) {
						// The first media entry gets no thumbnail. Its id only goes to the head of
						// the id list.
						JSONObject jsonMedia = jsonMediaArray.getJSONObject(0);
						imageIdList.add( jsonMedia.getInt("id") );
					}
					
					// Thumbnails start at index 1, so new rows begin at i = 1, 6, 11 and so on.
					// For example, 8 entries give 7 thumbnails: 5 in the first row and 2 in the
					// second.
					for(int i=1; i < jsonMediaArray.length(); i++) {
						
						if ( mediaLayout == null || (i-1) % numberOfImagesPerRow == 0 ) {
							// Before a new row starts, the previous row is closed with a trailing
							// filler.
							if ( mediaLayout != null ) {
								View filler = new View(getActivity());
								filler.setLayoutParams( new LinearLayout.LayoutParams(0, 1, 1f) );
								mediaLayout.addView(filler);
							}
							mediaLayout = new LinearLayout(getActivity());
							mediaLayout.setOrientation(LinearLayout.HORIZONTAL);
							
							previewLayout.addView(mediaLayout);
						
							// Vul aan met een filler view zodat sommige items niet van rand naar rand lopen
							View filler = new View(getActivity());
							filler.setLayoutParams( new LinearLayout.LayoutParams(0, 1, 1f) );
							// Each row has a weight-1 filler at both ends, so the spare width is
							// split between them and the thumbnails sit centred.
							mediaLayout.addView(filler);
						}
						
						// Maak een lijstje met alle id's zodat hij door kan bladeren naar volgende
						final JSONObject jsonMedia = jsonMediaArray.getJSONObject(i);
						LinearLayout layout = new LinearLayout(getActivity());
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.setMargins(5, 5, 5, 5);
						
						layout.setLayoutParams(params);
						layout.setPadding(5, 5, 5, 5);
						layout.setBackgroundResource(R.drawable.listitemtextarticle);
						
						ThemeHelper.styleListItemInsets(layout, i, jsonMediaArray.length() );
						mediaLayout.addView(layout);
						
						final ImageView imageView = new ImageView(getActivity());
						imageView.setClickable(true);
						imageView.setScaleType(ImageView.ScaleType.CENTER);
						imageView.setAdjustViewBounds(true);
						
						final int imageId = jsonMedia.getInt("id");
						// One list is shared by every listener in this row and is read at click
						// time, after the loop has finished. So any click sends all the row's ids,
						// not only those up to the clicked thumbnail.
						imageIdList.add( imageId );
						
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onImageClick(imageId, imageIdList);
							}
						});
						
						// The view is 56dp while the bitmap is requested at 50dp. ScaleType CENTER
						// shows the bitmap unscaled in the middle of the view.
						layout.addView(imageView, 
							ViewHelper.scaleDPtoPixel(getActivity(), 56),
							ViewHelper.scaleDPtoPixel(getActivity(), 56) );
							
						if ( previewImages.containsKey(imageId) ) {
							imageView.setImageBitmap(previewImages.get(imageId) );
						} else {
							// The null placeholder marks the download as started, so later getView
							// calls for the same id skip a second request. Until the callback
							// runs, those calls set a null bitmap.
							previewImages.put(imageId, null);			
						
							RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
								@Override
								public void update(Object data) {
									if ( imageView != null ) {
										imageView.setImageBitmap((Bitmap)data);
										// After caching the bitmap, notifyDataSetChanged rebuilds
										// the rows, and later getView calls take the image from
										// the cache.
										previewImages.put(imageId, (Bitmap)data );
										jsonAdapter.notifyDataSetChanged();
									}
								}
							},activity);
							task.setRequest(imageId, ViewHelper.scaleDPtoPixel(getActivity(),50) );
							task.execute();
						}
					}
					
					// Closes the last row. mediaLayout stays null when there are fewer than two
					// media entries, so no row is made.
					if ( mediaLayout != null ) {
						View filler = new View(getActivity());
						filler.setLayoutParams( new LinearLayout.LayoutParams(0, 1, 1f) );
						mediaLayout.addView(filler);
					}
				}
			} catch (JSONException e) {
				// The row is still returned, with whatever thumbnails were added before the JSON
				// error.
				e.printStackTrace();
			}
			
			return itemView;
		}	
		
		/**
		 * Passes the clicked id plus all ids of its row in order, first media id first, so the
		 * image screen can page through them.
		 */
		protected void onImageClick(int imageId, List<Integer> imageIdList) {

			Intent activityIntent = new Intent(getActivity(),BaseActivity.class);
			activityIntent.putExtra("activity", "image");
			activityIntent.putExtra("id", imageId);
			L.d("Image length: "+imageIdList.size() );
			// Unboxes the list into an int[] for the "allids" extra, keeping its order.
			int[] imageIds = new int[imageIdList.size()];
			for( int i = 0; i < imageIds.length; i++ ) {
				imageIds[i] = imageIdList.get(i);
			}
			activityIntent.putExtra("allids", imageIds );
			startActivity(activityIntent);
		}
	
		
	}

	public void onItemClick(int position, ViewData viewData) {
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(getActivity());
		
        BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.social_share);
        // SRC_ATOP keeps the icon's shape and alpha but replaces its colour with the
        // headerTextColor preference, black by default. Color.parseColor throws
        // IllegalArgumentException if the stored string cannot be parsed.
        d.setColorFilter(Color.parseColor( settings.getString("headerTextColor", "#000000") ),android.graphics.PorterDuff.Mode.SRC_ATOP);
  		// Item id 2 is the id that onOptionsItemSelected checks.
  		menu.add(Menu.NONE, 2, Menu.NONE, "Delen")
  			.setIcon(d)
  			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;

		// A count above 0 means row 0 exists, and row 0 is the header that update built.
		if (item.getItemId() == 2 && jsonAdapter.getCount()>0) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			
			int id = getActivity().getIntent().getIntExtra("id", 0);
			
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			ViewData headerViewData = (ViewData)jsonAdapter.getItem(0);
		    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, headerViewData.getViewData().get(R.id.textViewTitle).toString() );			    
		    // The text is the description, a blank line, then the link. For example, id 42 gives
		    // "<server>/web/p.jsp?id=42", where the server comes from the serverNameForSharing
		    // preference.
		    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, headerViewData.getViewData().get(R.id.textViewDescription).toString() + "\n\n" + settings.getString("serverNameForSharing", "sharing.example")+"/web/p.jsp?id=" + id);
			sharingIntent.setType("text/plain");
			
			startActivity(Intent.createChooser(sharingIntent, "Delen naar"));
		}
		return handled;
	}
	
}
