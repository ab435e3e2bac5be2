/*
 * Shows catalog items that have a location as markers on a map. When the map is ready, it picks
 * the catalog owner from preferences and requests the item list. On the main thread it then adds
 * one marker per item, storing the item id in the marker's snippet, and fits the camera around
 * them. The list is kept in itemsJson so that the info window adapter and the click listener can
 * find the item behind a marker through getItem. Clicking an info window opens that item's detail
 * screen.
 */
package nl.jalsatia.social.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogMapFragment extends SupportMapFragment implements BranchManager.BranchListener, OnMapReadyCallback {
	
	private JSONArray itemsJson;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {		
		// Starts empty, so getItem finds nothing until a reply arrives.
		itemsJson = null;
		// onMapReady is called back later, once the map is available.
		getMapAsync(this);
		super.onCreate(savedInstanceState);
    }
	
	public void onResume() {
	    super.onResume();
	}
	
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBranchSelected(JSONObject branch) {
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		// The location layer needs a granted location permission; without it this call throws a
		// SecurityException.
		map.setMyLocationEnabled(true);
		
	    SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());	

	    boolean fetchPerCompany = settings.getBoolean("catalogFromCompany",false); 
	    // When catalogFromCompany is true, the companyId preference is the owner; otherwise
	    // branchId is. A missing key gives 0.
	    final int catalogOwnerId = fetchPerCompany ? settings.getInt("companyId", 0) : settings.getInt("branchId", 0);
	    
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				JSONObject json = (JSONObject) data;
				// Work is posted to the main looper because GoogleMap objects must be changed on
				// the main thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try 
						{
							// Posities van alle articles overlopen en ze op de kaart presenteren
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							itemsJson = json.getJSONArray("items");
															
							for(int i=0; i < itemsJson.length(); i++) {
								JSONObject jsonItem = itemsJson.getJSONObject(i);
							    LatLng location = new LatLng(jsonItem.getDouble("lat"), jsonItem.getDouble("lon"));
							    builder.include(location);
							    
								// The adapter and listener are set again on each pass, and each
								// call replaces the previous one. With an empty list, neither is
								// set.
								map.setInfoWindowAdapter(new InfoWindow());

								map.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {
									@Override
									public void onInfoWindowClick(Marker marker) {
										try {
											JSONObject jsonItem = getItem(marker);
											if ( jsonItem != null ) {
												Intent intent = new Intent(getActivity(), BasePortraitActivity.class); 
												intent.putExtra("activity", "catalogitem"); 
												intent.putExtra("id", jsonItem.getInt("id") ); 
												startActivity(intent); 
											}
										} catch (Exception e) {
											L.e("Maps info click",e);
										}
									}
								});
								
								// The id is stored as text in the snippet. getItem matches a
								// marker by building the same string from each item.
								String id = ""+jsonItem.getInt("id");
							    map.addMarker(new MarkerOptions().title(jsonItem.getString("name"))
							    	.snippet(id).position(location));							    
							}						    
							
							// Fit the camera to all markers; bounds cannot be built without any point
							if ( itemsJson.length() > 0 ) {
								LatLngBounds boundaries = builder.build();
								// Keeps 50dp of padding between the outermost markers and the edge
								// of the map.
								int border = ViewHelper.scaleDPtoPixel(getActivity(),50); 
								CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundaries,border);
								map.moveCamera(cu);
							}
						} catch (JSONException e) { 
							L.e("Gps JSON items",e, "Gps");
							e.printStackTrace(); 
						} 
					}
				});
				
			}
		},getActivity());
		task.setRequest("servlet/catalog/item?action=list-with-location&id="+catalogOwnerId);
		task.execute();
	}
	
	
	/**
	 * Finds the item by a linear search. It returns null when no item matches, or when itemsJson
	 * is still null, in which case the NullPointerException is caught and logged.
	 */
	protected JSONObject getItem(Marker marker) {
		try {
			// Info view bekijken
			for(int i=0; i < itemsJson.length(); i++) {
				JSONObject jsonItem = itemsJson.getJSONObject(i);
				String id = ""+jsonItem.getInt("id");
				if ( id.equals( marker.getSnippet() ) ) {
					return jsonItem;
				}
			}
		}
		catch(Exception e)
		{				
			L.e("Maps info click",e);
		}
		return null;		
	}

	public class InfoWindow implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null makes the map use its default window frame, filled by
			// getInfoContents.
			return null;
		}
		
		@Override
		public View getInfoContents(Marker marker) {
			View v = null;
			try {
				// Getting view from the layout file maps_info_window
				v = getActivity().getLayoutInflater().inflate(R.layout.maps_info_window, null);
				TextView titleTextView = (TextView)v.findViewById(R.id.title);
				TextView descriptionTextView = (TextView)v.findViewById(R.id.description);
				JSONObject jsonItem = getItem(marker);
				// The title is set only for a marker that matches a loaded item. A null or absent
				// description leaves the layout's own text.
				if (jsonItem != null) {
					titleTextView.setText(marker.getTitle());
					if ( ! jsonItem.isNull("description") ) {
						descriptionTextView.setText(jsonItem.getString("description"));
					}
				}
			} catch (Exception e) {
				L.e("Maps getInfoContents",e);
			}
			// v is null if inflating failed, and the map then falls back to its default contents.
			return v;
		}
	}
}
