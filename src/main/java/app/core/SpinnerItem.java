package app.core;

/** One spinner entry: the shown name and the value (device id) behind it. */
public class SpinnerItem {
    public String name;
    public String id;

    public SpinnerItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }
}
