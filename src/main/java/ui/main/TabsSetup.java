package ui.main;

import app.ui.ViewUtils;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.auth.AuthTabsFragment;
import app.core.AppLog;
import app.ui.main.DemoFragment;
import app.state.AppState;

import com.google.android.material.tabs.TabLayout;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

/**
 * Builds the two-tab pager inside rootView: register first, demo second.
 */
public class TabsSetup {

    private final AppCompatActivity activity;
    private final View rootView;

    public TabsSetup(AppCompatActivity activityBase, View rootView) {

        // activity base
        activity = activityBase;
        this.rootView = rootView;

        // Setup is posted so it runs after the constructor returns. new Handler() binds to the
        // calling thread's looper, so this must be constructed on a thread that has one.
        new Handler().post(this::setupTabs);
    }

    private void setupTabs() {


        try {
            // activity is final and set only in the constructor, so this returns only when null
            // was passed in.
            if (activity == null) {
                return;
            }

            TabLayout tabLayout = rootView.findViewById(R.id.demoTabLayout);
            AppViewPager viewPager = rootView.findViewById(R.id.mainNoLoginPager);
            // Swiping is off, so pages change only by selecting a tab.
            viewPager.swipeEnabled = false;

            // Create an adapter that knows which fragment should be shown on each page
            TabsSetup.TabsPagerAdapter adapter = new TabsSetup.TabsPagerAdapter(activity, activity.getSupportFragmentManager());

            viewPager.setAdapter(adapter);
            // This comes after setAdapter so the tabs are built from the adapter's titles in getPageTitle().
            tabLayout.setupWithViewPager(viewPager);
            // The limit equals the page count, so both fragments stay alive.
            viewPager.setOffscreenPageLimit(adapter.getCount());

            // Only onPageSelected(pos) does anything: it forwards pos to AppState.appContext.setSelected. The
            // other two callbacks are empty.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int pos) {

                }

                @Override
                public void onPageScrolled(int pos, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int pos) {
                    AppState.appContext.setSelected(pos);
                }
            });

            // we have loaded
            new Handler().post(ViewUtils::dismissDialog);

        } catch (Exception ex) {
            // On failure the dialog is dismissed at once, so it is not left showing.
            ViewUtils.dismissDialog();
            AppLog.logException(ex);
        }
    }

    public static class TabsPagerAdapter extends FragmentPagerAdapter {

        private final AppCompatActivity activity;
        /**
         * Keyed by position, so getItem returns the same fragment instance on every call for that page.
         */
        private final android.util.SparseArray<Fragment> fragmentCache = new android.util.SparseArray<>();

        public TabsPagerAdapter(AppCompatActivity activityBase, FragmentManager fm) {
            super(fm, 1);

            // init
            activity = activityBase;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            switch (pos) {
                case 0: // login
                    return activity.getString(R.string.tab_register_title);
                case 1:
                    return activity.getString(R.string.tab_demo_title);
            }
            // Positions other than 0 and 1 have no title.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            AppLog.logDebug("app22", "pos = " + position);

            Fragment f = fragmentCache.get(position);

            if (f == null) {
                // Any position other than 0 gets a DemoFragment.
                if (position == 0) {
                    f = new AuthTabsFragment();
                } else {
                    f = new DemoFragment();
                }
                fragmentCache.put(position, f);
            }

            return f;
        }

        /**
         * Returns null until getItem has built the fragment for that position.
         */
        public Fragment getCachedFragment(int position) {
            return fragmentCache.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at 2, matching the cases handled in getPageTitle and getItem.
            return 2;
        }
    }
}
