/*
 * An osmdroid info window that keeps the Marker it was opened for and shows that marker's own
 * image in the bubble. onOpen stores the marker and fills the image view, and onClose clears it,
 * so getMarker returns the last opened marker until the window closes.
 */
package ralbedex;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

public class MarkerInfoWindow extends BasicInfoWindow {
    protected Marker marker;


    public MarkerInfoWindow(int defaultLayoutResId, MapView mapView) {
        super(defaultLayoutResId, mapView);
    }

    @Override
    public void onClose() {
        super.onClose();
        marker = null;
    }

    @Override
    public void onOpen(Object item)
    {
        super.onOpen(item);
        // The item must be a Marker; anything else throws here after super.onOpen has already run.
        // The marker is kept even when there is no view.
        marker = (Marker) item;
        if (mView == null) {
            Log.w("OsmDroid", "Error trapped, MarkerInfoWindow.open, mView is null!");
            return;
        }
        // The image view is looked up by the resource name bubble_image in the app's package, so
        // the layout must define that ID.
        ImageView imageView = (ImageView) mView.findViewById(mView.getResources().getIdentifier("bubble_image", "id", mView.getContext().getPackageName()));

        Drawable markerImage = marker.getImage();
        if (markerImage != null) {
            imageView.setImageDrawable(markerImage);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // GONE, not INVISIBLE, so a missing image takes no space in the bubble.
            imageView.setVisibility(View.GONE);
        }
    }

    public Marker getMarker() {
        return marker;
    }
}
