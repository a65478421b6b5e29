package app.core;

/** One drawer row: icon, title and the id that NavigationDrawer switches on. */
public class DrawerItem {
    public int iconResId;
    public String title;
    public int id;

    public DrawerItem(int iconResId, String title, int id) {
        this.iconResId = iconResId;
        this.title = title;
        this.id = id;
    }
}
