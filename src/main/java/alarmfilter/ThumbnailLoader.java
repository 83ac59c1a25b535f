/*
 * Fetches camera thumbnails from MainApplication by camera id and time, decodes the Base64 image
 * in the reply and hands the bitmap or an error to registered listeners on the activity's UI
 * thread. requestThumbnail starts a separate thread per call, while requestThumbnailAfter queues
 * work on a single-thread executor so those requests run one at a time in order. Each request
 * carries an id from a shared counter, which both methods return so callers can match later
 * callbacks.
 */
package alarmfilter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.CameraViewCallback;
import logging.Logger;
import app.model.VideoFrame;

public class ThumbnailLoader
{
	private static final String TAG="ThumbnailLoader";
	private Set<ThumbnailListener> listeners=new HashSet<ThumbnailLoader.ThumbnailListener>();
	private Activity activity;
	/**
	 * Both request methods return the current value and then increment it, so the first call
	 * returns 0 and the next 1.
	 */
	private int requestCounter;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private MainApplication application=null;

	public ThumbnailLoader(Activity activity)
	{
		this.activity=activity;
		application=(MainApplication) activity.getApplication();
	}

	public void addListener(ThumbnailListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ThumbnailListener listener)
	{
		listeners.remove(listener);
	}

	public long requestThumbnail(String cameraId, long timestamp)

	{
		Logger.debug(TAG,"*** Requesting thumbnail for "+cameraId+" at time: "+timestamp);
		// Mode Time at 320 by 240; the last argument, 5000 here, is sent as the end-time value of
		// the fetch.
		ThumbnailRequest request = new ThumbnailRequest(requestCounter, cameraId, 320, 240, "Time", timestamp, 5000L);
		request.start();
		return requestCounter++;
	}

	/**
	 * Mode TimeOrAfter, with afterTime sent as the end-time value. After shutdownExecutor the
	 * request is dropped without any callback though an id is still returned, until
	 * restartExecutor installs a new executor.
	 */
	public long requestThumbnailAfter(String cameraId, long time, long afterTime, String sessionToken) {
		Logger.debug(TAG,"*** Requesting thumbnail for "+cameraId+" at time: "+time);

		ThumbnailRequest request = new ThumbnailRequest(requestCounter, cameraId, 320, 240, "TimeOrAfter",  time, afterTime);
		request.setToken(sessionToken);
		if (!executor.isShutdown()) {
			executor.execute(request);
		}

		return requestCounter++;
	}

	public void restartExecutor() {
		executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * shutdownNow interrupts the running request and discards queued ones, which then never report
	 * back.
	 */
	public void shutdownExecutor() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	protected void notifyThumbnail(final long requestId,final long timestamp, final Bitmap bitmap)
	{
		// Listeners run on the UI thread and receive the request id with the bitmap.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(ThumbnailListener listener:listeners)
				{
					listener.onThumbnail(requestId, bitmap);
				}
			}
		});
	}

	protected void notifyThumbnailError(final long requestId)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(ThumbnailListener listener:listeners)
				{
					listener.onThumbnailError(requestId);
				}
			}
		});
	}

	/**
	 * Runs either as its own thread through start or as a task on the executor; run does the whole
	 * fetch and notification.
	 */
	public class ThumbnailRequest extends Thread implements CameraViewCallback
	{
		private long requestId;
		private String cameraId;
		private String mode=null;
		private long time;
		private long endTime;
		private String width,height;
		private volatile VideoFrame response=null;
		private String sessionToken;

		public ThumbnailRequest(long requestId, String cameraId, int width, int height, String mode, long time, long maxTimeToWait)
		{
			this.requestId=requestId;
			this.cameraId=cameraId;
			this.mode=mode;
			this.time=time;
			this.endTime = maxTimeToWait;
			this.width=String.valueOf(width);
			this.height=String.valueOf(height);
		}

		public void setToken(String token) {
			this.sessionToken = token;
		}

		@Override
		public void onFrame(VideoFrame frame) {
			// Frames of size 0 are ignored.
			if (frame.getSize()>0) {
				response = frame;
			}
		}

		@Override
		public void run()
		{
			if(cameraId.equals("00000000-0000-0000-0000-000000000000"))
			{
				// The all-zero id has no camera; use the built-in icon instead.
				Bitmap bitmap=((BitmapDrawable)activity.getResources().getDrawable(R.drawable.alarm_output_icons)).getBitmap();
				notifyThumbnail(requestId,time, bitmap);
				return;
			}
			HashMap<String, String> result = null;
			// A session token selects the token-based fetch, otherwise the plain one; a null reply
			// reports an error.
			if (sessionToken != null) {
				result = application.fetchCameraPropertiesWithToken(cameraId, mode, width, height, Long.toString(time), Long.toString(endTime), sessionToken);
			} else {
				result = application.fetchCameraProperties(cameraId, mode, width, height, Long.toString(time), Long.toString(endTime));
			}
			if (result != null) {
				try {
					String thumbnail = result.get("Thumbnail");
					// A reply without a Thumbnail entry ends the request with no listener call.
					if (thumbnail == null) {
						return;
					}
					// Bad Base64 here, or a non-numeric Timestamp below, since
					// NumberFormatException extends IllegalArgumentException, lands in the catch
					// and reports an error. decodeByteArray returns null for bytes it cannot
					// decode, and that null is passed on as the bitmap.
					byte[] imageData = android.util.Base64.decode(thumbnail, android.util.Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

					final String tsStr = result.get("Timestamp");
					// A missing Timestamp becomes 0.
					long tmstamp = tsStr != null ? Long.parseLong(tsStr) : 0;
					notifyThumbnail(requestId, tmstamp, bitmap);
				}
				catch (IllegalArgumentException ex){
					notifyThumbnailError(requestId);
				}
			} else {
				notifyThumbnailError(requestId);
			}
		}
	}

	public interface ThumbnailListener
	{
		public void onThumbnail(long requestId,Bitmap bitmap);
		public void onThumbnailError(long requestId);
	}
}
