package app.audiorec.ui;

/** Audio recording page state: true while a recording keeps the screen on (back is held then). */
public class AudioRecControls {
    public static boolean keepScreenOn = false;
}
