/*
 * Resizes an ImageView so its height is a given percentage of the screen height and its width
 * keeps the drawable's intrinsic aspect ratio. Both sizes are written into the view's layout
 * params, then layout is requested. The two methods differ only in the width: integer division
 * truncates it, the float version rounds it.
 */
package app.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import app.core.AppLog;

public class ImageScaler {

    public static void setImageHeightPercent(Activity activity, ImageView imageView, int percentHeight) {
        // A percentage outside 0 to 100 leaves the view unchanged, as does a view with no
        // drawable.
        if ((percentHeight < 0) || (percentHeight > 100)) { }
        else {
            try {
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                int screenHeight = displayMetrics.heightPixels;
                int calculatedHeight = (screenHeight * percentHeight) / 100;

                Drawable drawable = imageView.getDrawable();
                if (drawable == null) {
                    return;
                }
                int originalWidth = drawable.getIntrinsicWidth();
                int originalHeight = drawable.getIntrinsicHeight();

                // Width is truncated. On a 1920-pixel screen at 25 percent the height is 480, and
                // a 100x70 drawable gives 48000 / 70 = 685. A zero intrinsic height throws here,
                // and the exception is caught and logged.
                int calculatedWidth = (originalWidth * calculatedHeight) / originalHeight;
                imageView.getLayoutParams().width = calculatedWidth;
                imageView.getLayoutParams().height = calculatedHeight;
                imageView.requestLayout();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static void setImageHeightPercentRounded(Activity activity, ImageView imageView, int percentHeight) {
        if ((percentHeight < 0) || (percentHeight > 100)) { }
        else {
            try {
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                int screenHeight = displayMetrics.heightPixels;
                int calculatedHeight = (screenHeight * percentHeight) / 100;

                Drawable drawable = imageView.getDrawable();
                if (drawable == null) {
                    return;
                }
                int originalWidth = drawable.getIntrinsicWidth();
                int originalHeight = drawable.getIntrinsicHeight();
                // Width is rounded instead: the same 100x70 drawable at height 480 gives 685.71,
                // which becomes 686.
                int calculatedWidth = Math.round(calculatedHeight * ((float) originalWidth / originalHeight));
                imageView.getLayoutParams().width = calculatedWidth;
                imageView.getLayoutParams().height = calculatedHeight;
                imageView.requestLayout();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

}
