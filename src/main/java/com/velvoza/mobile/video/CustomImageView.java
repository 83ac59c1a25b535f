package com.velvoza.mobile.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.velvoza.mobile.ux.AbstractVideoActivity;

import app.video.zoom.VideoZoomController;
import zoom.ZoomHelper;

import app.model.VideoFrame;

/**
 * This class handles the image display and zoom.
 */
public class CustomImageView extends AppCompatImageView implements View.OnTouchListener{
	/** The zoom helper. */
	private ZoomHelper zoomHelper;
	/** The statistics string. */
	private String statistics; 
	
	/**
	 * Instantiates a new custom image view.
	 *
	 * @param context the context
	 * @param attrs the attributes
	 */
	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initZoomHelper(context);
	}

	/**
	 * Initializes the zoom helper object.
	 *
	 * @param context the context
	 */
	public void initZoomHelper(Context context){
		// MATRIX scale type makes the view place the bitmap with its image matrix, so whatever
		// matrix the zoom helper sets decides position and zoom.
		setScaleType(ScaleType.MATRIX);
		zoomHelper = new ZoomHelper(this);
		// A fresh helper is created on every call, and init runs only when that helper does not
		// already report itself initialized.
		if(!zoomHelper.isInitialized())
			zoomHelper.init(context);
	}
	
	/**
	 * Resets the zoom helper.
	 */
	public void reset(){
		zoomHelper.reset();
	}
	
	/**
	 * Passes the viewport dimensions and offsets to the zoom helper.
	 *
	 * @param width the width
	 * @param height the height
	 * @param offsetX the offset x
	 * @param offsetY the offset y
	 */
	public void setViewport(int width, int height, int offsetX,int offsetY){
		zoomHelper.setViewport(width, height, offsetX, offsetY);
	}
	
	/**
	 * Sets a new image.
	 *
	 * @param image the image
	 * @param header the new header
	 */
	public void setImage(Bitmap image, VideoFrame.FrameInfo2 header){
		zoomHelper.setImage(image, header);
	}
	
	/**
	 * Gets the additional scale.
	 *
	 * @return the additional scale
	 */
	public float getAdditionalScale(){
		return zoomHelper.getAdditionalScale();
	}
	
	/**
	 * Gets the digital zoom flag.
	 *
	 * @return the digital zoom flag
	 */
	public boolean getDigitalZoom(){
		return zoomHelper.getDigitalZoom();
	}
	
	/**
	 * Gets the bitmap from the canvas.
	 *
	 * @return the image
	 */
	public Bitmap getImage(){
		this.setDrawingCacheEnabled(true);
        // Measure and lay out at the zoom helper's view size, so the captured cache matches the
        // dimensions the helper works with.
        this.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));       
        this.layout(0, 0, zoomHelper.getViewWidth(),zoomHelper.getViewHeight());
        this.buildDrawingCache();
        Bitmap ret=this.getDrawingCache();
        // getDrawingCache returns null when the cache cannot be built, for example when the view
        // is too large. The fallback then draws the view onto its own ARGB_8888 bitmap.
        if(ret==null){
        	Bitmap bitmap = Bitmap.createBitmap(zoomHelper.getViewWidth(),zoomHelper.getViewHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            this.layout(0, 0, zoomHelper.getViewWidth(), zoomHelper.getViewHeight());
            this.draw(canvas);
            ret=bitmap;
        }
        else{
        	// The cache bitmap is copied before it is recycled and destroyed, so the caller gets a
        	// bitmap that outlives the cache.
        	Bitmap copy=Bitmap.createBitmap(ret);
        	ret.recycle();
        	ret=copy;
        }
        setDrawingCacheEnabled(false);
        destroyDrawingCache();
        return ret;
	}
	
	/**
	 * Gets the current image header.
	 *
	 * @return the header
	 */
	public VideoFrame.FrameInfo2 getImageHeader(){
		return zoomHelper.getImageHeader();
	}
	
	/**
	 * Gets the canvas as bitmap.
	 *
	 * @return the thumbnail
	 */
	public Bitmap getThumbnail(){
		Bitmap ret=null;
		// FIT_CENTER fits the whole image into the 64-pixel-wide layout below. The previous scale
		// type is set back at the end.
		ScaleType previousScaleType = this.getScaleType();
		this.setScaleType(ScaleType.FIT_CENTER);
		this.setDrawingCacheEnabled(true);
		int w = this.getWidth();
		int h = this.getHeight();	
		// Keeps the aspect ratio, so a 1280x720 view gives a 64x36 thumbnail. The view must
		// already be laid out, because a width of 0 throws ArithmeticException.
		int desiredHeight=64*h/w;
		this.layout(0, 0, 64, desiredHeight);		
        this.buildDrawingCache();
        ret=this.getDrawingCache();
        if(ret==null){
        	Bitmap bitmap = Bitmap.createBitmap(64, desiredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            this.draw(canvas);
            ret=bitmap;
        }
        else{
        	Bitmap copy=Bitmap.createBitmap(ret);
        	ret.recycle();
        	ret=copy;
        }
        setDrawingCacheEnabled(false);
        destroyDrawingCache();
        // Put the view back to its on-screen bounds after the temporary 64-wide layout.
        this.layout(0, 0, w, h);
        this.setScaleType(previousScaleType);
		return ret;
	}

	/**
	 * Gets the zoom helper.
	 *
	 * @return the zoom helper.
	 */
	public ZoomHelper getZoomHelper() {
		return zoomHelper;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if(statistics!=null){
        	Paint paint=new Paint();
			int h=getHeight();    			
        	paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.FILL);   
            paint.setAntiAlias(true);
            paint.setTextSize(30);
            // Text is drawn 3 px from the left and 30 px above the bottom edge, and only while
            // statistics is non-null.
            canvas.drawText(statistics, 3, h-30, paint );            
        }
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return zoomHelper.onTouch(v, event);
	}

	/**
	 * Sets the additional scale.
	 *
	 * @param additionalScale the new additional scale
	 */
	public void setAdditionalScale(float additionalScale) {
		zoomHelper.setAdditionalScale(additionalScale);
	}
	
	/**
	 * Sets the hirez thumbnail.
	 *
	 * @param bmp the new hirez thumbnail
	 */
	public void setHiresThumbnail(Bitmap bmp) {		
		Bitmap croppedThumbnail;
		VideoFrame.FrameInfo2 currentHeader=zoomHelper.currentHeader;
		// Without a current header there is no crop to apply, so the thumbnail is ignored.
		if(currentHeader!=null){
			// Maps source coordinates to thumbnail pixels. With a source width of 1920 and a
			// thumbnail width of 480, the ratio is 0.25, so crop left 400 gives x 100.
			float ratio=((float) bmp.getWidth())/((float)currentHeader.getSourceWidth());
			int x = (int) (currentHeader.getCropLeft() *ratio);
			int y = (int) (currentHeader.getCropTop() * ratio);
			int w = (int)((currentHeader.getCropRight() - currentHeader.getCropLeft()) * ratio);
			int h = (int)((currentHeader.getCropBottom() - currentHeader.getCropTop()) * ratio);
			// Clamp the rectangle to the bitmap, because createBitmap throws when the region runs
			// past its edges.
			if (y + h > bmp.getHeight())
				h = bmp.getHeight() -y;
			if (x + w > bmp.getWidth())
				w = bmp.getWidth() - x;
			// Crop only when the region is smaller than the whole bitmap; otherwise reuse bmp as
			// it is.
			if(x > 0 || y > 0 || w < bmp.getWidth() || h < bmp.getHeight())
				croppedThumbnail = Bitmap.createBitmap(bmp, x, y, w, h);
			else
				croppedThumbnail = bmp;
	
			// Downscale to the frame size only when both dimensions are larger. filter=false skips
			// bilinear filtering.
			if(w>currentHeader.getWidth()&&h>currentHeader.getHeight()){
				Bitmap bmt=Bitmap.createScaledBitmap(croppedThumbnail, currentHeader.getWidth(), currentHeader.getHeight(), false);
				zoomHelper.setHiresThumbnail(bmt);
			}
			else{
				zoomHelper.setHiresThumbnail(croppedThumbnail);
			}
		}
	}

	/**
	 * Sets the img size different than frame.
	 *
	 * @param different the new img size different than frame
	 */
	public void setImgSizeDifferentThanFrame(boolean different) {
		VideoZoomController zoomController = zoomHelper.zoomController;
		// With no zoom controller, this flag is dropped.
		if(zoomController != null)
			zoomController.setRetainZoom(different);
	}

	/**
	 * Sets the statistics string.
	 *
	 * @param data the new statistics
	 */
	public void setStatistics(String data){
		statistics=data;		
	}
	
	/**
	 * Sets the video activity on the zoom helper.
	 * @param videoActivity the video activity
	 */
	public void setVideoActivity(AbstractVideoActivity videoActivity) {
		zoomHelper.setActivity(videoActivity);
	}
}
