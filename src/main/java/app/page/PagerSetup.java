/*
 * Builds the main pager. It creates a page adapter on the activity's support fragment manager,
 * registers eleven pages by index and name, keeps them all alive off screen, attaches the adapter
 * and returns it.
 */
package app.page;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.core.AppLog;
import app.core.PagePagerAdapter;
import app.state.AppState;

import net.zalrifen.games.customview.AppViewPager;

public class PagerSetup {
    private final AppCompatActivity activity;
    private final FragmentManager fragmentManager;
    private final AppViewPager pager;

    public PagerSetup(AppCompatActivity activity, AppViewPager pager) {
        this.activity = activity;
        fragmentManager = activity.getSupportFragmentManager();
        this.pager = pager;
    }

    public PagePagerAdapter setupPager(){
        try {
            // Any failure while building or attaching is logged, and the method then falls through
            // to return null, so callers get null instead of an adapter.
            PagePagerAdapter adapter = new PagePagerAdapter(activity, fragmentManager);
            adapter.addPage(0, "page_devices");
            adapter.addPage(1, "page_second_parents");
            adapter.addPage(2, "page_new_devices");
            adapter.addPage(3, "get_kid_code");
            adapter.addPage(4, "page_settings");
            adapter.addPage(5, "page_help");
            adapter.addPage(6, "page_contact");
            adapter.addPage(7, "page_person");
            adapter.addPage(8, "page_notification_edit");
            adapter.addPage(9, "page_promo_code");
            adapter.addPage(10, "page_messages");

            // The limit equals the page count, 11 here, so every page stays alive when it scrolls
            // off screen.
            pager.setOffscreenPageLimit(adapter.getCount());
            pager.setAdapter(adapter);
            // Records "page_messages", the last page registered, in shared app state right after
            // the adapter is attached.
            AppState.lastText = "page_messages";
            return adapter;
        } catch (Exception e){
            AppLog.logException(e);
        }
        return null;
    }
}
