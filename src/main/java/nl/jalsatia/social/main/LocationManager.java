/*
 * Keeps one shared instance that, after start registers it for GPS and network fixes, asks the
 * server for the located catalog items of the company or branch on each fix. The JSON reply comes
 * back through update. It measures each item against the last stored location, keeps those within
 * MAX_DISTANCE, sorts them nearest first and hands the list to every listener. start must run
 * before any fix arrives, because it sets the context that onLocationChanged reads preferences
 * from.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the device's location and gives its listeners the catalog items with a location within
 * 1 km, nearest first. The items are those of the company or the branch, as on the catalog map.
 */
public class LocationManager implements LocationListener, RequestDataHandler {
	private static final float MAX_DISTANCE = 1000;		// metres
	/**
	 * Passed to both providers: a new fix comes at most once a minute, and only after the device
	 * has moved at least 100 metres.
	 */
	private static final long MIN_TIME = 60000;			// ms between updates
	private static final float MIN_DISTANCE = 100;		// metres between updates

	private static LocationManager instance;

	/**
	 * The application context, so the long-lived singleton keeps no activity alive.
	 */
	private Context context;
	private android.location.LocationManager androidLocationManager;
	/**
	 * The newest fix. update reads it when a reply arrives, which may be later than the fix the
	 * request was made for.
	 */
	private Location location;
	private ArrayList<LocationItemListener> itemListeners = new ArrayList<LocationItemListener>();

	private LocationManager() {
	}

	public static LocationManager getInstance() {
		if (instance == null) {
			instance = new LocationManager();
		}
		return instance;
	}

	/** asks for updates from the gps and network providers that are enabled */
	public void start(Activity activity) {
		context = activity.getApplicationContext();
		androidLocationManager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Without location permission, requestLocationUpdates throws SecurityException. It is
		// logged and no updates start.
		try {
			if (androidLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
				androidLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
			if (androidLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER))
				androidLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		} catch (SecurityException e) {
			L.e("Location updates", e, "Gps");
		}
	}

	public void stop() {
		if (androidLocationManager != null) {
			// One call removes this listener from both providers. Setting the field to null makes
			// a second stop do nothing.
			androidLocationManager.removeUpdates(this);
			androidLocationManager = null;
		}
	}

	public void addItemListener(LocationItemListener listener) {
		itemListeners.add(listener);
	}

	public void removeItemListener(LocationItemListener listener) {
		itemListeners.remove(listener);
	}

	/** fetches the catalog items with a location for the new position */
	@Override
	public void onLocationChanged(Location location) {
		this.location = location;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean fetchPerCompany = settings.getBoolean("catalogFromCompany", false);
		// Example: catalogFromCompany true picks companyId; false or unset picks branchId.
		int catalogOwnerId = fetchPerCompany ? settings.getInt("companyId", 0) : settings.getInt("branchId", 0);

		// RequestJsonAsyncTask may deliver a cached reply and then a changed fresh one, so update
		// can run twice for one fix.
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, context);
		task.setRequest("servlet/catalog/item?action=list-with-location&id=" + catalogOwnerId);
		task.execute();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/** keeps the items within MAX_DISTANCE of the last location, nearest first */
	@Override
	public void update(Object data) {
		try {
			JSONArray array = ((JSONObject) data).getJSONArray("items");
			List<JSONObject> items = new ArrayList<JSONObject>();
			final Map<JSONObject, Float> distances = new HashMap<JSONObject, Float>();
			float[] result = new float[1];
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// distanceBetween writes the distance in metres into result[0]; the array is
				// reused for every item.
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						item.getDouble("lat"), item.getDouble("lon"), result);
				// Inclusive bound: an item at 1000 m is kept, one at 1000.1 m is dropped.
				if (result[0] <= MAX_DISTANCE) {
					items.add(item);
					distances.put(item, result[0]);
				}
			}
			// Ascending by distance: 800, 120 and 450 become 120, 450, 800. Collections.sort is
			// stable, so equal distances keep the server's order.
			Collections.sort(items, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Float.compare(distances.get(a), distances.get(b));
				}
			});

			// Iterates a copy so a listener may remove itself while it is being called.
			for (LocationItemListener listener : new ArrayList<LocationItemListener>(itemListeners)) {
				listener.onLocationItems(items);
			}
		} catch (JSONException e) {
			L.e("Gps JSON items", e, "Gps");
		}
	}

	public interface LocationItemListener {
		void onLocationItems(List<JSONObject> items);
	}
}
