/*
 * Adapts a CustomImageView to the inherited touch zoom and to a VideoZoomController. The
 * constructor points the inherited view and zoomController at the image view, and init passes the
 * context on to the inherited initialize. setViewport records the view size and hands it, with the
 * latest frame header, to the controller. setImage then sends each frame through the controller,
 * or straight to the image view when there is no header or activity is null. The overrides let the
 * base class read the size of the drawable and write its matrix back to the view.
 */
package zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.mobile.video.ZoomableImageTouchListener;

import app.model.VideoFrame;
import app.video.zoom.VideoZoomController;

/**
 * The zoom of a {@link CustomImageView}: touch gestures (from ZoomableImageTouchListener) and the
 * server-side zoom of the transcoded image (the {@link VideoZoomController} it wraps). Each frame
 * is shown through the controller with the header that tells which part of the camera image it
 * holds.
 */
public class ZoomHelper extends ZoomableImageTouchListener {

    private final CustomImageView imageView;

    /**
     * The header of the frame shown last.
     */
    public VideoFrame.FrameInfo2 currentHeader = null;

    /**
     * Scale applied on top of the zoom, when the requested image is smaller than the view.
     */
    private float additionalScale = 1f;
    /**
     * While false, onTouch ignores every gesture, but frames still reach the controller through
     * setImage.
     */
    private boolean enabled = true;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public ZoomHelper(CustomImageView imageView) {
        super();
        this.imageView = imageView;
        this.view = imageView;
        this.zoomController = new VideoZoomController(imageView);
    }

    public void init(Context context) {
        initialize(context);
    }

    /**
     * Back to the unzoomed image.
     */
    public void reset() {
        restoreScale();
    }

    /**
     * Unlike reset, this also clears the controller's own zoom before the touch scale is restored.
     */
    public void resetZoom() {
        if (zoomController != null) {
            zoomController.resetZoom();
        }
        restoreScale();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setZoomScale(float scale) {
        setAdditionalScale(scale);
    }

    /**
     * The camera image is width x height and the view is viewWidth x viewHeight. The zoom of the
     * transcoded image reports to its video screen; a still image (an export preview) has none.
     */
    public void setViewport(int width, int height, int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Skipped when the camera size is zero or negative or activity is null, yet the view size
        // above is still kept for getViewWidth and getViewHeight.
        if (zoomController != null && activity != null && width > 0 && height > 0) {
            zoomController.setViewSize(viewWidth, viewHeight, width, height, currentHeader);
        }
    }

    public void setImage(Bitmap image, VideoFrame.FrameInfo2 header) {
        // A frame without a header leaves the previous header in place, so setViewport and
        // getImageHeader still see the last known one.
        if (header != null) {
            currentHeader = header;
        }
        // Only this frame's own header chooses the controller path, so a frame without a header is
        // drawn unzoomed on the view even while an older header is kept.
        if (zoomController != null && activity != null && header != null) {
            setZoomState(header);
            zoomController.setBitmap(image, header);
        } else {
            imageView.setImageBitmap(image);
        }
    }

    public VideoFrame.FrameInfo2 getImageHeader() {
        return currentHeader;
    }

    public float getAdditionalScale() {
        return additionalScale;
    }

    public void setAdditionalScale(float additionalScale) {
        this.additionalScale = additionalScale;
    }

    public boolean getDigitalZoom() {
        return isDigitalZoom();
    }

    public int getViewWidth() {
        // Until setViewport stores a positive size, the view's laid-out size is used, which is 0
        // before layout.
        return viewWidth > 0 ? viewWidth : imageView.getWidth();
    }

    public int getViewHeight() {
        return viewHeight > 0 ? viewHeight : imageView.getHeight();
    }

    /**
     * Shows a higher resolution still of the current image until the next frame arrives.
     */
    public void setHiresThumbnail(Bitmap bitmap) {
        // A null bitmap is ignored, so whatever is on screen stays.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the view's own touch handling gets it
        // and the zoom state is not touched.
        if (!enabled) {
            return false;
        }
        return super.onTouch(v, event);
    }

    @Override
    public void applyMatrix(Matrix matrix) {
        imageView.setImageMatrix(matrix);
    }

    @Override
    public int getContentWidth() {
        Drawable d = imageView.getDrawable();
        // With no drawable set yet, the content size is 0.
        return d != null ? d.getIntrinsicWidth() : 0;
    }

    @Override
    public int getContentHeight() {
        Drawable d = imageView.getDrawable();
        return d != null ? d.getIntrinsicHeight() : 0;
    }
}
