/*
 * Picks the fragment this activity hosts from its "activity" intent extra: "image" gives a new
 * ImageFragment, and any other value or a missing extra gives null.
 */
package nl.jalsatia.social.main;

import android.support.v4.app.Fragment;

import nl.jalsatia.social.fragments.ImageFragment;

public class BaseActivity extends SocialFragmentActivity {
    @Override
    protected Fragment createFragment() {
        final String activity = getIntent().getStringExtra("activity");
        Fragment fragment = null;

        if("image".equals(activity)) {
            fragment = new ImageFragment();
        }

        return fragment;

    }
}
