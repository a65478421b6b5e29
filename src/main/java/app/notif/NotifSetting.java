/*
 * Holds one parsed notification setting: its id and whether it is enabled.
 */
package app.notif;

public class NotifSetting {

    public int notifId;
    public boolean enabled;

    public NotifSetting(int notifId, boolean enabled) {
        this.notifId = notifId;
        this.enabled = enabled;
    }

}
