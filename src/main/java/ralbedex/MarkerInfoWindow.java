package ralbedex;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import org.osmdroid.views.MapView;

public class MarkerInfoWindow extends InfoWindowBase {
    protected x9.b_2 marker;


    public MarkerInfoWindow(int defaultLayoutResId, MapView mapView) {
        super(defaultLayoutResId, mapView);
    }

    @Override
    public void close() {
        super.close();
        // After close, getMarker returns null.
        marker = null;
    }

    @Override
    public void open(Object item)
    {
        super.open(item);
        // The item must be an x9.b_2; anything else throws here after super.open has already run.
        // The marker is kept even when there is no view.
        marker = (x9.b_2) item;
        if (mView == null) {
            Log.w("OsmDroid", "Error trapped, MarkerInfoWindow.open, mView is null!");
            return;
        }
        ImageView imageView = (ImageView) mView.findViewById(imageId);

        Drawable markerImage = marker.K();
        // A null drawable hides the image instead of leaving a stale one.
        if (markerImage != null) {
            imageView.setImageDrawable(markerImage);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    public x9.b_2 getMarker() {
        return marker;
    }
}
