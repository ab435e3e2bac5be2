/*
 * Sends one JSON body as a POST to a server path on a background thread and hands the parsed JSON
 * reply, or null, to a RequestDataHandler on the UI thread. doInBackground builds a DataRequest
 * with the secure flag, loads credentials when login is set, and posts the first parameter's
 * string form.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

/**
 * An AsyncTask that POSTs the JSONObject and passes the server's response to the RequestDataHandler.
 */
public class PostAsyncWithResponseTask extends AsyncTask<JSONObject, Integer, JSONObject> {
	private Context context = null;
	private boolean secure = false;
	private boolean login = false;
	
	private String baseUrl = null;
	private RequestDataHandler dataHandler = null;

	/**
	 * Create a PostAsyncWithResponseTask
	 * @param baseUrl
	 * @param dataHandler
	 * @param context
	 * @param secure
	 * @param login
	 */
	public PostAsyncWithResponseTask(String baseUrl, RequestDataHandler dataHandler, Context context, boolean secure, boolean login) {
		this.baseUrl = baseUrl;
		this.dataHandler = dataHandler;
		this.context = context;
		this.secure = secure;
		this.login = login;
	}

	public PostAsyncWithResponseTask(String baseUrl, RequestDataHandler dataHandler, Context context) {
		this(baseUrl, dataHandler, context, false, false);
	}
	
	@Override
	protected JSONObject doInBackground(JSONObject... params) {
		JSONObject jsonResponse = null;
		
		DataRequest req = new DataRequest(context, secure);
		String username = null, password = null;
		try {
			if(login) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		        int companyId = settings.getInt("companyId", 0);
                // Example: companyId 7 and stored username "user" give "client-7-user"; with no
                // stored companyId the prefix is "client-0-".
                username = "client-" + companyId + "-" + settings.getString("username", "");
                // Defaults to null, so with no stored password postWithResponse sends no
                // Authorization header.
                password = settings.getString("password", null);
			}
			jsonResponse = req.postWithResponse(baseUrl, params[0].toString(), username, password);
		} catch (Exception e) {
			Log.e("Social", "PostAsyncWithResponseTask: " + baseUrl, e);
		}
		return jsonResponse;
	}

    @Override
    protected void onPostExecute(JSONObject jsonResponse) {
    	// On failure the handler receives null.
    	if(dataHandler != null) {
    		dataHandler.update(jsonResponse);
    	}
    }
}
