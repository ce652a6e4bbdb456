/*
 * Navigates between fragments in an activity's container by class name. clearTop empties the back
 * stack and shows one fragment, while addFragmentToBackStack layers a new fragment over the
 * visible one. Two readers report the current fragment and the stack depth. Both navigation
 * methods commit allowing state loss, so they may run after the activity has saved its state.
 */
package com.jalnolin.joy.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalnolin.joy.log.Log;

/**
 * Helper methods for fragment navigation
 **/
public class FragmentUtils {
    private static final String TAG = FragmentUtils.class.getName();

    /**
     * Clear the whole back stack and add the given fragment on top
     */
    public static void clearTop (FragmentActivity activity, String name, Bundle bundle, int containerId) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        try {
            // A null name with the inclusive flag matches every entry, so the stack is empty right
            // away, before the new fragment goes in.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment newFragment = Fragment.instantiate(activity, name, bundle);

            transaction.add(containerId, newFragment, name);

            transaction.addToBackStack(name);

            transaction.commitAllowingStateLoss();
            // Runs the commit now instead of on a later pass, so the fragment exists when clearTop
            // returns.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
        }

    }


    /**
     * Add fragment to backstack for navigation
     */
    public static void addFragmentToBackStack(FragmentActivity activity, String name, Bundle bundle, int containerId, boolean ignoreBackStack) {
        if (activity == null || activity.isFinishing()) return;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        try {
            Fragment newFragment = Fragment.instantiate(activity, name, bundle);

            Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(containerId);
            if (currentFragment != null) {
                // Hides rather than replaces the current fragment, so it keeps its view and state
                // and reappears when this entry is popped.
                transaction.hide(currentFragment);
            }
            transaction.add(containerId, newFragment, name);
        } catch (Exception e) {
            // If instantiation fails, the error is only logged and the transaction is still
            // committed, with no fragment added.
            Log.e(TAG, e.getMessage());
        }

        // Only add to backstack when not ignored
        if (!ignoreBackStack) {
            transaction.addToBackStack(name);
        }

        transaction.commitAllowingStateLoss();
    }

    public static Fragment getFragment(FragmentActivity activity, int id) {
        if (activity == null || activity.isFinishing()) return null;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return fragmentManager.findFragmentById(id);
    }

    /**
     * Return the back stack entry count minus one,
     * or -1 when the activity is missing or finishing
     */
    public static int getFragmentHistorySize(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) return -1;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // One entry gives 0, and an empty stack gives -1, the same value as for a missing
        // activity.
        return fragmentManager.getBackStackEntryCount() - 1;
    }

}
