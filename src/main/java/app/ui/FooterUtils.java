package app.ui;

import android.app.Activity;
import android.os.BaseBundle;
import android.view.View;
import android.widget.FrameLayout;

import app.core.AppLog;
import app.core.PagePagerAdapter;

import net.zalrifen.games.app.R;

public class FooterUtils {

    public static void setFooterVisible(Activity act, boolean isVisible) {
        try {
            AppLog.logDebug("app1", "setVisible = " + isVisible);
            FrameLayout footer = act.findViewById(R.id.footerId);
            int vis = isVisible ? View.VISIBLE : View.GONE;
            footer.setVisibility(vis);
        } catch (Exception e) {
            // "ffc-1001" identifies this failure in the saved error log.
            AppLog.saveErrorLog(act, "ffc-1001", e);
        }
    }

    /**
     * Returns null when the page has no bundle, no pageName or an empty one, or when the lookup
     * throws.
     */
    public static String getPageName(PagePagerAdapter pagerAdapter, int curPage) {

        try {
            BaseBundle args = pagerAdapter.getItem(curPage).getArguments();
            if (args != null) {
                String pageName = args.getString("pageName");
                if (pageName != null && !pageName.equals("")) {
                    return pageName;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }
}
