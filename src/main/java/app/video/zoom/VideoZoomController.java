package app.video.zoom;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import app.model.VideoFrame.FrameInfo2;
import com.velvoza.mobile.ux.AbstractVideoActivity;
import com.velvoza.mobile.video.CustomImageView;

/**
 * Maps zoom and pan gestures onto displayRect, a region in source pixels, and draws frames through
 * imageMatrix; fitted sizes are in view pixels.
 */
public class VideoZoomController {
	private AbstractVideoActivity activity;
	/**
	 * Counts consecutive swipe calls; -1 means the control reset already fired.
	 */
	private int swipeCount = 0;
	private int sourceWidth = 0;
	private int sourceHeight = 0;
	private int stepX = 0;
	private int stepY = 0;
	private double sourceAspect = 0;
	private int fittedWidth = 0;
	private int fittedHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private boolean needsRefit = false;
	private double aspectRatio = 0;
	private double limitWidth = 0;
	private double limitHeight = 0;
	private double inverseScale = 0;
	private Point viewCenter = new Point(0, 0);
	private float scaleFactor = 1;
	private float userZoom = 1; // 1x Zoom
	private boolean autoFit = true;
	private boolean retainZoom;
	private Rect displayRect;
	private Rect previousRect;
	private float fitZoom;
	private float zoomLevel;
	private int scaledWidth;
	private int scaledHeight;

	private float zoomScale = 1;
	Matrix imageMatrix = new Matrix();
	
	/**
	 * Center of displayRect in source pixels, carried between pans.
	 */
	private Point panOrigin;


	private class Offset {
		public double offsetX;
		public double offsetY;
		public Offset() {
			offsetX = 0f;
			offsetY = 0f;
		}
		public Offset(double offsetX, double offsetY) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}

	// per-step offset that moves the display rect towards the view center
	private Offset pendingOffset = null;

	public int panSteps = 10;
	private CustomImageView imageView = null;

	public Point touchPoint = new Point(0,0);
		
	public boolean isZoomed() {
		return zoomScale != 1;
	}

	public void resetZoom() {
		displayRect = new Rect(0, 0, sourceWidth, sourceHeight);
		previousRect = new Rect(displayRect);
		// zoomScale goes back to 1 first so isZoomed() is false when setZoom reports the rect.
		zoomScale = 1;

		// now actually reset the zoom
		setZoom(1);  // update zoom controls
	}

	// moves the display rect by the offset around the pan origin
	private void applyOffset(Offset offset) {
		int halfWidth = displayRect.width()>>1; 
		int halfHeight = displayRect.height()>>1; 
		
		if ( panOrigin == null ) {
			panOrigin = new Point(viewCenter);
		} 
		
		int centerX = panOrigin.x + (int)(0.5 + offset.offsetX);
		int centerY =	panOrigin.y + (int)(0.5 + offset.offsetY);  
		Point newRect = new Point(centerX - halfWidth, centerY - halfHeight);
		
		displayRect.offsetTo(newRect.x, newRect.y);
		clampDisplayRect();
		// The origin follows the clamped rect, so the next offset starts from where the rect
		// actually landed.
		panOrigin.x = displayRect.left + halfWidth;
		panOrigin.y = displayRect.top + halfHeight;
	}	
	
	private void applyPendingOffset() {
		applyOffset(pendingOffset);
		centerViewRect();
	}

	// offset from the center of the display rect to the view center
	private void centerViewRect() {
		int halfWidth = displayRect.width() >> 1;
		int halfHeight = displayRect.height() >> 1;
		Point rectCenter = new Point(displayRect.left + halfWidth, displayRect.top + halfHeight);
		Point target = viewCenter;
		if (rectCenter == target) {
			return;
		}
		pendingOffset = offsetBetween(rectCenter, target);
	}
	
	private void recomputeFit(double srcAspect) {
		// fit view to display bitmap
		if (isWideSource()) {
			fittedWidth = viewWidth;
			fittedHeight = (int)(fittedWidth / srcAspect + 0.5);
		} else {
			fittedHeight = viewHeight;
			fittedWidth = (int)(fittedHeight * srcAspect + 0.5);
		}
	}

	private void computeInverseScale() {
		int minViewSourceDim = Math.min(
				Math.min(viewWidth, sourceWidth),
				Math.min(viewHeight, sourceHeight)
			);
		
		int minimumFittedDim = Math.min(
				Math.min(minViewSourceDim, fittedWidth),
				Math.min(minViewSourceDim, fittedHeight));
			
		inverseScale = (minimumFittedDim != 0) ? 1f / (minimumFittedDim) : 0d;
	}
	
	private void updateLimits() {
		// Until the view size is known the limits stay 0, which computeTargetRect treats as
		// unlimited.
		if (0d == aspectRatio)
			return;
		
		// Source extents at view aspect, e.g. 1920x1080 in a 4:3 view gives limitWidth 1440 and
		// limitHeight 1440.
		limitWidth = sourceHeight * aspectRatio;
		limitHeight = sourceWidth / aspectRatio;
	}

	private void fitDisplayRect() {
		// fit view to display bitmap
		if (isWideSource()) {
			fittedWidth = viewWidth;
			fittedHeight =	(int)((double)fittedWidth * displayRect.height() / displayRect.width() + 0.5);
			if (fittedHeight > viewHeight) {
				fittedHeight = viewHeight;
			}
		} else {
			fittedHeight = viewHeight;
			fittedWidth = (int)((double)fittedHeight * displayRect.width() / displayRect.height() +0.5);
			if (fittedWidth > viewWidth) {
				fittedWidth = viewWidth;
			}
		}
	}

	private boolean isWideSource() {
		// Wider source than view means the width binds, e.g. 16:9 (1.78) in 4:3 (1.33) fits to
		// view width.
		return (sourceAspect > aspectRatio);
	}
	
	private void clampDisplayRect() {
		if (null == displayRect) return;
		// make sure displayRect stays in bounds
		// to the extent source dimension will allow
		// If the rect had to be moved, adjust pendingOffset
		int x1, y1;
		x1 = displayRect.left;
		y1 = displayRect.top;
		if (x1 <  0)
			x1 = 0;
		else
			if (x1 + displayRect.width() > getSourceWidth())
				x1 = getSourceWidth() - displayRect.width();
		if (y1 < 0)
			y1= 0;
		else
			if (y1 + displayRect.height() > getSourceHeight())
				y1 = getSourceHeight() - displayRect.height();
		
		if (x1 != displayRect.left || y1 != displayRect.top) {
			// prepare future pending offset to go to center
			displayRect.offsetTo(x1, y1);
			int centerX = x1 + (displayRect.width() >>1);
			int centerY = y1 + (displayRect.height() >>1);
			// A clamped rect gets a new pending offset that walks it back toward viewCenter in
			// panSteps steps.
			pendingOffset = offsetBetween(new Point(centerX, centerY), viewCenter);
		}
		
	}

	public void handleSwipe(float mind, float maxd) {
		if (mind > maxd) {
			swipeCount = 0;
			return;
		}
		if (swipeCount >= 0) {
			// Post-increment: the fifth consecutive call with mind <= maxd sees 4 > 3, resets the
			// controls once and parks the count at -1. Later calls do nothing until a call with
			// mind > maxd sets it back to 0.
			if (swipeCount++ > 3) {
				swipeCount = -1;
				setZoom(zoomLevel); // Reset control state
			}
		}
	}
	private int viewHeightFor(FrameInfo2 frameInfo) {
		return scaleToHeight(frameInfo.getHeight(), frameInfo);
	}

	private int viewWidthFor(FrameInfo2 frameInfo) {
		return scaleToWidth(frameInfo.getWidth(), frameInfo);
	}

	private int scaleToHeight(int height, FrameInfo2 frameInfo) {
		float scale = zoomFactor(frameInfo);
		// Only enlarging scales apply; the result is capped at the view size once that is known.
		if (frameInfo == null || scale <=1f)
			return height;
		
		height = (int) ((double)height * scale + 0.5);
		if (viewHeight != 0 && height > viewHeight) {
			height = viewHeight;
		}
		return height;
	}

	private int scaleToWidth(int width, FrameInfo2 frameInfo) {
		float scale = zoomFactor(frameInfo);
		if (frameInfo == null || scale <=1f)
			return width;
	
		width = (int)((double)width * scale+0.5);
		if (viewWidth != 0 && width > viewWidth) {
			width = viewWidth;
		}
		return width;
	}

	private float zoomFactor(FrameInfo2 frameInfo) {
		if (frameInfo == null)
			return 1f;
		float scale = frameInfo.getScale();
		// A frame scale of 0 means fit the frame to the view, and it also clears scaleFactor back
		// to 1.
		if (scale == 0f) {
			if (isWideSource()) {
				scale = (float) viewWidth / frameInfo.getWidth();
			} else {			
				scale = (float) viewHeight / frameInfo.getHeight();
			}
			scaleFactor = 1f;
		}
		return scale * scaleFactor;		
	}

	private Offset offsetBetween(Point centerRect, Point toPoint) {
		Offset offset = new Offset();
		// Each step covers 1/panSteps of the distance, e.g. 100 px with panSteps 10 gives 10 px
		// per step; panSteps must be nonzero.
		offset.offsetX = ((double)toPoint.x - centerRect.x) / panSteps;			
		offset.offsetY = ((double)toPoint.y - centerRect.y) / panSteps;
		return offset;
	}

	public void setRetainZoom(boolean value) {
		retainZoom = value;
	}

	public void setUserZoom(float f) {
		userZoom = f;	
	}

	public void setActivity(AbstractVideoActivity activity) {
		this.activity = activity;
	}

	public int getFittedWidth() {
		return fittedWidth;
	}

	public int getFittedHeight() {
		return fittedHeight;
	}
	public int getSourceWidth() {
		return sourceWidth;
	}
	public int getSourceHeight() {
		return sourceHeight;
	}
	
	public float getZoomScale() {
		return zoomScale;
	}

	public VideoZoomController(CustomImageView imageView) {
		pendingOffset = new Offset();
		this.imageView = imageView;		
	}
	
	private PointF minimumSize() {
		double width, height;
		
		if (isWideSource()) {
			width = stepX;
			height = width / aspectRatio; 
		} else {
			height = stepY;
			width = height * aspectRatio;
		}
		
		return new PointF((float)width, (float)height);
	}
	
	private Rect computeTargetRect(Rect srcRect, double zoomFactor, int maxWidth, int maxHeight) {
		// A positive factor grows the rect, a negative one shrinks it: width 1920 with factor
		// -0.25 becomes 1440.
		double newWidth = (double)srcRect.width() + (double)srcRect.width() * zoomFactor;
		double newHeight = (double)srcRect.height() + (double)srcRect.height() * zoomFactor;
		
		if (0 != limitWidth && 0 != limitHeight) {
			if (isWideSource()) {
				// zoom is limited by source height 
				// allowable length as defined by height * ar
				if (newWidth >= limitWidth) {
					// Once the constrained axis reaches the source limit, the other axis snaps to
					// the full source size.
					newHeight = maxHeight;
				} else {
					if (srcRect.width() > limitWidth) {
						newHeight = newWidth / aspectRatio;
					}
				}
			} else {
				// zoom is limited by source width
				if (newHeight >= limitHeight) {
					newWidth = maxWidth;
				} else {
					if (srcRect.height() > limitHeight) {
						newWidth = newHeight * aspectRatio;
					}
				}
			}
		}
		
		// Don't zoom larger than source
		if (newWidth > maxWidth)
			newWidth = maxWidth;
		if (newHeight > maxHeight)
			newHeight = maxHeight;

		// Below one step (1/20 of the source) the rect falls back to the minimum size at view
		// aspect.
		if (newWidth < stepX || newHeight < stepY) {
			// fall back to the minimum step size at view aspect
			PointF minSize = minimumSize();
			newWidth = minSize.x;
			newHeight = minSize.y;
		}

		// The rect is anchored at the origin; applyPendingOffset positions it afterwards.
		Rect newRect = new Rect(0, 0, (int)(newWidth+0.5), (int)(newHeight+0.5));
		return newRect;
	}

	private void panToPoint(Point newFocus) {
		if (null == newFocus) {
			pendingOffset = new Offset();
			return;
		}
		
		// Repeating the last touch point keeps the current pendingOffset and viewCenter.
		if (touchPoint.equals(newFocus))
			return;
		
		touchPoint = new Point(newFocus);
		if (displayRect == null)
			resetZoom();
		
		// map the touch point from view coordinates to source coordinates
		double viewScaleX = (double)displayRect.width() / getFittedWidth();
		double viewScaleY = (double)displayRect.height() / getFittedHeight();
		int displayX = (int)(touchPoint.x  * viewScaleX + displayRect.left + 0.5);
		int displayY = (int)(touchPoint.y * viewScaleY + displayRect.top + 0.5);
		
		Point focus = new Point(displayX, displayY);
		
		Point from = new Point(viewCenter);
		viewCenter = new Point(focus);
		
		// The touch becomes the new viewCenter; the rect moves toward it one step per
		// pending-offset application.
		pendingOffset = offsetBetween(from, viewCenter); // use new viewcenter as target
	}

	public void setViewSize(int width, int height, int scrW, int scrH, FrameInfo2 frameInfo2) {
		if (frameInfo2 != null ) {
			scrW = frameInfo2.getSourceWidth();
		}
		if (frameInfo2 != null ) {
			scrH = frameInfo2.getSourceHeight();
		}

		// Fill fit: the larger ratio covers the view on both axes.
		float hFit = (float)height / scrH;
		float wFit = (float)width / scrW;
		fitZoom = (hFit >= wFit) ? hFit : wFit;
		// An exact 1 is nudged because zoomToFit passes fitZoom as zoomScale, and isZoomed() tests
		// zoomScale != 1; a fit of exactly 1 would look unzoomed, so the next zoomToFit would zoom
		// again instead of resetting.
		if (fitZoom == 1) {
			fitZoom = 1.001f;
		}
		
		viewWidth = width;
		viewHeight = height;
		// The size is stored before this return; everything below divides by viewHeight.
		if (viewHeight==0) return;
		
		aspectRatio = (double) viewWidth / viewHeight;
		updateLimits();
		computeInverseScale();
						
		if (displayRect == null || null == frameInfo2) {
			// do the fit anyway, may be over written by source frame info
			sourceAspect = (double) scrW / scrH;
			recomputeFit(sourceAspect);
			return;
		}
		
		// view resized, need to refit image to new size
		// compute new fitted width, height
		int newWidth = viewWidthFor(frameInfo2);
		int newHeight = viewHeightFor(frameInfo2);
		
		sourceAspect = (double)scrW / scrH;
		recomputeFit(sourceAspect);
		
		applyFrameMatrix(newWidth, newHeight, previousRect, frameInfo2);

		resetZoom();
		// Makes applyZoom ignore gestures until applyBitmap has refit a frame to the new size.
		needsRefit = true;
		return;
		
	}

	public synchronized void panBy(float x, float y, FrameInfo2 frameInfo2) {
		if (null == frameInfo2 )
			return;
		
		updateSource(frameInfo2);
		if (displayRect == null) {
			resetZoom();
		}
		// need to map view coordinates to source coordinates
		double dx = (x * displayRect.width() / fittedWidth);
		double dy = (y * displayRect.height() / fittedHeight);
		applyOffset(new Offset(dx, dy));
		applyRectMatrix(previousRect, zoomFactor(frameInfo2));
	}

	// Update state when the source size changes
	private void updateSource(FrameInfo2 frameInfo2) {
		if (     sourceWidth != frameInfo2.getSourceWidth()
			|| sourceHeight != frameInfo2.getSourceHeight()
		) {	 
			 sourceWidth = frameInfo2.getSourceWidth();
			 sourceHeight =frameInfo2.getSourceHeight();
			 // Zoom step is 1/20 of the source, e.g. 1920 wide gives 96.
			 stepX = sourceWidth / 20;
			 stepY = sourceHeight / 20;
			 sourceAspect = (double)sourceWidth / sourceHeight;
			 //set default view to this source
			 if (false == isZoomed()) {
				 displayRect = new Rect(0, 0, sourceWidth, sourceHeight);
				 previousRect = new Rect(displayRect);
			 }
			 viewCenter = new Point(sourceWidth>>1, sourceHeight>>1);
			 panOrigin = new Point(viewCenter);

			 // limits need the view size
			 if (0 != viewWidth && 0 != viewHeight) {
				 updateLimits();
			 }
		}

		// initial fitted size from the frame
		if (fittedWidth == 0 || fittedHeight == 0) {
			fittedWidth = scaleToWidth(frameInfo2.getWidth(), frameInfo2);
			fittedHeight = scaleToHeight(frameInfo2.getHeight(), frameInfo2);
		}
	}

	private void applyBitmap(Bitmap bm, FrameInfo2 frameInfo2) {
		Rect newRect = new Rect(frameInfo2.getLeft(), frameInfo2.getTop(), frameInfo2.getRight(), frameInfo2.getBottom());
		int newWidth2 = viewWidthFor(frameInfo2);
		int newHeight2 = viewHeightFor(frameInfo2);
		
		// Edges off by more than 1 px mean this frame still covers an older region, so it is drawn
		// relative to displayRect instead of full frame.
		if ( null != displayRect && !rectsNearlyEqual(displayRect, newRect) )
		{
			// bitmap does not match the current rect
			imageView.setImageBitmap(bm);
			if ( !isAspectMatching(frameInfo2) ) {
				// Factor 0 keeps the rect size and the null touch clears pendingOffset, so this
				// only refits and recenters.
				applyZoom(0f, frameInfo2, null, 1f);
			}
			// Returns without updating previousRect, so the next frame tries the refit again.
			if ( needsRefit && shouldRefit(newWidth2, newHeight2, zoomFactor(frameInfo2)) ) {
				applyFrameMatrix(newWidth2, newHeight2, newRect, frameInfo2);
				// keep requesting refit until we get close
				return;
			}
			
			applyRectMatrix(newRect, zoomFactor(frameInfo2));
			previousRect = new Rect(newRect);
			return;
		}
		
		// now image matches rect
		imageMatrix.reset();
		imageView.setImageBitmap(bm);
		
		// make sure the scale has been properly calculated
		computeScale();

		// first time on new camera
		if (null == displayRect) {
			// reset state for this new camera
			updateSource(frameInfo2);
			
			if ( shouldRefit(newWidth2, newHeight2, zoomFactor(frameInfo2)))
				resetZoom();
		}

		previousRect = new Rect(newRect);
	
		if ( needsRefit && shouldRefit(newWidth2, newHeight2, zoomFactor(frameInfo2))) 
		{
			applyFrameMatrix(newWidth2, newHeight2, displayRect, frameInfo2);
			// With retainZoom one refit is enough; otherwise refits go on while shouldRefit holds.
			if ( retainZoom) {
				needsRefit = false;
			}
			return;
		}
		needsRefit = false;

		float scale = zoomFactor(frameInfo2);
		imageMatrix.setScale(scale, scale);

		// show full frame up to native view size
		centerMatrix();
		imageView.setImageMatrix(imageMatrix);		
	}
	
	// refit only when unzoomed, rect unchanged and fitted size differs
	private boolean shouldRefit(int newWidth, int newHeight, float zoom) {
		if (fittedWidth == 0 || fittedHeight == 0)
			return false;
		
		if (null == displayRect)
			return false;
		
		return (!isZoomed() && previousRect.equals(displayRect) && fittedWidth != newWidth && fittedHeight != newHeight && !isNearlyFitted(newWidth, newHeight, zoom));
	}
	
	private boolean isNearlyFitted(int fittedWidth, int fittedHeight, float zoom) {
		// Below 2x there is no tolerance; at 2x and above the fitted size may differ by less than
		// zoom pixels per axis.
		if (zoom < 2f)
			return false;
		return (Math.abs(this.fittedWidth-fittedWidth) < zoom && Math.abs(this.fittedHeight-fittedHeight) < zoom); // fuzz factor
	}
	
	/*
	 * adjust matrix to show the given rect relative to the display rect
	 */
	private void applyRectMatrix(Rect newRect, float scale) {
		if (null==newRect)
			return;
		float displayFactor = 1;
		
		int newSize;
		int oldSize;
		if (isWideSource()) {
			newSize = newRect.width();
			oldSize = displayRect.width();
		} else {
			newSize = newRect.height();
			oldSize = displayRect.height();
		}
		// The frame's region over the shown region along the fitted axis, e.g. a 960 wide frame
		// rect over a 480 wide display rect draws at twice the scale.
		displayFactor = (float)newSize / oldSize;
		float zoom2 = displayFactor * scale;
		// offset of the new rect from the display rect in source pixels
		int zl = newRect.left - displayRect.left;
		int zt = newRect.top - displayRect.top;
		float vw = viewWidth, vh = viewHeight;
		float crw = (float)newRect.width() / newRect.height();
		if (isWideSource()) {
			vh = vw/crw;
			if (vh > viewHeight) {
				vh = viewHeight;
			}
		} else {
			vw = vh*crw;
			if (vw > viewWidth) {
				vw = viewWidth;
			}
		}
		// convert the offset to view coordinates
		float offsetX = vw * zl / newRect.width();
		float offsetY = vh * zt / newRect.height();
		imageMatrix.setScale(zoom2, zoom2);
		// translate to x,y with offset
		imageMatrix.preTranslate(offsetX / scale, offsetY / scale);
		// recenter zoom<1
		centerMatrix();
		imageView.setImageMatrix(imageMatrix);

	}

	/*
	 * adjust matrix to fit frame size to view
	 */
	private void applyFrameMatrix(int newWidth, int newHeight, Rect srcRect, FrameInfo2 frameInfo2) {	
		if (newWidth==0 || newHeight==0)
			return;
		if (displayRect == null)
			return;
		if (sourceWidth == 0)
			return;
		
		if (fittedWidth == viewWidthFor(frameInfo2) && fittedHeight == viewHeightFor(frameInfo2)) {
			imageMatrix.reset();
			float scale = zoomFactor(frameInfo2);
			imageMatrix.setScale(scale, scale);
			centerMatrix();
			// show full frame up to native view size
			imageView.setImageMatrix(imageMatrix);		
			return;
		}
		
		// ratio between view scale and source scale
		float ratio = (float)newWidth / srcRect.width();	
		// ratio of fitted frame to full source frame
		float frameRatio = (float)fittedWidth / sourceWidth / ratio;  

		// conversion from display coordinates to view coordinates
		float imgX = srcRect.left * ratio; 
		float imgY = srcRect.top * ratio;

		// scale the current picture
		float scale = zoomFactor(frameInfo2);
		// apply the zoom factor only when it enlarges
		if (!(scale <= 1f)) {
			frameRatio *= scale;
		}

		imageMatrix.setScale(frameRatio, frameRatio);

		imageMatrix.preTranslate(imgX, imgY);

		centerMatrix();
		imageView.setImageMatrix(imageMatrix);
	}
	
	private void centerMatrix() {
		// pad to center the fitted frame in the view
		float x=0, y=0;
		if (fittedWidth < viewWidth) {
			// Integer division drops half a pixel of padding, e.g. (1080 - 1015) / 2 = 32.
			x = (viewWidth-fittedWidth)/2;
			imageMatrix.postTranslate(x, 0);
		}
		if (fittedHeight < viewHeight) {
			y = (viewHeight-fittedHeight)/2;			
			imageMatrix.postTranslate(0, y);
		}
	}
	

	private boolean rectsNearlyEqual(Rect firstRect, Rect secondRect) {
		
		if (firstRect.equals(secondRect))
			return true;
		
		// Each edge may differ by 1 px to absorb rounding in scaled rects.
		if (Math.abs(firstRect.left - secondRect.left)>1)
			return false;
		if (Math.abs(firstRect.top - secondRect.top)>1)
			return false;
		if (Math.abs(firstRect.right - secondRect.right)>1)
			return false;
		if (Math.abs(firstRect.bottom - secondRect.bottom)>1)
			return false;
		
		return true;
	}
	
	private boolean isAspectMatching(FrameInfo2 frameinfo2) {
		double e = Math.abs((double)frameinfo2.getSourceWidth()/frameinfo2.getSourceHeight() - sourceAspect);
		// Tolerates only the rounding of integer source sizes; another aspect, e.g. 16:9 (1.78)
		// against 4:3 (1.33), does not match.
		return !(e > 0.01d);
	}
	
	private void computeScale() {
		// Priority order: scaled size from setZoom, then userZoom, then 1.
		if (scaledWidth > 0 && isWideSource())
			scaleFactor = (float)viewWidth / scaledWidth;
		else if (scaledHeight > 0 && !isWideSource())
			scaleFactor = (float)viewHeight / scaledHeight;
		else if (userZoom != 1)
			scaleFactor = userZoom;
		else
			scaleFactor = 1f;
	}
	
	/*
	 * this method is responsible for scaling at same aspect
	 * and centering the result over desired rectangle
	 */
	public void applyZoom(double zoomFactor, FrameInfo2 frameInfo2, Point touch, float zoom) {
		// do not attempt zoom function until previous frame activated
		if (null == frameInfo2)
			return;
		// wait until the pending refit is done
		if (needsRefit)
			return;
		
		// Shares the lock with setBitmap so rect and matrix updates from gestures and frames do
		// not interleave.
		synchronized(this) {

			// Set before the displayRect check, so isZoomed() reflects the request even when no
			// zoom follows.
			zoomScale = zoom;
		
			// Add pan location, view scale to image scale
			updateSource(frameInfo2);
			panToPoint(touch);
			computeInverseScale();
			
			if (null == displayRect) {
				return;
			}
			
			// a negative factor shrinks the rect
			displayRect = computeTargetRect(displayRect, -zoomFactor, sourceWidth, sourceHeight);
		
			// whether we zoomed in or out, fit result to view
			fitDisplayRect();
		
			// And now pan
			applyPendingOffset();
		
			applyRectMatrix(previousRect, zoomFactor(frameInfo2));
		
		}
	}
	
	public void setBitmap(Bitmap bm, FrameInfo2 frameInfo2) {
		
		synchronized(this) {
			applyBitmap(bm, frameInfo2);
		}
	}
	
	public void zoomToFit(FrameInfo2 frameInfo2) {
		if (null == frameInfo2)
			return;
		
		updateSource(frameInfo2);
		
		Point touch = new Point(viewWidth>>1, viewHeight>>1);
				
		if (isZoomed()) {
			resetZoom();
			return;
		}
		double fit;
		if (isWideSource()) {
			// Crop fraction that fills the view aspect, e.g. 1920x1080 source in a 4:3 view gives
			// 1 - 1440/1920 = 0.25. applyZoom negates it, so the width shrinks to 1440 and the
			// height is held at 1080 by limitWidth.
			fit = sourceHeight * aspectRatio;
			fit = 1 - (fit/sourceWidth);
			applyZoom(fit, frameInfo2, touch, fitZoom);
		} else {
			fit = sourceWidth / aspectRatio;
			fit = 1 - (fit/sourceHeight);			
			applyZoom(fit, frameInfo2, touch, fitZoom);
		}
		
		setZoom(fitZoom);
	}
	
	public void setZoom(float zoomLevel) {
		if (null == displayRect)
			return;
		
		int scrW = 0;
		int scrH = 0;
		   
		// fit to view to get scroller position
		fitDisplayRect();
		   
		// limit zoom between 1 and 15
		if (zoomLevel < 1f)
			zoomLevel = 1f;
		else if (zoomLevel > 15f)
			zoomLevel = 15f;
		
		float zoomDiv = zoomLevel / userZoom;

		this.zoomLevel = zoomLevel;
		scrW = (int)(viewWidth * zoomDiv);
		// Sizes feed computeScale, e.g. view 1080 wide, zoom 3, userZoom 1.5 gives 2160.
		scrH = (int)(viewHeight * zoomDiv);
		
		scaledWidth = scrW;
		scaledHeight = scrH;
		
		// setActivity must have been called before any zoom change reaches here.
		activity.onZoomChanged(scrW, scrH, displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
	}
}
