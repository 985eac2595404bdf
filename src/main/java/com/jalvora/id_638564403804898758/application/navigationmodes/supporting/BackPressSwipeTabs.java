/*
 * Routes a back press into a parent fragment's child back stack. When that stack has entries, the
 * child tagged "BASE" gets the press first, and the stack is popped only if that child declines.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.app.Fragment;
import android.app.FragmentManager;

public class BackPressSwipeTabs implements OnBackPressSwipeTabsListener {

    private Fragment parentFragment;

    public BackPressSwipeTabs(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // Returns false when there is no parent or the child back stack is empty, so the caller
        // can handle the press itself.
        if (parentFragment != null) {
            int childCount = parentFragment.getChildFragmentManager().getBackStackEntryCount();
            if (childCount != 0)  {
                FragmentManager childFragmentManager = parentFragment.getChildFragmentManager();
                OnBackPressSwipeTabsListener childFragment =
                        (OnBackPressSwipeTabsListener) childFragmentManager.findFragmentByTag("BASE");
                if (!childFragment.onBackPressed()) {
                    childFragmentManager.popBackStackImmediate();
                }
                // True whether the child handled the press or the stack was popped.
                result = true;
            }
        }
        return result;
    }
}
