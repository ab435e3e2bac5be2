/*
 * Shows one list built from items reported by beacon scanning and, when the "catalogGps"
 * preference is on, by location tracking; it fetches nothing from the server. The listeners and
 * the beacon service start in onResume, and the listeners are removed in onPause. Each callback
 * replaces its own stored list, then the adapter is rebuilt from both lists, beacon entries first.
 * The inner adapter turns objects with "name" into catalog rows and those with "description" into
 * news rows, and tags each with list_item_type, which onItemClick uses to pick the screen to open.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.bluetooth.BeaconManager;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.LocationManager;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONObject;

public class LocalInfoListFragment extends ListFragmentBase
        implements BranchManager.BranchListener, BeaconManager.BeaconInfoListener, LocationManager.LocationItemListener {
    /**
     * Latest list from each source; null until that source reports, and reset to null in onCreate.
     */
    private List<JSONObject> infoForBeacon;
    private List<JSONObject> itemsForGps;

    private LocationManager locationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so the base class attaches this adapter to the list it
        // creates.
        setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        infoForBeacon = null;
        itemsForGps = null;

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Registered before the base onResume, which may run an update that was put off.
        BeaconManager.getInstance().addInfoListener(this);
        Intent beaconService = new Intent(getActivity(), BeaconService.class);
        getActivity().startService(beaconService);

        boolean catalogGps = settings.getBoolean("catalogGps", false);
        if (catalogGps) {
            // Kept only while tracking runs; a non-null value tells onPause to remove the listener
            // and stop tracking.
            locationManager = LocationManager.getInstance();
            locationManager.start(getActivity());
            locationManager.addItemListener(this);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (locationManager != null) {
            locationManager.removeItemListener(this);
            locationManager.stop();
            locationManager = null;
        }
        BeaconManager.getInstance().removeInfoListener(this);

        super.onPause();
    }

    @Override
    public void fetchData() {
        // Don't fetch
    }

    @Override
    public void onBeaconInfo(List<JSONObject> jsonObjects) {
        infoForBeacon = jsonObjects;
        combineAndUpdateJson();
    }

    @Override
    public void onLocationItems(List<JSONObject> jsonObjects) {
        itemsForGps = jsonObjects;
        combineAndUpdateJson();
    }

    protected void combineAndUpdateJson() {
        if (jsonAdapter != null) {
            // Example: 2 beacon items and 3 location items give a 5-item list with the beacon
            // items first; if neither source has reported, the empty list clears the adapter.
            List<JSONObject> totalList = new ArrayList<>();
            if (infoForBeacon != null) {
                totalList.addAll(infoForBeacon);
            }
            if (itemsForGps != null) {
                totalList.addAll(itemsForGps);
            }
            jsonAdapter.update(totalList);
        }
    }

    @Override
    public void onItemClick(int id, ViewData item) {
        String listItemType = item.getMetaDataString("list_item_type");
        // Info rows pass the adapter row id, while catalog rows pass item.getId().
        if (listItemType.equals("info")) {
            // Goto activity information
            Intent actIntent = new Intent(getActivity(), BasePortraitActivity.class);
            actIntent.putExtra("activity", "information");
            actIntent.putExtra("id", id);
            startActivity(actIntent);
        } else if (listItemType.equals("catalog_item")) {
            // Goto activity catalogitem
            Intent actIntent = new Intent(getActivity(), BasePortraitActivity.class);
            actIntent.putExtra("activity", "catalogitem");
            actIntent.putExtra("id", item.getId());
            startActivity(actIntent);
        }
    }

    public class JSONAdapter extends DataViewAdapter {

        public JSONAdapter(Activity activity, int listViewItemId) {
            super(activity, listViewItemId);
        }

        @Override
        public void update(Object list) {
            @SuppressWarnings("unchecked")
            List<JSONObject> json = (List<JSONObject>) list;

            // Cleared even when the input is null or the fragment is detached, which leaves the
            // list empty.
            items.clear();
            if (json != null && LocalInfoListFragment.this.getActivity() != null) {
                for (int i = 0; i < json.size(); ++i) {
                    JSONObject obj = json.get(i);
                    ViewData item = null;

                    // "name" is checked first, so an object with both keys becomes a catalog row;
                    // objects with neither key are skipped.
                    if (obj.has("name")) {
                        item = ViewDataHelper.createForCatalogItem(obj);
                        item.setMetaData("list_item_type", "catalog_item");
                    } else if (obj.has("description")) {
                        item = ViewDataHelper.createForNews(obj);
                        item.setMetaData("list_item_type", "info");
                    }

                    if (item != null) {
                        items.add(item);
                    }
                }
            }

            // Stops the outer list's refresh indicator whether or not any rows were built.
            listView.onRefreshComplete();
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v != null) {
                // The position and the total count let the theme style each row by its place in
                // the list.
                ThemeHelper.styleListItem(v, position, items.size());
            }
            return v;
        }
    }

}
