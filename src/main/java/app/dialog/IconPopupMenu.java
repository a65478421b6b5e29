package app.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import app.core.AppLog;

import java.lang.reflect.Field;

import net.zalrifen.games.app.R;

public class IconPopupMenu extends PopupMenu {
    public IconPopupMenu(Context context, View anchor) {
        super(new ContextThemeWrapper(context, R.style.popupMenuStyle), anchor);
    }

    @Override
    public void show() {
        // Forces menu item icons to be shown by reaching the popup helper through reflection
        try {
            // A missing field or method only logs the exception, and super.show() runs either way.
            Field fMpopup = PopupMenu.class.getDeclaredField("mPopup");
            fMpopup.setAccessible(true);
            Object mPopup = fMpopup.get(this);

            // The method is looked up on the runtime class of the object the field holds.
            if (mPopup != null)
                Class.forName(mPopup.getClass().getName())
                        .getMethod("setForceShowIcon", boolean.class)
                        .invoke(mPopup, true);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        super.show();
    }
}
