/*
 * Builds and runs the app's side navigation drawer. The constructor fills the item list for the
 * chosen mode, wires the DrawerLayout, toolbar and ActionBarDrawerToggle, binds the ListView,
 * selects the first item and registers itself in AppState.appContext so StaleFragmentRemover can
 * release it later. Row taps go through selectItem into navigateTo, which maps each item id to a
 * dialog, a custom tab, a named page of the main PagePagerAdapter, or a page of the no-login
 * pager. Drawer gestures hide and restore the options menu through setMenuItemsVisible.
 * selectedPosition is the state that navigateTo and setSelected keep in step with the list's
 * checked row.
 */
package app.core;

import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.ParentApiHelper;
import app.ui.ViewUtils;
import app.ui.dialog.PassDialog;
import app.dialog.IconPopupMenu;
import app.menu.adapter.DrawerAdapter;
import app.state.AppState;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;

/**
 * Registered both as the list's row click listener and as the toolbar navigation listener, so row
 * taps arrive in onItemClick and navigation icon taps arrive in onClick.
 */
public class NavigationDrawer implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Fixed at construction; it decides whether buildItems creates the guest set or the account
     * set, and so which ids navigateTo can ever see.
     */
    public final boolean guestMode;
    private final AppCompatActivity activity;
    /**
     * Row model shared with DrawerAdapter. A list position is the index that navigateTo and
     * setSelected use, and the item's id picks the action.
     */
    private List<DrawerItem> items;
    public HashMap<Integer, Boolean> menuItemVisibility;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    /**
     * Stays -1 until the first navigateTo finishes; navigateTo treats -1 as the initial selection
     * and then only sets the title and checked row, without moving any pager.
     */
    private int selectedPosition = -1;
    private Toolbar toolbar;
    private DrawerAdapter drawerAdapter;
    /**
     * Kept so that release can remove the same listener instance from the action bar.
     */
    private ActionBar.OnMenuVisibilityListener backStackListener;

    public NavigationDrawer(AppCompatActivity activity, boolean guestMode) {
        this.activity = activity;

        this.guestMode = guestMode;

        // selectItem only navigates while this is 3, so it must be set before the selectItem(0)
        // call below.
        AppState.menuId = 3;

        // Order matters: setupList needs the items built here, and selectItem needs drawer and
        // drawerList from the two setup calls; without them navigateTo throws and only logs.
        buildItems();

        setupDrawer();

        setupList();

        // Because selectedPosition is still -1, navigateTo sets the title and checked row for the
        // first item and returns before touching any pager; its finally block then records
        // position 0 and closes the drawer.
        selectItem(0);

        setupAppTitle();

        // Published so that StaleFragmentRemover can call release on this drawer before a new
        // screen is set up.
        AppState.appContext = this;
        this.menuItemVisibility = new HashMap<>();
    }

    private void showDeleteAccountDialog() {
        try {
            // A null content means no dialog is shown at all.
            LinearLayout passwordContent = (LinearLayout) PassDialog.buildPassContent(activity, R.string.abc_delete_acc);
            if (passwordContent==null) {
                return;
            }
            passwordContent.setPadding(30, 30, 30, 30);
            passwordContent.setGravity(Gravity.CENTER_VERTICAL);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setView(passwordContent);
            alertBuilder.setCancelable(true);
            // The OK handler receives the password layout and this drawer along with the 419 code;
            // what it does with them is decided inside AppUtils.
            alertBuilder.setPositiveButton(android.R.string.ok, AppUtils.createDialogClickListener(activity, 419, passwordContent, this));
            alertBuilder.setNegativeButton(android.R.string.cancel, null);

            Dialog dialog = alertBuilder.create();
            // Outside touches no longer dismiss it, so typed password text is not lost by a stray
            // tap; the buttons and back still close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "pssd-1000", ex);
        }
    }

    /**
     * Acts only when AppState holds an options menu and the current page is one of the listed
     * names; on other pages the menu is left alone. Hiding fades each action view to transparent
     * and hides the item. Showing fades it back and sets each item to what
     * ViewUtils.isMenuItemChecked reports, so items that were off stay off.
     */
    private void setMenuItemsVisible(boolean visible) {
        try {
            if (AppState.optionsMenu == null) return;

            String pageName = ViewUtils.getCurrentPageName(activity);
            if (pageName == null) return;
            switch (pageName) {
                case "page_devices":
                case "page_new_devices":
                case "page_settings":
                case "page_help":
                case "page_contact":
                case "page_history":
                case "page_messages":
                case "get_kid_code":
                case "page_notification_edit":
                case "page_nologin":
                    Menu menu = AppState.optionsMenu;
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        View actionView = item.getActionView();
                        if (visible) {
                            boolean visible2 = ViewUtils.isMenuItemChecked(item);
                            if (actionView != null)
                                item.getActionView().animate().alpha(1.0f);
                            item.setVisible(visible2);
                        } else {
                            if (actionView != null)
                                item.getActionView().animate().alpha(0.0f);
                            item.setVisible(false);
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * In guest mode there are three entries, otherwise eleven. An exception part way through leaves a
     * partly filled list.
     */
    private void buildItems() {
        try {
            items = new ArrayList<>();

            if (guestMode) {
                // The third argument is the id that navigateTo switches on, not a list position;
                // guest ids 16 and 15 select pages of the no-login pager.
                items.add(new DrawerItem(R.drawable.ic_login, activity.getString(R.string.tab_register_title), 16));
                items.add(new DrawerItem(R.drawable.ic_devices_32, activity.getString(R.string.tab_demo_title), 15));
                items.add(new DrawerItem(R.drawable.ic_help_32, activity.getString(R.string.instruction_usage), 10));
            } else {
                // Position 0 with id 1 is what the constructor's selectItem(0) selects in account
                // mode.
                items.add(new DrawerItem(R.drawable.ic_devices_32, activity.getString(R.string.menu_devices), 1));
                items.add(new DrawerItem(R.drawable.ic_add_kid_32, activity.getString(R.string.menu_new_device), 3));
                items.add(new DrawerItem(R.drawable.ic_key_32, activity.getString(R.string.abc_get_kid_code), 12));
                items.add(new DrawerItem(R.drawable.ic_baseline_person_32, activity.getString(R.string.my_profile), 8));
                items.add(new DrawerItem(R.drawable.ic_baseline_message_32, activity.getString(R.string.menu_messages), 11));
                items.add(new DrawerItem(R.drawable.notifications_edit_32, activity.getString(R.string.menu_notification), 14));
                items.add(new DrawerItem(R.drawable.shopping_bag_24, activity.getString(R.string.menu_promo_code), 9));
                items.add(new DrawerItem(R.drawable.ic_help_32, activity.getString(R.string.instruction_usage), 10));
                items.add(new DrawerItem(R.drawable.ic_contact_mail_32x32, activity.getString(R.string.menu_contact), 6));
                items.add(new DrawerItem(R.drawable.ic_exit_32, activity.getString(R.string.menu_change_acc), 7));
                items.add(new DrawerItem(R.drawable.ic_baseline_delete_forever_32, activity.getString(R.string.menu_delete_acc), 13));
            }

        } catch (Exception ex) {
            AppLog.logException(ex);
        }

    }

    @SuppressLint("RtlHardcoded")
    private void openDrawer() {
        try {
            drawer.closeDrawer(Gravity.LEFT);

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @SuppressLint("NewApi")
    private void setupAppTitle() {
        try {
            TextView appTitle = activity.findViewById(R.id.drawer_app_name);

            CharSequence title = appTitle.getText();
            String titleStr = title.toString();
            String htmlTxt = "";
            int colCount = 0;
            String[] colors = new String[]{"#4185ff", "#e14330", "#009933"};
            for (int i = 0; i < titleStr.length(); i++) {
                String str = String.valueOf(titleStr.charAt(i));
                if (colCount > colors.length - 1)
                    colCount = 0;

                String color = colors[colCount];

                if (!str.equals(" ")) {
                    colCount++;
                }

                String newText = "<font color=" + color + ">" + str + "</font>";

                htmlTxt += newText;
            }

            Spanned spannedStr = AppUtils.htmlToSpannedNoContext(htmlTxt);

            appTitle.setText(spannedStr);
            appTitle.setLetterSpacing(0.05f);
            AppUtils.setFont(activity, appTitle, "Gabriola.ttf", 30, true);
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1010", ex);
        }
    }

    /**
     * A null argument falls back to looking up the pager. It returns null when no pager exists or
     * on failure, and the cast assumes the pager's adapter is a PagePagerAdapter.
     */
    private PagePagerAdapter getPagerAdapter(AppViewPager vPager) {
        try {
            if (vPager == null) {
                vPager = getPager();
            }

            if (vPager != null) {
                return (PagePagerAdapter) vPager.getAdapter();
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1002", ex);
        }

        return null;
    }

    private AppViewPager getPager() {
        try {
            return activity.findViewById(R.id.pager);
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1001", ex);
        }

        return null;
    }

    /**
     * Must run before setupList and selectItem, which use drawer. The drawer starts locked closed,
     * so swiping cannot open it until selectItem unlocks it.
     */
    private void setupDrawer() {
        try {
            this.drawer = activity.findViewById(R.id.myDrawer);
            this.toolbar = activity.findViewById(R.id.app_toolbar_id);
            toolbar.setLogo(R.drawable.ic_apps_white_24dp);
            toolbar.setLogo(null);
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();

            // Hides the options menu items while the drawer is open or moving
            this.drawerToggle = new ActionBarDrawerToggle(
                    activity, this.drawer, toolbar, R.string.open, R.string.close) {
                // menuHidden records whether the menu has already been hidden during the current
                // gesture; drawerOpened records whether the drawer reached the open state.
                private boolean menuHidden;
                private boolean drawerOpened;

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    drawerOpened = true;
                    menuHidden = true;
                    setMenuItemsVisible(false);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    drawerOpened = false;
                    menuHidden = false;
                    setMenuItemsVisible(true);
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    switch (newState) {
                        case DrawerLayout.STATE_DRAGGING:
                            if (!menuHidden) {
                                menuHidden = true;
                                setMenuItemsVisible(false);
                            }
                            break;
                        case DrawerLayout.STATE_IDLE:
                            if (!drawerOpened) {
                                menuHidden = false;
                                setMenuItemsVisible(true);
                            }
                            break;
                        case DrawerLayout.STATE_SETTLING:
                            if (!menuHidden) {
                                menuHidden = true;
                                setMenuItemsVisible(false);
                            } else {
                                menuHidden = false;
                            }
                            break;

                    }
                }
            };

            this.drawer.addDrawerListener(drawerToggle);
            this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            this.drawer.setScrimColor(ViewUtils.getColorCompat(activity, R.color.menu_cur_activity));

            // Without an action bar, the toggle sync, the navigation listener and the visibility
            // listener are skipped, although the drawer listener above is already added.
            if (actionBar == null) return;

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            this.drawerToggle.syncState();
            // Replaces the navigation listener the toggle installs, so tapping the navigation icon
            // goes to onClick and back navigation instead of toggling the drawer.
            toolbar.setNavigationOnClickListener(this);

            this.backStackListener = visible -> onHomeVisibilityChanged(visible);
            actionBar.addOnMenuVisibilityListener(this.backStackListener);
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1005", ex);
        }

    }

    /**
     * Binds the items built earlier. If the lookup fails, drawerList stays null, and later calls
     * in setSelected and navigateTo throw and only log.
     */
    private void setupList() {
        try {
            this.drawerAdapter = new DrawerAdapter(activity, R.layout.drawer_row, this.items);
            this.drawerList = activity.findViewById(R.id.left_drawer);
            this.drawerList.setAdapter(this.drawerAdapter);
            this.drawerList.setOnItemClickListener(this);
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1006", ex);
        }
    }

    /**
     * Only reacts when the menu becomes visible, and then dismisses any popup held as the
     * ViewUtils temporary object. The cast assumes that object is an IconPopupMenu; any other type
     * throws and is logged.
     */
    private void onHomeVisibilityChanged(boolean visible) {
        if (visible == false) {
            return;
        }

        try {
            Object tmpObj = ViewUtils.getTmpObject(activity);
            if (tmpObj != null) {
                ((IconPopupMenu) tmpObj).dismiss();
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1004", ex);
        }

    }

    /**
     * Confirmation callback for the change-account dialog; only the positive button acts, by
     * calling AppUtils.openDrawer.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                AppUtils.openDrawer(activity);
                break;
        }
    }

    /**
     * Switches the no-login pager for the guest ids; pageIndex is a position in that pager.
     */
    private void setNoLoginPage(int pageIndex) {
        try {
            AppViewPager vPager = activity.findViewById(R.id.mainNoLoginPager);
            vPager.setCurrentItem(pageIndex);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Detaches every listener and adapter this object installed and empties items;
     * StaleFragmentRemover calls it through AppState.appContext. The null checks let it run even
     * when setup stopped part way.
     */
    public void release() {
        try {
            if (this.toolbar != null) this.toolbar.setNavigationOnClickListener(null);

            if (this.drawer != null) this.drawer.removeDrawerListener(this.drawerToggle);

            if (this.drawerList != null) {
                this.drawerList.setOnItemClickListener(null);
                this.drawerList.setAdapter(null);
            }

            this.drawerAdapter = null;

            if (this.items != null)
                this.items.clear();

            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null && this.backStackListener != null) {
                actionBar.removeOnMenuVisibilityListener(this.backStackListener);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public ActionBarDrawerToggle getToggle() {
        return drawerToggle;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onClick(View v) {
        ViewUtils.onBackNavigate(activity, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    @SuppressLint("WrongConstant")
    public void selectItem(int position) {
        try {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (AppState.menuId==3) {
                navigateTo(position);
                return;
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1007", ex);
        }
    }

    @SuppressLint("WrongConstant")
    public void setSelected(int position, String... params) {
        try {
            selectedPosition = position;
            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);

            if (params.length > 0) {
                String param0 = params[0];
                if (param0 != null) {
                    ViewUtils.setToolbarTitle(activity, param0, 20, true);
                } else {
                    if (position >= 0)
                        ViewUtils.setToolbarTitle(activity, items.get(position).title, 20, true);
                }

                if (params.length > 1) {
                    String param1 = params[1];
                    if (param1 == null) {

                    } else if (param1.equals("page_second_parents")) {
                        drawer.setDrawerLockMode(8);
                        drawer.setTag(param1);
                        ActionBar actionBar = activity.getSupportActionBar();
                        if (actionBar != null)
                            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                    }
                }
            } else {
                if (position >= 0) {
                    ViewUtils.setToolbarTitle(activity, items.get(position).title, 20, true);
                    if (position == 0) {
                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }
            }


        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1000", ex);
        }
    }

    /**
     * Runs the action for the item at position. Ids 7, 10 and 13 put the checked row back on the
     * old selection, so the finally block keeps the old position. Other ids set the title and
     * checked row and then move the matching pager. A toast is shown only after the finally block,
     * and only when an error message was set.
     */
    public void navigateTo(int position) {
        // The account dialogs leave the drawer as it is
        boolean closeDrawer = true;
        String errorMsg = null;
        try {
            // A tag left by setSelected for page_second_parents is cleared here and the toggle
            // resynced, so the drawer indicator follows the drawer state again.
            String currentTag = (String) this.drawer.getTag();
            if (currentTag != null) {
                this.drawer.setTag(null);
                drawerToggle.syncState();
            }

            AppLog.logDebug("app22", "tag = " + currentTag);

            int menuItemId = items.get(position).id;
            int oldSelectedPosition = getSelectedPosition();

            // Reselecting the current row returns at once, but the finally block still runs: it
            // stores the same position and closes the drawer.
            if (oldSelectedPosition == position) {
                return;
            }
            switch (menuItemId) {
                // Does not navigate: the checked row returns to the old item, and the drawer stays
                // open while the confirmation is shown.
                case 7: // change account
                    closeDrawer = false;
                    position = getSelectedPosition();
                    drawerList.setItemChecked(position, true);
                    drawerList.setSelection(position);

                    String message = activity.getResources().getString(R.string.menu_change_acc_quest);
                    ViewUtils.showConfirmDialog(activity, message, this::onLogoutConfirmed);
                    return;
                // Opens the instruction page on the API host in a custom tab. The old row stays
                // checked, but unlike the account cases the drawer is still closed in finally.
                case 10: // instruction
                    position = getSelectedPosition();
                    drawerList.setItemChecked(position, true);
                    drawerList.setSelection(position);
                    String instructionURL = ParentApiHelper.buildUrl("/instruction.php");
                    ParentApiHelper.openInCustomTab(activity, instructionURL);
                    return;
                case 13: // delete account
                    closeDrawer = false;
                    position = getSelectedPosition();
                    drawerList.setItemChecked(position, true);
                    drawerList.setSelection(position);
                    showDeleteAccountDialog();
                    return;
            }


            ViewUtils.setToolbarTitle(activity, items.get(position).title, 20, true);

            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);

            // First selection, from the constructor: only the title and row are set, and the pager
            // is left where it is.
            if (oldSelectedPosition == -1) {
                return;
            }

            Resources resources = activity.getResources();
            AppViewPager pager = getPager();

            if (pager == null) {
                errorMsg = resources.getString(R.string.tech_error) + "\n(Error 4001)";
            } else {
                PagePagerAdapter adapter = (PagePagerAdapter) getPagerAdapter(pager);
                if (adapter == null) {
                    errorMsg = resources.getString(R.string.tech_error) + "\n(Error 4002)";
                } else {
                    String pageName = null;

                    // Maps the item id to a page name of the main pager. Ids 16, 15 and 17 instead
                    // switch the no-login pager and return. An id with no case leaves pageName
                    // null and falls through to the finally block with no page change.
                    switch (menuItemId) {
                        case 1:
                            pageName = "page_devices";
                            break;
                        case 3:
                            pageName = "page_new_devices";
                            break;
                        case 8:
                            pageName = "page_person";
                            break;
                        case 4:
                            pageName = "page_settings";
                            break;
                        case 9:
                            pageName = "page_promo_code";
                            break;
                        case 6:
                            pageName = "page_contact";
                            break;
                        case 5:
                            pageName = "page_help";
                            break;
                        case 16:
                            setNoLoginPage(0);
                            return;
                        case 15:
                            setNoLoginPage(1);
                            return;
                        case 11:
                            pageName = "page_messages";
                            break;
                        case 14:
                            pageName = "page_notification_edit";
                            break;
                        case 12:
                            pageName = "get_kid_code";
                            break;
                        case 17:
                            setNoLoginPage(2);
                            return;
                        default:
                    }

                    if (pageName != null) {
                        // indexOfPage gives -1 when the adapter has no page with that name, and
                        // then the pager stays where it is; the false argument turns off smooth
                        // scrolling.
                        int pageIndex = adapter.indexOfPage(pageName);

                        AppLog.logInfo("app12", "pagerPosition = " + pageIndex);

                        if (pageIndex > -1) {
                            pager.setCurrentItem(pageIndex, false);
                        }
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.saveErrorLog(activity, "aps-1008", ex);
        } finally {
            // This holds the new item for ordinary navigation, or the old selection for ids 7, 10
            // and 13.
            selectedPosition = position;
            if (closeDrawer) {
                openDrawer();
            }
        }

        // Only reached when no return ran inside the try block; the two pager error paths are the
        // ones that set a message.
        if (errorMsg != null) {
            AppUtils2.showToast(activity, errorMsg);
        }
    }




}
