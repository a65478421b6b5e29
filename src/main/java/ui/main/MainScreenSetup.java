/*
 * Configures the activity's main screen once, in the constructor. It turns off pull-to-refresh,
 * clears the toolbar logo setting, records menu id 3 in AppState and shows the action bar without
 * animation. It then hides the footer, unlocks the side drawer and installs a pager with two named
 * pages plus a page controller. If there is no support action bar, setup stops before the footer,
 * drawer and pager steps.
 */
package ui.main;

import app.ui.FooterUtils;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import app.core.AppLog;
import app.core.PagePagerAdapter;
import app.state.AppState;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.customview.CustomSwipeRefreshLayout;

public class MainScreenSetup {

    private AppCompatActivity activity;

    /**
     * Every step runs inside one try, so a missing view stops the remaining steps and is only
     * logged.
     */
    @SuppressLint("RestrictedApi")
    public MainScreenSetup(AppCompatActivity activityBase) {

        try {
            // init
            activity = activityBase;

            // disableSwipeRefresh reads the activity field, so activity must be assigned before
            // this call.
            disableSwipeRefresh();
            ViewUtils.setToolbarLogo(activityBase, 0);
            AppState.menuId = 3;

            // action bar
            ActionBar actionBar = activityBase.getSupportActionBar();
            if (actionBar == null) {
                return;
            }

            actionBar.setShowHideAnimationEnabled(false);
            actionBar.show();

            // hide kid's footer
            FooterUtils.setFooterVisible(activityBase, false);

            // Enable side menu
            final DrawerLayout mDrawerLayout = activityBase.findViewById(R.id.myDrawer);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            Animation anim = AnimationUtils.loadAnimation(activityBase, android.R.anim.fade_in);
            anim.setDuration(350);
            // First time load adds pages
            setupViewPager();

        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void disableSwipeRefresh() {
        try {
            CustomSwipeRefreshLayout mSwipeRefreshLayout = activity.findViewById(R.id.swipe_refresh_id);
            mSwipeRefreshLayout.setEnabled(false);

        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void setupViewPager() {
        try {
            // setup main activity pager
            AppViewPager pager = activity.findViewById(R.id.pager);
            pager.setAllowedSwipeDirection(AppViewPager.SwipeDirection.none); // no swipe here
            FragmentManager fm = activity.getSupportFragmentManager();

            PagePagerAdapter adapter = new PagePagerAdapter(activity, fm);

            adapter.addPage(0, "page_nologin"); // without login page

            adapter.addPage(1, "page_second_parents"); // parents helper page

            int pageCount = adapter.getCount();
            // With the offscreen limit equal to the page count, both pages are kept created and
            // never torn down while swiping between them.
            pager.setOffscreenPageLimit(pageCount);
            pager.setAdapter(adapter); //Notify view pager last.
            // The guest pager's page-change listener (demo subpages).
            new app.ui.main.PagerController(activity);
            // Records the key of the second page added as AppState.lastText.
            AppState.lastText = "page_second_parents";

        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

}
