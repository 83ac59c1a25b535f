/*
 * Shows one camera's live video full screen and layers PTZ control, audio listening, push-to-talk,
 * bookmarks, sharing, map and picture-in-picture on top of it. onCreate chooses between a
 * direct-stream PlayerSurface and transcoded frames drawn into imageView, then starts the stream.
 * StateListener turns the stream info into feature flags and calls invalidateOptionsMenu, so
 * onCreateOptionsMenu rebuilds the menu from those flags. onVideoInfo receives each frame, records
 * its time and size, switches PTZ availability from the frame flags and forwards frames to the
 * player surface. PTZ gestures, bookmark saving, preset and share-link fetching run on background
 * threads and hand results back through runOnUiThread or Handlers.
 */
package com.velvoza.mobile.ux;

import app.audio.AudioErrorListener;
import app.audio.AudioSourceItem;
import app.audio.AudioStatusProvider;
import app.audio.ExoAudioPlayer;
import app.comm.UrlFetcher;
import logging.Logger;
import app.manager.AnimationHelper;
import app.manager.SnackbarHelperKt;
import app.model.CameraModels;
import app.model.RelatedCamera;
import app.model.VideoFrame;
import app.navigation.DurationFormatter;
import app.navigation.FragmentNavigator;
import player.PlayerSurface;
import app.ui.SourceAdapter;
import app.ui.TaskUtils;
import app.ui.ViewUtils;
import kotlin.Triple;
import alarmfilter.FrameSink;
import mobile.map.camera.CameraCoverage;
import mobile.map.MapDataProvider;
import share.link.ShareLinkHelper;
import share.link.ShareLinkItem;
import stream.FrameStream;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Rational;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.PushToTalkIcon;
import com.velvoza.mobile.bookmark.CreateBookmarkIndicatorView;
import com.velvoza.mobile.bookmark.CreateBookmarkView;
import com.velvoza.mobile.bookmark.activity.EditBookmarkActivity;
import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.mobile.video.VideoImageView;
import com.siemens.siveillancevms.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

/**
 * Activity for going fullscreen
 */
public class FullScreenActivity extends AbstractVideoActivity implements View.OnLongClickListener, FrameStream.Listener, AudioStatusProvider, AudioErrorListener, PlayerSurface.Playback.Listener {

	/**
	 * 80 dp in pixels, used as the bottom offset for this screen's snackbars and for the
	 * push-to-talk icon's snackbars.
	 */
	private static final int SNACKBAR_OFFSET = ViewUtils.dpToPxInt(80);
	/**
	 * Saved from surfaceView when message 1000 arrives and passed to the new PlayerSurface built
	 * for message 1003; 0 until then, and onCreate builds the first surface with 0 x 0.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Mirrors the last argument of updateControls; while false, the presets, PTZ and screenshot
	 * menu items do nothing in onOptionsItemSelected.
	 */
	private boolean menuActionsEnabled = true;
	/**
	 * Wall-clock time of the last swipe ACTION_DOWN; the elapsed milliseconds up to ACTION_UP are
	 * sent with the swipe request.
	 */
	private long touchDownTime;
	/**
	 * True while the PTZ button overlay is faded out; it becomes false only at the end of the
	 * fade-in in showPtzControls and true again at the end of fadeOutControls.
	 */
	private boolean controlsHidden = true;
	private AudioIcon audioIcon = null;
	private ProgressBar audioProgressBar;
	private RelatedCamera cameraInfo = null;
	private PushToTalkIcon pushToTalkIcon = null;
	/**
	 * Set when push-to-talk starts while audio was playing, so that releasing the talk button
	 * turns listening back on.
	 */
	private boolean audioResumePending = false;
	private AudioManager audioManager;
	private int pendingMode = 0;
	private LinearLayout cameraAttributesContainer;
	private TextView liveCameraName = null;
	private View liveCameraNameHolder;
	private ImageView motionIcon;
	private ImageView recordingIcon;
	/**
	 * Whether the stream info allows JPEG export (screenshots); updated from "ExportJpeg" once the
	 * stream is open.
	 */
	private boolean exportJpegAllowed = true;
	/**
	 * Size of the last frame that carried frame info; 0 until then, which keeps enterPip from
	 * entering picture-in-picture.
	 */
	private int frameWidth;
	private int frameHeight;
	private CreateBookmarkIndicatorView bookmarkIndicator;
	private View playbackMenuView;
	private Snackbar snackbar;

	private static final String TAG = FullScreenActivity.class.getSimpleName();
	/**
	 * Fetches the share link; its result comes back through ShareResultCallback into
	 * handleShareLink.
	 */
	private UrlFetcher requestManager = new UrlFetcher();
	private AudioFocusRequest audioFocusRequest;
	/**
	 * Message code for indicatorHandler; a queued message with it hides the PIP bookmark
	 * indicator.
	 */
	private final int HIDE_INDICATOR_WHAT = 4;
	/**
	 * Set when onPause happens in picture-in-picture, so onResume skips resuming the player and
	 * re-adding the connectivity handler, and onStop finishes the task.
	 */
	private boolean pausedInPip;
	/**
	 * Set on entering picture-in-picture; reportPipDuration measures from here.
	 */
	private long pipStartTime;

	/**
	 * Receives the broadcasts fired by the PIP bookmark remote action and the "finish_activity"
	 * action; registered in onStart and unregistered in onStop, both only when the app has the
	 * picture-in-picture feature.
	 */
	private final BroadcastReceiver pipActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "finish_activity":
				// The finish request is ignored unless the activity is currently in
				// picture-in-picture.
				if (isInPictureInPictureMode()) {
					reportPipDuration();
					unregisterPipReceiver();
					finish();
				}
				break;
			case "create_bookmark_from_pip":
				if (getVApp().getAnalyticsTracker() != null) getVApp().getAnalyticsTracker().logBookmarkButtonInPipClicked();
				if (getVApp().hasPictureInPictureFeature()) {
					// Replaces the PIP actions with a disabled bookmark action so a second save
					// cannot start; showPipBookmarkResult enables it again.
					setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(buildPipActions(false)).build());
				}
				// Drops any pending hide from an earlier bookmark so it cannot hide the indicator
				// of the save that starts now.
				indicatorHandler.removeMessages(HIDE_INDICATOR_WHAT);
				saveBookmark();
				break;
			}
		}
	};

	/**
	 * Set by setFitToFrame and not reset in this class; while true, onVideoInfo stops passing
	 * frames to surfaceView.
	 */
	private boolean fitToFrame = false;
	/**
	 * Timestamp of the last frame with a sequence above 0; createQuickBookmark uses it, falling
	 * back to the current time while it is 0.
	 */
	protected long lastVideoTime = 0;
	/**
	 * Filled from the stream info in StateListener; onCreateOptionsMenu reads them when the menu
	 * is rebuilt.
	 */
	protected boolean ptzSupported = false;
	protected boolean playbackSupported = false;
	protected boolean mapSupported = false;
	private boolean ptzPresetsSupported = false;
	private boolean ptzActive = false;
	/**
	 * pinchZooming is set when a second finger goes down and keeps the tap-and-hold loop from
	 * restarting until the gesture ends; pinchStartDistance is the finger distance at that moment.
	 */
	private boolean pinchZooming = false;
	private float pinchStartDistance = 0;
	/**
	 * Set from the flags of incoming frames through setPtzAvailable; it gates the PTZ and preset
	 * menu items.
	 */
	private boolean ptzAvailable;
	private final int touchSlop = 100;

	/**
	 * IDs of the PTZ buttons
	 */
	private View ptzTopButton;
	private View ptzLeftButton;
	private View ptzRightButton;
	private View ptzBottomButton;
	private View ptzZoomInButton;
	private View ptzZoomOutButton;
	private View ptzButtonBar;
	private View overlayControls;
	private View crosshairView;
	private PointF touchDownPoint;
	/**
	 * Written on the UI thread and read by the hold thread's loop, which runs only while this
	 * stays true.
	 */
	private volatile boolean holding;
	/**
	 * At most one tap-and-hold thread is started while an earlier one is still alive.
	 */
	private Thread holdThread;
	/**
	 * Taken from the app setting in onCreate; decides whether PTZ uses buttons, swipe or
	 * tap-and-hold.
	 */
	private MainApplication.PtzControlMode ptzControlMode;
	/**
	 * Added to ConnectivityStateReceiver in onResume and removed in onPause (outside PIP) and
	 * onDestroy, so connectivity messages arrive only while the activity is in front.
	 */
	private Handler connectivityHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 1003:
				// Builds a new player surface only when direct streaming is possible and no
				// transcoded stream has started, reusing the size saved on message 1000.
				if (vApp.getConnectionSession() != null && getVApp().isDirectStreamingEnabled() && vApp.getConnectionSession().supportsDirectStreaming()) {
					if (videoHelper != null && !videoHelper.isTranscodeStarted()) {
						if (surfaceView != null) {
							surfaceView.release();
						}
						surfaceView = new PlayerSurface((PlayerView) findViewById(R.id.videoPlayer), FullScreenActivity.this, FullScreenActivity.this, true, videoWidth, videoHeight);
						surfaceView.setStreamListener(FullScreenActivity.this);
					}
				}
				// Ends any tap-and-hold movement before the stream is requested again.
				stopHoldLoop(100);
				restartStream();
				break;
			case 1000:
				if (surfaceView != null) {
					// The size is read before pausing so message 1003 can create the replacement
					// surface at the same size.
					videoWidth = surfaceView.getVideoWidth();
					videoHeight = surfaceView.getVideoHeight();
				}
				pauseStreamIfNeeded();
				showConnectionLost();
				break;
			}
		}
	};
	/**
	 * Handed to PlaybackActivity inside a Messenger; a message with what 100 stores arg1, and a
	 * playback result of 100 restarts live view at that stored position.
	 */
	protected Handler playbackHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 100) {
				playbackPosition = msg.arg1;
			}
			super.handleMessage(msg);
		};
	};
	private int playbackPosition;
	private View toolbarLayout;
	private MenuItem soundMenuItem = null;
	private TextView screenModeTitle = null;
	private BottomSheetBehavior<LinearLayout> presetSheetBehavior = null;
	private SourceAdapter presetAdapter = null;
	private String[] ptzPresetNames;
	private MenuItem mapMenuItem;
	private MenuItem ptzMenuItem = null;

	private MenuItem ptzPresetsMenuItem = null;

	private MenuItem shareMenuItem = null;

	@Override
	public boolean startAudio() {
		// Audio focus is requested only on API 26 and later, the only versions where onCreate
		// builds audioFocusRequest.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioManager.requestAudioFocus(audioFocusRequest);
		}
		// Focus is requested even when the player is missing or not ready, in which case false is
		// returned and nothing resumes.
		if (audioPlayer != null && audioPlayer.isReady()) {
			audioPlayer.resume();
			return true;
		} else {
			return false;
		}
	}


	@Override
	protected void onScreenshotRequested() {
		// Before Android Q the screenshot needs WRITE_EXTERNAL_STORAGE; without it the permission
		// is requested with code 125 and no screenshot is taken on this call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (readPermission == PackageManager.PERMISSION_GRANTED) {
				super.onScreenshotRequested();
			} else {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 125);
			}
		} else {
			super.onScreenshotRequested();
		}
	}

	/**
	 * IDs missing from the layout are skipped instead of failing, so the same list of buttons can
	 * be bound for every layout variant.
	 */
	private void bindClickListener(int resId) {
		View arg0 = findViewById(resId);
		if (arg0 != null) {
			arg0.setOnClickListener(this);
		}
	}

	/**
	 * Brings the launcher forward and removes this task, so Back and Up leave the app screen
	 * instead of returning to an earlier activity.
	 */
	private void exitActivity() {
		TaskUtils.bringLauncherToFront(this);
		finishAndRemoveTask();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 888 is the request code used when PlaybackActivity is started from onClick; result 100
		// means playbackHandler has stored the position to restart at.
		if (requestCode == 888 && resultCode == 100) { //Restart live view at the position reported by playback
			restartAtTime(playbackPosition);
		} else if (requestCode == 110) { //Process bookmark result
			if (resultCode == 111) {
				showMessage(getString(R.string.bookmark_edit_success_message));
			} else if (resultCode == 112) {
				showMessage(getString(R.string.bookmark_delete_success_message));
			} else if (resultCode == 113) {
				showMessage(getString(R.string.bookmark_get_request_failed));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Force activity to exit when user clicks Back button
		exitActivity();
	}

	@Override
	public void onClick(View v) {
		cancelAutoHide();
		String ptzCommand = null;
		switch (v.getId()) {
		case R.id.item_playback:
			// When playback is supported but the user lacks playback rights nothing happens; only
			// an unsupported camera shows the rights toast.
			if (playbackSupported) {
				if (hasPlaybackRights()) {
					// skipStop is set to true before leaving for playback, while other navigations
					// (menu items, camera switch, bookmark editing) set it to false.
					skipStop = true;
					Intent playback = new Intent(this, PlaybackActivity.class);
					playback.putExtras(buildCameraBundle(true, cameraCurrent));
					playback.putExtra("MESSENGER", new Messenger(playbackHandler));
					startActivityForResult(playback, 888);
					FullScreenActivity.this.overridePendingTransition(R.anim.fullscreen_enter, 0);
				}
			} else {
				ViewUtils.makeToast(this, getString(R.string.msg_insufficient_rights), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_ptz_left:
			// A manual PTZ move deselects any chosen preset in the sheet and clears the preset
			// title.
			screenModeTitle.setText("");
			if (presetAdapter != null) {
				presetAdapter.setSelectedPosition(-1);
				presetAdapter.notifyDataSetChanged();
			}
			ptzCommand = "Left";
			break;
		case R.id.button_ptz_right:
			screenModeTitle.setText("");
			if (presetAdapter != null) {
				presetAdapter.setSelectedPosition(-1);
				presetAdapter.notifyDataSetChanged();
			}
			ptzCommand = "Right";
			break;
		case R.id.button_ptz_top:
			screenModeTitle.setText("");
			if (presetAdapter != null) {
				presetAdapter.setSelectedPosition(-1);
				presetAdapter.notifyDataSetChanged();
			}
			ptzCommand = "Up";
			break;
		case R.id.button_ptz_bottom:
			screenModeTitle.setText("");
			if (presetAdapter != null) {
				screenModeTitle.setText("");
				presetAdapter.setSelectedPosition(-1);
				presetAdapter.notifyDataSetChanged();
			}
			ptzCommand = "Down";
			break;
		case R.id.button_ptz_zoomIn:
			screenModeTitle.setText("");
			if (presetAdapter != null) {
				presetAdapter.setSelectedPosition(-1);
				presetAdapter.notifyDataSetChanged();
			}
			ptzCommand = "ZoomIn";
			break;
		case R.id.button_ptz_zoomOut:
			screenModeTitle.setText("");
			if (presetAdapter != null) {
				presetAdapter.setSelectedPosition(-1);
				presetAdapter.notifyDataSetChanged();
			}
			ptzCommand = "ZoomOut";
			break;
		case R.id.fullscreen_toolbar_layout:
			// used to override OnClick event on this area and stop passing to
			// views under it
			break;
		case R.id.donut_layer:
			// used to override OnClick event on this area and stop passing to views under it
			break;
		default:
			Logger.warn(TAG, "Unknown button ID!");
		}
		/** PTZ command handling */
		if (ptzCommand != null) {
			final String command = ptzCommand;

			Thread runner = new Thread("Send PTZ Move/Zoom command") {
				public void run() {
					getVApp().sendCameraSetting(videoHelper.getVideoId(), command);
				};
			};
			runner.start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base-class fields are assigned before super.onCreate, so they already hold this
		// screen's layout, menu and state listener while it runs.
		layoutId = R.layout.full_screen;
		menuId = R.menu.menu_full_screen;
		stateListener = new StateListener();
		super.onCreate(savedInstanceState);
		toolbarLayout = findViewById(R.id.fullscreen_toolbar_layout);

		videoHelper.setProfileSuffix(VideoStreamHelper.modeFullScreen);

		bookmarkIndicator = findViewById(R.id.create_bookmark_indicator_view);

		imageView = (CustomImageView) findViewById(R.id.imageView1);
		imageView.setVideoActivity(this);
		imageView.setOnClickListener(this);

		imageView.setOnLongClickListener(this);

		motionIcon = (ImageView) findViewById(R.id.fs_motion);
		recordingIcon = (ImageView) findViewById(R.id.fs_recording);
		liveCameraName = findViewById(R.id.live_camera_name);
		cameraAttributesContainer = findViewById(R.id.camera_attributes_container);
		liveCameraNameHolder = findViewById(R.id.live_camera_name_holder);
		liveCameraName.setText(cameraName);
		// The frame sink gets the motion and recording icons, with its own indicator display
		// switched off.
		frameSink = new FrameSink(messageText, motionIcon, recordingIcon, null, this);
		frameSink.setShowIndicators(false);

		// Read once here; when false, onCreateOptionsMenu hides the outputs item.
		mapSupported = getVApp() != null && getVApp().getConnectionSession() != null && getVApp().getConnectionSession().supportsSmartMap();

		/** OnClickListeners for button bar */
		bindClickListener(R.id.button_ptz_top);
		bindClickListener(R.id.button_ptz_bottom);
		bindClickListener(R.id.button_ptz_left);
		bindClickListener(R.id.button_ptz_right);
		bindClickListener(R.id.button_ptz_zoomIn);
		bindClickListener(R.id.button_ptz_zoomOut);
		bindClickListener(R.id.item_playback);
		bindClickListener(R.id.item_ptz);
		bindClickListener(R.id.item_ptz_presets);
		bindClickListener(R.id.item_screenshot);
		bindClickListener(R.id.item_map);
		bindClickListener(R.id.fullscreen_toolbar_layout);
		bindClickListener(R.id.donut_layer);

		// Starts empty so togglePresets can show the no-presets toast before the background preset
		// fetch has finished.
		ptzPresetNames = new String[0];
		ptzTopButton = findViewById(R.id.button_ptz_top);
		ptzLeftButton = findViewById(R.id.button_ptz_left);
		ptzRightButton = findViewById(R.id.button_ptz_right);
		ptzButtonBar = findViewById(R.id.buttonbar_ptz_down);
		ptzBottomButton = findViewById(R.id.button_ptz_bottom);
		ptzZoomInButton = findViewById(R.id.button_ptz_zoomIn);
		ptzZoomOutButton = findViewById(R.id.button_ptz_zoomOut);
		overlayControls = findViewById(R.id.overlayControls);
		audioProgressBar = findViewById(R.id.audio_loading);

		screenModeTitle = findViewById(R.id.screen_mode_title);
		pushToTalkIcon = findViewById(R.id.item_push_to_talk);
		pushToTalkIcon.setVisibility(View.GONE);
		pushToTalkIcon.setSnackbarOffsets(SNACKBAR_OFFSET, null, null);

		bookmarkView.setOnClickListener(this::onBookmarkClick);

		// The crosshair is added over the whole content view and stays hidden until tap-and-hold
		// PTZ is enabled.
		crosshairView = new CrosshairView(this);
		addContentView(crosshairView, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

		ptzControlMode = modeFromIndex(getVApp().getPtzGestureMode());
		crosshairView.setVisibility(View.GONE);

		// Hide PTZ controls until decided to show:
		overlayControls.setVisibility(View.INVISIBLE);
		ptzButtonBar.setVisibility(View.INVISIBLE);
		playbackMenuView = findViewById(R.id.item_playback);
		// The playback item starts dimmed; onCreateOptionsMenu restores full opacity once
		// StateListener has set playbackSupported.
		playbackMenuView.setAlpha(0.5f);
		// Direct streaming needs a session, the app setting and server support; otherwise the
		// helper stays in the transcoded state and surfaceView stays null.
		if (vApp.getConnectionSession() != null && getVApp().isDirectStreamingEnabled() && vApp.getConnectionSession().supportsDirectStreaming()) {
			surfaceView = new PlayerSurface((PlayerView) findViewById(R.id.videoPlayer), this, this, true, 0, 0);
			surfaceView.setStreamListener(this);
			videoHelper.updateState("FragmentedMP4");
		} else {
			videoHelper.updateState("Transcoded");
		}
		startVideo();

		// Push-to-talk is offered only when the session supports it and the camera has a speaker
		// with a non-empty ID.
		if (getVApp().getConnectionSession() != null && getVApp().getConnectionSession().supportsPttAudio()) {
			RelatedCamera speakerInfo = getVApp().getSpeakerForCamera(videoHelper.getCameraId());
			if (speakerInfo != null && speakerInfo.getSpeakerId() != null && !speakerInfo.getSpeakerId().toString().isEmpty()) {
				pushToTalkIcon.setSpeakerID(speakerInfo.getSpeakerId().toString());
				pushToTalkIcon.setVisibility(View.VISIBLE);
				pushToTalkIcon.setEventsListener(new PushToTalkIcon.MicrophoneEventsListener() {
					@Override
					public void onReleased() {
						cancelAutoHide();
						if (audioIcon != null) {
							if (audioResumePending) {
								audioResumePending = false;
								audioIcon.setAudioState(true);
								startAudio();
							}
						}
					}

					@Override
					public void onStreamReady() {
						if (audioIcon != null) {
							if (audioIcon.getAudioState()) {
								audioResumePending = true;
								audioIcon.setAudioState(false);
								stopAudio();
							}
						}
					}
				});
				// A "Speak" right of "No" keeps the icon visible but flags insufficient rights.
				if (speakerInfo.getRight("Speak") != null && speakerInfo.getRight("Speak").equals("No")) {
					pushToTalkIcon.setInsufficientRightsFlag(true);
				}
			}

		}
		// Returning false lets the touch continue to the views underneath after the controls are
		// toggled.
		findViewById(R.id.fullScreenContainerLayout).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				toggleControls();
				return false;
			}
		});
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AudioAttributes playbackAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		// AudioFocusRequest exists only from API 26; on older versions startAudio skips the focus
		// request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(playbackAttributes)
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(this::onAudioFocusChange)
					.build();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// invalidateOptionsMenu from StateListener calls this again, so the items are rebuilt each
		// time the stream info changes the flags.
		super.onCreateOptionsMenu(menu);
		android.view.MenuItem item = menu.findItem(R.id.item_menu_sound);
		soundMenuItem = item;
		FrameLayout view = (FrameLayout) item.getActionView();
		if (playbackSupported) {
			playbackMenuView.setAlpha(1.0f);
		}

		if (!mapSupported) {
			menu.findItem(R.id.item_outputs).setVisible(false);
		}
		ptzMenuItem = menu.findItem(R.id.item_ptz);
		ptzPresetsMenuItem = menu.findItem(R.id.item_ptz_presets);
		shareMenuItem = menu.findItem(R.id.item_share);

		ptzPresetsMenuItem.setVisible(ptzPresetsSupported);

		if (ptzSupported) {
			ptzMenuItem.setVisible(true);
			if (ptzActive) {
				ptzMenuItem.setIcon(R.drawable.ic_ptz_active_live);
			}
		} else {
			ptzMenuItem.setVisible(false);
		}
		screenshotItem = menu.findItem(R.id.item_screenshot);

		// updateControls below calls updateScreenshotItem again with ptzAvailable, and that later
		// value is the one left in place.
		updateScreenshotItem(exportJpegAllowed);

		updateControls(ptzAvailable);
		// The previous audio icon's state is captured before the icon is looked up again, so a
		// menu rebuild keeps listening on or off.
		Boolean audioState = null;
		if (audioIcon != null) {
			audioState = audioIcon.getAudioState();
		}
		audioIcon = view.findViewById(R.id.item_sound);
		audioProgressBar = view.findViewById(R.id.audio_loading);
		audioIcon.setCallbackContext(this);
		audioIcon.setOnClickListener(this::onAudioIconClick);
		soundMenuItem.setVisible(false);
		// The sound item is shown only when the session supports incoming audio and the camera has
		// a microphone with a non-empty ID.
		if (getVApp().getConnectionSession() != null && getVApp().getConnectionSession().supportsIncomingAudio()) {
			cameraInfo = getVApp().getMicrophoneForCamera(videoHelper.getCameraId());
			// Enable audio only if the camera has a microphone
			if (cameraInfo != null && cameraInfo.getSpeakerId() != null && !cameraInfo.getSpeakerId().toString().isEmpty()) {
				audioIcon.setVisibility(View.VISIBLE);
				soundMenuItem.setVisible(true);
				audioIcon.setIconState(AudioIcon.IconState.ENABLED_STATE);

					if (audioState != null) {
						audioIcon.setAudioStateExplicitly(audioState);
					}
					// A "Live" right of "No" keeps the icon visible but puts it in the
					// insufficient-rights state.
					if (cameraInfo.getRight("Live") != null && cameraInfo.getRight("Live").equals("No")) {
						audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
					}
					// The player is created only on the first menu build that finds a microphone;
					// later rebuilds reuse it.
					if (audioPlayer == null) {

						audioPlayer = new ExoAudioPlayer(null, this);
						audioPlayer.setPlayerControl(this);
						audioPlayer.setPrimarySource(new AudioSourceItem(cameraInfo));
						audioPlayer.setLoadingListener(loading -> postAudioLoading(loading));
					}
			}
		}

		// A pending deep link equal to the microphone ID turns listening on 1300 ms later, after
		// clearing the link and setting resume-after-push.
		if (cameraInfo != null && cameraInfo.getRight("Live") != null && cameraInfo.getRight("Live").equals("Yes") && audioPlayer != null) {
			if (getVApp().getPendingDeepLink() != null && cameraInfo != null && cameraInfo.getSpeakerId() != null &&
					getVApp().getPendingDeepLink().equals(cameraInfo.getSpeakerId().toString())) {
				getVApp().clearPendingDeepLink();
				getVApp().setResumeAfterPush(true);
				audioPlayer.setPrimarySource(new AudioSourceItem(cameraInfo));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						audioIcon.setAudioStateExplicitly(true);
						audioIcon.updateIcon();
					}
				}, 1300L);

			}

		}

		mapMenuItem = menu.findItem(R.id.item_map);
		// The map item's availability is checked only when the camera has valid coverage data.
		CameraCoverage coverageInfo = getVApp().getMapDataProvider().parseCoverage(videoHelper.getCameraId());
		if (CameraCoverage.isValid(coverageInfo)) {
			refreshMapMenuItem();
		}

		// With no session the share item stays visible; it is hidden only when a session reports
		// no share support.
		if (vApp.getConnectionSession() != null && !vApp.getConnectionSession().supportsShare()) {
			shareMenuItem.setVisible(false);
		}

		return true;
	}

	/**
	 * The share item shows a progress view until handleShareLink turns it off on the UI thread.
	 */
	private void fetchShareLink(String alarmId) {
		setShareLoading(true);
		new Thread(() -> fetchShareUrl(alarmId)).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// skipStop is set after super.onDestroy has already run.
		AbstractVideoActivity.skipStop = true;
		ConnectivityStateReceiver.removeHandler(connectivityHandler);
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	

	@Override
	public boolean onLongClick(View arg0) {
		return false;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		super.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		cancelAutoHide();
		// Any menu selection resets skipStop; the playback item then goes through onClick, which
		// sets it to true again.
		skipStop = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			exitActivity();
			break;
		case R.id.item_outputs:
			openOutputs();
			break;
		case R.id.item_playback:
			onClick(playbackMenuView);
			break;
		case R.id.item_ptz_presets:
			if (menuActionsEnabled) togglePresets();
			break;
		case R.id.item_ptz:
			if (menuActionsEnabled) {
				if (ptzActive) {
					disablePtzMode();
				} else {
					// Enable PTZ buttons
					enablePtzMode(ptzControlMode);
				}
			}
			break;
		case R.id.item_screenshot:
			if (menuActionsEnabled) {
				if (exportJpegAllowed) {
					takeScreenshot();
				} else {
					ViewUtils.makeToast(this, getString(R.string.msg_insufficient_rights), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.item_share:
			shareLive();
			break;
		case R.id.item_map:
			openMap();
			// the map item is then passed on to the default handling
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// In picture-in-picture audio and video keep running; otherwise the audio stream is
		// closed, the direct player paused, the audio icon reset, the deep link cleared and
		// connectivity messages stopped.
		if (!isInPictureInPictureMode()) {
			if (audioPlayer != null) {
				audioPlayer.stopAndCloseStream();
			}
			if (surfaceView != null && !videoHelper.isTranscodeStarted()) {
				surfaceView.pause();
			}
			if (cameraInfo != null && cameraInfo.getRight("Live") != null && cameraInfo.getRight("Live").equals("Yes")) {
				audioIcon.setAudioStateExplicitly(false);
			}
			getVApp().clearPendingDeepLink();
			ConnectivityStateReceiver.removeHandler(connectivityHandler);
		} else {
			pausedInPip = true;
		}
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		if (isInPictureInPictureMode) {
			pipStartTime = System.currentTimeMillis();
			cameraAttributesContainer.setVisibility(View.GONE);
			// A save still running when PIP starts is moved to the small indicator, because the
			// bookmark view is not shown in PIP.
			if (bookmarkEnabled && bookmarkView.getCurrentState() == CreateBookmarkView.ViewState.SAVING_STATE) {
				bookmarkIndicator.setVisibility(View.VISIBLE);
				bookmarkIndicator.setState(CreateBookmarkIndicatorView.IndicatorState.SAVING_STATE);
				bookmarkView.setState(CreateBookmarkView.ViewState.ENABLED_STATE);
			}
			// Any open snackbar is dismissed on entering picture-in-picture.
			if (snackbar != null && snackbar.isShown()) {
				snackbar.dismiss();
			}
		} else {
			// Leaving PIP while the indicator still shows saving hands the saving state back to
			// the bookmark view before the indicator is hidden.
			reportPipDuration();
			cameraAttributesContainer.setVisibility(View.VISIBLE);
			if (bookmarkEnabled && bookmarkIndicator.getVisibility() == View.VISIBLE) {
				if (bookmarkIndicator.getCurrentState() == CreateBookmarkIndicatorView.IndicatorState.SAVING_STATE) {
					bookmarkView.setState(CreateBookmarkView.ViewState.SAVING_STATE);
				}
			}
			bookmarkIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		cancelAutoHide();
		// Resume work is done only when the last pause did not happen in PIP, matching onPause,
		// which removed the handler only in that case.
		if (!pausedInPip) {
			if (surfaceView != null && surfaceView.isPlaying() && !videoHelper.isTranscodeStarted()) {
				surfaceView.resume();
			}
			ConnectivityStateReceiver.addHandler(connectivityHandler);
		}
		pausedInPip = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so PIP broadcasts are handled only while the
		// activity is started.
		if (getVApp().hasPictureInPictureFeature()) {
			registerPipReceiver();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (getVApp().hasPictureInPictureFeature()) {
			unregisterPipReceiver();
			// A stop while in PIP, or after a pause that happened in PIP, finishes the task.
			if (isInPictureInPictureMode() || pausedInPip) {
				finishAndRemoveTask();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app through Home or a similar user action enters picture-in-picture, subject
		// to the checks in enterPip.
		enterPip();
	}

	@Override
	public boolean stopAudio() {
		if (audioPlayer != null && audioPlayer.isReady()) {
			audioPlayer.stop();
			return true;
		}
		return false;
	}

	@Override
	public void onError(String error) {
		// The error is shown on the UI thread; a null message skips the toast but still resets the
		// audio icon.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (error != null) ViewUtils.makeToast(FullScreenActivity.this, error, Toast.LENGTH_LONG).show();
				// Reset play button to state which indicates audio is paused in
				// case it was playing:
				audioIcon.setAudioState(false);
			}
		});
	}

	@Override
	void showControls() {
		cancelAutoHide();
		// overlayMode is true while the toolbar is hidden: autoHideControls sets it after hiding
		// and this clears it after showing.
		if (overlayMode) {
			super.showControls();
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.autohide_push_up_in);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation arg0) {
					toolbarLayout.clearAnimation();
					setControlsVisible(true);
					overlayMode = false;
					if (ptzActive && controlsHidden && ptzControlMode == MainApplication.PtzControlMode.BUTTONS) {
						showPtzControls();
					}
				}
			});
			toolbarLayout.setVisibility(View.VISIBLE);
			toolbarLayout.startAnimation(anim);
		}
	}

	@Override
	void hideControls() {
		// Keep the overlay while push-to-talk is in use
		if (((PushToTalkIcon) findViewById(R.id.item_push_to_talk)).isStreamActive()) {
			return;
		}
		if (!overlayMode) {
			// Visible PTZ buttons are faded out first; the retry 700 ms later takes the other
			// branch once the fade-out has set controlsHidden, or schedules another retry if it
			// has not.
			if (ptzActive && !controlsHidden) {
				fadeOutControls();
				// Retry once the PTZ controls have faded out
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideControls();
							}
						});
					}
				}, 700L);
			} else {
				// overlayMode is set only when the slide-down animation ends, so a showControls
				// during the animation sees it still false.
				super.hideControls();
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.autohide_push_down_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						toolbarLayout.clearAnimation();
						toolbarLayout.setVisibility(View.GONE);
						overlayMode = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationStart(Animation arg0) {}
				});
				setControlsVisible(false);
				toolbarLayout.startAnimation(anim);
			}
		}
	}

	/**
	 * Shows the live-mode splash, hides the toolbar and camera name at once, then after 800 ms
	 * dismisses the splash and slides the toolbar back in through hideViews.
	 */
	void showLiveMode() {
		if (splashDialog == null) {
			createSplashDialog();
		}
		screenModeImage.setImageDrawable(getDrawable(R.drawable.ic_screen_live));
		super.screenModeTitle.setText(getString(R.string.live_mode));
		splashDialog.show();
		hideViewsIfShown(Arrays.asList(toolbarLayout, liveCameraNameHolder));
		List<View> viewsToHide = Arrays.asList(toolbarLayout);
		new Handler().postDelayed(() -> dismissLiveDialog(viewsToHide), 800L);
	}

	/**
	 * The audio icon and its progress bar take turns in the same menu slot.
	 */
	private void setAudioLoading(boolean loading) {
		if (loading) {
			audioIcon.setVisibility(View.GONE);
			audioProgressBar.setVisibility(View.VISIBLE);
		} else {
			audioIcon.setVisibility(View.VISIBLE);
			audioProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The player's loading callback is posted to the UI thread before the views are touched.
	 */
	private void postAudioLoading(boolean loading) {
		runOnUiThread(() -> setAudioLoading(loading));
	}

	/**
	 * Acts only when overlayMode is set: the given views slide up into view and overlayMode is
	 * cleared when that animation ends.
	 */
	void hideViews(List<View> viewsToHide) {
		cancelAutoHide();
		if (overlayMode) {
			super.showControls();
			animationHelper.pushUpIn(viewsToHide, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onFinished() {
					overlayMode = false;
				}
			});
		}
	}

	/**
	 * Unlike hideControls, the views are set to GONE at once with no animation, and overlayMode is
	 * set straight away.
	 */
	void hideViewsIfShown(List<View> viewsToHide) {
		if (!overlayMode) {
			super.hideControls();
			for (View view : viewsToHide) {
				if (view != null) view.setVisibility(View.GONE);
			}
			overlayMode = true;
		}
	}

	/**
	 * Acts only when PTZ is supported and the buttons are hidden; the direction buttons and bar
	 * become visible only in BUTTONS mode, and are enabled only when the fade-in ends.
	 */
	void showPtzControls() {
		if (ptzSupported) {
			cancelAutoHide();
			if (controlsHidden) {
				// Make sure Ptz controls are visible on screen
				overlayControls.setVisibility(ptzControlMode == MainApplication.PtzControlMode.BUTTONS ? View.VISIBLE : View.INVISIBLE);
				ptzButtonBar.setVisibility(ptzControlMode == MainApplication.PtzControlMode.BUTTONS ? View.VISIBLE : View.INVISIBLE);

				if (overlayMode) {
					super.showControls();
				}

				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation arg0) {
						controlsHidden = false;
						setControlsEnabled(true);
					}
				});
				ptzButtonBar.startAnimation(anim);
				ptzLeftButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
				ptzRightButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
				ptzTopButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
				ptzBottomButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
			}
		}
	}

	@Override
	protected void displayFrame(VideoFrame frame) {
		// Transcoded frames are drawn straight onto imageView with the placeholder bitmap.
		if (frame.getMode() != null && frame.getMode().equals("Transcoded")) {
			imageView.setImage(currentBitmap, frame.image);
		} else {
			super.displayFrame(frame);
		}
	}

	@Override
	public void onIOError(IOException error) {}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {}

	/**
	 * With fewer than two cameras there is nothing to switch to; otherwise a new instance of this
	 * activity is started for the neighbouring camera and this one finishes.
	 */
	public void restartAtPosition(boolean next) {
		if (cameraCount < 2) return;

		skipStop = false;

		int newPosition = cycleIndex(next, cameraCurrent, cameraCount);

		imageView.setImgSizeDifferentThanFrame(next);
		videoHelper.stopStream();
		Intent smartView = new Intent(this, FullScreenActivity.class);
		smartView.putExtras(buildCameraBundle(true, newPosition));
		startActivityForResult(smartView, 999);
		finish();
	}

	/**
	 * The stream is stopped and the direct player released before a new instance of this activity
	 * replaces this one without animation.
	 */
	protected void restartAtTime(int videoTime) {
		videoHelper.stopStream();
		if (surfaceView != null && getVApp().isDirectStreamingEnabled() && vApp.getConnectionSession() != null && vApp.getConnectionSession().supportsDirectStreaming()) {
			surfaceView.release();
		}
		Intent smartView = new Intent(this, FullScreenActivity.class);

		smartView.putExtras(buildCameraBundle(true, videoTime));
		smartView.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(smartView, 999);
		finish();

	}

	@Override
	public void setFitToFrame(boolean imageSizeDifferentThanFrame) {
		// Once set it stays true for this activity, which stops frames going to surfaceView in
		// onVideoInfo.
		fitToFrame = true;
		imageView.setImgSizeDifferentThanFrame(imageSizeDifferentThanFrame);
		videoHelper.setTranscoded(imageSizeDifferentThanFrame);
	}

	/**
	 * Set control visibility to fullScreen depending on whether the controls
	 * should be visible.
	 * 
	 * @param visible
	 * a boolean indicating that the controls are visible or not
	 */
	void setControlsVisible(boolean visible) {
		// PTZ menu items are enabled only while the overlay is visible and PTZ is available; their
		// icon opacity is left unchanged here.
		if (setOverlayVisible(visible)) {
			setMenuItemEnabled(ptzMenuItem, visible && ptzAvailable, false);
			setMenuItemEnabled(ptzPresetsMenuItem, visible && ptzAvailable, false);
		}
	}

	@Override
	boolean setOverlayVisible(boolean visible) {
		// When the base class reports no change, the playback item is not touched and false is
		// returned.
		if (!super.setOverlayVisible(visible)) {
			return false;
		}
		if (playbackMenuView != null) {
			playbackMenuView.setEnabled(visible);
		}
		return true;
	}

	/**
	 * Enables/disables PTZ controls unless they are hidden
	 * 
	 * @param enable
	 *            true - enable, false - disable
	 * @return always true
	 */
	boolean setControlsEnabled(boolean enable) {
		if (!controlsHidden) {
			ptzBottomButton.setEnabled(enable);
			ptzBottomButton.setClickable(enable);
			ptzLeftButton.setEnabled(enable);
			ptzLeftButton.setClickable(enable);

			ptzRightButton.setEnabled(enable);
			ptzRightButton.setClickable(enable);
			ptzTopButton.setEnabled(enable);
			ptzTopButton.setClickable(enable);
			ptzZoomInButton.setEnabled(enable);
			ptzZoomInButton.setClickable(enable);
			ptzZoomOutButton.setEnabled(enable);
			ptzZoomOutButton.setClickable(enable);
		}
		return true;
	}

	@Override
	public void onVideoInfo(final VideoFrame frame) {
		super.onVideoInfo(frame);
		// Only frames with a sequence above 0 update the bookmark time.
		if (frame != null && frame.getSequence() > 0) {
			lastVideoTime = frame.getTimestamp();
		}
		// Frames without frame info leave the last size in place, so enterPip keeps working from
		// it.
		if (frame != null && frame.info != null) {
			frameWidth = frame.info.getWidth();
			frameHeight = frame.info.getHeight();
		}

		// PTZ availability is changed on the UI thread because it updates menu items and views;
		// FLAG_1 switches it off, FLAG_16 on, and a frame with neither leaves it unchanged.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (frame != null && frame.info != null) {
					if ((frame.info.getFlags() & VideoImageView.FLAG_1) == VideoImageView.FLAG_1) {
						setPtzAvailable(false);
					} else if ((frame.info.getFlags() & VideoImageView.FLAG_16) == VideoImageView.FLAG_16) {
						setPtzAvailable(true);
					}
				}
			}
		});

		// A hardware-compatible frame sets fitToFrame, so this and later frames are no longer
		// passed to surfaceView.
		if (videoHelper.isHardwareCompatible(frame)) {
			setFitToFrame(false);
		}

		// Frames reach surfaceView only when the direct stream was not stopped, fit-to-frame is
		// off and the state is "FragmentedMP4".
		if (!videoHelper.tryStopDirect(frame) && !fitToFrame && videoHelper.getState().equals("FragmentedMP4")) {
			surfaceView.onFrame(frame);
		}

	}

	/**
	 * Activate PTZ control mode on the current video surface.
	 */
	private void enablePtzMode(MainApplication.PtzControlMode controlMode) {
		ptzActive = true;
		ptzMenuItem.setIcon(R.drawable.ic_ptz_active_live);
		// Touches go to imageView unless it is gone and a player surface exists.
		View ptzControlReceiver = imageView;
		if (imageView.getVisibility() == View.GONE && surfaceView != null) {
			ptzControlReceiver = surfaceView.getPlayerView().getVideoSurfaceView();
		}
		// Any mode without its own branch falls back to button controls.
		switch (controlMode) {
		case BUTTONS:
			enableButtonControls(ptzControlReceiver);
			break;
		case SWIPE:
			enableSwipeControls(ptzControlReceiver);
			break;
		case TAP_AND_HOLD:
			enableTapAndHoldControls(ptzControlReceiver);
			break;
		default:
			enableButtonControls(ptzControlReceiver);
			break;
		}
	}

	/**
	 * Deactivate PTZ mode and restore the zoom touch handling of the video surface.
	 */
	private void disablePtzMode() {
		// Turning PTZ off restores pinch-zoom touch handling on whichever view shows the video, so
		// gestures stop sending camera commands.
		ptzActive = false;
		ptzMenuItem.setIcon(R.drawable.ic_ptz_inactive_live);
		screenModeTitle.setText("");
		if (ptzControlMode == MainApplication.PtzControlMode.BUTTONS) {
			fadeOutControls();
		} else {
			crosshairView.setVisibility(View.GONE);
		}
		// When imageView is gone the video surface delegates to the player's own touch listener;
		// otherwise imageView's zoom helper gets the touch.
		if (imageView.getVisibility() == View.GONE) {
			if (surfaceView != null) {
				surfaceView.getPlayerView().getVideoSurfaceView().setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (surfaceView != null) {
							return surfaceView.getTouchListener().onTouch(view, motionEvent);
						}
						return false;
					}
				});
			}
		} else {
			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return ((CustomImageView) view).getZoomHelper().onTouch(view, motionEvent);
				}
			});
		}
	}

	private void enableButtonControls(View controlReceiver) {

		showPtzControls();

	}

	/**
	 * Hides any visible PTZ buttons and shows the crosshair; touches then drive the hold loop, and
	 * multi-touch is handled first so pinches become zoom commands.
	 */
	private void enableTapAndHoldControls(View controlReceiver) {
		if (!controlsHidden) {
			fadeOutControls();
		}
		crosshairView.setVisibility(View.VISIBLE);
		controlReceiver.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (handleMultiTouch(motionEvent, 100)) return true;
				// On the first finger down the loop starts and the down point is stored for the
				// tap check on release.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					if (ptzActive)
						startHoldLoop(motionEvent);
					if (touchDownPoint == null) {
						touchDownPoint = new PointF();
					}
					touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
				}
				if (ptzActive) {
					// Every other non-release event restarts the loop with the latest position
					// unless a pinch is running; a release stops movement and lets a short tap
					// toggle the controls.
					if (motionEvent.getAction() != MotionEvent.ACTION_UP && motionEvent.getAction() != MotionEvent.ACTION_POINTER_UP) {
						if (!pinchZooming) {
							startHoldLoop(motionEvent);
						}
					} else {
						pinchZooming = false;
						stopHoldLoop(100);
						isTap(motionEvent);
					}
				}

				return true;
			}
		});
	}

	/**
	 * On release, a drag that is not a tap becomes a "Swipe" request whose offsets are percentages
	 * of the screen width; the down point, time and holding flag are recorded on ACTION_DOWN.
	 */
	private void enableSwipeControls(View controlReceiver) {
		if (!controlsHidden) {
			fadeOutControls();
		}
		controlReceiver.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (handleMultiTouch(motionEvent, 100)) return true;
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownTime = new Date().getTime();
					if (touchDownPoint == null) {
						touchDownPoint = new PointF();
					}
					touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
					holding = true;
				}
				if (motionEvent.getAction() == MotionEvent.ACTION_UP && holding) {
					if (!isTap(motionEvent)) {
						int xDiff, yDiff;
						Point screenSize = getScreenSize();
						// Example with width 1000: down at x 600, up at x 400 gives 60 - 40 = 20;
						// down at 400, up at 600 gives -20. Moving left yields a positive xDiff.
						if (touchDownPoint.x >= motionEvent.getX()) {
							xDiff = (int) ((touchDownPoint.x / screenSize.x) * 100f) - (int) ((motionEvent.getX() / screenSize.x) * 100f);
						} else {
							xDiff = ((int) ((motionEvent.getX() / screenSize.x) * 100f) - (int) ((touchDownPoint.x / screenSize.x) * 100f)) * (-1);
						}
						// Example with width 1000: down at y 500, up at y 300 gives (50 - 30) * -1
						// = -20, so moving up yields a negative yDiff.
						if (touchDownPoint.y >= motionEvent.getY()) {
							yDiff = ((int) ((touchDownPoint.y / screenSize.x) * 100f) - (int) ((motionEvent.getY() / screenSize.x) * 100f)) * (-1);
						} else {
							yDiff = (int) ((motionEvent.getY() / screenSize.x) * 100f) - (int) ((touchDownPoint.y / screenSize.x) * 100f);
						}
						String timeDiff = String.valueOf(new Date().getTime() - touchDownTime);
						// Offsets of at most 1 percent on both axes send nothing.
						if (Math.abs(xDiff) > 1 || Math.abs(yDiff) > 1) {
							getVApp().requestVideoStream("Swipe", videoHelper.getVideoId(), videoHelper.getCameraId(), String.valueOf(xDiff), String.valueOf(yDiff), timeDiff, false);
						}
					} else {
						toggleControls();
					}
				}
				return true;
			}
		});
	}

	/**
	 * Acts only when PTZ is supported and the buttons are visible; the buttons are disabled and
	 * marked hidden only when the fade-out ends.
	 */
	void fadeOutControls() {
		if (ptzSupported && !controlsHidden) {
			Animation anim = AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					setControlsEnabled(false);
					controlsHidden = true;
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationStart(Animation arg0) {}
			});
			ptzButtonBar.startAnimation(anim);
			ptzLeftButton.startAnimation(AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out));
			ptzRightButton.startAnimation(AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out));
			ptzTopButton.startAnimation(AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out));
			ptzBottomButton.startAnimation(AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out));
		}
	}

	/**
	 * Euclidean distance between the first two pointers; pointers 3 px apart horizontally and 4 px
	 * vertically give 5.
	 */
	private float pointerDistance(MotionEvent event) {
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * The flag is stored before updateControls so menu code reading ptzAvailable sees the new
	 * value.
	 */
	private void setPtzAvailable(boolean available) {
		ptzAvailable = available;
		updateControls(available);
	}

	/**
	 * Null items are ignored, so this is safe to call before the menu exists; with updateAlpha the
	 * icon is drawn at 255 when enabled and 100 when disabled.
	 */
	private void setMenuItemEnabled(MenuItem menuItem, boolean enabled, boolean updateAlpha) {
		if (menuItem != null) {
			menuItem.setEnabled(enabled);
			if (updateAlpha) {
				menuItem.getIcon().setAlpha(enabled ? 255 : 100);
			}
		}
	}

	/**
	 * Turning controls off also leaves PTZ mode, so a camera that loses PTZ stops taking gestures.
	 */
	private void updateControls(boolean enable) {
		updateScreenshotItem(enable);
		if (!enable) {
			cancelAutoHide();
			disablePtzMode();
		}
		setMenuItemEnabled(ptzMenuItem, enable, true);
		setMenuItemEnabled(ptzPresetsMenuItem, enable, true);
		menuActionsEnabled = enable;
	}

	/**
	 * Nothing happens until a frame has reported its size; the bookmark action is disabled while a
	 * save is running.
	 */
	private void enterPip() {
		if (getVApp().hasPictureInPictureFeature() && frameWidth != 0 && frameHeight != 0) {
			Rational aspectRatio = computeAspectRatio(frameWidth, frameHeight);
			if (bookmarkView.getCurrentState() == CreateBookmarkView.ViewState.SAVING_STATE)
				enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(aspectRatio).setActions(buildPipActions(false)).build());
			else enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(aspectRatio).setActions(buildPipActions(true)).build());

		}
	}

	/**
	 * Uses the display of the PTZ overlay, so it needs that view to be attached to a window.
	 */
	private Point getScreenSize() {
		Point size = new Point();
		overlayControls.getDisplay().getSize(size);
		return size;
	}

	/**
	 * A tap is a release within the double-tap timeout that moved less than the touch slop on both
	 * axes; it toggles the controls as a side effect and relies on touchDownPoint set at
	 * ACTION_DOWN.
	 */
	private boolean isTap(MotionEvent event) {
		int eventDuration = (int) (event.getEventTime() - event.getDownTime());
		int differenceX = (int) Math.abs(event.getX() - touchDownPoint.x);
		int differenceY = (int) Math.abs(event.getY() - touchDownPoint.y);
		ViewConfiguration vc = ViewConfiguration.get(this);
		if (eventDuration < ViewConfiguration.getDoubleTapTimeout() && differenceX < vc.getScaledTouchSlop() && differenceY < vc.getScaledTouchSlop()) {
			toggleControls();
			return true;
		}
		return false;
	}

	/**
	 * Holding stays true only for ACTION_DOWN and ACTION_MOVE; a running thread is interrupted on
	 * each move, and a new thread starts only when none is alive.
	 */
	private void startHoldLoop(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_MOVE && holdThread != null && holdThread.isAlive()) {
			holdThread.interrupt();
		}
		holding = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
		if (holdThread == null || !holdThread.isAlive()) {
			holdThread = new Thread(new Runnable() {

				private MotionEvent event;
				private int interval = 2 * 1000;
				private String intervalText = String.valueOf(interval);

				public Runnable withEvent(MotionEvent event) {
					this.event = event;
					return this;
				}

				@Override
				public void run() {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// A short wait after the first touch before the first request, so a
							// quick tap can end holding before any movement is sent.
							Thread.sleep(200);
						}
						while (holding) {
							// The touch maps to -25..25 per axis, with y inverted: on a 1080 px
							// wide screen x 810 gives 0.75 * 50 - 25 = 12.5, sent as 12; the top
							// edge gives y 25.
							int x = ((int) (((event.getX() / getScreenSize().x) * 50f) - 25f));
							int y = ((int) (((event.getY() / getScreenSize().y) * 50f) - 25f)) * (-1);
							getVApp().requestVideoStream("TapAndHold", videoHelper.getVideoId(), videoHelper.getCameraId(), String.valueOf(x), String.valueOf(y), intervalText, true);
							// The request is repeated every 2000 ms, the same value sent as its
							// interval text, until holding turns false or the thread is
							// interrupted.
							Thread.sleep(interval);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.withEvent(event));
			holdThread.start();
		}
	}

	@Override
	void startVideo() {
		// The stream is started only once the display size is known; otherwise this call does
		// nothing.
		if (hasDisplaySize()) {
			onReady();
		}
	}

	/**
	 * Stops the current stream and requests it again, e.g. after the connection came back.
	 */
	private void restartStream() {
		videoHelper.stopStream();
		startVideo();
	}

	/**
	 * Pauses the direct-stream player while the connection is lost; transcoded frames simply stop.
	 */
	private void pauseStreamIfNeeded() {
		if (surfaceView != null && surfaceView.isPlaying()) {
			surfaceView.pause();
		}
	}

	private void showConnectionLost() {
		showMessage(getString(R.string.dlgConnectionLostMsg));
	}

	/**
	 * Whether the user may play back recordings of this camera.
	 */
	private boolean hasPlaybackRights() {
		return getVApp().isCameraPropertyYes(videoHelper.getCameraId(), "Playback");
	}

	/**
	 * Acts only while holding: the flag is cleared, the loop gets 100 ms to notice before being
	 * interrupted, and a final "TapAndHold" request with 0, 0 is sent with the given value.
	 */
	private void stopHoldLoop(int scaleMultiplicator) {
		if (holding) {
			holding = false;
			if (holdThread != null && holdThread.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				holdThread.interrupt();
			}
			getVApp().requestVideoStream("TapAndHold", videoHelper.getVideoId(), videoHelper.getCameraId(), "0", "0", String.valueOf(scaleMultiplicator), true);
		}
	}

	/**
	 * A second finger down stops the hold loop and records the start distance; lifting it sends a
	 * single zoom step, and both cases consume the event.
	 */
	private boolean handleMultiTouch(MotionEvent event, int scaleMultiplicator) {
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			stopHoldLoop(scaleMultiplicator);
			pinchStartDistance = pointerDistance(event);
			pinchZooming = true;
			holding = false;
			return true;
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			// Start 200 px and end 300 px give 0.5, so ZoomIn; end 150 px gives -0.25, so ZoomOut.
			// An unchanged distance gives 0 and also sends ZoomOut.
			float scale = (pointerDistance(event) / pinchStartDistance) - 1;
			if (scale > 0f) {
				getVApp().sendCameraSetting(videoHelper.getVideoId(), "ZoomIn");
			} else {
				getVApp().sendCameraSetting(videoHelper.getVideoId(), "ZoomOut");
			}
			pinchStartDistance = 0;
			return true;
		}
		return false;
	}

	/**
	 * Sessions of 5000 ms or less are not reported.
	 */
	private void reportPipDuration() {
		if (getVApp() != null && getVApp().getAnalyticsTracker() != null) {
			long duration = System.currentTimeMillis() - pipStartTime;
			if (duration > 5000) {
				String formatted = DurationFormatter.formatDurationCompact(duration);
				getVApp().getAnalyticsTracker().logPipDurationStayedOn(formatted);
			}
		}
	}

	private void registerPipReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish_activity");
		filter.addAction("create_bookmark_from_pip");
		registerReceiver(pipActionReceiver, filter);
	}

	/**
	 * Android throws IllegalArgumentException for a receiver that is not registered, which happens
	 * when "finish_activity" has already unregistered it before onStop runs.
	 */
	private void unregisterPipReceiver() {
		try {
			unregisterReceiver(pipActionReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at most one action, the bookmark button, and an empty list when PIP or bookmarks are
	 * off; the broadcast it fires is handled by pipActionReceiver.
	 */
	private ArrayList<RemoteAction> buildPipActions(boolean enabled) {
		ArrayList<RemoteAction> actions = new ArrayList<>();
		if (getVApp().hasPictureInPictureFeature() && bookmarkEnabled) {
			PendingIntent bookmarkIntent = PendingIntent.getBroadcast(this, 4,
					new Intent("create_bookmark_from_pip"), PendingIntent.FLAG_IMMUTABLE);
			RemoteAction bookmarkAction = new RemoteAction(
					Icon.createWithResource(this, R.drawable.ic_create_bookmark),
					"Create Bookmark",
					"Create Bookmark",
					bookmarkIntent);
			bookmarkAction.setEnabled(enabled);
			actions.add(bookmarkAction);
		}
		return actions;
	}

	/**
	 * Android accepts PIP aspect ratios only between 1:2.39 and 2.39:1, so wider or taller frames
	 * are clamped: 1920 x 1080 stays 1920/1080, while 4000 x 1000 becomes 239/100.
	 */
	private Rational computeAspectRatio(float width, float height) {
		float ratio = width / height;
		if (ratio > 2.39f) {
			return new Rational(239, 100);
		} else if (height / width > 2.39f) {
			return new Rational(100, 239);
		} else {
			return new Rational((int) width, (int) height);
		}
	}

	/**
	 * Indexes other than 0, 1 and 2 fall back to BUTTONS.
	 */
	private MainApplication.PtzControlMode modeFromIndex(int index) {
		switch (index) {
			case 0:
				return MainApplication.PtzControlMode.BUTTONS;
			case 1:
				return MainApplication.PtzControlMode.SWIPE;
			case 2:
				return MainApplication.PtzControlMode.TAP_AND_HOLD;
			default:
				return MainApplication.PtzControlMode.BUTTONS;
		}
	}

	/**
	 * Runs on the main looper, so the indicator is hidden on the UI thread even though the message
	 * is queued from showPipBookmarkResult.
	 */
	private final Handler indicatorHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HIDE_INDICATOR_WHAT) {
				bookmarkIndicator.setVisibility(View.GONE);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Turns stream state changes into feature flags: state 1 reads the stream info, 2 forwards to
	 * uiHandler, and 3 updates playback support; keys missing from the stream info leave earlier
	 * values unchanged.
	 */
	protected class StateListener implements AbstractVideoActivity.VideoStateCallback {
		@Override
		public void onStateChanged(final int what) {
			switch (what) {
			case 1:
				if (videoHelper.getStreamInfo() != null) {
					Boolean ptz = (Boolean) videoHelper.getStreamInfo().get("PTZ");
					if (ptz != null) {
						ptzSupported = ptz;
					}
					Boolean playback = (Boolean) videoHelper.getStreamInfo().get("Playback");
					if (playback != null) {
						playbackSupported = playback;
					}
					Boolean presets = (Boolean) videoHelper.getStreamInfo().get("Preset");
					if (presets != null) {
						ptzPresetsSupported = presets;
					}
					Boolean exportJpeg = (Boolean) videoHelper.getStreamInfo().get("ExportJpeg");
					if (exportJpeg != null) {
						exportJpegAllowed = exportJpeg;
					}

					Logger.debug(TAG, "ptzPresets: " + ptzPresetsSupported);

					// Preset names are fetched on a background thread and the sheet is built on
					// the UI thread only when the fetch returns a collection.
					if (ptzPresetsSupported) {
						new Thread("Thread for fetching ptz presets") {
							@Override
							public void run() {
								Collection<String> presets = getVApp().fetchStreamInfo(videoHelper.getVideoId());
								if (presets != null) {
									// The TreeSet sorts the names and drops duplicates before they
									// become the array used by the sheet and by index lookups.
									TreeSet<String> sortedPresets = new TreeSet<>(presets);
									ptzPresetNames = new String[sortedPresets.size()];
									ptzPresetNames = sortedPresets.toArray(ptzPresetNames);
									runOnUiThread(() -> setupPresetSheet());
								}
							}

						}.start();

					}
				}
				break;
			case 2:
				uiHandler.sendEmptyMessage(2);
				break;
			case 3:
				if (videoHelper.getStreamInfo() != null) {
					Boolean playback = (Boolean) videoHelper.getStreamInfo().get("Playback");
					if (playback != null) {
						playbackSupported = playback;
					} else {
						Integer errorCode = (Integer) videoHelper.getStreamInfo().get("ErrorCode");
						if (errorCode != null) {
							// Without a "Playback" entry, error code 25 counts as playback
							// supported and any other code as not supported.
							playbackSupported = errorCode == 25;
						}
					}
				}
				uiHandler.sendEmptyMessage(2);
				break;
			}
			// exportJpegAllowed starts true, so the menu is rebuilt on each state change unless
			// the stream info has set all four flags false.
			if (playbackSupported || ptzPresetsSupported || ptzSupported || exportJpegAllowed) {
				runOnUiThread(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}
		}
	}

	/**
	 * Builds the preset sheet, hidden and with no selection, from ptzPresetNames; the
	 * LinkedHashMap keeps the sorted order. Each call replaces the adapter, so an earlier
	 * selection is lost.
	 */
	private void setupPresetSheet() {
		LinearLayout singleBottomSheet = findViewById(R.id.bottom_sheet);
		LinearLayoutManager layoutManager = new LinearLayoutManager(FullScreenActivity.this);
		RecyclerView recyclerView = singleBottomSheet.findViewById(R.id.sources_recycler_view);
		TextView title = singleBottomSheet.findViewById(R.id.content_view_title);
		title.setText(FullScreenActivity.this.getText(R.string.menu_ptz_presets));

		presetSheetBehavior = BottomSheetBehavior.from(singleBottomSheet);
		presetSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

		LinkedHashMap sourcesMap = new LinkedHashMap<>();
		for (String name : ptzPresetNames) {
			sourcesMap.put(name, new Triple<>(null, Boolean.TRUE, name));
		}
		presetAdapter = new SourceAdapter(this, sourcesMap, -1, R.layout.popup_window_item,
				this::onPresetSelected);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(presetAdapter);
	}

	/**
	 * The tapped row's text is looked up in ptzPresetNames; if no name matches, index 0 is used
	 * and the first preset is sent.
	 */
	private void onPresetSelected(View view) {
		int presetIndex = 0;
		TextView textView = (TextView) view.findViewById(R.id.source_item_text);
		if (presetSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			presetSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		}
		for (int i = 0; i < ptzPresetNames.length; i++) {
			if (ptzPresetNames[i].equals(textView.getText().toString())) {
				presetIndex = i;
				break;
			}
		}
		presetAdapter.setSelectedPosition(presetIndex);
		getVApp().sendCameraPreset(videoHelper.getVideoId(), ptzPresetNames[presetIndex]);
		presetAdapter.notifyDataSetChanged();
		screenModeTitle.setText(getString(R.string.menu_ptz_presets) + ": " + textView.getText().toString());
	}

	/**
	 * Opens the outputs screen limited to this one camera.
	 */
	private void openOutputs() {
		Intent outputsActivityIntent = new Intent(FullScreenActivity.this, OutputsActivity.class);
		List<CameraModels.CameraItem> singleCamera = new ArrayList<>();
		singleCamera.add(new CameraModels.CameraItem(videoHelper.getCameraId(), cameraName, null, null));
		outputsActivityIntent.putExtra("cameras_list", (ArrayList<CameraModels.CameraItem>) singleCamera);
		outputsActivityIntent.putExtra("from_single_camera", "true");
		outputsActivityIntent.putExtra("all_outputs", false);
		startActivity(outputsActivityIntent);
	}


	/**
	 * A null or empty bookmark ID opens nothing; the result comes back to onActivityResult with
	 * request code 110.
	 */
	private void openEditBookmark(String bookmarkId) {
		if (bookmarkId != null && !bookmarkId.isEmpty()) {
			skipStop = false;
			Intent i = new Intent(this, EditBookmarkActivity.class);
			i.putExtra("BookmarkId", bookmarkId);
			i.putExtra("OpenedFromScreen", "Live");
			startActivityForResult(i, 110);
		}
	}

	/**
	 * The snackbar is kept in a field so entering PIP or starting a new bookmark save can dismiss
	 * it.
	 */
	private void showSnackbar(String message, String actionText, View.OnClickListener action) {
		snackbar = SnackbarHelperKt.createSnackbar(findViewById(android.R.id.content), message, 3500, actionText, action, SNACKBAR_OFFSET);
		if (snackbar != null) {
			snackbar.show();
		}
	}

	/**
	 * Runs on a background thread; the bookmark time is the last frame time, or now when no frame
	 * time is known, and a null or empty ID returned by the repository counts as failure.
	 */
	private void createQuickBookmark() {
		final long timeUtc = lastVideoTime;
		String bookmarkId = bookmarkRepository.addBookmark(
				null,
				videoHelper.getCameraId(),
				"",
				getString(R.string.bookmark_quick_name),
				timeUtc != 0 ? timeUtc : System.currentTimeMillis(),
				null,
				null,
				null
		);
		runOnUiThread(() -> onBookmarkCreated(bookmarkId));
	}

	/**
	 * The result is shown as the small indicator in PIP and as a snackbar otherwise.
	 */
	private void onBookmarkCreated(String bookmarkId) {
		if (isInPictureInPictureMode()) {
			showPipBookmarkResult(bookmarkId);
		} else {
			showBookmarkResult(bookmarkId);
		}
	}

	private void showBookmarkResult(String bookmarkId) {
		bookmarkView.setState(CreateBookmarkView.ViewState.ENABLED_STATE);
		if (bookmarkId != null && !bookmarkId.isEmpty()) {
			if (bookmarkEditAllowed) {
				showSnackbar(getString(R.string.bookmark_add_success_message),
						getString(R.string.snackbar_edit_btn_text),
						view -> onSnackbarEdit(bookmarkId, view));
			} else {
				showMessage(getString(R.string.bookmark_add_success_message));
			}
		} else {
			showMessage(getString(R.string.bookmark_add_failed_message));
		}
	}

	/**
	 * Re-enables the PIP bookmark action, shows success or failure, and hides the indicator after
	 * 2000 ms.
	 */
	private void showPipBookmarkResult(String bookmarkId) {
		if (getVApp().hasPictureInPictureFeature()) {
			setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(buildPipActions(true)).build());
		}
		if (bookmarkId != null && !bookmarkId.isEmpty()) {
			bookmarkIndicator.setState(CreateBookmarkIndicatorView.IndicatorState.SUCCESS_STATE);
		} else {
			bookmarkIndicator.setState(CreateBookmarkIndicatorView.IndicatorState.FAIL_STATE);
		}
		indicatorHandler.sendEmptyMessageDelayed(HIDE_INDICATOR_WHAT, 2000L);
	}

	/**
	 * Nothing happens without a repository and video helper; otherwise the saving state is shown
	 * and the bookmark is created on a new thread.
	 */
	private void saveBookmark() {
		if (bookmarkRepository != null && videoHelper != null) {
			if (isInPictureInPictureMode()) {
				if (bookmarkIndicator != null) {
					bookmarkIndicator.setVisibility(View.VISIBLE);
					bookmarkIndicator.setState(CreateBookmarkIndicatorView.IndicatorState.SAVING_STATE);
				}
			} else {
				bookmarkView.setState(CreateBookmarkView.ViewState.SAVING_STATE);
			}
			if (snackbar != null && snackbar.isShown()) {
				snackbar.dismiss();
			}
			new Thread(() -> createQuickBookmark()).start();
		}
	}

	private void onSnackbarEdit(String bookmarkId, View view) {
		openEditBookmark(bookmarkId);
	}

	private void onBookmarkClick(View view) {

		if (getVApp() != null && getVApp().getAnalyticsTracker() != null) {
			getVApp().getAnalyticsTracker().logBookmarkButtonClicked("Live");
		}
		saveBookmark();
	}

	/**
	 * Transient and permanent focus loss stop listening; other focus changes, including regaining
	 * focus, leave audio as it is.
	 */
	private void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			audioIcon.setAudioState(false);
			stopAudio();
		}
	}


	private void onAudioIconClick(View view) {
		cancelAutoHide();
		audioIcon.handleClick();

	}


	/**
	 * While loading, the share icon is replaced by a progress layout; clearing the action view
	 * brings the icon back.
	 */
	private void setShareLoading(boolean loading) {
		if (shareMenuItem != null) {
			if (loading) {
				shareMenuItem.setActionView(R.layout.menu_item_loading);

			} else {
				shareMenuItem.setActionView(null);

			}
		}
	}

	/**
	 * Without a current server ID no request is made and handleShareLink(null) shows the failure
	 * message.
	 */
	private void fetchShareUrl(String alarmId) {
		String serverId;
		if ((serverId = ConnectionManager.getCurrentServer().getServerId()) != null && !serverId.isEmpty()) {
			String shareUrl = ShareLinkHelper.Companion.buildShareLink(ConnectionManager.getCurrentServer().getServerUrl(), alarmId);
			requestManager.fetch(shareUrl, new ShareResultCallback(this));
		} else {
			handleShareLink(null);
		}
	}

	/**
	 * Callable from any thread, since it posts to the UI thread; a null link or one from which
	 * extractPublicShareLink gets nothing shows the failure message.
	 */
	final void handleShareLink(final String shareLink) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setShareLoading(false);
				String shareText = ShareLinkHelper.Companion.extractPublicShareLink(shareLink);

				if (shareText == null) {
					showMessage(getString(R.string.share_request_failed));
				} else {
					shareText(shareText);
				}
			}
		});

	}

	/**
	 * Hands the link to any app that accepts plain text through the system chooser.
	 */
	private void shareText(String text) {
		vApp.getAnalyticsTracker().logShareLinkCreated("Live");
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, null));
	}

	protected void showMessage(String msg) {
		showSnackbar(msg, null, null);
	}

	/**
	 * Skips the check while the provider is already checking; otherwise it waits for the result on
	 * a new thread and sets the map item's visibility on the UI thread.
	 */
	private void refreshMapMenuItem() {
		MapDataProvider mapProvider = getVApp().getMapDataProvider();
		if (mapMenuItem != null && !mapProvider.isChecking()) {
			new Thread(() -> checkMapAvailable(mapProvider)).start();
		}
	}

	private void checkMapAvailable(MapDataProvider mapProvider) {
		try {
			boolean mapAvailable = (Boolean) mapProvider.checkAvailableTileSourceAsync(LifecycleOwnerKt.getLifecycleScope(this)).get();
			runOnUiThread(() -> setMapMenuVisible(mapAvailable));
		} catch (ExecutionException | InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void setMapMenuVisible(boolean visible) {
		mapMenuItem.setVisible(visible);
	}

	/**
	 * When the activity is finishing, the dialog is not dismissed and the reference is dropped
	 * instead; the toolbar slides back in either way.
	 */
	private void dismissLiveDialog(List<View> viewsToHide) {
		if (!isFinishing()) {
			splashDialog.dismiss();
		} else {
			splashDialog = null;
		}
		hideViews(viewsToHide);
	}

	/**
	 * With no preset names only a toast is shown; otherwise the sheet is built on first use and
	 * toggled between expanded and hidden, with the title naming the selected preset if there is
	 * one.
	 */
	private void togglePresets() {
		if (ptzPresetNames.length == 0) {
			ViewUtils.makeToast(this, getString(R.string.msg_no_ptz_presets), Toast.LENGTH_SHORT).show();
		} else {
			if (presetSheetBehavior == null) {
				setupPresetSheet();
			}
			if (presetSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
				presetSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
				screenModeTitle.setText("");
			} else {
				presetSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				if (presetAdapter != null && presetAdapter.getSelectedPosition() != -1) {
					screenModeTitle.setText(getString(R.string.menu_ptz_presets) + ": " + ptzPresetNames[presetAdapter.getSelectedPosition()]);
				} else {
					screenModeTitle.setText(getString(R.string.menu_ptz_presets));
				}
			}
		}
	}

	/**
	 * The camera ID, server ID (null without a session) and "Live" are turned into JSON and
	 * Base64-encoded, and that string is what fetchShareLink passes on as the alarm ID.
	 */
	private void shareLive() {
		String serverId = null;
		if (vApp.getConnectionSession() != null) {
			serverId = vApp.getConnectionSession().getServerSettings().getServerId();
		}
		ShareLinkItem liveShareItem = ShareLinkItem.Companion.create(videoHelper.getCameraId(), serverId, "Live");
		String shareJson = liveShareItem.toJson().toString();
		fetchShareLink(ShareLinkHelper.Companion.encodeBase64(shareJson));
	}

	private void openMap() {
		FragmentNavigator.openMapActivity(this, videoHelper.getCameraId(), "Live");
	}

	/**
	 * Draws a white plus sign at the screen centre as the aim point for tap-and-hold PTZ.
	 */
	private class CrosshairView extends View {
		Paint p;

		public CrosshairView(Context context) {
			super(context);
			p = new Paint();
			p.setColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Point screenSize = getScreenSize();
			float centerX = screenSize.x / 2;
			float centerY = screenSize.y / 2;
			float width = 2f * centerX;
			// Each arm extends 1.5 percent of the screen width from the centre: on a 1080 px wide
			// screen the centre x is 540 and each line is 2 * 16.2 = 32.4 px long.
			float stroke = width * 0.015f;
			canvas.drawLine(centerX - stroke, centerY, centerX + stroke, centerY, p);
			canvas.drawLine(centerX, centerY - stroke, centerX, centerY + stroke, p);
		}
	}

}
