/*
 * Builds a vertical layout with a pull-to-refresh list and, when a banner ad unit id is stored in
 * the default shared preferences, a banner that sits over the list's bottom margin. Subclasses
 * give their adapter to setListAdapter, load content in fetchData and handle taps in onItemClick.
 * Pulling the list asks the BranchManager singleton to refresh, and a branch selection calls
 * update. If there is no activity or adapter yet, update sets a flag instead, and the next
 * onResume runs it again. The fragment registers as a branch listener when its view is created and
 * unregisters in onDestroyView.
 */
package nl.jalsatia.social.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

import nl.jalsatia.social.PullToRefreshListView;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONObject;

abstract public class ListFragmentBase extends SherlockFragment implements BranchManager.BranchListener {
    protected LinearLayout masterView;

    protected PullToRefreshListView listView;
    protected DataViewAdapter jsonAdapter;
    /**
     * Set when update runs before an activity or adapter exists; onResume clears it and calls
     * update again.
     */
    private boolean updateOnShow = false;
    private AdView adView;
    /**
     * Only read in onCreateView, so a subclass must call setAllowAdFullscreen before that for an
     * interstitial to be considered.
     */
    private boolean allowAdFullscreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        masterView = new LinearLayout(getActivity());
        masterView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        masterView.setOrientation(LinearLayout.VERTICAL);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String adUnitId = settings.getString("AdUnitId", null);
        String adUnitIdFullscreen = settings.getString("AdUnitIdFullscreen", null);

        // Stays 0 without a banner unit id, so the list gets no bottom margin; otherwise it is 50
        // dp in pixels, the height kept free for the banner.
        int adSize = 0;
        if (adUnitId != null) {
            adSize = ViewHelper.scaleDPtoPixel(getActivity(), 50);
        }

        listView = new PullToRefreshListView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                         LinearLayout.LayoutParams.MATCH_PARENT);
        params.bottomMargin = adSize;
        listView.setLayoutParams(params);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);

        // Subclasses call setListAdapter before super.onCreateView, while listView is still null,
        // so the stored adapter is attached here.
        if (jsonAdapter != null) {
            listView.setAdapter(jsonAdapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ViewData item = (ViewData) parent.getItemAtPosition(position);
                // Rows with "header" metadata are ignored; the adapter's long row id is narrowed
                // to int before it is passed on.
                if (item != null && !item.getMetaDataBoolean("header", false)) {
                    ListFragmentBase.this.onItemClick((int) id, item);
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BranchManager.getInstance().setContext(getActivity().getApplicationContext());
                BranchManager.getInstance().refresh();
            }
        });

        masterView.addView(listView);

        if (adUnitId != null) {
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                   LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative top margin lifts the banner by adSize into the gap left under the list,
            // so list and banner share the parent's height without the list losing rows behind the
            // ad.
            adViewParams.topMargin = -adSize;
            adViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            adView.setLayoutParams(adViewParams);

            // Fullscreen ad at most once per 24 hours
            if (adUnitIdFullscreen != null && allowAdFullscreen) {
                // Cutoff is now minus 24 hours: if it is 14:00 now, a timestamp from 13:00 the
                // previous day is before the cutoff, so another interstitial is allowed, while one
                // from 15:00 is not.
                Calendar twentyFourHourAgo = Calendar.getInstance();
                twentyFourHourAgo.add(Calendar.HOUR_OF_DAY, -24);
                if (lastFullscreenAdCalendar == null || lastFullscreenAdCalendar.before(twentyFourHourAgo)) {
                    // The time is recorded when the request starts, not when the ad shows, so a
                    // load that never completes still uses up the 24-hour slot.
                    lastFullscreenAdCalendar = Calendar.getInstance();

                    final InterstitialAd interstitialAd = new InterstitialAd(getActivity());
                    interstitialAd.setAdUnitId(adUnitIdFullscreen);
                    // Create ad request.
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    interstitialAd.loadAd(adRequestBuilder.build());
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The interstitial appears as soon as it has loaded, over whatever the
                            // user is doing.
                            interstitialAd.show();
                        }
                    });
                }
            }

            masterView.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("358240052370871").addTestDevice("AC25406466C91206781FD1523ECBB96B").build();

            adView.loadAd(adRequest);
        }

        // Added each time a view is created and removed in onDestroyView, so the registration
        // follows the view's lifetime.
        BranchManager.getInstance().addBranchListener(this);

        return masterView;
    }

    /**
     * Static, so the 24-hour limit is shared by all instances of all subclasses in the process and
     * starts again when the process restarts.
     */
    private static Calendar lastFullscreenAdCalendar;

    protected void setAllowAdFullscreen(boolean allow) {
        allowAdFullscreen = allow;
    }

    @Override
    public void onPause() {
        // adView is null when no banner unit id was stored, so there is nothing to pause.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        BranchManager.getInstance().removeBranchListener(this);

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroyView();
    }

    public abstract void onItemClick(int id, ViewData item);

    @Override
    public void onBranchSelected(JSONObject item) {
        update();
    }

    public abstract void fetchData();

    /**
     * Keeps the adapter for update's null check and attaches it now if the list exists; otherwise
     * onCreateView attaches it later.
     */
    protected void setListAdapter(DataViewAdapter adapter) {
        jsonAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        if (updateOnShow) {
            // Cleared before calling update, because update sets it again if the adapter or
            // activity is still missing.
            updateOnShow = false;
            update();
        }
    }

    public void update() {
        // Without an activity or adapter nothing is fetched; the flag makes the next onResume try
        // again.
        if (getActivity() == null || jsonAdapter == null) {
            updateOnShow = true;
        } else {
            ThemeHelper.styleBackground(getActivity(), masterView);
            fetchData();
        }
    }
}
