package com.velvoza.mobile.video;

import app.ui.DiagnosticOverlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvoza.mobile.ux.CanvasFragment;

import zoom.PipCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import callbacks.CameraViewCallback;

import app.model.VideoFrame;

import alarmfilter.FrameSink;

/**
 * Component that is used for displaying decoded video frames.
 */
public class VideoImageView extends androidx.appcompat.widget.AppCompatImageView implements CameraViewCallback { 
	
    private static final String TAG = VideoImageView.class.getName();
    public static int FLAG_1 = 1;
	public static int FLAG_2 = 2;	
    public static int FLAG_4 = 4;
    public static int FLAG_16 = 16;

	/** The parent activity. */
	private Activity parentActivity = null;
	
	/** The current image views. */
	private ImageView imageView, thumbnailView = null;
	
	/** The progress bar. */
	private ProgressBar progressBar = null;
	
	/** The status text. */
	private TextView statusText = null;
	
	/** The data change listener. */
	private CanvasFragment.DataChangeListener listener;
	
	/** The callback parent activity flag. */
	private boolean callParentActivity = false;
	
	/** The scale matrix. */
	private Matrix scaleMatrix = new Matrix();
	
	/** The input stream of the current frame. */
	private ByteArrayInputStream inputStream = null;
	
	/** The bitmap of the current frame. */
	private Bitmap frameBitmap = null;

	private FrameSink controller;

	/** The diagnostic overlay. */
	private DiagnosticOverlay videoOverlay = null;
	
	/** The call PiP listener. */
	private PipCallback pipCallback;

	/** The frame displayed first flag. */
	private boolean firstFrameShown;
	
	public VideoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFrame(final VideoFrame frame) {
		// Segmented frames are skipped entirely. They are not decoded, not passed to the parent
		// activity and not passed to the controller.
		if("Segmented".equals(frame.getType())) return;
		// Empty frames skip decoding but are still forwarded to the parent activity and the
		// controller below.
		if (frame.getLength() > 0) {
			// Close the previous frame's stream before it is replaced.
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
				
				}
			}
			// Only the first getLength() bytes hold the frame; the data array may be longer.
			inputStream=new ByteArrayInputStream(frame.getData(), 0, frame.getLength());
			try {
				// Frames are decoded only after initViews has supplied an activity, because UI
				// updates need its runOnUiThread.
				if (parentActivity != null){
					// Decoding runs on the calling thread. decodeStream returns null for data it
					// cannot decode.
					frameBitmap = BitmapFactory.decodeStream(inputStream);					
					// View changes must happen on the UI thread. The runnable reads frameBitmap
					// when it runs, so it shows whatever bitmap was decoded last at that moment.
					parentActivity.runOnUiThread(new Runnable() {
		                @Override
		                public void run() {					
		                	if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
		        				progressBar.setVisibility(View.GONE);
		        			}
		                	if((frame.header!=null)&&(getScaleType() == ScaleType.MATRIX)){
		        				int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		        				int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		                		// scale the matrix only if the zoom factor is above 1
		                		float multiplier = 1.0f;
		                		// Scale factors of 1 or below keep WRAP_CONTENT and an identity
		                		// scale. A scale of 2 on a 640x360 header gives a 1280x720 layout
		                		// and a 2x matrix.
		                		if(frame.header.getScale() > multiplier) {
			        				multiplier = frame.header.getScale();
			        				width = (int)(frame.header.getWidth() * multiplier);
			        				height = (int)(frame.header.getHeight() * multiplier);		                			
		                		}
		        				scaleMatrix.setScale(multiplier, multiplier);
		        				setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
		        				setImageMatrix(scaleMatrix);
		        			}
		                	setImageBitmap(null);
		                	setImageBitmap(frameBitmap);
		                    if (listener != null)
		                    	listener.onDataChanged();
		                    // The flag is set even when decoding failed, so the frame size is
		                    // reported at most once.
		                    if(!firstFrameShown){
		                    	firstFrameShown=true;
		                    	if(pipCallback!=null && frameBitmap!=null){
		                    		pipCallback.onFrameSize(frameBitmap.getWidth(),frameBitmap.getHeight());
		                    	}
		                    }
		                    if(videoOverlay != null){
		                    	videoOverlay.update(frame);
		                    }
		                }
		              });
				}
			
			} catch (OutOfMemoryError e) {
				// After running out of memory, the frame is dropped and this thread waits up to 2
				// seconds before continuing.
				synchronized (this) {
					try {
						wait(2000);
					} catch (InterruptedException e1) { }
				}
			} finally{				
				// The stream is always closed and cleared, so the next frame starts with a new
				// one.
				if(inputStream!=null){
					try {
						inputStream.close();
					} catch (Exception e) {
					
					}
					inputStream=null;
				}
			}
		}
		if((callParentActivity) && (parentActivity != null) && (parentActivity instanceof CameraViewCallback)) 
			((CameraViewCallback)parentActivity).onFrame(frame);
		// Frame info reaches the controller only when one exists and it accepts that info.
		if(frame.info != null && controller != null && controller.accepts(frame.info)) {
			controller.show(frame.info);
		}
	}

	/**
	 * Gets the bitmap from the canvas.
	 *
	 * @return the image
	 */
	public Bitmap getImage() {
		// The size is read before building the cache and is used for the fallback bitmap. A width
		// or height of 0 makes createBitmap throw.
		int w = getWidth();
		int h = getHeight();
		this.setDrawingCacheEnabled(true);
		this.buildDrawingCache();
		Bitmap ret = this.getDrawingCache();
		if (ret == null) {
			Bitmap bitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			this.draw(canvas);
			ret = bitmap;
		} else {
			Bitmap copy = Bitmap.createBitmap(ret);
			ret.recycle();
			ret = copy;
		}
		setDrawingCacheEnabled(false);
		destroyDrawingCache();
		return ret;
	}
	
	/**
	 * Initializes the active views and the controller.
	 *
	 * @param _parentActivity the parent activity
	 * @param _imageView the current image view
	 * @param _thumbnailView the current thumbnail view
	 * @param _progressBar the current progress bar
	 * @param _statusText the current status text
	 */
	public void initViews(Activity _parentActivity, ImageView _imageView, 
							ImageView _thumbnailView, ProgressBar _progressBar, TextView _statusText) {
		parentActivity = _parentActivity;
		imageView = _imageView;
		thumbnailView = _thumbnailView;
		progressBar = _progressBar;
		statusText = _statusText;
		// Until this runs, controller is null, so setSuspended and frame info forwarding do
		// nothing.
		controller = new FrameSink(statusText, imageView, thumbnailView, progressBar, parentActivity);
	}

	/**
	 * Passes the suspend flag to the controller.
	 *
	 * @param suspend the suspend flag
	 */
	public void setSuspended(boolean suspend) {
		if (controller != null)
			controller.setSuspended(suspend);
	}

	/**
	 * Posts the text of the overlay diagnostic screen.
	 *
	 * @param video the video text
	 */
	public void setOverlayText(String video) {
		if(videoOverlay != null)
			videoOverlay.postStreamingType(video);
	}

	/**
	 * Sets the call parent activity flag.
	 *
	 * @param _callParentActivity the new parent activity callback flag
	 */
	public void setCallParentActivity(boolean _callParentActivity) {
		callParentActivity = _callParentActivity;
	}
	
	public void setPipCallback(PipCallback pipCallback) {
		this.pipCallback=pipCallback;
	}

	/**
	 * Sets the video overlay.
	 *
	 * @param videooverlay the new video overlay
	 */
	public void setVideoOverlay(DiagnosticOverlay videooverlay) {
		videoOverlay = videooverlay;
	}
}
