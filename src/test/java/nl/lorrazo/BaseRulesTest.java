/*
 * Checks app rules against the server started in AppTestBase: how RequestJsonAsyncTask reports
 * cached and fresh results, how ThemeHelper pads and rounds list rows by the borderStyle
 * preference, that an update asked of a list fragment before attach still loads, and that a
 * DialogFragmentBase closes only on an accepted save. Each test drives the code, then calls idle
 * so queued results reach the UI thread before it asserts.
 */
package nl.lorrazo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.base.DialogFragmentBase;
import nl.jalsatia.social.fragments.InformationListFragment;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BaseRulesTest extends AppTestBase {

	/** RequestJsonAsyncTask: the cached result comes first, the fresh one only when it differs. */
	@Test
	public void cachedFirstThenFreshWhenChanged() throws Exception {
		// Expected trace: run 1 has no cache, so only a fresh Noord. Run 2 gets a cached Noord
		// plus an equal fresh one, so one entry. Run 3 renames the branch first, giving a cached
		// Noord, then a fresh Oost.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				// Branch index 1 in the store must be the one with id 75772 requested below.
				server.store().getJSONArray("branches").getJSONObject(1).put("name", "Lorrazo Oost");
			}
			RequestJsonAsyncTask task = new RequestJsonAsyncTask(data -> names.add(((JSONObject) data).optString("name")), context());
			task.setRequest("servlet/branchinfo?action=get&id=75772");
			task.execute();
			// AppTestBase runs background work inline, so idle delivers every result before the
			// next run.
			idle();
		}
		assertEquals(Arrays.asList("Lorrazo Noord", "Lorrazo Noord", "Lorrazo Noord", "Lorrazo Oost"), names);
	}

	/** ThemeHelper: the compact style pads the first row on top and the last row (itemCount - 1) at the bottom. */
	@Test
	public void compactStylePadsFirstAndLastRow() {
		prefs().edit().putString("borderStyle", "compact").commit();
		int pad = ViewHelper.scaleDPtoPixel(context(), 10);
		// Rows 0, 1 and 2 of three: top padding only on the first row, bottom padding only on the
		// last.
		int[][] expected = { { pad, 0 }, { 0, 0 }, { 0, pad } };
		for (int position = 0; position < 3; position++) {
			View row = LayoutInflater.from(context()).inflate(R.layout.listitem, null);
			ThemeHelper.styleListItem(row, position, 3);
			assertEquals(expected[position][0], row.getPaddingTop());
			assertEquals(expected[position][1], row.getPaddingBottom());
		}
	}

	/** ThemeHelper: rounded rows get 12dp corners, right-angled rows square ones. */
	@Test
	public void cornerRadiusFollowsBorderStyle() {
		for (String style : new String[] { "rounded", "rightangled" }) {
			prefs().edit().putString("borderStyle", style).commit();
			View back = LayoutInflater.from(context()).inflate(R.layout.listitem, null).findViewById(R.id.listitembackground);
			ThemeHelper.styleListItemInsets(back, 0, 1);
			float radius = "rounded".equals(style) ? ViewHelper.scaleDPtoPixel(context(), 12) : 0;
			assertEquals(style, radius, ((GradientDrawable) back.getBackground()).getCornerRadius(), 0.01f);
		}
	}

	/** ListFragmentBase: an update asked for before the fragment has an activity runs at its next onResume. */
	@Test
	public void updateBeforeAttachRunsOnResume() {
		prefs().edit().putInt("branchId", 75771).commit();
		InformationListFragment fragment = new InformationListFragment();
		Bundle args = new Bundle();
		args.putString("type", "news");
		fragment.setArguments(args);
		// Called while the fragment has no activity. The two-row assertion shows the request ran
		// once the fragment was attached and resumed.
		fragment.update();
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();
		ViewGroup view = (ViewGroup) fragment.getView();
		// The ListView is either a direct child of the fragment's view or the first child of that
		// view's first child.
		ListView list = (ListView) (view.getChildAt(0) instanceof ListView ? view : (ViewGroup) view.getChildAt(0)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
	}

	public static class SaveDialog extends DialogFragmentBase {
		/**
		 * accept is what onSaveData returns; saves counts its calls.
		 */
		boolean accept;
		int saves;

		public SaveDialog() {
			super(R.layout.listitem, "Test");
		}

		@Override
		protected void onLoadData() {
		}

		@Override
		protected boolean onSaveData() {
			saves++;
			return accept;
		}

		@Override
		protected void onDeleteData() {
		}
	}

	public static class ResultTarget extends Fragment {
		/**
		 * Counts each onActivityResult the dialog sends to its target.
		 */
		int results;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			results++;
		}
	}

	/** DialogFragmentBase: the positive button closes the dialog, and tells its target, only when onSaveData accepts. */
	@Test
	public void positiveClosesOnlyWhenSaved() {
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		ResultTarget target = new ResultTarget();
		activity.getSupportFragmentManager().beginTransaction().add(target, "target").commit();
		SaveDialog fragment = new SaveDialog();
		fragment.setTargetFragment(target, 1);
		fragment.show(activity.getSupportFragmentManager(), "save");
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// First click with accept false: one save, the dialog still shows, and the target gets no
		// result.
		positive.performClick();
		idle();
		assertEquals(1, fragment.saves);
		assertTrue(dialog.isShowing());
		assertEquals(0, target.results);
		// Second click accepts: the dialog closes and the target gets exactly one result.
		fragment.accept = true;
		positive.performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, target.results);
	}
}
