package app.timezones;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;

import java.util.List;

import app.menu.adapter.MenuItem2;

import net.zalrifen.games.app.R;

import app.ui.AppUtils;
import app.ui.NavigationClicks;
import app.ui.ViewUtils;

/**
 * Rows of the popup menu for one zone: level 0 toggles the zone's mode with a checkbox, and 1
 * asks to delete the zone. Any row click closes the popup first.
 */
public class TimeZoneListAdapter extends ArrayAdapter<MenuItem2> {

    // выбранный объект
    private final MenuItem2 selectedItem;

    private final AppCompatActivity activity;

    // layout строки ListView
    private final int layoutId;

    // PopupWindow на основе ListView
    private final PopupWindow popup;

    private final List<MenuItem2> items;

    // Ссылка на адаптер
    private final TimeZoneAdapter adapter;

    // все таймзоны вручную (если true, тогда все таймзоны)
    private boolean allZones;

    // Тип зоны на момент создания Popup Menu
    private final int initialMode;

    /**
     * initialMode is taken once. The toggle is always computed from it, not from the checkbox,
     * whose state is only touch feedback.
     */
    public TimeZoneListAdapter(AppCompatActivity activity, TimeZoneAdapter adapter, PopupWindow popup, int layout_id, List<MenuItem2> items, MenuItem2 item)

    {
        super(activity, layout_id, items);

        layoutId = layout_id;
        this.activity = activity;
        this.items = items;
        this.popup = popup;
        selectedItem = item;

        // тип режима
        initialMode = item.type;

        this.adapter = adapter;
    }

    // инициализация ui
    private ViewHolder createHolder(View view) {

        try {
            ViewHolder holder = new ViewHolder();

            // иконка для таймзоны
            holder.icon = view.findViewById(R.id.tz_item_menu_icon_id);
            holder.name = view.findViewById(R.id.tz_item_menu_name_id);
            holder.check = view.findViewById(R.id.check_menu_button_id);
            holder.checkParent = view.findViewById(R.id.parent_checked_id);

            return holder;
        }
        catch (Exception ex) {
            AppLog.logException(ex);
            return null;
        }
    }

    // устанавливает слушатель для строки popupMenu
    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners(View view, ViewHolder holder, MenuItem2 item) {

        try {

            // чекбокс режима
            CheckedTextView check = holder.check;

            // Rows are recycled, so other menu types clear all three listeners; otherwise a reused
            // view would keep the checkbox handlers.
            if (item.level == 0) {
                holder.checkParent.setVisibility(View.VISIBLE);

                // определяет включен ли режим
                boolean enable = initialMode != 0;
                // Starts from initialMode every time, undoing any feedback left on a reused view.
                holder.check.setChecked(enable);

                TimeZoneListAdapter self = this;
                boolean is_enable = enable;

                // перехватывает touch event заранее, чтобы чекбокс не реагировал на движения пальца, а только на прикосновение
                check.setOnTouchListener((v, event) -> self.onCheckTouch(check, is_enable, v, event));

                // слушатель для чекбокса, который реагирует на прикосновение
                check.setOnClickListener(v -> self.onCheckClick(item, v));

                // перехватывает touch event заранее, чтобы чекбокс не реагировал на движения пальца, а только на прикосновение
                view.setOnTouchListener((v, event) -> self.onRowTouch(check, is_enable, v, event));

            }
            else {
                holder.checkParent.setVisibility(View.GONE);
                check.setOnTouchListener(null);
                view.setOnTouchListener(null);
                check.setOnClickListener(null);
            }

            // слушатель для строки
            view.setOnClickListener(v -> onRowClick(item, v));
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    // возвращает полученный объект из ListView row
    private ViewHolder getHolder(View row) {

        try {
            // воссоздает существующий ранее объект помещения строки
            ViewHolder holder = (ViewHolder) row.getTag();

            // A recycled row without a tag gets its holder here and keeps it in the tag.
            if (holder == null) {
                // создает новый объект с пустыми полями
                holder = createHolder(row);
                row.setTag(holder);
            }

            return holder;
        }
        catch(Exception ex) {
            AppLog.logException(ex);
            return null;
        }
    }

    // устанавливает слушатель для галочки
    private boolean onCheckTouch(CheckedTextView check, boolean is_enable, View v, MotionEvent event) {

        // перехватывает нажатие для чекбокса
        handleTouch(check, event, is_enable);

        // передает событие далее для адаптера
        return false;
    }

    private void onCheckClick(MenuItem2 item, View view) {

        // обрабатывает нажатие пункта меню
        onMenuItemClick(item);
    }

    // устанавливает слушатель для строки adapter
    private boolean onRowTouch(CheckedTextView check, boolean is_enable, View v, MotionEvent event) {

        // перехватывает нажатие для чекбокса
        handleTouch(check, event, is_enable);

        // передает событие далее для адаптера
        return false;
    }

    private void onRowClick(MenuItem2 item, View view) {

        // обрабатывает нажатие пункта меню
        onMenuItemClick(item);
    }

    // перехватывает нажатие для чекбокса
    private void handleTouch(CheckedTextView check, MotionEvent event, boolean is_enable) {

        // событие
        int action = event.getActionMasked();

        // DOWN flips the check as instant feedback. CANCEL, as when a scroll takes over the
        // gesture, restores the starting value. UP is left to the click listener, which closes the
        // popup.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // галочка остается до щелчка пользователя
                check.setChecked(!check.isChecked());
                break;
            case MotionEvent.ACTION_CANCEL:
                // возвращает исходное значение
                check.setChecked(is_enable);
                break;
        }
    }

    // обрабатывает нажатие пункта меню
    private void onMenuItemClick(MenuItem2 item) {

        try {
            // закрывает PopupMenu
            popup.dismiss();

            // обрабатывает нажатия по меню
            switch (item.level) {

                // режим
                case 0:

                    // initialMode 0 gives newMode 1; any other value gives 0.
                    selectedItem.total = initialMode == 0 ? 1 : 0;

                    // -- для ВСЕХ зон
                    if (allZones) {
                        // в данном случае иконки не изменяются
                        int enabled = initialMode == 0 ?  1 : 0;
                        // With all zones selected, the mode is only changed and redrawn here;
                        // updateZoneActive is not called.
                        selectedItem.type = enabled;

                        // устанавливаем режим и отключаем все столбцы с возможностью перетаскивания для данного режима
                        selectedItem.expanded = false;
                        // для всех таймзон
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    // сохраняет режим выбранной зоны
                    TimeZoneManager.updateZoneActive(activity, adapter, selectedItem);
                    break;

                // удалить зону
                case 1:
                    // спрашивает подтверждение удаления зоны
                    DialogInterface.OnClickListener listener = NavigationClicks.createDialogClickListener(activity, 309, selectedItem, adapter);
                    // Nothing is removed here; only the confirmation dialog is shown.
                    String mess = activity.getString(R.string.delete_zone_quest);
                    ViewUtils.showConfirmDialog(activity, mess, listener);

            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public MenuItem2 getItem(int position) {
        // Reads the list passed to the constructor directly, so changes to that list show on the
        // next redraw.
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // ArrayAdapter returns the position as the id.
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        try
        {
            // изображение
            ImageView icon;

            ViewHolder holder;
            if (convertView == null) {

                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(layoutId, parent, false);

                // создает интерфейс
                holder = createHolder(row);

                // помещаем объект
                row.setTag(holder);
            }
            else {
                holder = getHolder(row);
            }

            // Without a holder the row is returned unfilled.
            if (holder == null) return row;

            // пункт меню для строки
            MenuItem2 item = getItem(position);

            // название зоны
            holder.name.setText(item.title);

            // иконка для строки
            int icon_num = item.menuId;
            // An iconId of 0 or below hides the icon. A positive id with no drawable leaves the
            // visibility as it was.
            if (icon_num > 0) {
                Drawable icon_image = AppUtils.loadDrawable(activity, icon_num);
                if (icon_image != null) {
                    holder.icon.setVisibility(View.VISIBLE);
                    icon = holder.icon;
                    icon.setImageDrawable(icon_image);
                }
            }
            else {
                icon = holder.icon;
                icon.setVisibility(View.GONE);
            }

            // устанавливает слушатель для строки
            bindListeners(row, holder, item);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }

        return row;
    }

    // устанавливает режим для всех зон
    public void setAllZones(boolean value) {
        allZones = value;
    }

    /**
     * Holds the child views of one menu row and is stored in the row's tag.
     */
    public static class ViewHolder {

        // иконка для режима
        ImageView icon;

        //  Название для режима
        TextView name;

        // чекбокс для режима
        CheckedTextView check;

        // элемент, который хранит в себе чекбокс для режима
        View checkParent;
    }
}
