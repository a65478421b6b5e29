package app.content;

/** Text, caption and icon of a message dialog (built by ErrorDialogHelper.buildMessage). */
public class DialogContent {
    public final String message;
    public final String title;
    public final int iconRes;
    public boolean richText;
    public boolean cancelable;
    public boolean runOffUi;

    public DialogContent(String message, String title, int iconRes) {
        this.message = message;
        this.title = title;
        this.iconRes = iconRes;
    }
}
