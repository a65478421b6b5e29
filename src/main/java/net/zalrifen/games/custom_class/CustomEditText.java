/*
 * An EditText that keeps named TextWatchers in a map and lets only one of them be attached at a
 * time. addListener first detaches every attached watcher, then attaches the watcher stored under
 * the given tag, creating and storing a holder when the tag is new. Each holder's attached flag
 * tracks whether its watcher is registered with the view. detachListeners can also be called on
 * its own to silence all stored watchers.
 */
package net.zalrifen.games.custom_class;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.core.AppLog;

import java.util.HashMap;
import java.util.Map;

public class CustomEditText extends AppCompatEditText {

    /**
     * Pairs a watcher with whether it is currently registered through addTextChangedListener, so
     * it is not added twice or removed when absent.
     */
    public static class ListenerHolder {
        public final TextWatcher watcher;
        public boolean attached; // Индикатор подключения

        public ListenerHolder(TextWatcher watcher) {
            this.watcher = watcher;
            this.attached = false;
        }
    }

    private HashMap<String, ListenerHolder> listeners;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        createListenerMap();
    }

    /**
     * A new holder is returned without being stored; addListener puts it into the map only after
     * attaching it. For a known tag the stored holder comes back and textWatcher is ignored, so
     * adding a tag again reattaches the first watcher given for it.
     */
    private ListenerHolder getOrCreateHolder(TextWatcher textWatcher, String key) {
        try {
            if (!listeners.containsKey(key)) {
               return new ListenerHolder(textWatcher);
            }
            return listeners.get(key);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    private void createListenerMap() {
        listeners = new HashMap<>();
    }

    public void addListener(TextWatcher newListener, String tag) {
        try {
            detachListeners();
            if (listeners == null) return;
            ListenerHolder holder = getOrCreateHolder(newListener, tag);
            if(holder == null) return;
            if (holder.attached) return;
            // A null watcher is neither attached nor stored.
            if (holder.watcher != null)  {
                AppLog.logWarning("app11", "add listener - " + tag);
                addTextChangedListener(holder.watcher);
                holder.attached = true;
                listeners.put(tag, holder);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void detachListeners() {
        try {
            if (listeners == null || listeners.size() == 0) return;
            for (Map.Entry<String, ListenerHolder> item : listeners.entrySet()) {
                String key = item.getKey();
                ListenerHolder holder = item.getValue();
                if(holder == null) continue;
                if (!holder.attached) continue;
                if (holder.watcher != null) {
                    AppLog.logDebug("app11", "remove listener - " + key);
                    removeTextChangedListener(holder.watcher);
                    holder.attached = false;
                    listeners.put(key, holder);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
