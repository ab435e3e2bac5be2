/*
 * Gives screen tests shared helpers over Robolectric. loadBranch prepares the branch, screen
 * builds a BasePortraitActivity intent keyed by "activity", and open builds whichever activity an
 * intent names, then idles. The other helpers read the first ListView of the content fragment,
 * turn each ViewData row into one text, click rows, and search view trees.
 */
package nl.lorrazo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the app's screens as FragmentHelper does, after BranchManager has loaded the stored branch.
 */
public abstract class ScreenTestBase extends AppTestBase {
	/** Stores company and branch as the start does and lets BranchManager load them. */
	protected static void loadBranch(int companyId, int branchId) {
		// Both ids go to prefs before setContext and refresh; idle then runs the queued
		// main-looper work so screens see the loaded branch.
		prefs().edit().putInt("companyId", companyId).putInt("branchId", branchId).commit();
		BranchManager.getInstance().setContext(context());
		BranchManager.getInstance().refresh();
		idle();
	}

	protected static Intent screen(String key) {
		return new Intent(context(), BasePortraitActivity.class).putExtra("activity", key);
	}

	@SuppressWarnings("unchecked")
	protected static FragmentActivity open(Intent intent) throws Exception {
		// The class comes from the intent's component, so intents from screen and from
		// getNextStartedActivity both open the activity they name; it must be a FragmentActivity
		// or the cast fails.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected static Fragment fragment(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	protected static ListView list(FragmentActivity activity) {
		// Takes the first ListView found in the fragment's view; a screen with none throws
		// IndexOutOfBoundsException.
		return find(fragment(activity).getView(), ListView.class).get(0);
	}

	/** The rows of the screen's list: header, title or song text. */
	protected static List<String> rows(FragmentActivity activity) {
		ListAdapter adapter = list(activity).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<Integer, Object> data = ((ViewData) adapter.getItem(i)).getViewData();
			// GroupHeader wins over textViewTitle, which wins over TextViewName; when all three
			// are null the row becomes the text "null".
			Object text = data.get(R.id.GroupHeader) != null ? data.get(R.id.GroupHeader)
					: data.get(R.id.textViewTitle) != null ? data.get(R.id.textViewTitle) : data.get(R.id.TextViewName);
			rows.add(String.valueOf(text));
		}
		return rows;
	}

	/** Clicks a row and gives the intent of the screen it opens. */
	protected static Intent click(FragmentActivity activity, int row) {
		ListView list = list(activity);
		// performItemClick needs the row's view, position and id, so all three come from the
		// adapter for the same row.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The text shared through a chooser intent. */
	protected static String shared(Intent chooser) {
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	protected static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The root is checked before its children, so matches come in depth-first order.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
