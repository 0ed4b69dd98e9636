/*
 * Hosts a stack of child screens in one container view through the child fragment manager.
 * replaceFragment either pushes a screen onto the child back stack or clears the stack and
 * installs a new root, and popFragment reports whether there was anything to go back to.
 */
package com.gardalio.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import it.gardalio.moderno.R;

public class BaseContainerFragment extends Fragment {
    public void replaceFragment(Fragment fragment, boolean canGoBack) {
        try{
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (canGoBack) {
                transaction.addToBackStack(null);
            } else {
                // With canGoBack false, every child back-stack entry is popped at once, one pop
                // per entry, so the new fragment becomes the only root.
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    int backStackCount = getChildFragmentManager().getBackStackEntryCount();
                    for (int i = 0; i < backStackCount; i++) {
                        getChildFragmentManager().popBackStackImmediate();
                    }
                }
                transaction.disallowAddToBackStack();
            }
            transaction.replace(R.id.container_framelayout, fragment);

            transaction.commitAllowingStateLoss();
            // Runs the commit right away, so the back-stack count is current when this method
            // returns.
            getChildFragmentManager().executePendingTransactions();
        } catch(Exception ex){

        }
    }

    public boolean popFragment() {
        boolean isPop = false;


        try{
            // Returns true only when an entry existed; popBackStack itself runs later, not before
            // return.
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                isPop = true;
                getChildFragmentManager().popBackStack();
            }
        }
        catch(Exception ex){}
        return isPop;
    }
}
