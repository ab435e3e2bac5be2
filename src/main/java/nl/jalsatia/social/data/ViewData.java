package nl.jalsatia.social.data;

import java.util.HashMap;
import java.util.Map;

/**
 * One list row: the values to show by view id (text for TextViews, a Bitmap for ImageViews) and
 * meta data that is not shown. A layoutId of 0 means the adapter's own layout.
 */
public class ViewData {
	private int id;
	private int layoutId;
	private Map<Integer, Object> viewData = new HashMap<Integer, Object>();
	private Map<String, Object> metaData = new HashMap<String, Object>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public Map<Integer, Object> getViewData() {
		return viewData;
	}

	public void setMetaData(String key, Object value) {
		metaData.put(key, value);
	}

	public Object getMetaData(String key) {
		return metaData.get(key);
	}

	public boolean getMetaDataBoolean(String key, boolean defaultValue) {
		Object value = metaData.get(key);
		if(value instanceof Boolean) {
			return (Boolean) value;
		}
		return defaultValue;
	}

	public String getMetaDataString(String key) {
		return (String) metaData.get(key);
	}
}
