package app.text;

/** A message line and its html color (null for none). */
public class ColoredMessage {
    public String text;
    public String color;

    public ColoredMessage(String text, String color) {
        this.text = text;
        this.color = color;
    }
}
