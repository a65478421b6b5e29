/*
 * Plain data record with public fields and several constructors, each of which fills only one
 * subset of the fields. Fields a constructor leaves out keep Java defaults (0, false or null), so
 * code should read only the fields set by the constructor it used. MenuAdapter builds its options
 * with the menuId, title, policyId and selected constructor, reads those four, and rewrites
 * selected on touch release. No constructor checks or copies its arguments; Bitmap and JSONObject
 * references are stored as given.
 */
package app.menu.adapter;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class MenuItem2 {
    /**
     * Passed by MenuAdapter to AppUtils.loadDrawable to find the row icon.
     */
    public int menuId;
    public String title;
    /**
     * Value MenuAdapter sends to the server when this option is chosen.
     */
    public int policyId;
    /**
     * Marks the saved option. After a touch release, MenuAdapter leaves it true on the touched
     * item only and highlights that row when binding.
     */
    public boolean selected;
    /**
     * Separate from selected; here only isChecked and setChecked use it.
     */
    public boolean checked;
    public int level;

    public Bitmap icon;
    public String token;
    public int sortOrder;
    public String subtitle;
    public String category;
    public String description;
    public boolean flagged;
    public boolean ready;

    public String deviceType;
    public String deviceName;
    public JSONObject json;
    public int rowId;
    public int type;

    public String headline;
    public String caption;
    public int index;
    public int subIndex;
    public String region;
    public String zone;
    public String city;
    public String country;
    public int rank;
    public int score;
    public String alias;
    public long createdTime;
    public long startTime;
    public int retries;
    public double latitude;
    public double longitude;
    public String address;
    public String postalCode;
    public String dateTime;

    public String packageName;
    public String label;
    public long lastUsed;
    public int flags;

    public int code;

    public String shortName;
    public int total;
    public int size;
    /**
     * dirty, expanded and pinned start false explicitly, the same value Java would give them
     * anyway.
     */
    public boolean dirty = false;
    public int height;
    public boolean hidden;
    public String extra;
    public boolean expanded = false;
    public String note;
    public boolean locked;
    public boolean pinned = false;
    public Bitmap thumbnail;
    public boolean active;
    public String path;
    public int priority;
    public String group;
    public String deviceId;
    public boolean enabled;
    public boolean visible;

    public int count;
    public String primary;
    public String secondary;

    public String hostName;
    public int endTime;
    public int level2;
    public int status;
    public String subId;

    /**
     * Leaves every field at its default, for callers that fill fields one by one.
     */
    public MenuItem2() {
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public int getPriority() {
        return this.priority;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The form MenuAdapter relies on: selected decides which option starts highlighted and sets
     * the adapter's selectedPosition during binding.
     */
    public MenuItem2(int menuId, String title, int policyId, boolean selected) {
        this.menuId = menuId;
        this.title = title;
        this.policyId = policyId;
        this.selected = selected;
    }

    /**
     * level is its own field, separate from level2.
     */
    public MenuItem2(int menuId, String title, int level) {
        this.menuId = menuId;
        this.title = title;
        this.level = level;
    }

    public MenuItem2(Bitmap icon, String title, int sortOrder, String subtitle, String category, String description) {
        this.icon = icon;
        this.title = title;
        this.sortOrder = sortOrder;
        this.subtitle = subtitle;
        this.category = category;
        this.description = description;
    }

    public MenuItem2(Bitmap icon, String title, String token) {
        this.icon = icon;
        this.title = title;
        this.token = token;
    }

    /**
     * json is stored as the same reference passed in, so later changes to that object show through
     * this item.
     */
    public MenuItem2(int rowId, int type, String deviceType, String deviceName, int total, JSONObject json) {
        this.rowId = rowId;
        this.type = type;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.total = total;
        this.json = json;
    }

    public MenuItem2(String headline, String caption, int index, int subIndex, String region, String zone, String city, String country, int rank, int score, String alias, long startTime, int retries, double latitude, double longitude, String address, String postalCode, String token) {
        this.headline = headline;
        this.caption = caption;
        this.index = index;
        this.subIndex = subIndex;
        this.region = region;
        this.zone = zone;
        this.city = city;
        this.country = country;
        this.rank = rank;
        this.score = score;
        this.alias = alias;
        this.createdTime = startTime;
        this.retries = retries;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.postalCode = postalCode;
        this.token = token;
    }

    /**
     * Sets none of title, menuId or icon; the text for this form is held in label.
     */
    public MenuItem2(int code, String packageName, String label, long lastUsed, int flags) {
        this.code = code;
        this.packageName = packageName;
        this.label = label;
        this.lastUsed = lastUsed;
        this.flags = flags;
    }

    public MenuItem2(long createdTime, String title, String extra, boolean locked) {
        this.createdTime = createdTime;
        this.title = title;
        this.locked = locked;
        this.extra = extra;
    }

    /**
     * Sets only these five fields; title, menuId and every other field keep their defaults.
     */
    public MenuItem2(int count, String primary, String secondary, boolean enabled, boolean visible) {
        this.count = count;
        this.primary = primary;
        this.secondary = secondary;
        this.enabled = enabled;
        this.visible = visible;
    }
}
