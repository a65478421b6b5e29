package app.settings;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.PagePagerAdapter;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

/**
 * Opens the notification settings page from the messages page menu.
 */
public class MessageSettings {

    /**
     * smoothScroll animates the page change; from names the page the call comes from (2 is the
     * messages page).
     */
    public static void open(AppCompatActivity activity, boolean smoothScroll, int from) {
        try {
            AppViewPager pager = activity.findViewById(R.id.pager);
            if (pager == null) return;
            PagePagerAdapter adapter = (PagePagerAdapter) pager.getAdapter();
            if (adapter == null) return;
            int position = adapter.indexOfPage("page_notification_edit");
            AppLog.logDebug("app16", "open notification settings from " + from + " at " + position);
            if (position > -1) pager.setCurrentItem(position, smoothScroll);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
