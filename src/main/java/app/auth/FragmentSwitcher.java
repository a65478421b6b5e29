/*
 * Keeps an ordered list of fragments with tags and swaps one at a time into a single container by
 * list index. Indices are positions in add order, and add accepts repeated fragments or tags
 * without checking.
 */
package app.auth;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;

public class FragmentSwitcher {

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<Entry> entries = new ArrayList<>();

    private static class Entry {
        // Fields
        private final Fragment fragment;
        private final String tag;

        // Constructors
        public Entry(Fragment fragment, String tag) {
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    // Constructors
    public FragmentSwitcher(FragmentManager manager, int containerId) {
        this.fragmentManager = manager;
        this.containerId = containerId;
    }

    // Methods
    public void add(Fragment fragment, String tag) {
        entries.add(new Entry(fragment, tag));
    }

    /**
     * Replaces whatever the container holds and reuses the same Fragment instance on later shows.
     * An index outside 0 to size-1 does nothing, and commit schedules the change rather than
     * running it at once.
     */
    public void show(int index, boolean animate) {
        if (index < 0 || index >= entries.size()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        }
        Entry entry = entries.get(index);
        transaction.replace(containerId, entry.fragment, entry.tag);
        transaction.commit();
    }

}
