package nl.jalsatia.social.main;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;

import nl.jalsatia.social.helper.L;

/**
 * Shows the fragment whose class name is in the "class" extra. A fragment that is a
 * BackPressedListener sees the back button, and the home button, first.
 */
public class GenericFragmentActivity extends SocialFragmentActivity {
	@Override
	protected Fragment createFragment() {
		try {
			return (Fragment) Class.forName(getIntent().getStringExtra("class")).newInstance();
		} catch (Exception e) {
			L.e("GenericFragmentActivity.createFragment", e);
			return null;
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if(fragment instanceof BackPressedListener && ((BackPressedListener) fragment).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Home takes the back path, so the fragment can set the result first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public interface BackPressedListener {
		/**
		 * @return true when the back press is handled and the activity must stay.
		 */
		public boolean onBackPressed();
	}
}
