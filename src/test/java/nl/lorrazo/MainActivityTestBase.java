/*
 * Starts activities through Robolectric for tests and records every controller it builds. An
 * @After hook pauses each recorded controller in start order after every test. branchList reads
 * the list inside the dialog fragment tagged with the branch string.
 */
package nl.lorrazo;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public abstract class MainActivityTestBase extends AppTestBase {
	private final List<ActivityController<?>> started = new ArrayList<>();

	protected <T extends FragmentActivity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller;
	}

	protected <T extends FragmentActivity> T start(Class<T> type) {
		return start(type, null).get();
	}

	@After
	public void pauseStarted() {
		for (ActivityController<?> controller : started) {
			controller.pause();
		}
	}

	protected static ListView branchList(FragmentActivity a) {
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.branch));
		// Gives null when no fragment carries the branch tag or its dialog is not created yet, so
		// callers can poll until the list exists.
		return dialog == null || dialog.getDialog() == null ? null : (ListView) dialog.getDialog().findViewById(R.id.listViewBranches);
	}
}
