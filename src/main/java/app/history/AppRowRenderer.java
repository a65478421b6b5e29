package app.history;

import app.ui.ViewUtils;
import app.ui.ParentApiHelper;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.menu.adapter.MenuItem2;

import app.core.AppLog;

import net.zalrifen.games.app.R;

import app.dialog.IconPopupMenu;

import app.model.LocationPayload;

import app.state.AppState;

import app.ui.dialog.NameDialog;

import app.html.HtmlSpanBuilder;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Binds a web-access row with a link, a status icon and a location button. The popup menu logic
 * matches AppRowBinder.
 */
public class AppRowRenderer {
  private final AppCompatActivity activity;
  private final HistoryAdapter.HistoryViewHolder holder;
  private final MenuItem2 app;
  private final HistoryAdapter owner;
  private final boolean allowEdit;
  private IconPopupMenu popupMenu;

  public AppRowRenderer(  AppCompatActivity c,   HistoryAdapter f,   HistoryAdapter.HistoryViewHolder h,   MenuItem2 a,   boolean allowEdit) {
    this.activity =c;
    this.holder =h;
    this.app =a;
    this.owner =f;
    this.allowEdit =allowEdit;
    bindView();
  }

  @SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
  private void showPopupMenu(  HistoryAdapter.HistoryViewHolder h,  MenuItem2 a) {
    try {
      owner.selectItem(a.getPriority());
      if (popupMenu != null) {
        popupMenu.dismiss();
      }
      if (AppState.optionsMenu != null) {
        AppState.optionsMenu.close();
      }
      ViewUtils.focusSearchEdit(  activity);
      popupMenu = new IconPopupMenu(  activity,  h.menuButton);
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

  /**
   * Only index 1 links to app.region. All other rows get one fixed URL.
   */
  private String getLinkUrl() {
    String url = app.region;
    if (app.index != 1)   url = "https://................com";
    return url;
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
        return false;
      }
      return true;
    } catch (Exception e) {
      AppLog.saveErrorLog(  activity, "apa-1002", e);
    }
    return false;
  }

  /**
   * Runs from the Handler posted in openLink. After opening the tab, it clears any callbacks still
   * queued on that Handler.
   */
  private void dismissNotice(String url, Handler d) {
    ParentApiHelper.openInCustomTab(  activity, url);
    d.removeCallbacksAndMessages(null);
  }

  private void onMoreClick(  View u) {
    showPopupMenu(  holder,   app);
  }

  private void onLinkClick(  String url,   View v) {
    openLink(  url);
  }

  private void openLink(String url) {
    try {
      owner.selectItem(app.getPriority());
      if (app.index == 1) {
        // The Handler binds to the calling thread's looper. The tab opens 100 ms after the row is
        // selected.
        Handler d = new Handler();
        d.postDelayed(
            () -> dismissNotice(url, d), 100);
      }
      else {
        // Rows with index other than 1 get the pay notice instead of the link.
        owner.showPayNotice();
      }
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  private void bindView() {
    try {
      // A rank above 0 takes precedence: the denied icon shows even when score is 2.
      int drawable =   app.rank > 0 ? R.drawable.icon_internet_denied
          : app.score == 2 ? R.drawable.icon_18_up_rating : R.drawable.icon_internet;
      holder.icon.setImageResource(drawable);
      holder.menuButton.setOnClickListener(
          (u) -> onMoreClick(  u));
      holder.urlText.setVisibility(View.VISIBLE);
      bindLinkText(holder.urlText);
      String title = "";
      // Index 1 titles use the zone with the unknownZone suffix, or else the country, with
      // unknownCountry as fallback. Other rows show payTitle.
      if (app.index ==1) {
        if (app.zone !=null) {
          title = app.zone+" - "+owner.emptyState.unknownZone;
        }else{
          title = app.country;
          if (title == null) title = owner.emptyState.unknownCountry;
        }
      }else  {
        title = owner.payTitle;
      }
      holder.titleText.setText(title);
      String xdata =  app.dateTime;
      if (xdata == null) xdata = "0000-00-00 00:00:00";
      holder.dateText.setText(xdata);
      LocationPayload historyRecord = HistorySync.createHistoryRecord(activity,  app, xdata);
      if (historyRecord == null) {
        holder.locationButton.setVisibility(View.GONE);
      }
      else {
        String tmp = historyRecord.locationText;
        // Unlike AppRowBinder, unknownPlace is the fallback for every index. app.address keeps the
        // location text even when the button shows payTitle.
        if (tmp == null) tmp = owner.emptyState.unknownPlace;
        this.app.address=tmp;
        holder.locationButton.setVisibility(View.VISIBLE);
        if (app.index ==1){
          holder.locationButton.setText(tmp);
        }else{
          holder.locationButton.setText(owner.payTitle);
        }
        LocationHistoryLauncher.setHistoryClickListener(activity, owner, holder.locationButton,   app, historyRecord,allowEdit);
      }
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  private void bindLinkText( TextView u) {
    try {
      String url = getLinkUrl() ;
      Spanned sp = new HtmlSpanBuilder(  activity, url, true, true).build();
      // Underlining is set on the paint, so it applies whatever spans the builder returns.
      u.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
      u.setText(sp);
      // A transparent highlight colour hides the selection highlight when the link is tapped.
      u.setHighlightColor(  activity.getResources().getColor(android.R.color.transparent));
      u.setOnClickListener(
          (v) -> onLinkClick(  url, v));
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }
}
