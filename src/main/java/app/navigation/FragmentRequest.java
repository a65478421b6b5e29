package app.navigation;

/**
 * What PageFragment2.openPage shows: the fragment tag (which also names its layout), the page it
 * is opened from (the subpage restored when it is dismissed) and an optional payload.
 */
public class FragmentRequest {
    public final String tag;
    public final String pageName;
    public final Object data;
    public boolean addToBackStack = false;

    public FragmentRequest(String tag, String pageName, Object data) {
        this.tag = tag;
        this.pageName = pageName;
        this.data = data;
    }
}
