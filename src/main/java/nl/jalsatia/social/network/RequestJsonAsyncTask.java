/*
 * Loads one JSON command in two stages: onPreExecute, on the UI thread, reads the cached copy and
 * passes it to the handler at once, then doInBackground fetches a fresh copy with
 * DataRequest.getJson, which also rewrites the cache. onPostExecute passes the fresh copy on only
 * when it differs from what was already delivered. The command comes from setRequest, not from
 * execute's parameters, so setRequest must be called before execute.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import nl.jalsatia.social.helper.L;

import org.json.JSONObject;

/**
 * An AsyncTask that requests a JSONObject for the command set with setRequest. The cached result is
 * passed to the RequestDataHandler first, the fresh result afterwards if it differs.
 */
public class RequestJsonAsyncTask extends AsyncTask<String, Integer, JSONObject> {
	private Context context = null;
	/**
	 * Lets onPostExecute compare the fresh result with what was already delivered; stays null when
	 * nothing was cached.
	 */
	private JSONObject jsonFromCache = null;
	private boolean secure = false;
	private boolean login = false;
	
	private String request = null;
	private RequestDataHandler dataHandler = null;

	/**
	 * Create a RequestJsonAsyncTask
	 * @param dataHandler
	 * @param context
	 */
	public RequestJsonAsyncTask(RequestDataHandler dataHandler, Context context) {
		this.dataHandler = dataHandler;
		this.context = context;
	}

	public RequestJsonAsyncTask(RequestDataHandler dataHandler, Context context, boolean secure, boolean login) {
		this.dataHandler = dataHandler;
		this.context = context;
		this.secure = secure;
		this.login = login;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		DataRequest req = new DataRequest(context, secure);
		
		// request must already be set here, since its hashCode names the cache file.
		jsonFromCache = req.getJsonFromCache(request);
		
		if(jsonFromCache != null) {
			dataHandler.update(jsonFromCache);
		}
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		DataRequest req = new DataRequest(context, secure);
		JSONObject json = null;
		String username = null, password = null;
		
		if(login) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	        int companyId = settings.getInt("companyId", 0);
	        username = "client-" + companyId + "-" + settings.getString("username", "");
	        // The password defaults to "", so with login set both credentials are non-null and
	        // getJson always sends Basic auth over https.
	        password = settings.getString("password", "");
		}
		
		try {
			json = req.getJson(request, username, password);
		} catch (Exception e) {
			Log.e("Social", "RequestJsonAsyncTask: " + request, e);
		}
		return json;
	}

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null result means the fetch failed; cached data already delivered stands.
        if(result != null) {
        	//Skip the update when the result equals the cached data already passed on.
        	if(jsonFromCache == null || !result.toString().equals(jsonFromCache.toString())) {
        		if(request.contains("branchinfo")) {
        			L.d("4:secondupdate");
        		}
        		dataHandler.update(result);
        	}
        }
    }
    
    /**
     * The same string names the cache file and is appended to the server base URL in getJson.
     */
    public void setRequest(String request) {
    	this.request = request;
    }
}
