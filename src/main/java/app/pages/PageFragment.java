/*
 * A single fragment class that renders one of many app screens, chosen by the "pageName" string in
 * its arguments. onCreateView stores that name, inflates the matching layout and runs
 * page-specific setup such as HTML help text, logo and QR sizing, and tab pagers. The tab pagers
 * host nested PageFragments for the two install-help pages. The stored name lets the menu
 * callbacks build a PageMenuHandler for the same page. The menu itself is kept in the shared
 * AppState.optionsMenu. After every view creation, a finally step looks up the activity's main
 * pager adapter once and may dismiss a shared dialog.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.AppLog;
import app.core.PagePagerAdapter;
import app.menu.PageMenuHandler;
import app.menu.PageVisibility;
import app.person.FieldUpdater;
import app.state.AppState;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.ContactForm;
import app.ui.NavigationClicks;
import app.ui.PromoController;
import app.ui.ServerConfig;
import app.ui.ViewUtils;
import app.webblock.ExportDialog;
import app.webblock.WebBlockTabs;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

import ui.main.TabsSetup;

import com.google.android.material.tabs.TabLayout;

public class PageFragment extends Fragment {

    /**
     * Stays null until onCreateView reads the arguments. The menu handlers rely on it being set by
     * then.
     */
    private String pageName = null;
    /**
     * Cached after the first successful lookup, so the first-page check in onCreateView runs at
     * most once per instance.
     */
    private PagePagerAdapter pagerAdapter = null;

    /**
     * Searches the activity's view tree for R.id.pager, not this fragment's view. A null activity
     * or a non-matching adapter throws, and that is caught, logged and reported as null.
     */
    private PagePagerAdapter findPagerAdapter(Activity activity) {
        PagePagerAdapter adapter = null;
        try {
            AppViewPager viewPager = activity.findViewById(R.id.pager);
            if (viewPager != null)
                adapter = (PagePagerAdapter) viewPager.getAdapter();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return adapter;
    }

    private AppCompatActivity getAppCompatActivity() {
        AppCompatActivity appCompat = null;
        try {
            appCompat = (AppCompatActivity) getActivity();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return appCompat;
    }

    /**
     * Returns null when the fragment is detached. The error logs below receive it as their
     * context.
     */
    private Context getSafeContext() {
        Context activity = null;
        try {
            activity = getContext();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return activity;
    }

    /**
     * A missing bundle or key yields null, and onCreateView then produces no view.
     */
    private String getPageName() {
        String name = null;
        try {
            Bundle bundle = getArguments();
            if (bundle != null)
                name = bundle.getString("pageName");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return name;
    }

    /**
     * The webblock edit item gets its icon updated and then shown or hidden according to its
     * stored checked flag. Every other item does the reverse: its checked flag is set to mirror
     * its current visibility. This does nothing until a menu has been created.
     */
    private void updateMenuItems() {
        Menu menu = AppState.optionsMenu;
        if (menu == null)
            return;
        for (int i=0; i<menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.edit_mode_webblock_id) {
                ExportDialog.updateEditIcon(getAppCompatActivity(), item);
                item.setVisible(ViewUtils.isMenuItemChecked(item));
            } else {
                ViewUtils.setMenuItemChecked(item, item.isVisible());
            }
        }
    }

    private void setupGetKidCodeView(View rootView) {
        try {
            TextView kidInfoText = rootView.findViewById(R.id.kid_code_info_id);
            String html_text = getString(R.string.abc_install_kid_app);
            kidInfoText.setText(AppUtils.htmlToSpannedNoContext(html_text));
            // The logo on this page is sized the same way as on the install-help pages.
            resizeLogo(getAppCompatActivity(), rootView);

        } catch (Exception e) {
            AppLog.saveErrorLog(getSafeContext(), "apf-1006", e);
        }
    }

    /**
     * Uses the child fragment manager so the nested pages belong to this fragment. Positions 0 and
     * 1 come back through onCreateView as the Android and Windows install-help pages. An offscreen
     * limit of 2 keeps both pages alive while swiping.
     */
    private void setupTabs(View rootView) {
        try {
            AppViewPager viewPager = rootView.findViewById(R.id.tab_pager);
            AppCompatActivity activity = getAppCompatActivity();
            if (activity == null)
                return;
            FragmentManager fragmentManager = getChildFragmentManager();
            PagePagerAdapter adapter = new PagePagerAdapter(activity, fragmentManager);
            adapter.addPage(0, "install_help_android");
            adapter.addPage(1, "install_help_windows");
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);
            viewPager.setAllowedSwipeDirection(AppViewPager.SwipeDirection.all);
            TabLayout tabLayout = rootView.findViewById(R.id.tab_layout_new_device);
            tabLayout.setupWithViewPager(viewPager);

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void setupNoDevicesView(View rootView) {
        try {
            LinearLayout noDevLayout = rootView.findViewById(R.id.no_devices_layout);
            // The no-devices block is hidden. Its two buttons share one listener created by
            // NavigationClicks.
            noDevLayout.setVisibility(View.GONE);
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            Button b = rootView.findViewById(R.id.newdev_info_btn);
            View.OnClickListener click = NavigationClicks.createViewClickListener(activity);
            b.setOnClickListener(click);
            TextView nodeviceText = rootView.findViewById(R.id.review_no_device);
            String html_text = getResources().getString(R.string.review_app_text);
            nodeviceText.setText(AppUtils.htmlToSpannedNoContext(html_text));
            Button appButton = rootView.findViewById(R.id.panterow_app_btn);
            appButton.setOnClickListener(click);

        } catch (Exception e) {
            AppLog.saveErrorLog(getSafeContext(), "apf-1005", e);
        }
    }

    /**
     * Makes the logo a horizontally centred square whose side is 20% of the display width. For
     * example, 1080 px gives 216 × 216. The new params replace whatever size the layout declared.
     */
    private void resizeLogo(Activity activity, View rootView) {
        if (activity == null)
            return;
        try {
            DisplayMetrics display = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(display);
            double percent = 0.2;
            final int width = (int)(percent * (display.widthPixels));
            final int height = width;
            ImageView logoView = rootView.findViewById(R.id.panterow_logo_id);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            logoView.setLayoutParams(params);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Uses the same scheme at 40%, so a 1080 px wide display gives a 432 × 432 QR code.
     */
    private void resizeQrCode(Activity activity, View rootView) {
        if (activity == null)
            return;
        try {
            DisplayMetrics display = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(display);
            double percent = 0.4;
            final int width = (int)(percent * (display.widthPixels));
            final int height = width;
            ImageView qrCodeView = rootView.findViewById(R.id.panterow_qr_code);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            qrCodeView.setLayoutParams(params);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void setupAndroidInstallHelp(View rootView) {
        try {
            AppCompatActivity activity = getAppCompatActivity();
            if (activity == null)
                return;

            String email = AppUtils2.getStringPreference(getContext(), "db_user_email");
            // Without a stored "db_user_email" preference the help text is left unset.
            if (email == null)
                return;
            String helpText = activity.getString(R.string.add_new_android_help);

            TextView textView = rootView.findViewById(R.id.text_install_android);
            textView.setText(AppUtils.htmlToSpanned(activity, helpText));
            // A transparent highlight hides the tap highlight on links. LinkMovementMethod makes
            // the links in the spanned text clickable.
            textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            resizeLogo(activity, rootView);
            resizeQrCode(activity, rootView);
        } catch (Exception e) {
            AppLog.saveErrorLog(getSafeContext(), "apf-1006", e);
        }
    }

    private void setupWindowsInstallHelp(View rootView) {
        try {
            AppCompatActivity activity = getAppCompatActivity();
            if (activity == null)
                return;

            String email = AppUtils2.getStringPreference(getContext(), "db_user_email");
            if (email == null)
                return;
            // The "@" is written as its numeric HTML entity followed by a zero-width space entity.
            // The rendered address still shows "@", with an invisible break after it.
            email = email.replace("@", "&#64;&#8203;");
            final String schema = ServerConfig.useSsl ? "https" : "http";
            String helpText = activity.getString(R.string.add_new_windows_help);
            TextView textView = rootView.findViewById(R.id.text_install_windows);
            String htmlText = helpText.replace("$1", "<font color=#009933>" + email + "</font>");
            htmlText = htmlText.replace("$2", schema);
            htmlText = htmlText.replace("$3", "appsite.example");
            textView.setText(AppUtils.htmlToSpanned(activity, htmlText));
            textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            resizeLogo(activity, rootView);
        } catch (Exception e) {
            AppLog.saveErrorLog(getSafeContext(), "apf-1006", e);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The page name is logged before the menu handler is built for it.
        AppLog.logInfo("app22", "pageName(1) = " + pageName);
        // A fresh handler is built on each selection using the stored page name. Items it does not
        // consume fall through to the superclass.
        PageMenuHandler menuHandler = new PageMenuHandler((AppCompatActivity) getActivity(), pageName);
        if (menuHandler.handleMenuItem(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is published to AppState before inflation, because updateMenuItems reads it
        // from there. Turning on optional icons lets MenuBuilder menus show icons in the overflow
        // list.
        AppState.optionsMenu = menu;
        PageMenuHandler menuHandler = new PageMenuHandler((AppCompatActivity) getActivity(), pageName);
        menuHandler.inflateMenu(menu, inflater);
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        updateMenuItems();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Layouts are inflated without a parent. A page name matching no case returns a null view,
        // although the finally step below still runs.
        View rootView = null;
        try {
            pageName = getPageName();
            if (pageName == null)
                return null;
            switch (pageName) {
                case "page_person":
                    rootView = inflater.inflate(R.layout.page_person_layout, null);
                    FieldUpdater.setupPersonPage((AppCompatActivity) getActivity(), rootView);
                    break;
                case "page_settings":
                    rootView = inflater.inflate(R.layout.page_settings_layout, null);
                    break;
                case "page_notification_edit":
                    rootView = inflater.inflate(R.layout.page_notif_settings_from_menu, null);
                    break;
                case "page_devices":
                    rootView = inflater.inflate(R.layout.page_devices_layout, null);
                    setupNoDevicesView(rootView);
                    break;
                case "get_kid_code":
                    rootView = inflater.inflate(R.layout.page_get_kid_code, null);
                    setupGetKidCodeView(rootView);
                    break;
                case "page_second_parents":
                    rootView = inflater.inflate(R.layout.page_second_parent, null);
                    // This page gets both the install-help tab pager and a WebBlockTabs set built
                    // on the same root view.
                    setupTabs(rootView);
                    AppCompatActivity activity = getAppCompatActivity();
                    if (activity != null) {
                        WebBlockTabs doneTabs = new WebBlockTabs(activity, getChildFragmentManager(), rootView);
                        doneTabs.setupTabs();
                    }
                    break;
                case "page_terms":
                    rootView = inflater.inflate(R.layout.terms_condition, null);
                    TextView term_text = rootView.findViewById(R.id.privacy_policy_text_id);
                    String html_text = getResources().getString(R.string.terms_conditions_text);
                    term_text.setText(AppUtils.htmlToSpannedNoContext(html_text));
                    break;
                case "page_nologin":
                    rootView = inflater.inflate(R.layout.main_nologin, null);
                    new TabsSetup(getAppCompatActivity(), rootView);
                    break;
                case "page_messages":
                    rootView = inflater.inflate(R.layout.page_messages, null);
                    break;
                case "install_help_android":
                    rootView = inflater.inflate(R.layout.page_install_android, null);
                    setupAndroidInstallHelp(rootView);
                    break;
                case "install_help_windows":
                    rootView = inflater.inflate(R.layout.page_install_windows, null);
                    setupWindowsInstallHelp(rootView);
                    break;
                case "page_help":
                    rootView = inflater.inflate(R.layout.page_help_layout, null);
                    break;
                case "page_contact":
                    rootView = inflater.inflate(R.layout.page_contact_layout, null);
                    ContactForm.setupContactButton((AppCompatActivity) getActivity(), rootView);
                    break;
                case "page_promo_code":
                    rootView = inflater.inflate(R.layout.page_promo_code_layout, null);
                    PromoController.resetPromoView((AppCompatActivity) getActivity(), rootView);
                    break;
                case "page_new_devices":
                    rootView = inflater.inflate(R.layout.page_new_device, null);
                    setupTabs(rootView);
                    break;
                case "block_static_domains":
                    rootView = inflater.inflate(R.layout.page_block_static_domains, null);
                    break;
                case "block_pormate_domains":
                    rootView = inflater.inflate(R.layout.page_block_pornate_domains, null);
                    break;
            } // switch
            final PageFragment page = this;
            PageVisibility visibility = new PageVisibility(page, pageName);
        } catch(Exception e) {
            AppLog.saveErrorLog(getSafeContext(), "apf-1007", e);
        } finally {
           // This finally step also runs after the early return for a null name. firstPageName is
           // non-null only on the call that first fills the adapter cache. The shared dialog is
           // dismissed only when this page's name equals AppState.lastText and the main pager's
           // first page is neither "page_devices" nor "page_nologin".
           String firstPageName = null;
            if (pagerAdapter == null) {
                pagerAdapter = findPagerAdapter(getAppCompatActivity());
                if (pagerAdapter != null)
                    firstPageName = pagerAdapter.pageNames.get(0);
            }
            if (pageName != null && firstPageName != null && pageName.equals(AppState.lastText) &&
            !firstPageName.equals("page_devices") && !firstPageName.equals("page_nologin")) {
                ViewUtils.dismissDialog();
            }
        }
        return rootView;
    }



} // PageFragment
