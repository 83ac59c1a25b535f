/*
 * Turns raw touch events on a video view into panning, pinch zoom, long press, single and double
 * tap, and horizontal swipes. It works in one of two modes: in digital zoom, set when the view's
 * tag is "digitalZoom" or after switchToDigitalZoom, gestures edit a Matrix that is clamped to the
 * view and handed to the subclass through applyMatrix; otherwise pans and pinches are forwarded to
 * a VideoZoomController together with the current zoomState. Tap timing is done by posting delayed
 * messages to an inner Handler, so a second tap can cancel a pending single tap. initialize must
 * run before touches arrive, since it reads the view's tag, creates the handler and registers the
 * listener, and onLayoutChanged must run to set the fit and stretch scales that centering, swiping
 * and double tap depend on.
 */
package com.velvoza.mobile.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velvoza.mobile.ux.AbstractVideoActivity;
import com.velvoza.mobile.ux.CameraPreviewActivity;
import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.ux.InvestigationCameraPreviewActivity;
import com.velvoza.mobile.ux.PlaybackActivity;

import app.model.VideoFrame;
import app.video.zoom.VideoZoomController;

import logging.Logger;

/**
 * Touch listener that handles panning, pinch zoom, taps and swipes on a video view.
 */
public abstract class ZoomableImageTouchListener implements View.OnTouchListener {

    protected static final String TAG = ZoomableImageTouchListener.class.getName();

    public static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    public static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Static, so initialize overwrites it with a fraction of the display width and every instance
     * then shares the value set by the last initialize call; swipeMaxDy below works the same way
     * with the display height.
     */
    private static int swipeMinDx = 100;

    private static int swipeMaxDy = 200;

    private static final int TOUCH_SLOP = ViewConfiguration.getTouchSlop();

    protected AbstractVideoActivity activity;

    // These matrices will be used to move and zoom image
    protected Matrix matrix = new Matrix();
    /**
     * Snapshot taken when a finger goes down; digital drag and pinch reset the matrix to it on
     * every move, so offsets and ratios are measured from the start of the gesture instead of
     * piling up step after step.
     */
    private Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * NONE between gestures, DRAG after the first finger, ZOOM once a second finger lands far
     * enough away; ACTION_UP and ACTION_POINTER_UP set it back to NONE.
     */
    private int touchMode = NONE;

    // last touch point - used for pan calculation
    private PointF downPoint = new PointF();
    private PointF lastPoint = new PointF();

    // Remember some things for zooming
    private PointF midPoint = new PointF();
    /**
     * In digital mode this keeps the finger spacing from the second finger's down event; in
     * controller mode it is replaced on every move, so each pinch ratio is only the step since the
     * last move.
     */
    private float oldDistance = 1f;
    private float maxScale = 15;

    /**
     * onLayoutChanged sets stretchScale and defaultScale to the larger and smaller of two fit
     * ratios; currentScale is also overwritten from the matrix by translateWithinBounds, which is
     * why swipes compare it to defaultScale.
     */
    float stretchScale;
    float defaultScale;
    float currentScale;
    float minScale = 0.1f;
    private float zoomDelta = 1f;

    protected int height, width;
    protected int contentWidth, contentHeight;

    private GestureHandler gestureHandler;

    private boolean initialized = false;

    // Record the display metrics
    private DisplayMetrics displayMetrics;
    private Context context;

    private int lastOrientation;
    private boolean firstLayout;

    private boolean fillScreen;

    private boolean atMinScale = true;
    private boolean scaleChanged;
    /**
     * Set after a pinch or double tap asks the activity to resize the image, so the next
     * onLayoutChanged rescales the matrix through applyScale instead of recentering it; cleared
     * there if the content size did not change.
     */
    private boolean pendingRescale;

    protected boolean digitalZoom = false;

    private int prevWidth, prevHeight;

    private Point zoomCenter = null;
    protected VideoFrame.FrameInfo2 zoomState = null;
    protected View view;

    /**
     * Scratch buffer for Matrix.getValues; ACTION_POINTER_UP reads the scale from it without
     * refreshing it, so it holds whatever the last move wrote.
     */
    private float[] matrixValues = new float[9];

    protected VideoZoomController zoomController = null;
    private float currentZoom = 1f;
    /**
     * Ratio of the previous layout dimension to the new one, set in onLayoutChanged and used by
     * applyScale as the multiplier for the matrix scale.
     */
    private float initialZoom = 0;


    // ///////////////////////////////////////////////////////////////////////////
    // Initialization
    // ///////////////////////////////////////////////////////////////////////////
    public ZoomableImageTouchListener() {
        super();
        firstLayout = true;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////////////

    public void setFillScreen(boolean fillScreen) {
        this.fillScreen = fillScreen;
    }

    public void setActivity(AbstractVideoActivity activity) {
        this.activity = activity;
        // Keeps the controller's activity in step with this listener's activity.
        if (zoomController != null) {
            zoomController.setActivity(activity);
        }
    }

    public boolean isDigitalZoom() {
        return digitalZoom;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public VideoFrame.FrameInfo2 getZoomState() {
        return zoomState;
    }

    /**
     * Check distance between two points on touch image.
     * @param event touch event.
     * @return touch distance between two fingers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Sets the point to the middle between the two pressed fingers.
     * @param point point to set.
     * @param event touch event.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer index bits, so a second finger arrives as ACTION_POINTER_DOWN
        // or ACTION_POINTER_UP and not as a plain down or up.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);
            downPoint.set(event.getX(), event.getY());
            lastPoint.set(downPoint);
            touchMode = DRAG;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            oldDistance = spacing(event);
            // Finger pairs 6 px apart or closer keep DRAG mode, which avoids zoom ratios that use
            // a tiny spacing as their divisor.
            if (oldDistance > 6f) {
                savedMatrix.set(matrix);
                midPoint(midPoint, event);
                touchMode = ZOOM;
                lastPoint.set(event.getX(), event.getY());
                // The midpoint is also kept as integer pixels because the controller's applyZoom
                // takes a Point.
                zoomCenter = new Point((int) midPoint.x, (int) midPoint.y);
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (touchMode == DRAG) {

                if (digitalZoom) {
                    // ...then we dragging
                    matrix.set(savedMatrix);
                    translateWithinBounds(event.getX() - downPoint.x, event.getY() - downPoint.y);
                } else {
                    // Deltas are taken from the previous move and reversed (last minus current),
                    // so dragging the finger 20 px to the right gives panBy a moveX of -20;
                    // handleSwipe receives the length of that step.
                    float moveX = lastPoint.x - event.getX();
                    float moveY = lastPoint.y - event.getY();
                    zoomController.panBy(moveX, moveY, zoomState);
                    zoomController.handleSwipe((float) Math.sqrt(moveX * moveX + moveY * moveY), 1);
                    lastPoint.set(event.getX(), event.getY());
                }

            } else if (touchMode == ZOOM) {

                // ...then we are zooming
                float newDist = spacing(event);
                // Spacings of 10 px or less are ignored, so the current matrix or zoom stays as it
                // is.
                if (newDist > 10f) {
                    if (digitalZoom) {
                        matrix.set(savedMatrix);
                        float scale = (newDist / oldDistance);
                        atMinScale = false;
                        fillScreen = false;
                        matrix.getValues(matrixValues);
                        float current = matrixValues[Matrix.MSCALE_X];
                        // The ratio is clamped so the resulting scale stays within minScale and
                        // maxScale: with a current scale of 2 and a ratio of 10, 20 exceeds 15, so
                        // the ratio becomes 7.5 and the product is exactly 15.
                        float scaledValue = current * scale;
                        if (scaledValue > maxScale) {
                            scale = maxScale / current;
                        } else if (scaledValue < minScale) {
                            scale = minScale / current;
                            atMinScale = true;
                        }

                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);

                        // Scaling about the finger midpoint can move the content off the view, so
                        // the bounds clamp runs again, using the first finger's offset from its
                        // down point.
                        translateWithinBounds(event.getX() - downPoint.x, event.getY() - downPoint.y);
                        scaleChanged = true;
                    } else {
                        float scale = (newDist / oldDistance);
                        // The running zoom is multiplied by each step's ratio and clamped to the
                        // range 1 to maxScale; spacing going from 100 to 110 gives a ratio of 1.1,
                        // so applyZoom receives 0.1 as the change.
                        currentZoom *= newDist / oldDistance;
                        if (currentZoom < 1) {
                            currentZoom = 1;
                        } else if (currentZoom > maxScale) {
                            currentZoom = maxScale;
                        }
                        zoomController.applyZoom(scale - 1, zoomState, zoomCenter, currentZoom);
                        oldDistance = newDist;
                        zoomDelta = scale - 1;
                        // atMinScale follows the controller, so it is true only while the
                        // controller reports no zoom.
                        atMinScale = !zoomController.isZoomed();
                        scaleChanged = true;
                    }
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            int xDiff = (int) Math.abs(event.getX() - downPoint.x);
            int yDiff = (int) Math.abs(event.getY() - downPoint.y);

            // A single-finger release inside the touch slop on both axes counts as a tap, not a drag.
            if (touchMode == DRAG && xDiff < TOUCH_SLOP && yDiff < TOUCH_SLOP) {

                // Check if we should do a "long press" or not
                int touchDelay = (int) (event.getEventTime() - event.getDownTime());
                // A release within the touch slop on both axes counts as a tap. If the finger was
                // down for at least the long press timeout, it becomes a long press. Otherwise a
                // SINGLE_TAP still queued means the previous tap was less than DOUBLE_TAP_TIMEOUT
                // ago, so it is replaced by DOUBLE_TAP; if none is queued, a single tap is posted
                // with that delay so a second tap can still cancel it.
                if (touchDelay >= LONG_PRESS_TIMEOUT) {
                    gestureHandler.sendEmptyMessage(GestureHandler.LONG_PRESS);
                    return true;
                }

                // Check the double-tap timeouts... to make sure
                if (gestureHandler.hasMessages(GestureHandler.SINGLE_TAP)) {
                    // If we have a pending single-click message, kill it
                    gestureHandler.removeMessages(GestureHandler.SINGLE_TAP);
                    // Do the double click operation: Keep scale by default
                    // Back to default scale
                    gestureHandler.sendEmptyMessage(GestureHandler.DOUBLE_TAP);
                } else {
                    // If nothing happens just wait for an single tap
                    gestureHandler.sendEmptyMessageDelayed(GestureHandler.SINGLE_TAP, DOUBLE_TAP_TIMEOUT);
                }
                // Returning here skips the rescale step below and the final applyMatrix call.
                return true;
            } else {

                // Otherwise it's just a drag/pan operation, do nothing ...

                // except if we're in zoom mode that can indicate that the zoom
                // is over
                if (!digitalZoom) {
                    // When a controller drag or pinch ends, the accumulated zoom is committed to
                    // the controller.
                    if ((ZOOM == touchMode || DRAG == touchMode) && zoomController != null) {
                        zoomController.setZoom(currentZoom);
                    }
                }

                // Digital swipes count only while the image is at its fit scale, the finger moved
                // more than swipeMinDx sideways and less than swipeMaxDy up or down; for example,
                // on a 1080 px wide portrait screen that needs more than 216 px of horizontal
                // movement.
                if (digitalZoom && currentScale == defaultScale && DRAG == touchMode && xDiff > swipeMinDx) {
                    if (yDiff < swipeMaxDy) {
                        // check for swipe
                        if (event.getX() - downPoint.x < 0) {
                            // A leftward movement (negative x offset) passes true; a zero offset
                            // cannot happen here because xDiff already exceeds swipeMinDx.
                            swipeVideo(true);
                            return true;
                        } else if (event.getX() - downPoint.x > 0) {
                            swipeVideo(false);
                            return true;
                        }
                    }
                } else {
                    // In controller mode a swipe counts only when there is no controller or it
                    // reports no zoom, so a drag on a zoomed image stays a pan.
                    if (!digitalZoom && (zoomController == null || !zoomController.isZoomed()) && DRAG == touchMode
                            && xDiff > swipeMinDx) {
                        // check for swipe
                        if (yDiff < swipeMaxDy) {
                            if (event.getX() - downPoint.x < 0) {
                                swipeVideo(true);
                                return true;
                            } else if (event.getX() - downPoint.x > 0) {
                                swipeVideo(false);
                                return true;
                            }
                        }
                    }
                }
            }
            // the gesture ends like a pointer up
        case MotionEvent.ACTION_POINTER_UP:
            // An ACTION_UP that was neither a tap nor a swipe falls through to here, so the end of
            // a one-finger gesture gets the same rescale handling as lifting one of two fingers.
            float scale = matrixValues[Matrix.MSCALE_X];

            if (scaleChanged) {
                scaleChanged = false;
                pendingRescale = true;

                // The scale is raised to at least 1, so the size requested from the activity is
                // never smaller than the view: a scale of 0.6 in a 1000 by 500 view still requests
                // 1000 by 500.
                if (scale <= 1) {
                    scale = 1;
                }
                if (!digitalZoom) {
                    if (ZOOM == touchMode && zoomController != null) {
                        zoomController.setZoom(currentZoom);
                    }
                }
                if (digitalZoom) {
                    activity.changeImageSize((int) (((float) width) * scale), (int) (((float) height) * scale));
                }
            }

            // no distinct scaling happened ... so we're done
            touchMode = NONE;
            // Any gesture end, including one where nothing was scaled, returns to NONE, so the
            // next move is ignored until a new down event.
            break;
        }

        // In digital mode the matrix is pushed to the subclass after every handled event that does
        // not return early.
        if (digitalZoom) {
            applyMatrix(matrix);
        }
        return true;
    }

    public View getView() {
        return view;
    }

    /**
     * Initializing custom image view in order to set up proper size and touch listener.
     */
    public void initialize(Context context) {
        // Swipe thresholds are tied to screen size: in portrait a 1080 by 1920 screen gives 216 px
        // minimum sideways movement and 384 px maximum vertical movement; in landscape a 1920 by
        // 1080 screen gives 192 and 216.
        displayMetrics = context.getResources().getDisplayMetrics();
        this.context = context;
        // get orientation
        if (displayMetrics != null) {
            switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                lastOrientation = Configuration.ORIENTATION_PORTRAIT;
                swipeMinDx = displayMetrics.widthPixels / 5;
                swipeMaxDy = displayMetrics.heightPixels / 5;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
                swipeMinDx = displayMetrics.widthPixels / 10;
                swipeMaxDy = displayMetrics.heightPixels / 5;
                break;

            default:
                break;
            }
        }

        Logger.info(TAG, "Initialize custom image view...");
        initialized = true;

        // Support img view to be clickable and image can be touched
        view.setClickable(true);

        // The view's tag selects the mode; only the exact string "digitalZoom" turns digital zoom
        // on, and nothing here turns it off.
        Object zoomMode = view.getTag();
        if (zoomMode != null && "digitalZoom".equals(zoomMode)) {
            digitalZoom = true;
        }
        if (digitalZoom) {
            matrix.setTranslate(0, 0);
            applyMatrix(matrix);
        }

        // Initializing gesture handler before set on touch listener
        gestureHandler = new GestureHandler();
        // The handler is created with the looper of the thread that calls initialize, so its tap
        // messages are delivered on that thread.
        view.setOnTouchListener(this);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void restoreScale() {
        if (digitalZoom) {
            // Resets only when the user has moved away from the fit scale, recentering the content
            // at defaultScale.
            if (currentScale != defaultScale) {
                fillScreen = false;
                currentScale = defaultScale;
                centerImage();
            }
        }
        if (zoomController != null) {
            zoomController.resetZoom();
            // currentZoom is re-read so later pinches start from the controller's reset value and
            // not from the old pinch total.
            currentZoom = zoomController.getZoomScale();
        }
    }

    public void switchToDigitalZoom() {
        digitalZoom = true;
        // Resets the matrix to a plain identity translation and drops the controller, so every
        // later controller branch that checks for null is skipped.
        matrix.setTranslate(0, 0);
        applyMatrix(matrix);
        zoomController = null;
    }

    // ////////////////////////////// ORIENTATION CHANGE SUPPORT //////////////////////////////
    /**
     * Process the layout change event by rescaling the image (if needed) so that the aspect ratio is retained.
     */
    public void onLayoutChanged(int pWidth, int pHeight, int newWidth, int newHeight) {
        // If the content size is unchanged since the last layout, any pending rescale is dropped
        // and the content is recentered instead.
        if (contentHeight == getContentHeight() && contentWidth == getContentWidth()) {
            pendingRescale = false;
        }

        // Check if we need a scaling
        height = newHeight;
        width = newWidth;
        contentHeight = getContentHeight();
        contentWidth = getContentWidth();

        // On the first layout the previous size is seeded with the current one, which makes the
        // first initialZoom ratio 1.
        if (firstLayout) {
            prevWidth = pWidth;
            prevHeight = pHeight;
        }

        // Controller mode hands the new size to the controller and returns early, so prevWidth and
        // prevHeight are not updated on this path.
        if (!digitalZoom && zoomController != null) {
            zoomController.setViewSize(width, height, pWidth, pHeight, zoomState);
            return;
        } else {
            /*
             * scale image to the full screen
             */
            if ((float) height / contentWidth >= (float) width / contentHeight) {
                defaultScale = (float) width / contentHeight;
                stretchScale = (float) height / contentWidth;
            } else {
                defaultScale = (float) height / contentWidth;
                stretchScale = (float) width / contentHeight;
            }

            if (fillScreen) {
                currentScale = stretchScale;
            } else {
                currentScale = defaultScale;
            }
            // Setting minScale to the fit scale stops a pinch from shrinking the content below
            // fit.
            minScale = defaultScale;

            // After a resize the content is rescaled by the change in layout size instead of being
            // recentered, unless the orientation changed, which resets currentScale to
            // defaultScale first.
            if (pendingRescale) {
                if (displayMetrics != null) {
                    switch (context.getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        if (lastOrientation != Configuration.ORIENTATION_PORTRAIT) {
                            currentScale = defaultScale;
                        }
                        // For example, going from a previous width of 1000 to 500 gives
                        // initialZoom 2, which doubles the matrix scale in applyScale.
                        initialZoom = (float) prevWidth / pWidth;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        if (lastOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                            currentScale = defaultScale;
                        }
                        initialZoom = (float) prevHeight / pHeight;
                        break;
                    default:
                        break;
                    }
                }
                pendingRescale = false;

                applyScale();
            } else {
                // The first layout without a pending rescale centers the content at the scale
                // chosen above and marks it as being at minimum scale.
                if (firstLayout) {
                    firstLayout = false;
                    atMinScale = true;
                    centerImage();
                } else {
                    if (displayMetrics != null) {
                        switch (context.getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            // An orientation change always snaps back to the fit scale and
                            // recenters; lastOrientation is then updated so the next layout
                            // compares against the new orientation.
                            if (lastOrientation != Configuration.ORIENTATION_PORTRAIT) {
                                currentScale = defaultScale;
                                centerImage();
                            } else {
                                if (pendingRescale) {
                                    initialZoom = (float) prevWidth / pWidth;

                                    applyScale();
                                } else {
                                    currentScale = defaultScale;
                                    centerImage();
                                }
                            }

                            lastOrientation = Configuration.ORIENTATION_PORTRAIT;

                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            if (lastOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                                currentScale = defaultScale;
                                centerImage();
                            } else {
                                if (pendingRescale) {
                                    initialZoom = (float) prevHeight / pHeight;

                                    applyScale();
                                } else {
                                    currentScale = defaultScale;
                                    centerImage();
                                }
                            }

                            lastOrientation = Configuration.ORIENTATION_LANDSCAPE;

                            break;
                        default:
                            break;
                        }
                    }

                }
            }
        }

        // Remembered for the next call, where the ratio between the old and new size becomes
        // initialZoom.
        prevWidth = pWidth;
        prevHeight = pHeight;
    }

    // //////////////////////// PRIVATE METHODS ///////////////////////////////////////
    /**
     * If the aspect ratio has changed we need to adjust the scaling of the image so that it fits into the old width
     * and height.
     */
    private void applyScale() {
        float[] array = new float[9];
        matrix.getValues(array);
        // Rebuilds the matrix with both scale entries multiplied by initialZoom and the old
        // translation added back unscaled; a matrix with scale 0.5 and translation (0, 125)
        // becomes scale 1 with translation (0, 125) when initialZoom is 2.
        matrix.setScale(array[0] * initialZoom, array[4] * initialZoom);
        matrix.postTranslate(array[2], array[5]);
        applyMatrix(matrix);

        // In fill mode the rescaled content is also recentered.
        if (fillScreen) {
            centerImage();
        }
    }

    // /////////////////////////////// Address translation and handling pictures ///////////////////////////////////////
    private void centerImage() {
        contentHeight = getContentHeight();
        contentWidth = getContentWidth();
        matrix.setTranslate(0f, 0f);
        matrix.postScale(currentScale, currentScale, 0, 0);

        // The gaps left after scaling are split evenly: with height 500, currentScale 0.5 and
        // contentWidth 500, the vertical gap is 250, so the content is shifted down by 125.
        float vSpace = height - currentScale * contentWidth;
        float hSpace = width - currentScale * contentHeight;
        matrix.postTranslate(hSpace / 2, vSpace / 2);

        applyMatrix(matrix);
    }

    abstract public void applyMatrix(Matrix matrix);

    abstract public int getContentWidth();

    abstract public int getContentHeight();

    /**
     * Limit dragging and scaling within bounds.
     */
    private void translateWithinBounds(float dx, float dy) {

        // The view's own rectangle is the area that the scaled content must either fill or be
        // centered in.
        RectF area = new RectF(0, 0, width, height);
        contentHeight = getContentHeight();
        contentWidth = getContentWidth();
        // Does nothing while either content dimension is zero or negative, so the matrix stays
        // unclamped until content exists.
        if (contentHeight > 0 && contentWidth > 0) {
            float deltaX = dx;
            float deltaY = dy;

            matrix.getValues(matrixValues);
            float transY = matrixValues[Matrix.MTRANS_Y];
            float transX = matrixValues[Matrix.MTRANS_X];
            currentScale = matrixValues[Matrix.MSCALE_X];

            // Convert Axis to screen system
            float ratio = currentScale;
            // As in onLayoutChanged and centerImage, the vertical extent comes from
            // getContentWidth and the horizontal extent from getContentHeight.
            float scaleHeight = contentWidth * ratio;
            float scaleWidth = contentHeight * ratio;

            float newX = transX + deltaX;
            float newY = transY + deltaY;

            // On an axis where the scaled content is smaller than the view, the drag is replaced
            // by the offset that centers the content on that axis.
            if (scaleHeight < height) {
                newY = (height - scaleHeight) / 2;
                deltaY = newY - transY;
            }
            if (scaleWidth < width) {
                newX = (width - scaleWidth) / 2;
                deltaX = newX - transX;
            }

            RectF drawingRect = new RectF(newX, newY, newX + scaleWidth, newY + scaleHeight);
            float deltaXm;
            float deltaXM;
            float deltaYm;
            float deltaYM;

            // These differences measure how far the content edges lie inside the view. For
            // example, with a 500 px view and 800 px of content placed at y 50, the differences
            // are -350 and -50; the larger one, -50, is negative, so 50 px is subtracted and the
            // top edge lands on 0.
            deltaYm = Math.min(area.bottom - drawingRect.bottom, area.top - drawingRect.top);
            deltaYM = Math.max(area.bottom - drawingRect.bottom, area.top - drawingRect.top);
            deltaXm = Math.min(area.left - drawingRect.left, area.right - drawingRect.right);
            deltaXM = Math.max(area.left - drawingRect.left, area.right - drawingRect.right);

            if (deltaYm > 0) {
                deltaY += deltaYm;
            }
            if (deltaYM < 0) {
                deltaY += deltaYM;
            }
            if (deltaXm > 0) {
                deltaX += deltaXm;
            }
            if (deltaXM < 0) {
                deltaX += deltaXM;
            }
            // The correction is relative to the current translation, because deltaX and deltaY
            // already include the requested drag.
            matrix.postTranslate(deltaX, deltaY);
            applyMatrix(matrix);
        }

    }

    /**
     * Handles long press, single tap and double tap gestures on the underlying view.
     */
    private class GestureHandler extends Handler {
        /**
         * Default constructor, uses the looper of the creating thread.
         */
        GestureHandler() {
            super();
        }

        /**
         * Message codes sent by onTouch: long press is sent at once, single tap with the double
         * tap delay, and double tap at once after cancelling the pending single tap.
         */
        private static final int LONG_PRESS = 1;
        private static final int SINGLE_TAP = 2;
        private static final int DOUBLE_TAP = 3;

        /**
         * Binded message handling.
         * @param msg message to handle.
         * @throws RuntimeException if tried to handle unknown message.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LONG_PRESS:
                view.performLongClick();
                break;
            case SINGLE_TAP:
                if (activity != null) {
                    // A single tap that no second tap cancelled toggles the activity's controls
                    // when an activity is set.
                    activity.toggleControls();
                }
                break;
            case DOUBLE_TAP:
                Logger.debug(TAG, "Double tap ! DigitalZoom=" + digitalZoom + " fullScreen = " + atMinScale + " defaultScale="
                    + defaultScale + " strechedScale=" + stretchScale);

                // In digital mode a double tap switches between the fit scale and the stretch
                // scale, then recenters.
                if (digitalZoom) {
                    if (currentScale != defaultScale) {
                        fillScreen = false;
                        currentScale = defaultScale;
                    } else {
                        fillScreen = true;
                        currentScale = stretchScale;
                    }

                    centerImage();

                    float scale = currentScale;
                    // The size requested from the activity is never below the view size when
                    // returning to a fit scale under 1: with defaultScale 0.5 the requested size
                    // uses a scale of 1.
                    if (!fillScreen && defaultScale < 1) {
                        scale = 1;
                    }
                    pendingRescale = true;
                    activity.changeImageSize((int) (((float) width) * scale), (int) (((float) height) * scale));
                } else {
                    if (zoomController != null) {
                        // In controller mode a double tap fits the frame and syncs currentZoom to
                        // the controller's new scale.
                        zoomController.zoomToFit(zoomState);
                        currentZoom = zoomController.getZoomScale();
                    }
                }
                break;
            default:
                // Any message code other than the three above throws.
                throw new RuntimeException("Unknown message " + msg);
            }
        }
    }

    // ///////////////////////// SWIPE SUPPORT METHODS /////////////////////////////////
    private void swipeVideo(boolean left) {
        Logger.debug(TAG, "swipeVideo left=" + left);
        // The swipe direction is passed on only to these activity types; for any other activity
        // the swipe has no effect.
        if (activity instanceof FullScreenActivity) {
            ((FullScreenActivity) activity).restartAtPosition(left);
        } else if (activity instanceof CameraPreviewActivity) {
            ((CameraPreviewActivity) activity).relaunchWithPosition(left);
        } else if (activity instanceof InvestigationCameraPreviewActivity) {
            ((InvestigationCameraPreviewActivity) activity).relaunchWithPosition(left);
        } else if (activity instanceof PlaybackActivity) {
            ((PlaybackActivity) activity).relaunchWithPosition(left);
        }
    }

    public void setZoomState (VideoFrame.FrameInfo2 state) {
        if (state != null) {
            zoomState = state;
            // A zoom rectangle that starts at the origin and spans the whole frame means no zoom,
            // so the controller is told to apply a zero change and match the image to that state.
            if (zoomController != null && zoomState.getZoomLeft() == 0 && zoomState.getZoomTop() == 0
                    && zoomState.getZoomWidth() == zoomState.getFrameWidth()
                    && zoomState.getZoomHeight() == zoomState.getFrameHeight()) {
                Logger.warn(TAG, "***** Synchronize image as initial no zoom! *****");
                // The controller call is posted to the activity's UI thread because this setter
                // may be called from another thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        zoomController.applyZoom(0, zoomState, zoomCenter, currentZoom);
                    }
                });
            }
        }
    }

    public void setZoom (float newZoomValue) {
        if (zoomController != null) {
            // Without a controller, as in digital mode, the value is ignored.
            zoomController.setUserZoom (newZoomValue);
        }
    }

}
