package nl.jalsatia.social.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.network.RequestDataHandler;

/**
 * Shows a list of ViewData. Subclasses fill items in update and call notifyDataSetChanged.
 */
public abstract class DataViewAdapter extends BaseAdapter implements RequestDataHandler {
	protected List<ViewData> items = new ArrayList<ViewData>();
	protected Activity activity;
	private int listViewItemId;

	/**
	 * @param activity
	 * @param listViewItemId The row layout for items without a layout of their own.
	 */
	public DataViewAdapter(Activity activity, int listViewItemId) {
		this.activity = activity;
		this.listViewItemId = listViewItemId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	/**
	 * Inflates a new row each time, since rows may have different layouts and subclasses add
	 * views to them. Each viewData value goes into the view of its id; missing views are skipped.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewData viewData = items.get(position);
		int layoutId = viewData.getLayoutId() != 0 ? viewData.getLayoutId() : listViewItemId;
		View view = activity.getLayoutInflater().inflate(layoutId, parent, false);

		for(Map.Entry<Integer, Object> entry : viewData.getViewData().entrySet()) {
			View child = view.findViewById(entry.getKey());
			Object value = entry.getValue();
			if(child instanceof TextView && value instanceof CharSequence) {
				((TextView) child).setText((CharSequence) value);
			} else if(child instanceof ImageView && value instanceof Bitmap) {
				((ImageView) child).setImageBitmap((Bitmap) value);
			}
		}
		return view;
	}
}
