package app.webblock;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.core.AppLog;
import app.core.PagePagerAdapter;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.ViewUtils;

import com.google.android.material.tabs.TabLayout;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

/**
 * The two tabs of the websites page: the adult-content rules (tab 0) and the blocked sites list
 * (tab 1). The current tab is kept in session key 1, which picks the page menu.
 */
public class WebBlockTabs {

    private final AppCompatActivity activity;
    private final FragmentManager fragmentManager;
    private final View rootView;

    public WebBlockTabs(AppCompatActivity activity, FragmentManager fragmentManager, View rootView) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.rootView = rootView;
    }

    public void setupTabs() {
        try {
            AppViewPager viewPager = rootView.findViewById(R.id.tab_webblock_pager);
            if (viewPager == null) return;
            PagePagerAdapter adapter = new PagePagerAdapter(activity, fragmentManager);
            adapter.addPage(0, "block_pormate_domains");
            adapter.addPage(1, "block_static_domains");
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);
            viewPager.setAllowedSwipeDirection(AppViewPager.SwipeDirection.all);
            TabLayout tabLayout = rootView.findViewById(R.id.tab_layout_webblock);
            if (tabLayout != null) tabLayout.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    String tab = position == 0 ? "block_pormate_domains" : "block_static_domains";
                    HistoryMenuHelper.setSessionJ(activity, tab);
                    // Pull-to-refresh follows the tab as when the page opens (signed in; a guest has none).
                    if (AppUtils2.getUserId(activity) > 0) ViewUtils.setupRefreshLayout(activity, null, tab);
                    activity.invalidateOptionsMenu();
                }
            });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
