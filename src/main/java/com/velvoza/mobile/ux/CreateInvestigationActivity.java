/*
 * Lets the user pick a start and an end time in one camera's recorded video, shows a frame and a
 * timestamp for each bound, and submits that range to the server as an investigation whose
 * progress it then polls. onCreate seeds both bounds from the intent's seek time, and onResume
 * starts a playback stream on a worker thread and registers handler2 with the connectivity
 * receiver. Each frame that arrives fills whichever bound is pending and recomputes the duration
 * that gates the button. The create button requests a playback range, and an investigation id then
 * drives polling through handler2 until the result is shown. Worker threads and the UI thread
 * share fromTime, toTime, the pending flags, videoId and investigationId.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.comm.InvestigationErrorMapper;
import app.model.CameraModels;
import app.model.ServerInfo;
import app.model.VideoFrame;
import app.model.VideoStream;
import app.navigation.DurationFormatter;
import app.navigation.FragmentNavigator;
import app.userinfo.DateTimePickerFragment;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.video.VideoImageView;
import com.siemens.siveillancevms.R;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import logging.Logger;
import callbacks.CameraViewCallback;
import callbacks.ErrorCallback;
import callbacks.ResultCallback;

/*
 * Activity creating investigations
 */
public class CreateInvestigationActivity extends BaseActivity implements CameraViewCallback {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "CreateInvestigationActivity";

    // format names
    private final String aviFormat = "Avi";
    private final String dbFormat = "Db";    
    private final String jpegFormat = "Jpeg";
    private final String pngFormat = "Png";
    
    // constants for msg handling
    private final int msgHideDonut = 100;    
    /**
     * Message codes 100 to 104 are posted only from inside this class; handler2 also handles 1000
     * and 1003, which come from the connectivity receiver.
     */
    private final int msgVideoError = 101;
    private final int msgShowCreating = 102;
    private final int msgRefresh = 103;    
    private final int msgShowResult = 104;

    /**
     * Selects which bound pickTime, timeBoundFor and applyTime act on.
     */
    private final int startMode = 1;
    private final int endMode = 2;
    
    // state variables
    private TextView fromDateView = null;
    private TextView toDateView = null;
    private TextView durationView = null;
    private ProgressBar progressBar = null;
    private Button investigateButton = null;
    private View donutLayer = null;

    // video holders for "from" and "to" dates
    private VideoImageView fromImageView = null;
    private VideoImageView toImageView = null;
    private String videoId = null;
    
    /**
     * Millisecond timestamps, as passed to Date and to the "Time" parameter. onCreate sets both to
     * the intent's seek time, so the duration starts at 0.
     */
    private long fromTime = 0;
    private long toTime = 0;
    /**
     * Always toTime - fromTime, recomputed by updateDuration whenever a bound changes.
     */
    private long durationMillis = 0;    // current investigation duration
    
    /**
     * While a flag is true, the next frame with data becomes that bound's frame and time. Both
     * start true, so the first frame after the stream starts fills both bounds with the same time.
     */
    private boolean fromPending = true;
    private boolean toPending = true;
    
    private String cameraName = null;
    private String cameraId = null;
    /**
     * Null when no investigation exists. When it is non-null, the progress bar tells whether the
     * investigation is running or finished (progress 101).
     */
    private String investigationId = null;
    
    // dates formatters
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Reused by showDate as the field position argument of each DateFormat.format call.
     */
    private FieldPosition fieldPosition = new FieldPosition(0);

    /**
     * Last frame time that setCalendarTime accepted.
     */
    private long lastSeekTime = 0;
    
    private TextView errorView = null;

    // investigation export for AVI and JPEG
    private boolean exportAviAllowed = true;
    /**
     * Used by updateDuration only when the session does not support investigations;
     * startVideoStreams overwrites them from the stream response when one is given.
     */
    private boolean exportJpegAllowed = true;

    // handler processing main logic
    private Handler handler2 = new Handler() { 
        // Runs on the main thread, because the no-argument Handler binds to the looper of the
        // thread that builds the activity. So every UI change routed through these messages is
        // applied there.
        @Override
        public void handleMessage(Message msg) {          
            switch (msg.what) {
                // Posted once the stream callback is registered, so the user can then pick times
                // and use the button, which both require the donut to be hidden.
                case msgHideDonut: {
                    if (donutLayer != null) {
                        donutLayer.setVisibility(View.GONE);
                    }
                    break;
                }
                case msgVideoError: {
                    Logger.error(TAG, "Problems while creating videos...");
                    stopVideoStreams();
                    break;
                }
                // Puts the screen into its running state: the button now cancels, and
                // refreshInvestigationState starts the polling loop.
                case msgShowCreating: {
                    durationView.setText(getString(R.string.investigation_creating));
                    errorView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    investigateButton.setText(R.string.investigation_cancel);
                    refreshInvestigationState();
                    break;
                }
                case msgRefresh: {
                    refreshInvestigationState();
                    break;
                }
                case msgShowResult: {
                  // A String payload is an error text built by refreshInvestigationState; an
                  // absent or non-String payload means success. The click handlers test
                  // getProgress() == 101 to tell a finished investigation from a running one.
                  if ((msg.obj == null) || (!(msg.obj instanceof String))) {
                      durationView.setText(getString(R.string.investigation_completed));
                      progressBar.setProgress(101);
                      investigateButton.setText(getString(R.string.investigation_open));
                  } else {
                      progressBar.setVisibility(View.GONE);
                      progressBar.setProgress(0);
                      durationView.setText(getString(R.string.investigation_failed));
                      errorView.setVisibility(View.VISIBLE);
                      errorView.setText((String)msg.obj);
                      investigateButton.setText(getString(R.string.investigation_create));                      
                      
                      // Delete current investigation
                      // ---------------------------------------------------------------------
                      
                      final String deletedId = investigationId;
                      // The id is copied before the field is cleared, so the deletion thread still
                      // removes the failed investigation while the screen returns to its create
                      // state.
                      Thread deleteThread = new Thread("Delete investigation... " + deletedId) {
                          public void run() {
                              getVApp().deleteInvestigation(deletedId);
                          }
                      };
                      deleteThread.start();
                      // ---------------------------------------------------------------------

                      investigationId = null;  
                  }
                  break;
                }   // end message ...
                // posted by the connectivity receiver
                case 1000: {
                    // Shows the donut, which blocks both click handlers, and stops polling and the
                    // stream.
                    if (donutLayer != null) {
                        donutLayer.setVisibility(View.VISIBLE);
                    }
                    handler2.removeMessages(msgRefresh);
                    stopVideoStreams();
                    break;
                }
                case 1003: {
                    // Restarts the stream and posts one refresh, which restarts polling.
                    startVideoStreams();
                    handler2.sendEmptyMessage(msgRefresh);
                    break;
                }
                   
            }   // end switch
            
            // Passes the message on to the base Handler after the switch.
            super.handleMessage(msg);
        }
    };
	
	/*
	 * Calculate duration
	 */
	private void updateDuration() {
		// Called from onVideoFrame, on whatever thread delivers frames. Only the UI update is
		// posted to the main thread.
		durationMillis = toTime - fromTime;
		runOnUiThread(new Runnable() {
			public void run() {
				boolean isActive = false;
				MainApplication.ConnectionSession session = getVApp().getConnectionSession();
				// With investigation support, a range shorter than 4000 ms keeps the button
				// disabled: from 10:00:00 to 10:00:03 gives 3000 ms and shows the minimum-duration
				// message. Without it, a zero range depends on the JPEG flag, a positive one on
				// the AVI flag, and a negative one leaves the button disabled.
				if (session != null && getVApp().getConnectionSession().supportsInvestigations()) {
					if (durationMillis < 4000) {
						errorView.setVisibility(View.VISIBLE);
						errorView.setText(R.string.investigation_min_duration);
					} else {
						errorView.setVisibility(View.GONE);
						isActive = true;
					}
				} else if (durationMillis == 0) {
					isActive = exportJpegAllowed;
				} else if (durationMillis > 0) {
					isActive = exportAviAllowed;
				}
				investigateButton.setEnabled(isActive);
				durationView.setText(formatDuration(durationMillis));
			}
		});
	}
	
	/*
	 * Called if the screen orientation changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the spacer visibility after rotation.
		applyOrientationLayout(newConfig.orientation);
	}

    /**
     * Shows the spacers matching the screen orientation.
     */
	private void applyOrientationLayout(int orientation) {
		// Orientations other than landscape and portrait leave the spacers as they are.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.space).setVisibility(View.GONE);
			findViewById(R.id.fromSpace).setVisibility(View.VISIBLE);
			findViewById(R.id.toSpace).setVisibility(View.VISIBLE);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.space).setVisibility(View.VISIBLE);
			findViewById(R.id.fromSpace).setVisibility(View.GONE);
			findViewById(R.id.toSpace).setVisibility(View.GONE);
		}
	}
	
	/*
	 * Tracks the latest video time
	 */
    private void setCalendarTime(long time) {
    	// Frame times within 5000 ms of the last accepted one are ignored. With lastSeekTime at
    	// 60000, a frame at 63000 returns here and one at 66000 is recorded.
    	if (Math.abs(time - lastSeekTime) < 5000) {
    		return;
    	}
		lastSeekTime = time;
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
    }
    
    // Sets current video to a new time
    // ---------------------------------------------------------------------
    
    private void seekVideo(long time) {
        // Sends the "Time" camera command with the time as a decimal string on a worker thread, so
        // the network call stays off the UI thread. videoId is read when the thread runs.
        final String timeText = Long.toString(time);
        Logger.debug(TAG, "Seek to time: " + time + " (" + fromTime + ", " + toTime + ")");
        Thread seekThread = new Thread("Seek investigation video " + videoId) {
            public void run() {
                getVApp().sendCameraCommand(videoId, "Time", timeText);
            }
        };
        seekThread.start();
    }
    // ---------------------------------------------------------------------

    // Starts video streams and get them to show camera thumbnail
    // ---------------------------------------------------------------------
    
    /**
     * Starts video streams and get them to show camera thumbnail.
     */
    private void startVideoStreams() {
        // A stream is already open, so no second one is requested; stopVideoStreams sets videoId
        // back to null.
        if (videoId != null) {
            return;
        }
        Thread getVideoThread = new Thread("Request video streams, create investigation") {
            public void run() {
                Map<String, Object> returnParams = null;
                // The stream is requested at the current size of the start image view, and both
                // image views use the same layout params.
                int width = fromImageView.getWidth();
                int height = fromImageView.getHeight();                
                // A fromTime of 0 means the intent carried no seek time, so a stream is requested
                // without a time. Otherwise the channel request asks for frames at fromTime and
                // reads the AVI and JPEG export permissions from the response.
                if (fromTime == 0) {
                  returnParams = getVApp().requestVideoStream(cameraId, null, width, height, 
                      "Playback", false, ", create investigation");
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("DestWidth", Integer.toString(width));
                    params.put("DestHeight", Integer.toString(height));
                    params.put("Time", Long.toString(fromTime));
                    returnParams = getVApp().requestVideoStreamChannel(cameraId, null, params, 
                        "Playback", false, ", create investigation");
                    if (returnParams != null) {
                        Boolean exportAvi = (Boolean) returnParams.get("ExportAvi");
                        if (exportAvi != null) {
                            exportAviAllowed = exportAvi;
                        }
                        Boolean exportJpeg = (Boolean) returnParams.get("ExportJpeg");
                        if (exportJpeg != null) {
                            exportJpegAllowed = exportJpeg;
                        }
                    }
                }
                // The stream lookup uses the id from the response. If no stream is found,
                // msgVideoError stops streams; otherwise this activity receives the frames and the
                // donut is hidden.
                if (returnParams != null) {
                    videoId = (String) returnParams.get("VideoId");
                }
                VideoStream stream = getVApp().getVideoChannel(videoId);
                if (stream == null) {
                    Logger.error(TAG, "From Video Thread has not been created!!!");
                    handler2.sendEmptyMessage(msgVideoError);
                } else {
                    stream.addCallback(CreateInvestigationActivity.this);
                    handler2.sendEmptyMessage(msgHideDonut);
                }
            }
        };
        getVideoThread.start();
    }
    // ---------------------------------------------------------------------
    
    // Texts formatters
    // ---------------------------------------------------------------------

    /**
     * Formats the duration label text.
     */
    private String formatDuration(long millis) {
    	// Prefixes the localized duration label to DurationFormatter's clock text.
    	return getString(R.string.export_Duration) + " " + DurationFormatter.formatClock(this, millis);
    }

    /*
     * Show date/time for an image
     */
    private void showDate(long time, TextView view) {
        // Writes the time, a newline, then the medium-style date, both in the default time zone
        // taken when the activity was created. A null view leaves nothing to update.
        Date date = new Date(time);
        if (view != null) {
            StringBuffer sb = new StringBuffer();
            DateFormat timeFormat = DateFormat.getTimeInstance();
            timeFormat.setTimeZone(timeZone);
            sb = timeFormat.format(date, sb, fieldPosition);
            sb.append("\n");
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
            dateFormat.setTimeZone(timeZone);
            sb = dateFormat.format(date, sb, fieldPosition);
            view.setText(sb);
        }
    }
    // ---------------------------------------------------------------------
    
    // Video stop
    // ---------------------------------------------------------------------
    
    /**
     * Stops the video stream.
     */
    private void stopVideoStreams() {
        // The stop call and the clearing of videoId run on a worker thread. The catch covers only
        // creating and starting that thread.
        try {
            Thread stopVideoThread = new Thread("Stop video streams, create investigation") {
                public void run() {
                    if (videoId != null) {
                        getVApp().stopVideoChannel(videoId);
                        videoId = null;
                    }
                }
            };
            stopVideoThread.start();
        } catch (Exception e) {
            Logger.exception(TAG, "Exception while stopping video", e);          
        }
    }
    // ---------------------------------------------------------------------

    // Camera view callback
    // ---------------------------------------------------------------------

    @Override
    public void onVideoFrame(VideoFrame vtp) {
        // Frames without data are ignored, so an empty frame never fills a pending bound.
        if (vtp != null && vtp.getData() != null && vtp.getDataLength() > 0) {
            setCalendarTime(vtp.getTime());
            boolean needUpdateDuration = false;

            // Update FROM result
            // -----------------------------------------------------------------
            if (fromPending) {
            	// The flag is cleared first so later frames leave this bound alone until applyTime
            	// marks it pending again. The label is updated on the UI thread, and the frame is
            	// drawn into this bound's image view.
            	fromPending = false;
            	needUpdateDuration = true;
            	fromTime = vtp.getTime();
                runOnUiThread(
                        new Runnable() {    
                            public void run() {
                                showDate(fromTime, fromDateView);           
                            }   // end run()...
                        }   // end new run...
                    );  // end runOnUiThread...
	            fromImageView.onFrame(vtp);        
            }   // end fromPending...
            // -----------------------------------------------------------------

            // Update TO result
            // -----------------------------------------------------------------
            if (toPending) {
            	// Same steps for the end bound. When both flags are set, as after onCreate, one
            	// frame fills both bounds.
            	toPending = false;
            	needUpdateDuration = true;
            	toTime = vtp.getTime();
                runOnUiThread(
                        new Runnable() {    
                            public void run() {
                                showDate(toTime, toDateView);          
                            }   // end run()...
                        }   // end new run...
                    );  // end runOnUiThread...
	            toImageView.onFrame(vtp);        	            
            }   // end toPending...
            // -----------------------------------------------------------------
            
            if (needUpdateDuration) {
            	// Runs once per frame that changed either bound, so the duration and button state
            	// follow the new times.
            	updateDuration();
            }
        }
    }
    // ---------------------------------------------------------------------
    
    // Activity lifecycle
    // ---------------------------------------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  

        // Read intent fields
        // --------------------------------------------------------------------
        cameraName = getIntent().getStringExtra("CameraName");
        // A missing ExportSeekTime gives 0 for both bounds, and startVideoStreams then requests a
        // stream without a time.
        cameraId = getIntent().getStringExtra("CameraId");
	    toTime = getIntent().getLongExtra("ExportSeekTime", 0);
		fromTime = toTime;
        // --------------------------------------------------------------------
        
        // Setup window
        // ---------------------------------------------------------------------
        setContentView(R.layout.create_investigation_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.investigation_title));
        // ---------------------------------------------------------------------
        
        // Read widgets
        // ---------------------------------------------------------------------
        errorView = (TextView) findViewById(R.id.investigationError);
        durationView = (TextView) findViewById(R.id.titleDuration);
        // Both bounds are equal here, so the duration label starts at zero.
        durationView.setText(formatDuration(0));
        fromDateView = (TextView) findViewById(R.id.titleFromDate);
        showDate(fromTime, fromDateView);
        
        toDateView = (TextView) findViewById(R.id.titleToDate);
        showDate(toTime, toDateView);
        // ---------------------------------------------------------------------
        
        // Prepare custom size layout
        // ---------------------------------------------------------------------
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // One params object with weight 1 is shared by both image views, so they split the row
        // equally.
        layoutParams.gravity = Gravity.CENTER;

        // Convert a 4 dp margin to pixels
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Converts a 4 dp margin to pixels using the display density; at density 2.0 this gives 8
        // px.
        final int px = (int) (4 * metrics.density);
        layoutParams.setMargins(px, px, px, px);
        // ---------------------------------------------------------------------
        
        // Setup video holder for starting date
        // ---------------------------------------------------------------------
        fromImageView = (VideoImageView) findViewById(R.id.titleFromImage);
        fromImageView.setAdjustViewBounds(true);
        fromImageView.initViews(this, null, null, null, null);
        fromImageView.setLayoutParams(layoutParams);
        // ---------------------------------------------------------------------

        // Setup video holder for end date
        // ---------------------------------------------------------------------
        toImageView = (VideoImageView) findViewById(R.id.titleToImage);
        toImageView.setAdjustViewBounds(true);
        toImageView.initViews(this, null, null, null, null);
        toImageView.setLayoutParams(layoutParams);
        // ---------------------------------------------------------------------
        
        // This is the visual waiting donut
        // ---------------------------------------------------------------------
        donutLayer = findViewById(R.id.donut_layer);
        // ---------------------------------------------------------------------
        
        // From/to layouts
        // ---------------------------------------------------------------------
        View.OnClickListener buttonListener = new View.OnClickListener() {
        	public void onClick(View v) {
        		// Picking is allowed only when no investigation is active or the current one has
        		// finished, and only while the donut is hidden. The screen returns to its create
        		// state and the finished id is dropped, so the button creates a new investigation
        		// instead of opening the old one.
        		if (investigationId == null || progressBar.getProgress() == 101) { 
                    // Pick a new time only while no video is being requested
                    if (donutLayer == null || donutLayer.getVisibility() == View.GONE) {
                        durationView.setText(formatDuration(durationMillis));
                        progressBar.setVisibility(View.GONE);
                        investigateButton.setText(R.string.investigation_create);
                        investigationId = null;
                        if (v.getId() == R.id.layoutFrom) {
                            pickTime(startMode);
                        } else if (v.getId() == R.id.layoutTo) {
                            pickTime(endMode);
                        }
                    }
                }
        	}
        };
        
        View vFrom = findViewById(R.id.layoutFrom);
        vFrom.setClickable(true);
        vFrom.setOnClickListener(buttonListener);
        View vTo = findViewById(R.id.layoutTo);
        vTo.setClickable(true);
        vTo.setOnClickListener(buttonListener);
        // ---------------------------------------------------------------------
        
        // Setup button listener
        // ---------------------------------------------------------------------
        investigateButton = (Button) findViewById(R.id.investigateButton);
        if (investigateButton != null) {
            investigateButton.setOnClickListener(
                new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        if (v.getId() == R.id.investigateButton) {
                            if (donutLayer == null || donutLayer.getVisibility() == View.GONE) {
                                // Three button states: no id creates an investigation, progress
                                // 101 opens the investigations list, and any other progress
                                // cancels.
                                if (investigationId == null) {
                                    // Start a thread that creates the investigation
                                    // --------------------------------------------------------
                                    Thread snapshotThread = new Thread("Starting investigation...") {
                                        public void run() {
                                            if (getVApp().getConnectionSession() != null && getVApp().getConnectionSession().supportsInvestigations())
                                            {
                                                // Name the investigation after the camera 
                                                // and the current time
                                                // --------------------------------------------
                                                DateFormat dateFormat = DateFormat.getDateTimeInstance(
                                                        DateFormat.SHORT, DateFormat.MEDIUM);
                                                dateFormat.setTimeZone(timeZone);
                                                String dateStr = dateFormat.format(new Date());
                                                dateStr = dateStr.replace(":", ".");
                                                String serverFilename = cameraName + " - " + dateStr;
                                                
                                                // A status other than "OK" shows an error; error
                                                // code 25 shows the missing-rights message and
                                                // disables the button. On "OK", the "ItemId"
                                                // parameter becomes investigationId.
                                                getVApp().requestPlaybackRange(serverFilename, cameraId, fromTime, toTime, new ResultCallback() {
													@Override
													public void onResult(CameraModels result) {
														if (!"OK".equals(result.getStatus())) {
															runOnUiThread(new Runnable() {
																public void run() {
																	if (errorView != null) {
																		errorView.setVisibility(View.VISIBLE);
																		if (result.getErrorCode() == 25) {
																			errorView.setText(R.string.investigation_error_no_user_rights);
																			investigateButton.setEnabled(false);
																		} else {
																			errorView.setText(R.string.investigation_error_general);
																		}
																	}
																}
															});
														} else {
															HashMap<String, String> resultParams = result.getParameters();
															if (resultParams != null) {
																investigationId = resultParams.get("ItemId");
															}
														}
													}
												}, new ErrorCallback() {
                                                    @Override
                                                    public void onError(CameraModels result) {
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                if (errorView != null) {
                                                                    errorView.setVisibility(View.VISIBLE);
                                                                    errorView.setText(R.string.investigation_error_general);
                                                                }
                                                            }
                                                        });
                                                    }
												});
                                                // --------------------------------------------
                                            }
                                            // Polling starts only if investigationId is set by the
                                            // time requestPlaybackRange returns; otherwise the
                                            // screen stays in its create state.
                                            if (investigationId != null) {
                                                handler2.sendEmptyMessage(msgShowCreating);
                                            }
                                        }
                                    };
                                    snapshotThread.start();
                                    // --------------------------------------------------------                                    
                                } else {
                                    // Reopens MainSpinnerActivity with FLAG_ACTIVITY_CLEAR_TOP and
                                    // StartupSpinnerItemId 5.
                                    if (progressBar.getProgress() == 101) {
                                        Intent goToInvestigations = 
                                            new Intent(getApplicationContext(), 
                                                MainSpinnerActivity.class);
                                        goToInvestigations.setFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        goToInvestigations.putExtra(
                                            "StartupSpinnerItemId", 
                                            5);
                                        startActivity(goToInvestigations);
                                    } else {                                        
                                        // Show an user message that operation has been canceled
                                        Context context = getApplicationContext();
                                        // Cancel: shows a toast, restores the create state, stops
                                        // the msgRefresh loop and deletes the investigation on a
                                        // worker thread.
                                        String text = getString(R.string.investigation_canceled);
                                        int duration = Toast.LENGTH_SHORT;
                                        Toast toast = ViewUtils.makeToast(context, text, duration);
                                        toast.show();                                        
                                        
                                        durationView.setText(formatDuration(durationMillis));
                                        errorView.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        investigateButton.setText(R.string.investigation_create);
                                        handler2.removeMessages(msgRefresh);
                                        
                                        // Delete the investigation
                                        // ---------------------------------------------------------------------
                                        
                                        final String deletedId = investigationId;
                                        Thread deleteThread = new Thread("Delete investigation... " + deletedId) {
                                            public void run() {
                                                getVApp().deleteInvestigation(deletedId);
                                            }
                                        };
                                        deleteThread.start();
                                        // ---------------------------------------------------------------------
                                    }
                                    // Cleared in both the open and the cancel branches, so the
                                    // next click creates a new investigation.
                                    investigationId = null;
                                }
                            }   // end if show donutLayer...
                        }   // end if snapshot button...
                    }   // end onClick...
                }   // end new OnClickListener...
            );  // end setOnClickListener...
        }   // end if investigateButton != null;
        // ---------------------------------------------------------------------

        // ---------------------------------------------------------------------
        Bitmap thumb = getVApp().loadThumbnail(cameraId);
        if (thumb != null) {
        	try {
	            fromImageView.setImageBitmap(thumb);
	            toImageView.setImageBitmap(thumb);
        	} catch (Throwable ex) {
        		// Ignore
        	}
        }
        // ---------------------------------------------------------------------
        
        progressBar = (ProgressBar) findViewById(R.id.investigationProgressbar);
        
        // onConfigurationChanged runs only on later changes, so the spacers for the starting
        // orientation are set here.
        applyOrientationLayout(getResources().getConfiguration().orientation);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();  
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // The toolbar's up arrow closes this screen; every item still reaches the superclass.
	    switch (item.getItemId()) {
	    case android.R.id.home:
			finish();
	    	break;
	    }
	    return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: the handler stops getting connectivity messages and the stream is
        // closed while the screen is not in front.
        ConnectivityStateReceiver.removeHandler(handler2);
        stopVideoStreams();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the app first if the application reports it needs a reset.
        if (getVApp().needsReset()) {
            getVApp().restartApp(this);
        }
        Logger.debug(TAG, "onResume(): ...");
        ConnectivityStateReceiver.addHandler(handler2);
        // With a server connection and no investigation, the donut shows until a stream exists and
        // the button reads create. With an investigation, polling resumes.
        if (connectionWatcher.isServerConnected()) {
            if (investigationId == null) {
                if (donutLayer != null && videoId == null) {
                    donutLayer.setVisibility(View.VISIBLE);
                }                
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }                
                if (investigateButton != null) {
                    investigateButton.setText(R.string.investigation_create);
                }                    
            } else {
                handler2.sendEmptyMessage(msgRefresh);
            }
        }
        // Called on every resume; it returns at once if a stream already exists.
        startVideoStreams();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also stops polling, so no refresh is scheduled after the activity stops.
        stopVideoStreams();
        handler2.removeMessages(msgRefresh);
    }
    // ---------------------------------------------------------------------

    // Refresh investigation state while running. 
    // ---------------------------------------------------------------------
    private void refreshInvestigationState() {
        // Runs only while some connection exists, and does the fetch on a worker thread. The first
        // export's index is read as progress: 0 to 100 updates the bar, 101 posts success, and a
        // negative value is an error code. Any value above 101 ends polling.
        if (ConnectionManager.isAnyConnected()) {
            Thread thread = new Thread("Thread refreshing current investigation state") {
                public void run() {
                    try {
                        ServerInfo serverInfo = null;
                        Logger.debug(TAG, "Refresh current investigation: " + investigationId);
                        List<ServerInfo> result = getVApp().fetchExports(investigationId, false);
                        if (result != null) {
                            // Only the first entry is read; an empty list throws and the catch
                            // below polls again.
                            serverInfo = result.get(0);
                        }
                        if (serverInfo != null) {
                            final int progress = serverInfo.getIndex();
                            if (progress >= 0 && progress <= 100) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setProgress(progress);
                                    }
                                });
                                if (videoId != null) {
                                    // The next poll is scheduled 2400 ms later, but only while a
                                    // video stream is open.
                                    handler2.sendEmptyMessageDelayed(msgRefresh, 2400);
                                }
                            } else if (progress == 101) {
                                handler2.sendEmptyMessage(msgShowResult);
                            } else if (progress < 0) {
                                // InvestigationErrorMapper turns the negative code into a string
                                // resource, which is sent as the msgShowResult payload.
                                int errorCode = progress;
                                int errorString = InvestigationErrorMapper.getErrorTextResource(errorCode);
                                Message msg = new Message();
                                msg.what = msgShowResult;
                                msg.obj = getString(errorString);
                                handler2.sendMessage(msg);
                            }
                        }
                    } catch(Exception ex)
                    { 
                        // Poll again, as after a progress update
                        Logger.exception(TAG, "Exception while refreshing investigation state", ex);
                        if (videoId != null) {
                            handler2.sendEmptyMessageDelayed(msgRefresh, 2400);
                        }
                    }
                }
            };
            thread.start();
        }
    }
    // ---------------------------------------------------------------------
    
	// Start/End date time picker
	// --------------------------------------------------------------------------
	
	/*
	 * Maps a picker mode to its time bound
	 */
	private DateTimePickerFragment.PickerMode timeBoundFor(final int mode) {
		// Any mode other than the two constants gives a null bound.
		if (mode == startMode) {
			return DateTimePickerFragment.PickerMode.START_TIME;
		} else if (mode == endMode) {
			return DateTimePickerFragment.PickerMode.END_TIME;
		}
		return null;
	}
	
	/*
	 * Setting new start time
	 */
	private void setStartTime(long time) {
		applyTime(startMode, time);
	}
	
	/*
	 * Setting new end time
	 */
	private void setEndTime(long time) {
		applyTime(endMode, time);
	}

	private void applyTime(final int mode, final long time) {
	    // A start after toTime is set to toTime, and an end before fromTime is set to fromTime.
	    // For example, with toTime 5000 a requested start of 8000 seeks to 5000. Only the seek
	    // happens here; fromTime and toTime change when the next frame reaches onVideoFrame.
	    if (mode == startMode) {
	        long newTime = time;
	        if (newTime > toTime) {
	            newTime = toTime;
	        }
	        fromPending = true;
	        seekVideo(newTime);
	    } else if (mode == endMode) {
	        long newTime = time;
	        if (newTime < fromTime) {
	            newTime = fromTime;
	        }
	        toPending = true;
	        seekVideo(newTime);
	    }
	}
	
	/*
	 * Showing date picker
	 */
	private void pickTime(final int mode) {
		if (mode == startMode) {
			// The picker opens at the bound's current time, and the picked time goes through
			// setStartTime or setEndTime to applyTime.
			FragmentNavigator.showDateTimePicker(this, time -> setStartTime(time), null, fromTime, null, null, null, timeBoundFor(startMode));
		} else if (mode == endMode) {
			FragmentNavigator.showDateTimePicker(this, time -> setEndTime(time), null, toTime, null, null, null, timeBoundFor(endMode));
		}
	}
}
