/*
 * Holds one shared copy of the current company's and branch's server settings and hands it to
 * registered listeners. refresh() requests company info for the stored "companyId", and each JSON
 * reply comes back through update(), which sends it to onCompanyInfo when it has "branches" and to
 * onBranchInfo otherwise. Company handling settles the branch: a single entry is chosen
 * automatically, a stored "branchId" is kept while it is still listed, and otherwise a selection
 * dialog is shown. Branch info is then requested, and its fields are copied into default
 * SharedPreferences before branch listeners are told. setContext must be called before refresh,
 * and setActivity before the dialog can be shown.
 */
package nl.jalsatia.social.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DialogListener;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchManager implements RequestDataHandler {

    /**
     * Used for default SharedPreferences, the network tasks and the dialog title; it must be set
     * before refresh or any reply is handled.
     */
    private Context context;
    /**
     * Only used for its support fragment manager when showing the branch select dialog.
     */
    private SherlockFragmentActivity activity;

	/**
	 * Created lazily by getInstance; destroy clears it so the next getInstance builds a new
	 * manager with no listeners and no cached info.
	 */
	private static BranchManager instance;

    /**
     * Last company reply, or null before the first one; it is replayed to company listeners that
     * register later.
     */
    private JSONObject lastCompanyInfo;
    private ArrayList<CompanyListener> companyListeners = new ArrayList<CompanyListener>();

    /**
     * Last branch reply, or null before the first one; it is replayed to branch listeners that
     * register later.
     */
    private JSONObject lastBranchInfo;
    private ArrayList<BranchListener> branchListeners = new ArrayList<BranchListener>();

	private BranchManager() {
	}

	public static BranchManager getInstance() {
		if(instance == null) {
			instance = new BranchManager();
		}
		return instance;
	}

    /**
     * Only drops the static reference; an object a caller still holds keeps its fields and
     * listeners.
     */
    public void destroy() {
        instance = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(SherlockFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Cached info is delivered at once, so a listener added after the fetch still sees the current
     * company. The list allows duplicates, so adding the same listener twice makes it notified
     * twice.
     */
    public void addCompanyListener(CompanyListener companyListener) {
        this.companyListeners.add(companyListener);
        if(lastCompanyInfo != null) {
            companyListener.onCompanySelected(lastCompanyInfo);
        }
    }

    /**
     * ArrayList.remove drops only the first equal entry, so a listener added twice must be removed
     * twice.
     */
    public void removeCompanyListener(CompanyListener companyListener) {
        this.companyListeners.remove(companyListener);
    }

    public void addBranchListener(BranchListener branchListener) {
        this.branchListeners.add(branchListener);
        if(lastBranchInfo != null) {
            branchListener.onBranchSelected(lastBranchInfo);
        }
    }

    public void removeBranchListener(BranchListener branchListener) {
        this.branchListeners.remove(branchListener);
    }

    /**
     * A missing "companyId" sends id 0. The request runs asynchronously, and its reply arrives in
     * update.
     */
    public void refresh() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        final RequestJsonAsyncTask requestJsonAsyncTask = new RequestJsonAsyncTask(this, context);
        final int companyId = settings.getInt("companyId", 0);
        requestJsonAsyncTask.setRequest("servlet/companyinfo?action=get&id=" + companyId);
        requestJsonAsyncTask.execute();

    }

    /**
     * A branch id of 0 or less is treated as no branch chosen, so no request is sent.
     */
    private void fetchBranchInfo() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final int branchId = settings.getInt("branchId", 0);
        if(branchId > 0) {
            final RequestJsonAsyncTask requestJsonAsyncTask = new RequestJsonAsyncTask(this, context);
            requestJsonAsyncTask.setRequest("servlet/branchinfo?action=get&id=" + branchId);
            requestJsonAsyncTask.execute();
        }
    }

    /**
     * Handles the fetched info: a result with "branches" is company info,
     * anything else is branch info.
     *
     * @see RequestJsonAsyncTask
     * @param data the result of the RequestJsonAsyncTask
     */
    @Override
    public void update(Object data) {
        // A reply that is not a JSONObject throws ClassCastException here. A null reply is
        // ignored, leaving the caches and listeners unchanged.
        final JSONObject jsonObject = (JSONObject)data;

        try {
            if(jsonObject != null) {
                if(jsonObject.has("branches")) {
                    // The cache is set before the handler runs, so a listener registered during
                    // the callbacks is replayed this same reply.
                    lastCompanyInfo = jsonObject;
                    onCompanyInfo(jsonObject);
                } else {
                    lastBranchInfo = jsonObject;
                    onBranchInfo(jsonObject);
                }
            }
        } catch(JSONException e) {
            // A JSONException from either handler stops processing. Preference writes already
            // committed stay, and listeners later in that handler are not called.
            L.e("BranchManager.update", e);
        }
    }

    private void onCompanyInfo(JSONObject jsonObject) throws JSONException {
        final JSONArray jsonBranchList = jsonObject.getJSONArray("branches");
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        boolean fetchBranchInfo = false;
        // Example: with branch ids [3, 7], a stored branchId of 7 is found and its info is
        // fetched, while a stored 5 or an unset 0 opens the selection dialog.
        if(jsonBranchList.length() > 1) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("oneBranchOnly", false);
            editor.commit();

            final int branchId = settings.getInt("branchId", 0);
            boolean branchFound = false;
            for(int i = 0; i < jsonBranchList.length(); i++) {
                if(branchId == jsonBranchList.getJSONObject(i).getInt("id")) {
                    branchFound = true;
                    break;
                }
            }
            // 0 is the default for an unset branchId, so it always prompts even if a listed branch
            // had id 0.
            if(branchId != 0 && branchFound) {
                fetchBranchInfo = true;
            } else {
                // Branch info is not fetched on this path; it is requested only after the dialog's
                // positive button, as handled in showBranchSelectDialog.
                showBranchSelectDialog();
            }
        } else {
            // With zero or one branch, the first entry is chosen without asking. An empty list
            // makes getJSONObject(0) throw JSONException, so nothing is stored and no listener is called.
            final int branchId = jsonBranchList.getJSONObject(0).getInt("id");
            // Example: "branches": [{"id": 12}] stores branchId 12 and oneBranchOnly true, then
            // fetches branch 12.
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("branchId", branchId);
            editor.putBoolean("oneBranchOnly", true);
            editor.commit();
            fetchBranchInfo = true;
        }

        // A copy is iterated, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for(CompanyListener companyListener : (ArrayList<CompanyListener>) companyListeners.clone()) {
            companyListener.onCompanySelected(jsonObject);
        }

        // The branch request starts only after company listeners have run, and it is asynchronous,
        // so branch listeners fire later than company listeners.
        if(fetchBranchInfo) {
            fetchBranchInfo();
        }
    }

    private void onBranchInfo(JSONObject jsonObject) throws JSONException {
        // Each block below copies one reply field into preferences. Most write only when the value
        // differs from the stored one; some keys are reset when the field is absent, and others
        // keep their old value.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // A positive imageId is stored when it changes; an absent, zero or negative one sets
        // backgroundImageId to 0.
        if(jsonObject.has("imageId") && jsonObject.getInt("imageId") > 0) {
            final int imageId = settings.getInt("backgroundImageId", -1);
            if(jsonObject.has("imageId") && jsonObject.getInt("imageId") != imageId) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("backgroundImageId", jsonObject.getInt("imageId"));
                editor.commit();
            }
        } else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("backgroundImageId", 0);
            editor.commit();
        }

        // Only a positive number is stored, so an absent or zero optifileNumber leaves the
        // previous customer number in place.
        if(jsonObject.has("optifileNumber") && jsonObject.getInt("optifileNumber") > 0) {
            final int optifileNumber = settings.getInt("optifileCustomerNumber", 0);
            if(jsonObject.getInt("optifileNumber") != optifileNumber) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("optifileCustomerNumber", jsonObject.getInt("optifileNumber"));
                editor.commit();
            }
        }

        // The stored "referer" is taken from "optifileLink"; when the field is absent, the old
        // value stays.
        if(jsonObject.has("optifileLink")) {
            final String referer = settings.getString("referer", null);
            if(!jsonObject.getString("optifileLink").equals(referer)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("referer", jsonObject.getString("optifileLink"));
                editor.commit();
            }
        }

        // The header colour is written on every reply that has it, without comparing it to the
        // stored value.
        if(jsonObject.has("headerColor")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("headerColor", jsonObject.getString("headerColor"));
            editor.commit();
            if(settings.getInt("actiobarBackgroundResourceId", -1) == -1) {
                Color.parseColor(jsonObject.getString("headerColor").replace("#", "#AA"));
                Color.parseColor(jsonObject.getString("headerColor").replace("#", "#FF"));
            }
        }
        if(jsonObject.has("headerTextColor")) {
            // companyName is stored only together with headerTextColor; a reply without
            // companyName stores an empty string.
            String companyName = jsonObject.has("companyName")
                    ? jsonObject.getString("companyName") : "";

            SharedPreferences.Editor editor = settings.edit();

            final String headerTextColor = jsonObject.getString("headerTextColor");
            editor.putString("headerTextColor", headerTextColor);
            editor.putString("companyName", companyName);

            editor.commit();
        }
        if(jsonObject.has("tabbarTintColor")) {
            final String tabbarTintColor = jsonObject.getString("tabbarTintColor");
            // Comparing against a default of "" means an empty server value is not written when
            // the key is unset; reading the key back with the same default still gives "".
            if(!settings.getString("tabbarTintColor", "").equals(tabbarTintColor)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("tabbarTintColor", tabbarTintColor);
                editor.commit();
            }
        }
        if(jsonObject.has("borderStyle")) {
            final String borderStyle = jsonObject.getString("borderStyle");
            if(!settings.getString("borderStyle", "").equals(borderStyle)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("borderStyle", borderStyle);
                editor.commit();
            }
        }
        if(jsonObject.has("borderColor")) {
            final String borderColor = jsonObject.getString("borderColor");
            if(!settings.getString("borderColor", "").equals(borderColor)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("borderColor", borderColor);
                editor.commit();
            }
        }
        // Only a positive logoImageId is stored; when it is absent or zero, the old logoId stays.
        if(jsonObject.has("logoImageId") && jsonObject.getInt("logoImageId") > 0) {
            int logoId = settings.getInt("logoId", -1);
            if(jsonObject.getInt("logoImageId") != logoId) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("logoId", jsonObject.getInt("logoImageId"));
                editor.commit();
            }
        }
        // Example: bannerImageId 42 stores bannerId 42, while an absent or zero value resets
        // bannerId to -1, writing only when it is not already -1.
        if(jsonObject.has("bannerImageId") && jsonObject.getInt("bannerImageId") > 0) {
            final int bannerId = settings.getInt("bannerId", -1);
            if(jsonObject.getInt("bannerImageId") != bannerId) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("bannerId", jsonObject.getInt("bannerImageId"));
                editor.commit();
            }
        } else {
            final int bannerId = settings.getInt("bannerId", -1);
            if(bannerId != -1) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("bannerId", -1);
                editor.commit();
            }
        }
        if(jsonObject.has("appointmentModule")) {
            final boolean appointmentModule = settings.getBoolean("appointmentModule", false);
            // getBoolean throws JSONException for a value that is not a boolean or a
            // "true"/"false" string; that aborts the remaining fields, and no branch listener is
            // notified.
            if(jsonObject.getBoolean("appointmentModule") != appointmentModule) {
                SharedPreferences.Editor editor = settings.edit();
                final boolean newAppointmentModule = jsonObject.getBoolean("appointmentModule");
                editor.putBoolean("appointmentModule", newAppointmentModule);
                editor.commit();
            }
        }
        if(jsonObject.has("timerModule")) {
            final boolean timerModule = settings.getBoolean("timerModule", false);
            if(jsonObject.getBoolean("timerModule") != timerModule) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("timerModule", jsonObject.getBoolean("timerModule"));
                editor.commit();
            }
        }
        if(jsonObject.has("catalogModule")) {
            final boolean catalogModule = settings.getBoolean("catalogModule", false);
            if(jsonObject.getBoolean("catalogModule") != catalogModule) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("catalogModule", jsonObject.getBoolean("catalogModule"));
                editor.commit();
            }
        }
        if(jsonObject.has("catalogFromCompany")) {
            final boolean catalogFromCompany = settings.getBoolean("catalogFromCompany", false);
            if(jsonObject.getBoolean("catalogFromCompany") != catalogFromCompany) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("catalogFromCompany", jsonObject.getBoolean("catalogFromCompany"));
                editor.commit();
            }
        }
        if(jsonObject.has("catalogTitle")) {
            final String catalogTitle = jsonObject.getString("catalogTitle");
            if(!settings.getString("catalogTitle", "").equals(catalogTitle)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("catalogTitle", catalogTitle);
                editor.commit();
            }
        }
        if(jsonObject.has("maps")) {
            final boolean maps = settings.getBoolean("maps", false);
            if(jsonObject.getBoolean("maps") != maps) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("maps", jsonObject.getBoolean("maps"));
                editor.commit();
            }
        }
        if(jsonObject.has("mapsTitle")) {
            final String mapsTitle = jsonObject.getString("mapsTitle");
            if(!settings.getString("mapsTitle", "").equals(mapsTitle)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("mapsTitle", mapsTitle);
                editor.commit();
            }
        }
        if(jsonObject.has("appshop")) {
            final boolean appshop = settings.getBoolean("appshop", false);
            if(jsonObject.getBoolean("appshop") != appshop) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("appshop", jsonObject.getBoolean("appshop"));
                editor.commit();
            }
        }
        if(jsonObject.has("questionModule")) {
            final boolean questionModule = settings.getBoolean("questionModule", false);
            if(jsonObject.getBoolean("questionModule") != questionModule) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("questionModule", jsonObject.getBoolean("questionModule"));
                editor.commit();
            }
        }
        // An absent title is written as null, which the editor treats like removing the key, so
        // later reads return the caller's default.
        if(jsonObject.has("questionTitle")) {
            final String questionTitle = jsonObject.getString("questionTitle");
            if(!settings.getString("questionTitle", "").equals(questionTitle)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("questionTitle", questionTitle);
                editor.commit();
            }
        } else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("questionTitle", null);
            editor.commit();
        }
        if(jsonObject.has("openingVisible")) {
            final boolean openingVisible = settings.getBoolean("openingVisible", false);
            if(jsonObject.getBoolean("openingVisible") != openingVisible) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("openingVisible", jsonObject.getBoolean("openingVisible"));
                editor.commit();
            }
        }
        if(jsonObject.has("loginVisible")) {
            final boolean loginVisible = settings.getBoolean("loginVisible", false);
            if(jsonObject.getBoolean("loginVisible") != loginVisible) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("loginVisible", jsonObject.getBoolean("loginVisible"));
                editor.commit();
            }
        }
        if(jsonObject.has("catalogGps")) {
            final boolean catalogGps = settings.getBoolean("catalogGps", false);
            if(jsonObject.getBoolean("catalogGps") != catalogGps) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("catalogGps", jsonObject.getBoolean("catalogGps"));
                editor.commit();
            }
        }
        if(jsonObject.has("serverNameForSharing")) {
            final String serverNameForSharing = jsonObject.getString("serverNameForSharing");
            // This comparison uses a non-empty default, so a server value equal to that default is
            // not written when the key is unset.
            if(!settings.getString("serverNameForSharing", "sharing.example").equals(serverNameForSharing)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("serverNameForSharing", serverNameForSharing);
                editor.commit();
            }
        }
        if(jsonObject.has("localInfo")) {
            final boolean localInfo = settings.getBoolean("localInfo", false);
            if(jsonObject.getBoolean("localInfo") != localInfo) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("localInfo", jsonObject.getBoolean("localInfo"));
                editor.commit();
            }
        }
        if(jsonObject.has("viewToPay")) {
            final boolean viewToPay = settings.getBoolean("viewToPay", false);
            if(jsonObject.getBoolean("viewToPay") != viewToPay) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("viewToPay", jsonObject.getBoolean("viewToPay"));
                editor.commit();
            }
        }
        if(jsonObject.has("loyalty")) {
            final boolean hasLoyalty = jsonObject.getBoolean("loyalty");
            if(hasLoyalty != settings.getBoolean("loyalty", false)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("loyalty", hasLoyalty);
                editor.commit();
            }
        }
        // The three webtab keys are cleared whenever their fields are absent, so a branch without
        // a web tab does not inherit the previous branch's values.
        if(jsonObject.has("webtabUrl")) {
            final String webtabUrl = jsonObject.getString("webtabUrl");
            if(!settings.getString("webtabUrl", "").equals(webtabUrl)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("webtabUrl", webtabUrl);
                editor.commit();
            }
        } else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("webtabUrl", null);
            editor.commit();
        }
        if(jsonObject.has("webtabName")) {
            final String webtabName = jsonObject.getString("webtabName");
            if(!settings.getString("webtabName", "").equals(webtabName)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("webtabName", webtabName);
                editor.commit();
            }
        } else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("webtabName", null);
            editor.commit();
        }
        if(jsonObject.has("webtabCss")) {
            final String webtabCss = jsonObject.getString("webtabCss");
            if(!settings.getString("webtabCss", "").equals(webtabCss)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("webtabCss", webtabCss);
                editor.commit();
            }
        } else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("webtabCss", null);
            editor.commit();
        }

        // Listeners run only after every field is committed, so they can read the new preferences;
        // the copy guards against changes to the list during the callbacks.
        for(BranchListener branchListener : (ArrayList<BranchListener>) branchListeners.clone()) {
            branchListener.onBranchSelected(jsonObject);
        }
    }

    /**
     * Called from onCompanyInfo and usable from outside. It needs both activity and context to be
     * set, and it tags the dialog with the branch string resource.
     */
    public void showBranchSelectDialog() {
        final SelectBranchFragmentDialog selectBranchDialog = new SelectBranchFragmentDialog();
        selectBranchDialog.setListener(new DialogListener() {
            @Override
            public void onDialogPositive(DialogFragment dialog) {
                // Fetch branch info only when a branch has been chosen
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // The chosen branch is read back from "branchId" in default preferences, not from
                // the dialog object itself.
                final int branchId = settings.getInt("branchId", 0);

                if(branchId > 0) {
                    fetchBranchInfo();
                }

            }

            // Cancelling does nothing: no branch info is requested, and branch listeners are not
            // called for this company.
            @Override
            public void onDialogNegative(DialogFragment dialog) {

            }
        });
        selectBranchDialog.show(activity.getSupportFragmentManager(), context.getResources().getString(R.string.branch));
    }

    /**
     * Receives the full company reply, including its "branches" array.
     */
    public interface CompanyListener {
        public void onCompanySelected(JSONObject companyInfo);
    }

    /**
     * Receives the branch reply after its fields have been stored in preferences.
     */
    public interface BranchListener {
        public void onBranchSelected(JSONObject branchInfo);
    }

}
