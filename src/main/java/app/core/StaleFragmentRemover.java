/*
 * Clears fragment state left over from an earlier screen, all from the constructor. It first
 * releases the drawer registered in AppState.appContext. It then fetches the support fragment
 * manager and detaches the pager's adapter and page-change listeners. Last, it removes page, demo
 * and auth fragments.
 */
package app.core;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.auth.AuthTabsFragment;
import app.auth.ForgotPassFragment;
import app.auth.LoginFragment;
import app.auth.RegisterFragment;
import app.pages.PageFragment;
import app.pages.PageFragment2;
import app.state.AppState;
import app.ui.main.DemoFragment;

import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

public class StaleFragmentRemover {

    private final AppCompatActivity activity;
    private FragmentManager fragmentManager;

    public StaleFragmentRemover(AppCompatActivity activity) {
        this.activity = activity;

        if (AppState.appContext!= null) {
            AppState.appContext.release();
        }

        // If this fails the manager stays null, so the removal step below throws and only logs.
        loadFragmentManager();

        clearPager();

        removeStaleFragments(this.fragmentManager);
    }

    private void clearPager () {
        try {
            AppViewPager vPager = activity.findViewById(R.id.pager);

            if (vPager != null) {
                vPager.setAdapter(null);
                vPager.clearOnPageChangeListeners();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void loadFragmentManager() {
        try {
            this.fragmentManager = this.activity.getSupportFragmentManager();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Removes fragments of the seven listed types from fManager, recursing first into each one's
     * child fragment manager so nested fragments of those types go too. Other fragment types, and
     * their children, are left in place. Each removal is its own commit, which the FragmentManager
     * applies asynchronously rather than during this loop.
     */
    private void removeStaleFragments(FragmentManager fManager) {
        try {
            List<Fragment> fragments = fManager.getFragments();

            for (Fragment fragment : fragments) {
                if (fragment == null) {
                    continue;
                }

                if (fragment instanceof PageFragment
                        || fragment instanceof DemoFragment
                        || fragment instanceof LoginFragment
                        || fragment instanceof AuthTabsFragment
                        || fragment instanceof RegisterFragment
                        || fragment instanceof PageFragment2
                        || fragment instanceof ForgotPassFragment) {
                    FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                    List<Fragment> childFragments = childFragmentManager.getFragments();
                    if (! childFragments.isEmpty()) {
                        removeStaleFragments(childFragmentManager);
                    }
                    fManager.beginTransaction().remove(fragment).commit();
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

    }
}
