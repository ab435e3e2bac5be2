package nl.jalsatia.social.data;

import android.text.Html;

import nl.jalsatia.social.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes the ViewData of list rows from the server's JSON objects.
 */
public class ViewDataHelper {
	public static ViewData createForBranch(JSONObject json) {
		ViewData viewData = create(json);
		viewData.getViewData().put(R.id.BranchName, text(json, "name"));
		return viewData;
	}

	public static ViewData createForCategory(JSONObject json) {
		ViewData viewData = createForCatalogItem(json);
		viewData.setMetaData("category", true);
		return viewData;
	}

	public static ViewData createForCatalogItem(JSONObject json) {
		return create(json, text(json, "name"), text(json, "description"));
	}

	/**
	 * Title is the description, below it the text without its HTML.
	 */
	public static ViewData createForNews(JSONObject json) {
		return create(json, text(json, "description"), Html.fromHtml(text(json, "text")).toString().trim());
	}

	public static ViewData createForMessage(JSONObject json) {
		return create(json, text(json, "title"), text(json, "text"));
	}

	/**
	 * A group header row; the caller puts its text in R.id.GroupHeader.
	 */
	public static ViewData createHeader() {
		ViewData viewData = new ViewData();
		viewData.setLayoutId(R.layout.listitem_header);
		viewData.setMetaData("header", true);
		return viewData;
	}

	public static ViewData createForCatalogItemDetailHeader(JSONObject json) {
		return create(json, text(json, "name"), text(json, "description"));
	}

	/**
	 * A chapter: title, text as HTML and, in meta "media", its media array.
	 */
	public static ViewData createForCatalogItemDetailChapter(JSONObject json) {
		ViewData viewData = create(json, text(json, "title"), Html.fromHtml(text(json, "text")));
		JSONArray media = json.optJSONArray("media");
		if(media != null) {
			viewData.setMetaData("media", media);
		}
		return viewData;
	}

	private static ViewData create(JSONObject json, CharSequence title, CharSequence description) {
		ViewData viewData = create(json);
		viewData.getViewData().put(R.id.textViewTitle, title);
		viewData.getViewData().put(R.id.textViewDescription, description);
		return viewData;
	}

	private static ViewData create(JSONObject json) {
		ViewData viewData = new ViewData();
		viewData.setId(json.optInt("id"));
		return viewData;
	}

	/**
	 * The string value, "" when missing or null.
	 */
	private static String text(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key);
	}
}
