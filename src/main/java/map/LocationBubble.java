/*
 * Extends osmdroid's marker info window. The title and sub-description are kept on the marker, and
 * the size and width options are kept in fields. onOpen reads the fields after the base class has
 * filled the bubble, so the setters take effect only on the next opening of the window.
 */
package map;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLog;
import app.html.HtmlUtils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import net.zalrifen.games.app.R;

/**
 * Marker bubble with an address title and an optional HTML sub-description in a given text size.
 */
public class LocationBubble extends MarkerInfoWindow {

    private final Marker marker;
    private int subDescriptionSize;
    private boolean fitWidths;

    public LocationBubble(int layoutResId, MapView mapView, Marker marker) {
        super(layoutResId, mapView);
        this.marker = marker;
    }

    public void setTitle(String title) {
        marker.setTitle(title);
    }

    public void setSubDescription(String html, int textSize) {
        marker.setSubDescription(html);
        // Zero, the field default, keeps the layout's own text size. Any positive value is applied
        // in sp, so 14 means 14sp.
        subDescriptionSize = textSize;
    }

    /**
     * Lets the title and sub-description take the width of the wider of the two.
     */
    public void fitWidths() {
        fitWidths = true;
    }

    @Override
    public void onOpen(Object item) {
        // The base class runs first, so mView is populated before the sub-description is replaced
        // with the parsed HTML.
        super.onOpen(item);
        try {
            TextView subDescription = mView.findViewById(R.id.bubble_subdescription);
            if (subDescription != null && marker.getSubDescription() != null) {
                subDescription.setText(HtmlUtils.fromHtml(marker.getSubDescription()));
                // A null sub-description leaves the view as the base class set it, and no size is
                // applied to it.
                if (subDescriptionSize > 0)
                    subDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, subDescriptionSize);
            }
            if (fitWidths) {
                View title = mView.findViewById(R.id.bubble_title);
                // Both text views switch to MATCH_PARENT only when fitWidths was called, and each
                // is skipped when the layout lacks it.
                if (title != null) title.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (subDescription != null) subDescription.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
