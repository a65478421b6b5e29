/*
 * Turns on the options menu of a fragment for a fixed set of page names as soon as the object is
 * built; other names leave the fragment's setting unchanged.
 */
package app.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class PageVisibility {

    @NonNull
    private final Fragment fragment;
    @Nullable
    private final String pageName;

    public PageVisibility(@NonNull Fragment fragment, @Nullable String pageName) {
        this.fragment = fragment;
        this.pageName = pageName;
        // Null is excluded here because switching on a null String throws.
        if (pageName != null) applyPageVisibility();
    }

    private void applyPageVisibility() {
        switch (pageName) {
            case "page_second_parents":
            case "page_devices":
            case "page_messages":
            case "get_kid_code":
            case "page_settings":
            case "block_static_domains":
                fragment.setHasOptionsMenu(true);
                break;
        }
    }
}
