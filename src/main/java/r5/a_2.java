package r5;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import net.zalrifen.games.app.R;

public class a_2 {
    /**
     * Order fixes the TypedArray indices: 0 is android:theme, 1 is the fallback theme attribute
     * read in a().
     */
    private static final int[] a = {android.R.attr.theme, R.attr.theme};
    private static final int[] b = {R.attr.materialThemeOverlay};

    // Reads the theme declared in XML; android:theme wins over the second theme attribute.
    private static int a(Context context, AttributeSet set) {
        TypedArray typedArray = context.obtainStyledAttributes(set, a);
        int themeResId = typedArray.getResourceId(0, 0);
        int fallbackThemeResId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        return themeResId != 0 ? themeResId : fallbackThemeResId;
    }

    // Reads the theme overlay resolved from the XML attributes and default style.
    private static int b(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(set, b, defStyleAttr, defStyleRes);
        int styleResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return styleResId;
    }

    // Wraps the context with the theme overlay unless there is none or it is already applied.
    public static Context c(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        int styleResId = b(context, set, defStyleAttr, defStyleRes);
        // Skips wrapping a wrapper that already carries this overlay, so repeated calls do not
        // nest wrappers.
        boolean alreadyApplied = (context instanceof ContextThemeWrapper) &&
                ((ContextThemeWrapper) context).getThemeResId() == styleResId;
        if (styleResId == 0 || alreadyApplied) {
            return context;
        }

        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, styleResId);
        // Read from the unwrapped context; applied with force=true so the XML theme overrides
        // values the overlay set.
        int themeResId = a(context, set);
        if (themeResId != 0) {
            themedContext.getTheme().applyStyle(themeResId, true);
        }
        return themedContext;
    }
}
