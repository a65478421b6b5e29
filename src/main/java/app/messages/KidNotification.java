package app.messages;

/**
 * Уведомление по одному ребёнку: имя, текст и дата
 */
public class KidNotification {
    /**
     * The message may hold HTML and "<br_div>" separators from joinMessages.
     */
    public String kidName;
    public String message;
    public String date;

    public KidNotification(String kidName, String message, String date) {
        this.kidName = kidName;
        this.message = message;
        this.date = date;
    }
}
