package nl.jalsatia.social.bluetooth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the information items of a found beacon and gives them to its listeners. A listener
 * added later gets the last items at once.
 */
public class BeaconManager implements RequestDataHandler {
	private static BeaconManager instance;

	private List<JSONObject> lastItems;
	private ArrayList<BeaconInfoListener> infoListeners = new ArrayList<BeaconInfoListener>();

	private BeaconManager() {
	}

	public static BeaconManager getInstance() {
		if (instance == null) {
			instance = new BeaconManager();
		}
		return instance;
	}

	public void addInfoListener(BeaconInfoListener listener) {
		infoListeners.add(listener);
		if (lastItems != null) {
			listener.onBeaconInfo(lastItems);
		}
	}

	public void removeInfoListener(BeaconInfoListener listener) {
		infoListeners.remove(listener);
	}

	/** called by BeaconService (on the main thread) for a listed beacon in range */
	public void onBeaconFound(Context context, int beaconId) {
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, context);
		task.setRequest("servlet/beacon?action=info&id=" + beaconId);
		task.execute();
	}

	@Override
	public void update(Object data) {
		try {
			JSONArray array = ((JSONObject) data).getJSONArray("items");
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++) {
				items.add(array.getJSONObject(i));
			}
			lastItems = items;
			for (BeaconInfoListener listener : new ArrayList<BeaconInfoListener>(infoListeners)) {
				listener.onBeaconInfo(items);
			}
		} catch (JSONException e) {
			L.e("Beacon info items", e, "Beacon");
		}
	}

	public interface BeaconInfoListener {
		void onBeaconInfo(List<JSONObject> items);
	}
}
