package app.timezones;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.widget.AsyncLoader;

import app.core.AppLog;

import app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import app.menu.adapter.MenuItem2;

import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONObject;

import app.page.SubpageInfoPanel;

import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

/**
 * Loads time zones, or free days after setFreeDays(), for one device into a static list shown by a
 * static adapter. The list, cursor and counters are static, so a later loader with add=true
 * continues where the previous one stopped.
 */
@SuppressLint("StaticFieldLeak")
public class TimeZoneLoader extends AsyncLoader<List<MenuItem2>> {

    // Список строк ListView
    private static List<MenuItem2> items;

    // Список тайм зон или выходных в виде таблицы
    private final ListView listView;

    // Контекст родительского активити
    private final AppCompatActivity activity;

    // Id выбранного устройства
    private final String deviceId;

    // Адаптер списка
    public static TimeZoneAdapter adapter;

    // Максимальное кол-во строк
    public static int maxCount;

    // True если данные берутся из таблицы выходных дней
    private boolean freeDays = false;

    // True если данные будут добавлены в адаптер
    private final boolean append;

    // True если перед загрузкой нового списка нужно вывести индикатор загрузки
    private final boolean showLoading;

    // максимальное кол-во строк за одну загрузку (0 - без ограничения)
    private final int pageSize;

    // курсор выходных дней
    private static Cursor zonesCursor;

    /**
     * Counts the rows already copied from zonesCursor and gives the start row for the next append.
     */
    private static int loadedCount;

    // Если загрузку нужно пропустить
    private boolean skipLoad = false;

    /**
     * A negative code makes doInBackground return null without querying. pageSize is always 0
     * here, so readItems reads all remaining rows in one pass.
     */
    public TimeZoneLoader(AppCompatActivity activity, String dev_id, boolean load, boolean add, int code) {

        if (code < 0) skipLoad = true;

        this.activity = activity;
        deviceId = dev_id;
        pageSize = 0;
        append = add;
        showLoading = load;

        // очищает курсор, если не собирается добавлять в список готовые данные
        if (!add) {
            // Reset only for a new list; an appending loader keeps the open cursor and the
            // counters.
            maxCount = 0;
            loadedCount = 0;
            closeCursor();
        }

        listView = this.activity.findViewById(R.id.time_zones_edit_list_id);
        // блокирует список
        listView.setEnabled(false);

        // очищает ListView
        if (!add) listView.setAdapter(null);
    }

    // возвращает максимальное кол-во возможных зон или дней для устройства используя COUNT
    private int queryCount(Uri uri) {

        try {
            Cursor cursor;
            int count = 0;

            // sqlEscapeString quotes the id; a null deviceId becomes the literal text "null".
            String selection = "device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId));
            // из базы данных получает кол-во возможных зон или дней для устройства
            cursor = DatabaseHelper.query2(activity, uri, selection, "zone_active desc, zone_id");

            // Kept open for readItems. This runs only for a non-appending loader, whose
            // constructor has already closed the previous cursor. Rows come active first, then by
            // zone id.
            zonesCursor = cursor;
            // кол-во всех зон или дней для устройства
            if (cursor != null) count = cursor.getCount();

            return count;
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }

        return 0;
    }

    // загружает данные и отбрасывает на создание объекта MenuItem2
    @SuppressLint("Range")
    private List<MenuItem2> readItems(int count) {

        try {

            // создает список строк ListView, если не был создан
            if (items == null) items = new ArrayList<>();

            // проверяет курсор
            if (zonesCursor == null) return null;

            int num = zonesCursor.getCount();
            Log.i("app9", "count = " + num);
            if (num == 0) return null;

            // если получили первые данные
            if (zonesCursor.moveToFirst()) {

                // смещаемся на заданную позицию
                zonesCursor.move(count);
                Log.i("app4", "move to position = " + count);

                int k = 0;
                do {
                    // если все строки уже загружены
                    if (items.size() == maxCount) {
                        return items;
                    }

                    // извлекает уникальный id зоны
                    int zone_id = zonesCursor.getInt(zonesCursor.getColumnIndex("zone_id"));

                    // извлекает активна или нет зона
                    int active = zonesCursor.getInt(zonesCursor.getColumnIndex("zone_active"));

                    // извлекает время запрета
                    String from = trimSeconds(zonesCursor.getString(zonesCursor.getColumnIndex("zone_time_start")));
                    String fin = trimSeconds(zonesCursor.getString(zonesCursor.getColumnIndex("zone_time_end")));

                    // извлекает дни недели
                    int everyday = zonesCursor.getInt(zonesCursor.getColumnIndex("zone_everyday"));
                    JSONObject days = parseDays(everyday, zonesCursor.getString(zonesCursor.getColumnIndex("zone_day_of_week")));
                    // A row with an invalid day string is still kept, with no days set.
                    if (days == null) days = new JSONObject();

                    // создает новый объект строки
                    MenuItem2 item = new MenuItem2(zone_id, active, fin, from, 0, days);
                    item.status = everyday;

                    // добавляет новую строку в список
                    items.add(item);

                    loadedCount++;
                    k++;

                    // если достигнут лимит строк за одну загрузку
                    if (pageSize > 0 && k >= pageSize) return items;

                } while (zonesCursor.moveToNext());
            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }

        return items;
    }

    // удаляет все Cursors
    private void closeCursor() {
        try {
            if (zonesCursor != null) {
                zonesCursor.close();
                zonesCursor = null;
            }
        }
        catch (Exception ignored) {
        }
    }

    // заставляет адаптер пересчитать размеры всех строк ListView
    private void refreshList() {
        // Added before notifyDataSetChanged so that the layout it triggers hides the progress. The
        // listener removes itself, so it fires once.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int left2, int top2, int right2, int bottom2) {
                listView.removeOnLayoutChangeListener(this);
                ViewUtils.dismissDialog();
            }
        });
        // заставляет адаптер пересчитать строки ListView
        adapter.notifyDataSetChanged();
    }

    // создает JSON для работы с выходными днями
    private JSONObject parseDays(int days, String everyday) {

        JSONObject json = new JSONObject();

        if (everyday == null) return null;

        try {
            if (days == 1) {
                // если выбраны все дни недели
                for (int i = 1; i < 8; i++) {
                    json.put(String.valueOf(i), "1");
                }

            } else {
                // номера дней недели через запятую, от 1 до 7
                String[] week_num = everyday.split(",");
                for (String day : week_num) {
                    int current = AppUtils2.parseIntOrDefault(day);
                    if (current < 1 || current > 7) return null;

                    // добавляет в JSON данные о выходных днях
                    json.put(day, "1");
                }
            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
            return null;
        }

        // если выходные дни не установлены
        if(json.length() == 0) return null;

        return json;
    }

    // плавно смещает ListView на один элемент ниже
    private static void scrollDown(ListView list) {

        try {

            View child = list.getChildAt(0);

            // смещает список на 1 элемент ниже
            int lastVisibleIndex = list.getLastVisiblePosition();
            // Example: a list 800 px high whose first child is 100 px gives an offset of 750. The
            // next row settles with its top 750 px down and half of it showing, over 3000 ms. An
            // empty list has no child, and the resulting exception is only logged.
            int offset = (list.getHeight() - (child.getHeight() / 2));

            // смещает список ниже
            list.smoothScrollToPositionFromTop(lastVisibleIndex + 1, offset, 3000);
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
    }

    private void moveScroll(ListView list) {

        AppLog.logDebug("app14", "moveScroll ...");
        // смещает только выбранный список с задержкой
        Handler handler = new Handler();
        Runnable r = () -> scrollDown(list);
        // A delay of 0 still defers the scroll to a later main-thread message, after
        // notifyDataSetChanged has returned.
        handler.postDelayed(r, 0);
    }

    // берет время без секунд
    private String trimSeconds(String time) {

        // "12:30:00" becomes "12:30". A string with no colon is returned unchanged, and so is
        // null.
        int pos;

        try {
            pos = time.lastIndexOf(":");
            return time.substring(0, pos);
        }
        catch (Exception ex) {
            return time;
        }
    }

    // переключает загрузку на таблицу выходных дней
    public void setFreeDays() {
        freeDays = true;
    }

    /**
     * A new list empties the shared items before loading; an append keeps them.
     */
    @Override
    protected void onPreExecute() {

        // в зависимости от того, что окажется видимым
        if (append) ViewUtils.showLoadingDialog(activity, true, true);
        else {
            if (showLoading) {
                ViewUtils.showLoadingDialog(activity, true, false);
            }

            // очищает таблицу Выходные дни
            if (items != null) items.clear();
        }
    }

    // загружает данные в зависимости от выбранной категории
    @Override
    public List<MenuItem2> doInBackground() {

        // если загрузку нужно пропустить
        if(skipLoad) {
            maxCount = 0;
            return null;
        }

        // если собирается создавать один из списков, по очереди получает данные зон и дней
        int passed_counts;
        List<MenuItem2> list;
        if (!append) {
            Uri uri;
            if (freeDays) uri = DataBaseProvider.FREE_DAYS_URI;
            else uri = DataBaseProvider.TIME_ZONES_URI;

            // возвращает кол-во типов данных для таблицы
            passed_counts = queryCount(uri);

            maxCount = passed_counts;

            // получает данные зон или выходных дней для устройства
            list = readItems(0);
        }
        else {
            // Appending skips the query and reuses the cursor from the last non-appending load.
            list = readItems(loadedCount);
        }

        return list;
    }

    // создает адаптер с готовыми данными, а также помещает в адаптер дополнительные данные
    @Override
    public void onPostExecute(List<MenuItem2> elements) {

        try {
            listView.setEnabled(true);

            // null means no rows, no cursor or a skipped load. The adapter is still set over the
            // shared, possibly empty list, so an empty list is shown.
            if (elements == null) {

                // если данных нет
                adapter = new TimeZoneAdapter(activity, R.layout.list_view_row_time_zones, items, freeDays);
                // устанавливает адаптер
                listView.setAdapter(adapter);

                // рассчитывает размеры ListView
                refreshList();

                new SubpageInfoPanel(activity, 300).refresh();
                return;
            }

            if (maxCount > 0) {
                // если есть записи
                JsonUtils.putStoredString(activity, "page_timezones_data", "error", "0");
            }

            // если список создается заново
            if (!append) {

                // устанавливает данные в адаптер
                adapter = new TimeZoneAdapter(activity, R.layout.list_view_row_time_zones, items, freeDays);
                listView.setAdapter(adapter);

                // делает активной форму
                ViewUtils.setViewVisible(activity, R.id.timezones_root_page, true);

                // рассчитываем размеры ListView
                refreshList();

                new SubpageInfoPanel(activity, 300).refresh();
            }
            else {
                // делает активной форму
                ViewUtils.dismissDialog();

                /* Если данные в процессе загрузки (обновляет адаптер) */
                if(adapter != null) adapter.notifyDataSetChanged();

                // смещает данные плавно в сторону ListView, чтобы можно было видеть добавленные данные
                moveScroll(listView);
            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
            ViewUtils.dismissDialog();
        }
    }
}
