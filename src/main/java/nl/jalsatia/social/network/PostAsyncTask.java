package nl.jalsatia.social.network;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * An AsyncTask that POSTs the JSONObject to the given path on the server. The RequestDataHandler,
 * if any, is called with null once the post is done.
 */
public class PostAsyncTask extends AsyncTask<JSONObject, Integer, Void> {
	private Context context = null;
	private String baseUrl = null;
	private RequestDataHandler dataHandler = null;

	public PostAsyncTask(String baseUrl, RequestDataHandler dataHandler, Context context) {
		this.baseUrl = baseUrl;
		this.dataHandler = dataHandler;
		this.context = context;
	}

	@Override
	protected Void doInBackground(JSONObject... params) {
		DataRequest req = new DataRequest(context);
		req.post(baseUrl, params[0].toString());
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if(dataHandler != null) {
			dataHandler.update(null);
		}
	}
}
