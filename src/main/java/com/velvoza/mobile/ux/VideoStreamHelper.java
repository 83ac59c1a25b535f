/*
 * Requests a camera video channel through MainApplication, either direct or transcoded, hands its
 * frames to a sink, and reports progress to a VideoStreamListener. playDirect and playTranscoded
 * each run startDirectStream or startTranscodedStream on a new thread; both set the state and
 * streamInfo, then call startStream, which reads the VideoId, attaches videoSink to the channel
 * and may start a FramePullThread. stopStream, the speed, pause and resume calls, and switchAsync
 * also do their work on fresh threads, so the flags and the videoId field are shared across
 * threads. Of these fields, only stopped and starting are volatile.
 */
package com.velvoza.mobile.ux;

import app.model.VideoFrame;
import app.model.VideoStream;
import app.ui.DiagnosticOverlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.video.CameraVideoView;

import callbacks.CameraViewCallback;
import logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoStreamHelper {

    /**
     * Profile suffixes for setProfileSuffix; buildParams sends the chosen one after a leading ",
     * ", so the default becomes ", ava".
     */
    public static String modePlayback = "pbva", modeDefault = "ava", modeExportPreview = "epva", modeFullScreen = "fsva";

    /**
     * startStream calls onRequestResult with 1 when the sink is attached, 2 when no channel
     * exists, and 3 when there is no stream info or no VideoId. setPhase gets 2 at the end of
     * every startStream and 3 when switchToTranscoded begins.
     */
    public interface VideoStreamListener {
        void onRequestResult(int result);
        void setPhase(int phase);
        void onTranscodeSwitch();
        void onReady(); 
        void onOriginalSize();
        void onStateChanged();
    }
    
    /**
     * While running and pullFrames are both set, it sends a playback command for the current
     * videoId and then pauses. It is only created in startStream, after videoId has been read from
     * streamInfo.
     */
    class FramePullThread extends Thread {
    	
    	private boolean running;
    	
    	private FramePullThread() {
    		this.running = true;
    		// The name captures videoId at construction time, so it names the stream this thread
    		// was started for.
    		this.setName("Thread for pull video frames of " + VideoStreamHelper.this.videoId + ".");
    	}

    	@Override
    	public void run () {
    		
    		while (this.running) {
    			if (VideoStreamHelper.this.pullFrames) {
    				VideoStreamHelper.this.application.sendPlaybackCommand(VideoStreamHelper.this.videoId, 0, 0, 0, true);
    				try {
						synchronized (this) {
							// wait needs the thread's own monitor. Nothing here calls notify, so
							// this acts as a pause of about 300 ms, and an interrupt just ends the
							// pause early.
							this.wait(300);
						}
					} catch (InterruptedException e) {}
    			}
    		}
    	}

		/**
		 * Clears running, so run leaves its loop at the next check. The thread is not joined.
		 */
		public void stopPulling() {
			this.running = false;
		}
    	
    }

    private final String logTag = "VideoHelper";
    private MainApplication application;
    private CameraViewCallback videoSink;
	private String cameraId;
    private boolean transcoded, transcodeStarted, live, pullFrames, useDirect, finished, direct;
    /**
     * Volatile so that values written on the worker threads are seen by isStopped and isStarting
     * on other threads.
     */
    private volatile boolean stopped, starting;
	private VideoStreamListener listener;
	private DiagnosticOverlay statusListener;
    private String videoId = null;
    private FramePullThread frameThread;
    private VideoStream videoChannelThread;
    private boolean allowOriginal = false;
    private String state;
    /**
     * Map returned by the application; startStream reads its "VideoId", "OriginalSize" and
     * "Protocol" entries.
     */
    private HashMap<String, Object> streamInfo;
    private String profileSuffix = modeDefault;
    /**
     * Applied to a single request only: buildParams merges these entries and then drops the map.
     */
    private HashMap<String, String> extraParams;

    /**
     * The camera view acts as both listener and frame sink. There is no status overlay, and
     * original size is not allowed.
     */
    public VideoStreamHelper(MainApplication application, String cameraId, CameraVideoView cameraView) {
    	this(application, cameraId, null, cameraView, cameraView, false);
    }
    
    public VideoStreamHelper(MainApplication application, String cameraId,
			DiagnosticOverlay statusListener,
			VideoStreamListener listener, CameraViewCallback videoSink,
			boolean allowOriginal) {
    	
    	this.pullFrames = false;
    	this.live = true;
    	this.streamInfo = null;
    	this.extraParams = null;
    	this.transcodeStarted = false;
    	this.videoChannelThread = null;
    	this.stopped = false;
    	this.useDirect = true;
    	this.frameThread = null;
    	this.finished = false;
    	this.starting = false;
		this.application = application;
		this.videoSink = videoSink;
		this.allowOriginal = allowOriginal;
		this.listener = listener;
		this.cameraId = cameraId;
		this.statusListener = statusListener;
	}

	/**
	 * Copies extraParams into params, replacing any entry with the same key, then clears them so
	 * later requests do not resend them. It then asks for a channel with action "Live" or
	 * "Playback". For example, with live true and the default suffix, the request is "Live" with
	 * ", ava". params must be non-null whenever extraParams has entries.
	 */
	private HashMap<String, Object> buildParams(HashMap<String, String> params) {
    	
        String action = (this.live? "Live" : "Playback");
        
        if (this.extraParams != null && (!this.extraParams.isEmpty())) {
        	
        	for (Map.Entry<String, String> entry : this.extraParams.entrySet()) {
        		params.put(entry.getKey(), entry.getValue());
        	}
        	
        	this.extraParams.clear();
        	this.extraParams = null;
        }

        return this.requestVideo(this.cameraId, null, params, action, this.pullFrames, ", " + this.profileSuffix);
    }

    private HashMap<String, Object> requestVideo(String Id, String protocol,
            HashMap<String, String> params, String action, boolean pullMethod, String profileSuffix) {

        return this.application.requestVideoStreamChannel(Id, protocol, params, action, pullMethod, profileSuffix);
    }

    /**
     * Decodes bytes 0 to getLength() of the frame into a bitmap on the calling thread, then posts
     * setImage to the UI thread of the activity owning the view. Frames that are null or empty are
     * ignored. The stream is closed in the finally block whether or not the post succeeds.
     */
    public static void setFrameImage(VideoFrame frame, ImageView img) {
        if (frame != null && frame.getLength() > 0) {
        	
        	final ByteArrayInputStream stream = new ByteArrayInputStream(frame.getData(), 0, frame.getLength());
            final Bitmap image = BitmapFactory.decodeStream(stream);
            
            try {
            	if (img != null) {
                    try {
						final Activity activity = (Activity) img.getContext();
						if(activity != null) {
                            activity.runOnUiThread(() -> setImage(img, image));
                        }
                    } catch (OutOfMemoryError e) {e.printStackTrace();}
                }
            } finally {
            	try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
    }

    /**
     * The finally block sets finished and setPhase(2) on every path, early returns included. When
     * VideoId is missing, stopped is also reset. When useDirect is false, the channel just
     * obtained is stopped and no request result is reported.
     */
    private void startStream() {

        try {
            if (this.streamInfo == null) {
                this.listener.onRequestResult(3);
                return;
            }
            
            this.videoId = (String) this.streamInfo.get("VideoId");
            this.starting = true;

            if (this.videoId == null) {
                this.listener.onRequestResult(3);
                this.stopped = false;
                return;
            }

            if (!this.useDirect) {
                this.application.stopVideoChannel(this.videoId);
                return;
            }

            // onOriginalSize fires only when original size is allowed, the session supports
            // unscaled images, a transcode has started, and the stream reports "Yes".
            if (this.allowOriginal &&
                    this.application.getConnectionSession() != null &&
                    this.application.getConnectionSession().supportsNoScaledImages() && this.transcodeStarted) {

                Object originalSize = this.streamInfo.get("OriginalSize");
                if (originalSize != null && ((String) originalSize).equals("Yes")) {
                    this.listener.onOriginalSize();
                }
            }

            // non blocking operation
            this.videoChannelThread = this.application.getVideoChannel(this.videoId);

            if (this.videoChannelThread == null) {
                Logger.error(this.logTag, "Video Thread has not been created!!!");
                this.listener.onRequestResult(2);
            } else {
                Logger.debug(this.logTag, "DIRECT ACCESS TO THE VIDEOCHANNEL THREAD!");
                this.videoChannelThread.attachCallback(this.videoSink);

                String protocol = (String) this.streamInfo.get("Protocol");

                // Frames are pulled only when pullFrames was set by refreshPullFlag and the
                // channel uses TCP.
                if (this.pullFrames && "TCP".equals(protocol)) {
                    this.frameThread = new FramePullThread();
                    this.frameThread.start();
                }

                this.listener.onRequestResult(1);
            }
        } finally {
            this.finished = true;
            this.listener.setPhase(2);
        }
    }
    
    private static void setImage(ImageView img, Bitmap image) {
    	img.setImageBitmap(image);
    }
    
	/**
	 * If a transcode has already started and a channel already exists for the returned VideoId,
	 * that channel is restarted and this method returns early. In that case, state, streamInfo and
	 * the listener are left unchanged. A null result still reaches startStream, which reports 3.
	 */
	private void startDirectStream(HashMap<String, String> params) {
        HashMap<String, Object> streamInfo;

        this.starting = false;
        this.direct = true;

        streamInfo = this.application.requestDirectStream(this.cameraId, params);

        if (this.transcodeStarted && streamInfo != null) {

            String videoId = (String) streamInfo.get("VideoId");
            VideoStream exThread = this.application.getVideoChannel(videoId);

            if (exThread != null) {
                exThread.restart();
                return;
            }
        }

        // The state follows the transcoded flag rather than the request type. With transcoded
        // false, the state becomes "FragmentedMP4", which isDirectSurface checks for.
        if (this.isTranscoded()) {
            this.updateState("Transcoded");
        } else {
            this.updateState("FragmentedMP4");
        }

        this.streamInfo = streamInfo;
        this.startStream();
	}

    /**
     * The request goes through buildParams, so extraParams and the profile suffix apply here but
     * not to direct streams.
     */
    private void startTranscodedStream(HashMap<String, String> params) {

        this.starting = false;

        this.direct = false;

        this.streamInfo = this.buildParams(params);

        if (!this.transcodeStarted) {
            this.transcodeStarted = true;
        }

        this.updateState("Transcoded");

        this.startStream();
    }

    /**
     * Acts only the first time transcodeStarted is false, and only with a session and direct
     * streaming enabled. The current stream is stopped and onReady is sent only if the session is
     * still alive; otherwise, only the state and listener notices change.
     */
    private void switchToTranscoded() {

        if (this.application.getConnectionSession() != null && this.application.isDirectStreamingEnabled()) {

            if (!this.transcodeStarted) {
                this.transcodeStarted = true;
                this.listener.setPhase(3);

                this.updateState("Transcoded");

                this.listener.onTranscodeSwitch();

                if (this.application.checkSessionAlive()) {
                    this.stopStream();
                    this.listener.onReady();
                }
            }
        }
    }

    public void changeSpeed(final double playbackSpeed) {
        // Each call starts its own thread and reads videoId when the thread runs, so a stream
        // started meanwhile gets the command. pauseStream and resumeStream work the same way.
        new Thread("Change speed to " + playbackSpeed) {

            @Override
            public void run() {
                VideoStreamHelper.this.application.setPlaybackSpeed(VideoStreamHelper.this.videoId, playbackSpeed);
            }
        }.start();
    }

    public void resumeStream() {
        new Thread("Resume video stream") {
            @Override
            public void run() {
                VideoStreamHelper.this.application.resumeVideoStream(VideoStreamHelper.this.videoId);
            }
        }.start();
    }

    public void pauseStream() {
        new Thread("Pause video stream") {
            @Override
            public void run() {
                VideoStreamHelper.this.application.pauseVideoStream(VideoStreamHelper.this.videoId);
            }
        }.start();
    }

    public void setProfileSuffix(String profileSuffix) {
        this.profileSuffix = profileSuffix;
    }

    public void setUseDirect(boolean useDirect) {
        this.useDirect = useDirect;
    }

    public void setTranscodeStarted(boolean transcodeStarted) {
        this.transcodeStarted = transcodeStarted;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setStatusListener(DiagnosticOverlay statusListener) {
        this.statusListener = statusListener;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * A non-null state triggers onStateChanged only when it differs from the current one. For
     * example, updating "Transcoded" to "Transcoded" sends nothing. A null never replaces a stored
     * state, but it still notifies, after turning a null state into "".
     */
    protected void updateState(String newState) {
        // Notify the new state
        if (newState != null) {
            if (!newState.equals(this.state)) {
                this.state = newState;
                this.listener.onStateChanged();
            }
        } else {
            if (this.state ==  null) {
                this.state = "";
            }
            this.listener.onStateChanged();
        }
    }

    /**
     * The streaming type is posted on the calling thread, before the request starts on its own
     * thread. playTranscoded works the same way.
     */
    public void playDirect(final HashMap<String, String> params) {
    	
    	if (this.statusListener != null) {
    		this.statusListener.postStreamingType("Direct");
    	}
    	
    	new Thread(() -> startDirectStream(params)).start();
    }

    public void playTranscoded(final HashMap<String, String> params) {

        if (this.statusListener != null) {
    		this.statusListener.postStreamingType("Transcoded");
    	}
        
        new Thread(() -> startTranscodedStream(params)).start();
    }

    public void setExtraParams(HashMap<String, String> extraParams) {
    	this.extraParams = extraParams;
    }

    /**
     * True only for a transcoded stream whose first frame has a format and whose codec is missing,
     * "H264" or "H265". firstFrame must not be null.
     */
    public boolean isHardwareCompatible(VideoFrame firstFrame) {

        if (this.isTranscoded() && firstFrame.format != null) {

            String codec = firstFrame.getCodec();

            if (codec == null || codec.equals("H264") || codec.equals("H265")) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for any non-empty state other than "Transcoded", such as "FragmentedMP4".
     */
    public boolean hasDirectState() {
        return (this.state != null && !this.state.isEmpty() && !this.state.equals("Transcoded"));
    }

    /**
     * videoId is copied before the thread starts, so a later stream cannot redirect the stop. The
     * channel reference and pull thread are cleared right away, without waiting for the stop call.
     */
    public void stopStream() {

    	this.stopped = false;

        final String videoId = this.videoId;
        new Thread("Stop video stream " + videoId) {
            @Override
            public void run() {
                try {
                    VideoStreamHelper.this.application.stopVideoChannel(videoId);
                } catch (Exception e) {
                    Logger.warn(VideoStreamHelper.this.logTag, "Exception while stopping video", e);
                }
            }
        }.start();

        this.videoChannelThread = null;
        if (this.frameThread != null) {
        	this.frameThread.stopPulling();
        	this.frameThread = null;
        }
    }

    public void switchAsync() {
        new Thread(() -> switchToTranscoded()).start();
    }

    /**
     * A running FramePullThread reads this flag on every loop, so the change also affects a pull
     * thread that is already running.
     */
    public void refreshPullFlag() {
        this.pullFrames = this.application.isBandwidthOptimizationDisabled();
    }

    /**
     * Setting true only updates the state. Setting false starts switchToTranscoded on a background
     * thread.
     */
    public void setTranscoded(boolean transcoded) {

    	this.transcoded = transcoded;
        if (transcoded) {
            this.updateState("Transcoded");
        } else {
            this.switchAsync();
        }
    }

    public String getCameraId() {
        return this.cameraId;
    }

    public VideoStream getChannel() {
        return this.videoChannelThread;
    }

	public String getVideoId() {
		return this.videoId;
	}

	public FramePullThread getFrameThread() {
		return this.frameThread;
	}
    
	public String getState() {
		return this.state;
	}

	/**
	 * True while the stream state is the direct (fragmented MP4) one, whose frames go to the
	 * player surface; the transcoded state goes to the image view.
	 */
	public boolean isDirectSurface() {
		return "FragmentedMP4".equals(this.state);
	}
	
	public HashMap<String, Object> getStreamInfo() {
		return this.streamInfo;
	}

	public boolean isStarting() {
		return this.starting;
	}

	public boolean isTranscodeStarted() {
		return transcodeStarted;
	}

	/**
	 * For the same H264 or H265 codecs as isHardwareCompatible, once a transcode has started, this
	 * stops the channel named by the frame's own videoId and returns true.
	 */
	public boolean tryStopDirect(VideoFrame firstFrame) {

        if (this.isTranscodeStarted() && firstFrame.getCodec() != null &&
                (firstFrame.getCodec().equals("H264") || firstFrame.getCodec().equals("H265"))) {

            this.application.stopVideoChannel(firstFrame.getVideoId());

            return true;
        }

        return false;
    }

	public boolean isLive() {
		return this.live;
	}

	public boolean isTranscoded() {
		return this.transcoded;
	}

	public boolean isStopped() {
		return this.stopped;
	}
	
	public boolean isFinished() {
		return this.finished;
	}
	
}
