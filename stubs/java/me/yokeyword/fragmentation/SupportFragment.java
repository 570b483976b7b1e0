/* Stand-in for the fragment library me.yokeyword.fragmentation (not served by any registry):
 * a page that starts and pops pages on the activity's page stack (the support FragmentManager of
 * the SupportActivity, see SupportActivity.loadRootFragment) and holds tab pages as children.
 * Transactions are committed with commitAllowingStateLoss and run when the main looper runs;
 * popTo runs its pop at once. start uses the activity this page was attached to, so a page that
 * popTo has just removed (startWithPopTo from a pushed page) still starts the next one. */
package me.yokeyword.fragmentation;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class SupportFragment extends Fragment implements ISupportFragment {

    protected FragmentActivity _mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (FragmentActivity) context;
    }

    /** Adds to on top of the activity's page stack and hides the pages shown in its container. */
    public void start(ISupportFragment to) {
        SupportActivity activity = (SupportActivity) _mActivity;
        FragmentManager fm = activity.getSupportFragmentManager();
        // The back-stack entry and the fragment's tag share this name, so popTo finds the page.
        String name = to.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(to));
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.getId() == activity.containerId && !fragment.isHidden()) {
                ft.hide(fragment);
            }
        }
        ft.add(activity.containerId, (Fragment) to, name).addToBackStack(name).commitAllowingStateLoss();
    }

    /** Pops the top back-stack entry of the FragmentManager that holds this fragment. */
    public void pop() {
        getFragmentManager().popBackStack();
    }

    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        popTo(targetFragmentClass, includeTargetFragment, null);
    }

    /**
     * Pops the activity's pages above the newest page of targetFragmentClass, with
     * includeTargetFragment that page too; the root page is never popped.
     */
    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment, Runnable afterPopTransactionRunnable) {
        SupportActivity activity = (SupportActivity) getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.executePendingTransactions();
        int popId = -1;
        int flags = includeTargetFragment ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0;
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0 && popId < 0; i--) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            if (targetFragmentClass.isInstance(fm.findFragmentByTag(entry.getName()))) {
                popId = entry.getId();
            }
        }
        if (popId < 0 && fm.getBackStackEntryCount() > 0) {
            // Not on the back stack: when it is the root, everything above the root goes.
            for (Fragment fragment : fm.getFragments()) {
                if (fragment.getId() == activity.containerId && targetFragmentClass.isInstance(fragment)) {
                    popId = fm.getBackStackEntryAt(0).getId();
                    flags = FragmentManager.POP_BACK_STACK_INCLUSIVE;
                }
            }
        }
        if (popId >= 0) {
            fm.popBackStack(popId, flags);
            fm.executePendingTransactions();
        }
        if (afterPopTransactionRunnable != null) {
            afterPopTransactionRunnable.run();
        }
    }

    public void startWithPopTo(ISupportFragment to, Class<?> targetFragmentClass, boolean includeTargetFragment) {
        popTo(targetFragmentClass, includeTargetFragment);
        start(to);
    }

    /** Adds the fragments as children in containerId; only the one at showPosition is shown. */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            Fragment fragment = (Fragment) toFragments[i];
            ft.add(containerId, fragment);
            if (i != showPosition) {
                ft.hide(fragment);
            }
        }
        ft.commitAllowingStateLoss();
    }

    public void showHideFragment(ISupportFragment showFragment, ISupportFragment hideFragment) {
        Fragment show = (Fragment) showFragment;
        FragmentTransaction ft = show.getFragmentManager().beginTransaction().show(show);
        if (hideFragment != showFragment) {
            ft.hide((Fragment) hideFragment);
        }
        ft.commitAllowingStateLoss();
    }

    @SuppressWarnings("unchecked")
    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }
}
