/* Stand-in for the fragment library me.yokeyword.fragmentation (not served by any registry):
 * the activity whose support FragmentManager holds the page stack. The root page is added into
 * a container that the activity remembers; pages started later go on the back stack above it. */
package me.yokeyword.fragmentation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class SupportActivity extends FragmentActivity {

    /** The container of the page stack; SupportFragment.start adds pages into it. */
    int containerId;

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        this.containerId = containerId;
        getSupportFragmentManager().beginTransaction()
                .add(containerId, (Fragment) toFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
