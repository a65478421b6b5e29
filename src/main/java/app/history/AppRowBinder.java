package app.history;

import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.menu.adapter.MenuItem2;

import app.core.AppLog;

import net.zalrifen.games.app.R;

import app.dialog.IconPopupMenu;

import app.model.LocationPayload;

import app.state.AppState;

import app.ui.dialog.NameDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Binds a location-history row. The constructor binds at once, so the holder's views must already
 * exist.
 */
public class AppRowBinder {
    private final AppCompatActivity activity;
    private final HistoryAdapter.HistoryViewHolder holder;
    private final MenuItem2 app;
    private final HistoryAdapter fra;
    private final boolean allowEdit;
    private IconPopupMenu popupMenu;

  public AppRowBinder(AppCompatActivity c, HistoryAdapter f, HistoryAdapter.HistoryViewHolder h, MenuItem2 a, boolean allowEdit) {
    this.activity =c;
    this.holder =h;
    this.app =a;
    this.fra=f;
    this.allowEdit =allowEdit;
    bindView();
  }

  @SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
  private void showPopupMenu(  HistoryAdapter.HistoryViewHolder h,  MenuItem2 a) {
    try {
      // Any earlier popup and the options menu are closed before a new popup opens, so only one
      // menu shows at a time.
      fra.selectItem(a.getPriority());
      if (popupMenu != null) {
        popupMenu.dismiss();
      }
      if (AppState.optionsMenu != null) {
        AppState.optionsMenu.close();
      }
      ViewUtils.focusSearchEdit(  activity);
      popupMenu = new IconPopupMenu(  activity,  h.menuButton);
      // The popup is registered as the activity's temporary object. onMenuDismiss clears it, so
      // both must stay paired.
      ViewUtils.setTmpObject(  activity, popupMenu);
      popupMenu.getMenuInflater().inflate(R.menu.apps_item_menu, popupMenu.getMenu());
      popupMenu.setOnDismissListener(
          (popup) -> onMenuDismiss(  popup));
      popupMenu.setOnMenuItemClickListener(
          (item) -> onMenuItemClick(  a, item));
      checkCurrentMode(  a);
      popupMenu.show();
    } catch (Exception e) {
      AppLog.saveErrorLog(  activity, "apa-1003", e);
    }
  }

  /**
   * sortOrder values 1 to 3 check the matching mode item, and any other value leaves all
   * unchecked. Clicks write a.size, not sortOrder, so the checked state on reopening follows
   * sortOrder.
   */
  private void checkCurrentMode(  MenuItem2 a) {
    try {
      int id = 0;
      switch (a.sortOrder) {
        case 1:
          id = R.id.app_white_list_item_submenu_id;
          break;
        case 2:
          id = R.id.app_black_list_item_submenu_id;
          break;
        case 3:
          id = R.id.app_timezone_list_item_submenu_id;
          break;
      }
      if (id > 0) {
        MenuItem item = popupMenu.getMenu().findItem(id);
        item.setChecked(true);
      }
    } catch (Exception e) {
      AppLog.saveErrorLog(  activity, "apa-1004", e);
    }
  }

  private void onMenuDismiss(  PopupMenu popup) {
    popupMenu = null;
    ViewUtils.setTmpObject(  activity, null);
  }

  private boolean onMenuItemClick(  MenuItem2 a,   MenuItem item) {
    try {
      int itemId = item.getItemId();
      if (itemId == R.id.restrict_rules_app_id) {
        item.getSubMenu().clearHeader();
      }
      else       if (itemId == R.id.edit_app_name_id) {
        NameDialog.showNameDialog(  activity, a.title, 307);
      }
      else       if (itemId == R.id.app_white_list_item_submenu_id) {
        a.size = 1;
        item.setChecked(true);
      }
      else       if (itemId == R.id.app_black_list_item_submenu_id) {
        a.size = 2;
        item.setChecked(true);
      }
      else       if (itemId == R.id.app_timezone_list_item_submenu_id) {
        a.size = 3;
        item.setChecked(true);
      }
      else {
        // Unhandled ids return false, leaving the click unconsumed.
        return false;
      }
      return true;
    } catch (Exception e) {
      AppLog.saveErrorLog(  activity, "apa-1002", e);
    }
    return false;
  }

  private void onMoreClick(  View u) {
    showPopupMenu(  holder,   app);
  }

  private void bindView() {
    try {
      holder.icon.setImageResource(R.drawable.icon_location2);
      holder.menuButton.setOnClickListener(
          (u) -> onMoreClick(  u));
      holder.urlText.setVisibility(View.GONE);
      String xdata =  app.dateTime;
      // A missing date shows a zero placeholder, and that same string is passed to
      // createHistoryRecord.
      if (xdata == null) xdata = "0000-00-00 00:00:00";
      holder.dateText.setText(xdata);
      LocationPayload historyRecord = HistorySync.createHistoryRecord(activity,  app, xdata);
      String tmp;
      // With no record, the title shows noLocationText and the location button is hidden.
      if (historyRecord == null) {
        tmp = fra.emptyState.noLocationText;
        holder.locationButton.setVisibility(View.GONE);
      }
      else {
        tmp = historyRecord.locationText;
        // Only index 1 shows the location text, with unknownPlace as fallback. Other rows show
        // payTitle instead, and that text is also stored in app.address.
        if (app.index == 1) {
          if (tmp == null) tmp = fra.emptyState.unknownPlace;
        }
        else {
          tmp = fra.payTitle;
        }
        this.app.address=tmp;
        holder.locationButton.setVisibility(View.VISIBLE);
        holder.locationButton.setText(tmp);
        LocationHistoryLauncher.setHistoryClickListener(activity, fra, holder.locationButton,   app, historyRecord,allowEdit);
      }
      holder.titleText.setText(tmp);
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }
}
