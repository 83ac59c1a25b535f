/*
 * Base fragment that shows the cameras of a named view in a GridView. onCreate gets the activity,
 * the application and the connection banner helper, and onViewCreated sizes the grid and builds
 * the adapter. Cameras are fetched on a background thread by loadCanvas, and the adapter builds
 * cell views in batches of 30 as the grid scrolls. Empty logo cells pad the grid so that it fills
 * whole rows. onResume and onPause pair up the connection listeners, the scroll listener and the
 * banner helper. The adapter also drives a single audio player shared by every cell's speaker
 * icon. Subclasses fill in the hooks reloadCanvas, onCanvasLoaded and onCellShown.
 */
package com.velvoza.mobile.ux;

import app.ui.CompositeScrollListener;
import app.ui.ConnectionBannerManager;
import app.ui.DiagnosticOverlay;
import app.ui.ReconnectCallback;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.AudioErrorListener;
import app.audio.AudioPlayer;
import app.audio.AudioSourceItem;
import app.audio.AudioStatusProvider;
import app.audio.ExoAudioPlayer;
import app.model.CameraModels;
import app.model.RelatedCamera;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.map.activity.MapActivity;
import com.velvoza.mobile.video.VideoImageView;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.google.android.exoplayer2.source.MediaSource;

@SuppressLint("ValidFragment")
public class CanvasFragment extends ToolbarFragment implements ReconnectCallback {
    /**
     * Written by the loadCanvas thread and read by the adapter. It may be null, and its length can
     * differ from cameraCount, so readers check both.
     */
    protected CameraModels.CameraItem[] cameras;
    /**
     * Number of camera cells. It sizes cellViews and, together with padCount, the adapter's item
     * count.
     */
    protected int cameraCount;

    public CanvasAdapter adapter;
    protected Handler uiHandler;

    protected MainApplication app = null;
    protected AppCompatActivity activity = null;
    protected GridView gridView = null;

    private Display display = null;

    protected int cellWidth = 0;
    protected int cellHeight = 0;

    /**
     * One slot per camera. A slot stays null until loadCells creates the batch it belongs to.
     */
    protected View[] cellViews = null;
    /**
     * Count of empty logo cells after the cameras. updateColumns recomputes it whenever the column
     * count may change.
     */
    protected int padCount = 0;
    protected boolean isDataLoaded = false;

    protected int orientation = 0;
    protected String title = null;
    protected String canvasName = null;

    private Context hostActivity = null;
    private boolean isPaused = false;

    private final CompositeScrollListener scrollListeners = new CompositeScrollListener();

    // Position at which the next batch of cells is created
    private int loadLimit = 30;

    public CanvasFragment() {
        super();
        cameras = null;
        cameraCount = 0;
        padCount = 0;
        cellViews = null;
    }

    /**
     * cnt sets how many camera cells the grid has. canvas is the view name passed to
     * getCamerasForView.
     */
    public CanvasFragment(int cnt, String t, String canvas) {
        this();
        title = t;
        cameraCount = cnt;
        canvasName = canvas;
    }

    /**
     * With no container there is nothing to attach to, so no view is made.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;

        return inflater.inflate(R.layout.canvas, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;

        // Redraws the grid while isPaused is already true, so getView hands out empty cells in
        // place of live camera cells.
        gridView.invalidateViews();
        if(gridView.getAdapter() != null) {
            ( (CanvasAdapter)gridView.getAdapter()).releaseAudio();
            // A pending deep link is cleared only if the resume-after-push flag was already set.
            // The flag is then set, so the next pause clears it.
            if (app.isResumeAfterPush()) {
                app.clearPendingDeepLink();
            }
            app.setResumeAfterPush(true);
        }

        // These must stay paired with the additions in onResume, or uiHandler would be registered more
        // than once.
        ConnectionManager.removeListener(uiHandler);
        ConnectivityStateReceiver.removeHandler(uiHandler);

        // Detached here and attached again in onResume, with the activity current at that time.
        hostHelper.detach();

        updateToolbar();
        // Removed here and set again in onResume, so added scroll listeners get events only while
        // the fragment is resumed.
        gridView.setOnScrollListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;


        ConnectionManager.addListener(uiHandler);
        ConnectivityStateReceiver.addHandler(uiHandler);

        hostHelper.attach(getActivity());
        gridView.setOnScrollListener(scrollListeners);

        if (hostHelper.isServerConnected()) {
            // CanvasGridFragment is left out of the reload on resume.
            if (!(this instanceof CanvasGridFragment)) {
                reloadCanvas();
            }
        } else {
            // With no server connection the server list opens in place of reloading.
            hostHelper.openServerList();
        }
    }

    /**
     * Listeners are collected in the composite, which is attached to the grid only between
     * onResume and onPause. A listener added while paused starts to get events at the next resume.
     */
    public void addScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.addOnScrollListener(listener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar();

        // Allocated here, before the adapter is built, because the adapter's constructor calls
        // loadCells, which fills this array. Resetting loadLimit makes the first batch start at
        // position 0.
        cellViews = new View[cameraCount];
        loadLimit = 30;

        // screen size
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        gridView = (GridView) view.findViewById(R.id.gridview);
        // Must follow the gridView lookup, since it sets the grid's columns and cell size.
        updateColumns();

        //KEEP_ALIVE
        if (app.isKeepAlive())
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The Up arrow is shown only when the activity has no drawer layout, this is not the
        // all-cameras grid, and an action bar exists.
        if (activity.findViewById(R.id.drawer_layout) == null && !(this instanceof com.velvoza.mobile.ux.AllCamerasGridFragment) && null != activity.getSupportActionBar())
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Populate the canvas
        adapter = new CanvasAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setDrawingCacheEnabled(true);
    }

    /**
     * Shows this canvas's title in the toolbar; the alarm camera grid has a fixed title.
     */
    protected void initToolbar() {
        if (this instanceof CameraGridFragment)
            setScreenTitle(getString(R.string.multicamera_alarm_title));
        else
            setScreenTitle(title);
    }

    /**
     * Rebuilds the options menu, whose items depend on the session and on the loaded canvas.
     */
    protected void updateToolbar() {
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Portrait uses 2 columns and at least 8 cells, and landscape uses 3 columns and at least 6.
     * With 5 cameras in portrait, 3 pads make 8 cells. With 7 in landscape, 7 % 3 = 1, so 2 pads
     * fill the last row to 9.
     */
    protected void updateColumns() {
        this.orientation = getResources().getConfiguration().orientation;
        int columns = 2;
        int maxPads = 8;
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 3;
            maxPads = 6;
        }

        if (cameraCount <= maxPads)
            padCount = maxPads - cameraCount;
        else {
            if (cameraCount % columns != 0)
                padCount = columns - cameraCount % columns;
            else
                padCount = 0;
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dispWidth = displayMetrics.widthPixels;
        // Three pixels per column are held back for spacing. A 1080 px wide portrait screen gives
        // (1080 - 6) / 2 = 537 px cells, 537 * 3 / 4 = 402 px tall, a 4:3 shape.
        cellWidth = (dispWidth - columns * 3) / columns;
        cellHeight = cellWidth * 3 / 4;


        gridView.setNumColumns(columns);
        gridView.setColumnWidth(cellWidth);
    }

    protected void loadCanvas() {
            // Runs off the UI thread, so onCanvasLoaded is called on this worker thread too.
            // Cameras are fetched only while a server is connected. The finally block makes sure
            // onCanvasLoadFinished runs even when the fetch throws.
            Thread thread = new Thread("Creating the canvas") {
                public void run() {
                    try {
                        if (hostHelper.isServerConnected() && app != null)
                            cameras = app.getCamerasForView(canvasName);

                        onCanvasLoaded();
                    } finally {
                        onCanvasLoadFinished();
                    }
                }
            };
            thread.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other orientation values leave the layout as it was.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            updateColumns();
    }

    /**
     * False from onPause until the next onResume, and getView reads it to decide between real and
     * empty cells.
     */
    protected boolean isInForeground() {
        return !isPaused;
    }

    public void onCanvasLoaded() {
    }

    /**
     * Rebuilds the menu once loading ends, whether or not cameras were fetched.
     */
    protected void onCanvasLoadFinished() {
        updateToolbar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept only when the context is an Activity, since setProgressVisible casts it. After onDetach
        // clears it, progress updates are dropped.
        if (context instanceof Activity)
            hostActivity = context;
    }

    public void removeScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.removeOnScrollListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (AppCompatActivity) getActivity();
        app = (MainApplication) activity.getApplication();
        // The helper gets this fragment as its listener, so reconnection is reported through
        // onReconnected.
        hostHelper = ConnectionBannerManager.getInstance(activity);
        hostHelper.setListener(this);
    }


    @Override
    public void onReconnected() {

    }


    protected void reloadCanvas() {

    }

    protected void onCellShown(int position) {

    }

    /**
     * Attached as the tag of each cell view. index is the cell's grid position. videoView and
     * titleView are null for cells with no camera. lock is shared with callers through getLock.
     */
    protected class CanvasItemHolder {
        private int index = 0;
        private VideoImageView videoView = null;
        private TextView titleView = null;
        private ProgressBar progressBar = null;
        private Lock lock = new ReentrantLock();
        private Lock frameLock = new ReentrantLock();
        private boolean active = true;

        public CanvasItemHolder(int cameraIndex, VideoImageView vView, ProgressBar pBar, TextView tView) {
            index = cameraIndex;
            videoView = vView;
            progressBar = pBar;
            titleView = tView;
        }

        public boolean isActive() {
            return active;
        }

        public int getIndex() {
            return index;
        }

        public Lock getLock() {
            return lock;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public View getVideoView() {
            return videoView;
        }

        protected void deactivate() {
            active = false;
        }

        public void setProgressVisible(final boolean visible) {
            // Has no effect for the cell at index 0 when it has a video view.
            if (index == 0 && videoView != null)
                return;

            // Visibility must change on the UI thread, so the change is posted through the host
            // activity. Once the fragment is detached, hostActivity is null and the update is
            // dropped.
            if (hostActivity != null) {
                ((Activity) hostActivity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null)
                            progressBar.setVisibility(visible ? ProgressBar.VISIBLE : ProgressBar.GONE);

                    }
                });
            }
        }
    }

    /**
     * The item count is the cameras plus the padding. Camera positions return the views cached in
     * cellViews, and every other position gets a new empty ImageView, since convertView is never
     * reused. One audio player serves all cells. audioIcons grows by one icon for each camera cell
     * made while audio is available, so an index into it matches a grid position only when cells
     * are made in order.
     */
    public class CanvasAdapter extends BaseAdapter implements AudioStatusProvider, AudioErrorListener, CanvasFragment.DataChangeListener, AudioPlayer.PlayerControl {
        private LayoutInflater inflater = null;
        private Bitmap emptyCellBitmap = null;
        private ArrayList<AudioIcon> audioIcons = new ArrayList<>();
        private AudioPlayer audioController = null;
        private AudioSourceItem audioSession = null;
        private AudioSourceItem lastAudioSession = null;
        private Context context;

        public CanvasAdapter(Context context) {
            super();
            inflater = activity.getLayoutInflater();
            // May be null, in which case every empty cell uses the built-in drawable.
            emptyCellBitmap = app.loadCoBrandingLogo(ConnectionManager.getCurrentServer());
            this.context = context;
            loadCells();
        }

        @Override
        public void prepare(MediaSource status) {

            // May be called off the UI thread, so the player call is posted. audioController is
            // checked again on the UI thread because releaseAudio can set it to null before the
            // post runs.
            if (getActivity() != null && audioController != null) {
                final MediaSource stat = status;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (audioController != null)
                            audioController.onSourcePrepared(stat);
                    }
                });
            }
        }

        @Override
        public void restart() {
            if (getActivity() != null && audioController != null) {
                // Restarting here means pausing the player on the UI thread, with the same double
                // null check as prepare.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (audioController != null)
                            audioController.pause();
                    }
                });
            }
        }

        @Override
        public int getCount() {
            int size = cameraCount + padCount;

            return size;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int i) {
            // Padding positions past the cameras array are disabled, and while cameras is null
            // every position is.
            return !(cameras == null || (i > cameras.length - 1));
        }

        @Override
        public void onDataChanged() {
            CanvasAdapter.this.notifyDataSetChanged();
        }

        /* Creates the view of the cell at the given position
        *
        */
        public View createCellView(final int position, final int cellsCount) {
            // Inflated with no parent because the view is cached in cellViews and handed to the
            // grid later from getView.
            View view = inflater.inflate(R.layout.grid_item, null);

            // A camera cell is built only when the position has a loaded, non-null camera. Any
            // other position gets the plain empty layout in the else branch.
            if (cameras != null && position < cameras.length && cameras[position] != null) {
                TextView title = (TextView) view.findViewById(R.id.grid_item_title);
                title.setText(cameras[position].getName());

                TextView label = (TextView) view.findViewById(R.id.grid_item_text);
                label.setVisibility(TextView.GONE);

                final VideoImageView videoView = (VideoImageView) view.findViewById(R.id.grid_item_image);
                videoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                videoView.setAdjustViewBounds(false);

                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.grid_item_progressBar);
                progressBar.setVisibility(ProgressBar.VISIBLE);



                Activity tAc = app.getCurrentActivity();
                // Speaker icons and the diagnostics overlay are added only when the current
                // activity is one of these three.
                if (tAc instanceof CanvasSpinnerActivity || tAc instanceof MainSpinnerActivity || tAc instanceof MapActivity) {

                    if (app.getConnectionSession() != null && app.getConnectionSession().supportsIncomingAudio()) {
                        // The player is created once and shared by later cells until releaseAudio
                        // drops it.
                        if (audioController == null)
                            audioController = new ExoAudioPlayer(null,this);
                        audioController.setPlayerControl(this);
                        //view init
                        final AudioIcon audio = new AudioIcon(context);
                        audio.setId(R.id.grid_item_sound);
                        audio.setCallbackContext(this);
                        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.BELOW, R.id.titleContainer);
                        lp.height = ViewUtils.dpToPxInt(30);
                        lp.width = ViewUtils.dpToPxInt(30);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                        lp.setMargins(0,ViewUtils.dpToPxInt(5),ViewUtils.dpToPxInt(5),0);
                        audio.setBackgroundColor(getResources().getColor(R.color.black_semitransparent));
                        audio.setLayoutParams(lp);
                        // Hidden until a microphone is found for this camera.
                        audio.setVisibility(View.GONE);

                        //set initial state of the audio button
                        if (audioIcons != null && audioIcons.size() < cellsCount) {
                                // Every icon added while fewer icons exist than cellsCount starts
                                // with the off image. cellsCount is the end of the current batch.
                                audio.setImageResource(R.drawable.speaker_shadow_off_selector);
                        }
                        RelatedCamera cameraSource = app.getMicrophoneForCamera(cameras[position].getId());

                        ((RelativeLayout) view.findViewById(R.id.GridItem)).addView(audio);
                        if (audioIcons != null) {
                            audioIcons.add(audio);
                            // Copies the state of the icon stored at index position. When cells
                            // are made in order from 0, that is the icon just added, so its state
                            // is unchanged.
                            for (int x = 0; x < audioIcons.size(); x++) {
                                if (position == x)
                                    audio.setAudioStateExplicitly(audioIcons.get(x).getAudioState());
                            }
                        }

                        if (cameraSource != null && cameraSource.getId() != null && !cameraSource.getId().toString().isEmpty()) {
                            audio.setVisibility(View.VISIBLE);
                            // A Live property of "No" marks the icon as lacking rights and gives
                            // it no touch handler.
                            if (cameraSource.getProperty("Live") != null && cameraSource.getProperty("Live").equals("No"))
                                audio.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
                            else {
                                    audio.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // Touches are ignored until the player is ready, but
                                            // true is still returned, so the event is always
                                            // consumed.
                                            if (audioController != null && audioController.isReady()) {
                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                    int[] state = {android.R.attr.state_pressed};
                                                    audio.setImageState(state, false);
                                                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                                    // Only when switching on: other icons are turned off
                                                    // first, and the previous session is kept so
                                                    // startAudio can tell a resume from a switch.
                                                    if (!((AudioIcon) v).getAudioState()) {
                                                        for (AudioIcon icon : audioIcons) {
                                                            // turn off all audio icons when live audio is allowed
                                                            if (cameraSource != null && cameraSource.getProperty("Live") != null && cameraSource.getProperty("Live").equals("Yes"))
                                                                icon.setAudioStateExplicitly(false);
                                                        }
                                                        lastAudioSession = audioSession;
                                                        audioSession = new AudioSourceItem(cameraSource);
                                                        // The pending deep link carries the new session id.
                                                        // stopAudio, stopAudioAt, onError and a pause can
                                                        // clear it.
                                                        app.setPendingDeepLink(audioSession.getId());
                                                    }
                                                    // audioSession has already been replaced, so any
                                                    // start the click leads to uses the new session.
                                                    audio.onClick(v);
                                                    int[] state = {-android.R.attr.state_pressed};
                                                    audio.setImageState(state, false);
                                                } else {
                                                    int[] state = {-android.R.attr.state_pressed};
                                                    audio.setImageState(state, false);
                                                }

                                                // Refreshes the whole grid so every icon shows its
                                                // current state.
                                                if (adapter != null)
                                                    adapter.notifyDataSetChanged();

                                            }
                                            return true;
                                        }
                                    });

                            }
                        }
                    }

                    final View videoOverlay = view.findViewById(R.id.videoOverlay);
                    if (app.isVideoDiagnosticsOverlayEnabled()) {
                        // The overlay is set only when diagnostics are enabled and only in the
                        // three activities above.
                        videoView.setVideoOverlay(new DiagnosticOverlay(videoOverlay));
                    }
                }
                videoView.setVisibility(View.VISIBLE);

                videoView.initViews(activity,
                        (ImageView) view.findViewById(R.id.grid_item_motion),
                        (ImageView) view.findViewById(R.id.grid_item_recording),
                        progressBar,
                        label);
                // The holder keeps the position plus the progress bar, and the label is passed as
                // the title view.
                videoView.setSuspended(false);
                CanvasItemHolder holder = new CanvasItemHolder(position, videoView, progressBar, label);
                view.setTag(holder);
            } else {
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.grid_item_progressBar);
                ImageView cameraImageView = (ImageView) view.findViewById(R.id.grid_item_image);
                // A cell with no camera keeps its default image, centred, and its holder has no
                // video view.
                cameraImageView.setScaleType(ImageView.ScaleType.CENTER);
                CanvasItemHolder holder = new CanvasItemHolder(position, null, progressBar, null);
                view.setTag(holder);
            }

            return view;
        }

        /**
         * For example, with loadLimit at 30, asking for position 30 raises it to 60 and builds
         * cells 30 to 59. itemView was read before that batch, so this call still returns an empty
         * cell. The notifyDataSetChanged in loadCells then redraws it with the real view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;

            if (cellViews != null && cellViews.length > position) {
                itemView = cellViews[position];

                if(position == loadLimit) {
                    loadLimit += 30;
                    loadCells();
                }

                // A cached cell is shown only while the fragment is in the foreground. Otherwise
                // an empty cell stands in for it.
                if (itemView != null && isInForeground()) {
                    onCellShown(position);

                    itemView.setLayoutParams(new GridView.LayoutParams(cellWidth, cellHeight));
                    return itemView;
                }
            }

            ImageView emptyView;
            emptyView = new ImageView(activity);
            emptyView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


            int posOffs = position - cellViews.length;
            // In portrait with 2 columns, adding 1 on every second row pair flips the parity,
            // which makes a checkerboard. With 5 cells cached, position 5 gives 0 (bitmap), 6
            // gives 2 (bitmap) and 7 gives 3 (drawable).
            int pad = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (position / 2 & 1) != 0) ? posOffs + 1 : posOffs;
            if (emptyCellBitmap != null && (pad & 1) == 0)
                emptyView.setImageBitmap(emptyCellBitmap);
            else
                emptyView.setImageResource(R.drawable.ico_empty_cell_logo);

            emptyView.setLayoutParams(new GridView.LayoutParams(cellWidth, cellHeight));
            emptyView.setClickable(false);
            emptyView.setEnabled(false);

            itemView = emptyView;

            return itemView;
        }

        public void loadCells() {
            // The batch covers positions from loadLimit - 30 up to the smaller of cameraCount and
            // loadLimit. With 45 cameras and loadLimit 60 it builds 30 to 44, and once loadLimit
            // passes cameraCount a batch builds nothing.
            final int start = loadLimit > 30 ? loadLimit - 30 : 0;
            final int limit = Math.min(cameraCount, loadLimit);

            for(int i = start; i < limit; i++) {
                // The batch end is passed as cellsCount and bounds the icons that get the off
                // image in createCellView.
                View itemView = createCellView(i, limit);
                cellViews[i] = itemView;
            }

            CanvasAdapter.this.notifyDataSetChanged();

            updateToolbar();
        }

        public void releaseAudio() {
            if(audioController != null){
                // Once released, the controller is set to null, so only the next camera cell built
                // with audio support creates a new player.
                audioController.release();
                audioController = null;
            }
        }

        public void stopAudioFrom(int index) {
            // Stops each icon from index to the end of audioIcons. Indexes count icons in creation
            // order.
            for (int i = index; i < audioIcons.size(); i++)
                stopAudioAt(i);
        }

        public void stopAudioAt(int index) {
            // Out-of-range indexes and icons that are already off are skipped. Otherwise the deep
            // link is cleared, the stream is closed and the icon is switched off.
            if (audioIcons.size() > index) {
                if (audioIcons.get(index).getAudioState()) {
                    if (app != null)
                        app.clearPendingDeepLink();
                    if (audioController != null)
                        audioController.stopAndCloseStream();
                    audioIcons.get(index).setAudioStateExplicitly(false);
                }
            }
        }

        @Override
        public void onError(final String message) {
            // The deep link is cleared on the calling thread, and icon changes and the toast are
            // posted to the UI thread.
            app.clearPendingDeepLink();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (AudioIcon audio : audioIcons) {
                            // Icons whose content description marks them disabled keep their
                            // state, and all others are switched off.
                            if(!audio.getContentDescription().equals("audio_icon_disabled_state"))
                                audio.setAudioStateExplicitly(false);
                        }

                        if (message != null)
                            ViewUtils.makeToast(app.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public boolean startAudio() {
            // The first session, or the same one again, sets the primary source and resumes. A
            // different session switches the stream with updateStream. audioSession must have been
            // set by the touch handler first. False means there is no player or it is not ready.
            if (audioSession.equals(lastAudioSession) || lastAudioSession == null){
                if(audioController != null){
                    audioController.setPrimarySource(audioSession);
                    if (audioController != null && audioController.isReady()) {
                        audioController.resume();
                        return true;
                    }
                }
            }
            else {
                if (audioController != null && audioController.isReady()) {
                    audioController.updateStream(audioSession,null);
                    return true;
                }

            }

            return false;

        }

        @Override
        public boolean stopAudio() {
            // Stopping also clears the deep link. When there is no player, or it is not ready,
            // nothing changes and false is returned.
            if (audioController != null && audioController.isReady()) {
                audioController.stop();
                app.clearPendingDeepLink();
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * The adapter implements this, and onDataChanged redraws the whole grid.
     */
    public interface DataChangeListener {
        void onDataChanged();
    }

}
