package app.ui;

/** Whether the site links shown to the user (new-device help) use https. */
public class ServerConfig {
    public static boolean useSsl = true;
}
