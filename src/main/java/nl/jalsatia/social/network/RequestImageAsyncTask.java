package nl.jalsatia.social.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import nl.jalsatia.social.helper.L;

/**
 * An AsyncTask that gets the image set with setRequest: from the cache when it is there, else from
 * the server. The RequestDataHandler gets the Bitmap; it is not called when there is none.
 */
public class RequestImageAsyncTask extends AsyncTask<Void, Integer, Bitmap> {
	private Context context = null;
	private RequestDataHandler dataHandler = null;

	private int mediaId;
	private int height;

	public RequestImageAsyncTask(RequestDataHandler dataHandler, Context context) {
		this.dataHandler = dataHandler;
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		DataRequest req = new DataRequest(context);
		Bitmap bitmap = req.getBitmapFromCache(mediaId, height);
		if(bitmap == null) {
			try {
				bitmap = req.getBitmap(mediaId, height);
			} catch (Exception e) {
				L.e("RequestImageAsyncTask: " + mediaId, e);
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if(bitmap != null) {
			dataHandler.update(bitmap);
		}
	}

	public void setRequest(int mediaId, int height) {
		this.mediaId = mediaId;
		this.height = height;
	}
}
