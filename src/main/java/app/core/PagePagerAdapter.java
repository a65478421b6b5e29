/*
 * Supplies the main pager's pages from a list of page names; each position gets a new PageFragment
 * whose arguments carry that name. Because getItemPosition always answers POSITION_NONE, every
 * notifyDataSetChanged after addPage or removePage makes the pager rebuild its pages from the
 * current list. NavigationDrawer finds pages by name through indexOfPage, and setPrimaryItem keeps
 * currentPage on the fragment the pager is showing.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.pages.PageFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.zalrifen.games.app.R;

public class PagePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Public and mutable; the index of a name in this list is its position in the pager.
     */
    public List<String> pageNames;
    private PageFragment currentPage;
    private final Activity activity;
    private final PagePagerAdapter self;
    private final FragmentManager fragmentManager;

    public PagePagerAdapter(Activity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
        this.fragmentManager = fm;
        self = this;
        this.pageNames = new ArrayList<>();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Stores the name under the pageName key, which getPageTitle reads back; it returns null only
     * when building fails.
     */
    private PageFragment createPage(String pageName) {
        try {
            Bundle bundle = new Bundle();
            PageFragment page = new PageFragment();
            bundle.putString("pageName", pageName);
            page.setArguments(bundle);
            return page;
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        return null;
    }

    @Override
    public int getCount() {
        return this.pageNames.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        Fragment fragment = getItem(position);

        Bundle bundle = fragment.getArguments();
        if (bundle != null) {
            try {
                String pageName = bundle.getString("pageName");
                switch (pageName) {
                    case "install_help_windows":
                        title = activity.getString(R.string.abc_windows_pc);
                        break;
                    case "install_help_android":
                        title = activity.getString(R.string.abc_android_phone);
                        break;
                    case "block_static_domains":
                        title = activity.getString(R.string.title_user_webblock);
                        break;
                    case "block_pormate_domains":
                        title = activity.getString(R.string.title_auto_webblock);
                        break;
                }

            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }

        return title;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The reference changes only when the pager moves to a different fragment.
        if (getCurrentPage() != object) {
            this.currentPage = (PageFragment) object;
        }

        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment page = createPage(this.pageNames.get(position));
        Objects.requireNonNull(page);
        return page;
    }

    /**
     * An out-of-range position throws before the list changes; the error is logged and no refresh
     * happens.
     */
    public void addPage(int position, String pageName) {
        try {
            this.pageNames.add(position, pageName);
            notifyDataSetChanged();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void removePage(int position) {
        try {
            this.pageNames.remove(position);
            this.self.notifyDataSetChanged();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public PageFragment getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Gives -1 for a name that is not in the list.
     */
    public int indexOfPage(String pageName) {
        try {
            return pageNames.indexOf(pageName);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        return -1;
    }

}
