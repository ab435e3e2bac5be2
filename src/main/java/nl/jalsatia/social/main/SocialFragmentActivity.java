package nl.jalsatia.social.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the fragment of createFragment in its content under a styled action bar; finishes when
 * there is none. The home button goes back.
 */
public abstract class SocialFragmentActivity extends SherlockFragmentActivity {
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.styleActionBar(this, getSupportActionBar());

		Fragment fragment = createFragment();
		if(fragment == null) {
			finish();
			return;
		}
		// After a restart the fragment manager brings back the old fragment
		if(savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A result of a request that the activity started itself, as FragmentHelper.startActivityForResult
	 * does, goes on to its fragment; the support library hands fragments' own requests to them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if((requestCode & 0xffff0000) == 0 && fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
