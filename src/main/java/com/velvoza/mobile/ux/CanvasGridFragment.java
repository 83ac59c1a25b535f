/*
 * Shows a layout's cameras as a grid of live video cells and keeps one stream open per nearby
 * cell. Once onCanvasLoaded has a camera list, handler message 100 sizes videoStreams to that list
 * and loads the cells. onCellShown then requests each cell's stream on its own thread and stores
 * it in videoStreams by grid position. Scrolling, view recycling, rotation and pausing call
 * reloadCanvas, stopVideoOutsideRange or the stop-all methods to request or stop streams. Threads
 * coordinate through a monitor on each camera object and a lock held by each cell holder.
 */
package com.velvoza.mobile.ux;

import app.model.CameraModels;
import app.model.VideoStream;
import app.manager.SnackbarHelperKt;
import app.ui.ScrollableListView;
import app.ui.ViewUtils;
import logging.Logger;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mobile.video.VideoImageView;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;

/**
 * Besides the grid callbacks, it acts as a ScrollableListView whose scroll flag is only stored and
 * reported back, and whose refresh state is always false.
 */
public class CanvasGridFragment extends CanvasFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, ScrollableListView {

    public static final String TAG = CanvasGridFragment.class.getSimpleName();
    /**
     * Open stream of each grid cell, indexed by position. It is null before the first load and
     * empty after stopAllVideos, and in both cases onCellShown requests nothing. Message 100 fills
     * it with nulls, one per camera, and a null entry marks a cell that still needs a stream.
     */
    private VideoStream[] videoStreams = null;
    private AppCompatActivity appCompatActivity = null;
    /**
     * Backs setScrollEnabled and isScrollEnabled; nothing else in this class reads it.
     */
    private boolean userVisible = true;
    private boolean outputsButtonEnabled = false;
    /**
     * Lets onResume tell the first resume apart from later ones, which recreate the fragment.
     */
    private boolean resumedOnce = false;
    /**
     * Kept so replaceWithNewFragment can build an identical instance. They stay null when the
     * no-argument constructor was used.
     */
    private String layoutId = null;
    private String layoutName = null;

    private int layoutType;

    @Override
    public boolean isRefreshing() {
        return false;
    }

    public CanvasGridFragment() {
        super();
    }

    /**
     * The superclass takes the same values in a different order (type, id, name), so callers of
     * this constructor pass id first.
     */
    public CanvasGridFragment(String id, String name, int type) {
        super(type, id, name);
        layoutId = id;
        layoutName = name;
        layoutType = type;
    }

    /**
     * Resends the target size of every stream in the visible window, one thread per cell, using
     * the current cellWidth and cellHeight.
     */
    private void requestVisibleResolutions() {
        //On rotation, request new resolution
        if (gridView != null & cameras != null) {
            final int firstVisible = gridView.getFirstVisiblePosition();
            // The window is a fixed count past the first visible cell (12 for one column, 9
            // otherwise), not the grid's own last visible position.
            int lastVisible = getLastVisibleIndex(firstVisible, 0);

            // Clamps the window to the last camera. With 5 cameras and a computed last index of 9,
            // the loop covers 0 through 4.
            lastVisible = lastVisible > cameraCount - 1 ? cameraCount - 1 : lastVisible;
            for (int curVisibleIndex = firstVisible; curVisibleIndex < lastVisible + 1; curVisibleIndex++) {
                final int index = curVisibleIndex;
                Thread serverCommThread = new Thread("Request new video resolution " + curVisibleIndex) {
                    @Override
                    public void run() {
                        // Runs on the worker thread, so it reads the camera and cell size as they
                        // are when the thread starts.
                        CameraModels.CameraItem cam2 = cameras[index];
                        int height = cellHeight;
                        int width = cellWidth;
                        // Without a known camera resolution no aspect ratio exists, so nothing is
                        // sent for that cell.
                        if (cam2.getWidth() == 0 || cam2.getHeight() == 0)
                            return;
                        //Calculate ratio and request right size video.
                        float ratio = (float) cam2.getHeight() / (float) cam2.getWidth();
                        // Fits the camera's aspect ratio into the cell. For a 1920x1080 camera in
                        // a 400x300 cell the ratio is 0.5625, giving 400x225. For a 1080x1920
                        // camera the height would be 711, over 300, so the width becomes 300 /
                        // 1.777 = 168 and the size is 168x300.
                        int fittedHeight = (int) (ratio * cellWidth);
                        int fittedWidth = width;
                        if (fittedHeight > cellHeight) {
                            fittedWidth = (int) ((float) cellHeight / ratio);
                            fittedHeight = cellHeight;
                        }
                        height = fittedHeight;
                        width = fittedWidth;

                        // Shares the camera's monitor with onCellShown and stopVideoOutsideRange,
                        // so the stream is not swapped or cleared while its size is being sent.
                        synchronized (cam2) {
                            // Only cells that already have a stream get a new size; cells without
                            // one get their size when onCellShown requests them.
                            if (videoStreams != null && index < videoStreams.length && videoStreams[index] != null)
                                app.sendPtzPosition(videoStreams[index].getVideoId(), width, height,
                                        0, 0, cam2.getWidth(), cam2.getHeight());
                        }
                    }
                };
                serverCommThread.start();
            }

        }
    }


    /**
     * Stops all streams in one call on the calling thread, then leaves an empty array. Until
     * message 100 reallocates it, onCellShown's bounds check fails for every position, so no
     * stream is requested.
     */
    private void stopAllVideos() {
        if (videoStreams != null && videoStreams.length > 0)
            app.stopVideoChannels(videoStreams);
        videoStreams = new VideoStream[0];
    }

    private void showMissingCameraMessage() {
        Snackbar snackbar = SnackbarHelperKt.showWithOkButton(activity, getString(R.string.missing_camera_or_no_permissions));
        if (snackbar != null) {
            snackbar.show();
        }
    }

    /**
     * Opens the full-screen view for a cell. It checks the index against this fragment's cameras,
     * but reads the name, id and size from app.getCameras(). onCanvasLoaded calls
     * app.setCameras(cameras) before it can get here, so in that path both lists are the same.
     */
    private void openFullScreen(int index) {

        if (index >= cameraCount || cameras == null || cameras[index] == null)
            return;
        Logger.debug(TAG, "Clicked grid item " + index);
        Intent intent = new Intent(activity, FullScreenActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("CameraName", app.getCameras()[index].getName());
        bundle.putString("CameraId", app.getCameras()[index].getId());
        bundle.putInt("CameraWidth", app.getCameras()[index].getWidth());
        bundle.putInt("CameraHeight", app.getCameras()[index].getHeight());
        bundle.putInt("CameraCount", app.getCameras().length);
        bundle.putInt("CameraCurrent", index);
        intent.putExtras(bundle);
        Logger.debug(TAG, "Starting fullscreen activity...");
        // Runs before the activity starts and is tied to the app-level resume handling that this
        // full-screen launch affects.
        app.setResumeAfterPush(false);
        // The result comes back to this fragment with request code 999.
        startActivityForResult(intent, 999);
        activity.overridePendingTransition(R.anim.fullscreen_enter, 0);
    }

    /**
     * Requests a live stream for one cell on a background thread when the cell has a view, no
     * stream yet, and the grid is not flinging.
     */
    @Override
    protected void onCellShown(final int position) {
        // Positions past the camera list or the cell-view array are ignored. This lets
        // reloadCanvas pass a window that runs beyond the last camera.
        if (cameras == null || position > cameras.length - 1 || position > cellViews.length - 1)
            return;
        View cellView = cellViews[position];
        if (cellView == null)
            return;
        // isDataLoaded is true during a fling, so flung-past cells get no request; reloadCanvas
        // requests them once scrolling goes idle.
        if (videoStreams != null && position < videoStreams.length && videoStreams[position] == null && !isDataLoaded) {
            final CanvasItemHolder holder = (CanvasItemHolder) cellView.getTag();
            // A deactivated holder is one whose request has already failed, and it is not retried
            // here.
            if (!holder.isActive())
                return;
            final VideoImageView videoView = (VideoImageView) holder.getVideoView();
            if (videoView == null)
                return;
            // The per-cell lock keeps a cell to one request at a time. A second thread for the
            // same cell gives up at tryLock instead of waiting.
            final Lock cellLock = holder.getLock();

            Thread serverCommThread = new Thread("Request video for "+position + ":"+ cameras[position].getId()+ ".") {
                @Override
                public void run() {
                    // The spinner is shown only while the title is still empty or a lone dot. An
                    // error text already set on the title leaves it hidden.
                    if(holder != null && (holder.getTitleView().getText().toString().isEmpty() || holder.getTitleView().getText().toString().equals("."))){
                        holder.setProgressVisible(true);
                    }
                    final CameraModels.CameraItem cam2 = cameras[position];
                    if (!cellLock.tryLock())
                        return; //Another request already holds this cell
                    try {
                        // Defaults to the full cell size; the fitting below runs only when the
                        // camera resolution is known. That is the same math as
                        // requestVisibleResolutions, but an unknown resolution still requests the
                        // full cell.
                        int height = cellHeight;
                        int width = cellWidth;
                        //Fit the requested size to the camera's aspect ratio when it is known
                        if (cam2.getWidth() != 0 && cam2.getHeight() != 0) {
                            float ratio = (float) cam2.getHeight() / (float) cam2.getWidth();
                            int fittedHeight = (int) (ratio * cellWidth);
                            int fittedWidth = width;
                            if (fittedHeight > cellHeight) {
                                fittedWidth = (int) ((float) cellHeight / ratio);
                                fittedHeight = cellHeight;
                            }
                            height = fittedHeight;
                            width = fittedWidth;
                        }
                        String streamId = null;
                        // Checks again under the camera's monitor, because a stream may have been
                        // stored or stopped since the unlocked check in the caller.
                        synchronized (cameras[position]) {
                            if (videoStreams != null && position < videoStreams.length && videoStreams[position] == null) {
                                HashMap<String, String> streamProperties = new HashMap<>();
                                streamProperties.put("DestWidth", Integer.toString(width));
                                streamProperties.put("DestHeight", Integer.toString(height));
                                // Grid streams ask for key frames only, and for user-initiated
                                // downsampling, according to the app's settings, sent as "Yes" or
                                // "No".
                                streamProperties.put("KeyFramesOnly", (app.isGridKeyFramesOnly() ? "Yes" : "No"));
                                streamProperties.put("UserInitiatedDownsampling", (app.isUserInitiatedDownsampling() ? "Yes" : "No"));
                                VideoImageView videoImageView = ((VideoImageView) videoView);
                                videoImageView.setOverlayText("Transcoded");
                                // The request is a blocking call, which is why it runs off the UI
                                // thread. The 5 and the ",cv_" plus position suffix are passed
                                // through as given.
                                HashMap<String, Object> pictureData = app.requestVideoStreamChannel(cam2.getId(), Float.toString(5f), streamProperties, "Live", false, ",cv_" + position);
                                // Default error text, used when the reply is null or has no code
                                // this switch knows.
                                int errorMessage = R.string.error_text_camera_not_available;
                                if (pictureData != null) {
                                    // Code 25 selects the insufficient-rights text and 2000 the
                                    // stream-error text. Any other code keeps the default.
                                    Integer errorCode = (Integer) pictureData.get("ErrorCode");
                                    if (errorCode != null)
                                        switch (errorCode) {
                                            case 25:
                                                errorMessage = R.string.msg_insufficient_rights;
                                                break;
                                            case 2000:
                                                errorMessage = R.string.error_text_stream_error;
                                                break;
                                        }

                                }
                                // A null reply or one without a VideoId counts as failure. On
                                // success this also assigns streamId for the code below.
                                if (pictureData == null || (streamId = (String) pictureData.get("VideoId")) == null) {
                                    final TextView view = holder.getTitleView();
                                    if (view != null) {
                                        holder.setProgressVisible(false);
                                        // The title view is changed on the UI thread, and only
                                        // while the fragment is still attached, since getString
                                        // and getResources need a context.
                                        if (getActivity() != null) {
                                            final int textResId1 = errorMessage;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The title is stretched over the whole cell in
                                                    // bright text on a dark tint, so the error covers
                                                    // the video area.
                                                    if(isAdded()) {
                                                        try {
                                                            view.setText(getString((textResId1)));
                                                            view.setTextColor(getResources().getColor(R.color.brightcolor));
                                                            view.setBackgroundResource(R.color.black_semitransparent);
                                                            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                                            view.setVisibility(View.VISIBLE);
                                                            view.bringToFront();
                                                        } catch (IllegalStateException ise) {
                                                            Logger.error(TAG, "Fragment not attached to context exception", ise);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    // Marks the holder inactive so later onCellShown calls for
                                    // this cell return at the isActive check instead of requesting
                                    // again.
                                    holder.deactivate();
                                    return;
                                }
                                // Looks up the channel object for the returned id. A null result
                                // goes to the else branch, which shows the error and stops the id.
                                VideoStream videoStreamItem = app.getVideoChannel(streamId);
                                if (videoStreams != null && position < videoStreams.length && videoStreamItem != null) {
                                    // Keeps the stream only while the fragment is visible. If the
                                    // UI went away during the request, the new stream is stopped
                                    // at once so it is not left running.
                                    if (isVisible()) {
                                        String oldStream = null;
                                        // Holds the id of any stream already in this cell, so only
                                        // that stream is stopped after the new one is stored.
                                        if (videoStreams[position] != null)
                                            oldStream = videoStreams[position].getVideoId();
                                        videoStreams[position] = videoStreamItem;
                                        videoStreams[position].setVideoView((VideoImageView) holder.getVideoView());
                                        // When the camera had no resolution, the source size from
                                        // the reply is saved so later size fitting can use it.
                                        if (cam2.getWidth() == 0 || cam2.getHeight() == 0) {
                                            cam2.setResolution((String) pictureData.get("SrcWidth"), (String) pictureData.get("SrcHeight"));
                                        }
                                        if (oldStream != null) {
                                            //Only the replaced stream of this cell needs stopping.
                                            Logger.info(TAG, "Stop old videothread " + oldStream + "," + title);
                                            app.stopVideoChannel(oldStream);
                                        }
                                    } else {
                                        // Clearing the slot leaves it null, so the cell is
                                        // requested again the next time it is shown.
                                        Logger.info(TAG, "UI has gone. Stop video " + streamId + "." + title);
                                        app.stopVideoChannel(streamId);
                                        if (videoStreams != null && position < videoStreams.length)
                                            videoStreams[position] = null;
                                    }
                                } else {
                                    // The channel could not be resolved. The error is shown only
                                    // while the fragment is visible, and the stream id is stopped
                                    // either way.
                                    final TextView view = holder.getTitleView();
                                    if (view != null) {
                                        holder.setProgressVisible(false);
                                        if (getActivity() != null) {
                                            // Unlike the earlier error path, this one does not
                                            // check isAdded and does not set the title visible.
                                            // Failures are caught and logged.
                                            if (isVisible()) {
                                                final int textResId1 = errorMessage;
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            view.setText(getString((textResId1)));
                                                            view.setTextColor(getResources().getColor(R.color.brightcolor));
                                                            view.setBackgroundResource(R.color.black_semitransparent);
                                                            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                                            view.bringToFront();
                                                        } catch (IllegalStateException ise) {
                                                            Logger.error(TAG, "Fragment not attached to context exception", ise);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    app.stopVideoChannel(streamId);

                                }

                            }
                        }
                    } finally {
                        // Released in finally so every return path frees the cell, including the
                        // early returns on failure.
                        cellLock.unlock();
                    }
                }
            };
            serverCommThread.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads first, then resends sizes for streams that are already open, using the cell size
        // as it stands after the reload.
        reloadCanvas();
        requestVisibleResolutions();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        openFullScreen(i);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Idle scrolling clears the fling flag and reloads, which requests the visible cells and stops
     * far ones. Touch scrolling changes neither.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Must be cleared before reloadCanvas, or onCellShown would skip every request.
            isDataLoaded = false;
            reloadCanvas();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            isDataLoaded = true;
    }

    /**
     * The outputs menu is added only when the activity has no drawer layout and the session
     * supports outputs. The sliding action button is bound in every case.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Outputs menu only outside the drawer layout and when the session allows outputs
        if (getActivity().findViewById(R.id.drawer_layout) == null)
            if (app != null && app.getConnectionSession() != null && app.getConnectionSession().supportsOutputsAndEvents()) {
                // findItem assumes menu_canvas defines item_outputs.
                inflater.inflate(R.menu.menu_canvas, menu);
                MenuItem item = menu.findItem(R.id.item_outputs);
                item.setVisible(true);
            }
        setupSlidingActionButton();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                   final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getScrollPosition() {
        // Reports the first visible cell as the scroll position.
        return gridView.getFirstVisiblePosition();
    }

    @Override
    public void setScrollEnabled(boolean isEnabled) {
        userVisible = isEnabled;
    }

    @Override
    public boolean isScrollEnabled() {
        return userVisible;
    }


    /**
     * Swaps in a new instance built from the saved id, name and type. A drawer host gets it in its
     * content area under a tag; otherwise it goes into the grid container. It commits allowing
     * state loss, so it can run after state is saved.
     */
    public void replaceWithNewFragment() {
        //Replace this fragment with a fresh instance of the same layout
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        if (getActivity().findViewById(R.id.drawer_layout) != null) {
            trans.replace(R.id.mainDrawerActivityContent,
                    new CanvasGridFragment(layoutId, layoutName, layoutType), "CanvasGridFragment").commitAllowingStateLoss();
        } else {
            trans.replace(R.id.grid_fragment,
                    new CanvasGridFragment(layoutId, layoutName, layoutType)).commitAllowingStateLoss();
        }
    }

    /**
     * Installs the handler the superclass posts to through uiHandler. It is created in onCreate on
     * the main thread, so its messages run there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appCompatActivity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100: {
                        // Makes one empty slot per camera. The null entries are what let
                        // onCellShown request streams for the new list.
                        videoStreams = new VideoStream[cameras.length];
                        if (getActivity() != null)
                            ((CanvasAdapter) gridView.getAdapter()).loadCells();
                        break;
                    }
                    // Message 1000 stops every stream synchronously; message 1003 starts a new
                    // canvas load.
                    case 1000:
                        stopAllVideos();
                        break;
                    case 1003:
                        loadCanvas();
                        break;
                }
            }
        };
        uiHandler = mHandler;
    }

    /**
     * Index from which reloadCanvas stops audio: 8 past the first visible cell with one column, 6
     * past it otherwise. The second argument does not affect the result.
     */
    private int getCacheSize(int firstVisible, int lastVisible) {
        int cacheSize;
        if (gridView.getNumColumns() == 1) {
            cacheSize = firstVisible + 8;
        } else {
            cacheSize = firstVisible + 6;
        }
        return cacheSize;
    }

    /**
     * Last index of the window kept alive: first + 12 with one column, first + 9 otherwise. With
     * first = 10 and two columns it is 19. The second argument does not affect the result.
     */
    private int getLastVisibleIndex(int firstVisible, int lastVisible) {
        int last;
        if (gridView.getNumColumns() == 1) {
            last = firstVisible + 8 + 4;
        } else {
            last = firstVisible + 6 + 3;
        }
        return last;
    }

    /**
     * With isAll false the current camera list goes along as an extra; with isAll true only the
     * flag is set. The single-camera flag is sent as the string "false".
     */
    protected void openOutputsActivity(boolean isAll) {
        if (cameras != null) {
            Intent i = new Intent(getActivity(), OutputsActivity.class);
            if (!isAll)
                i.putExtra("cameras_list", new ArrayList<CameraModels.CameraItem>(Arrays.asList(cameras)));
            i.putExtra("from_single_camera", "false");
            i.putExtra("all_outputs", isAll);
            startActivity(i);
        }
    }

    protected void refreshGrid() {
        gridView.invalidateViews();
        CanvasAdapter adapter = (CanvasAdapter) gridView.getAdapter();
        if (adapter != null)
            adapter.releaseAudio();
    }

    /**
     * Stops every stream on one background thread so pausing does not block. Unlike stopAllVideos,
     * the array keeps its length with null slots, so cells can be requested again later.
     */
    protected void stopAllVideosAsync() {
        Thread videoCleanThread = new Thread("Canvas video cleaning up") {
            @Override
            public void run() {
                if (videoStreams != null && videoStreams.length > 0) {
                    for (int i = 0; i < videoStreams.length; i++) {
                        stopVideo(i);
                    }
                }
            }
        };
        videoCleanThread.start();
    }

    /**
     * Stops one cell's stream and clears its slot. Any exception, such as an index past the end,
     * is logged and not thrown.
     */
    private void stopVideo(int position) {
        try {
            VideoStream videoStream = videoStreams[position];
            if (videoStream != null) {
                app.stopVideoChannel(videoStream.getVideoId());
                videoStreams[position] = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception while stopping video", e);
        }
    }

    /**
     * Stops the video and audio of a cell outside the inclusive range firstVisible..lastVisible.
     * Cells inside the range or without a stream are left alone.
     */
    private void stopVideoOutsideRange(int position, int firstVisible, int lastVisible) {
        if (position >= firstVisible && position <= lastVisible)
            return;
        if (videoStreams != null && position < videoStreams.length && videoStreams[position] != null) {
            Thread videoCleanThread = new Thread("Stop video and audio in position " + position) {
                @Override
                public void run() {
                    Logger.trace(TAG, "Thread for stopping video and audio in position: " + position);

                    // Takes the camera's monitor so the stop does not interleave with onCellShown
                    // storing a stream for the same position.
                    synchronized (cameras[position]) {
                        stopVideo(position);
                        ((CanvasAdapter) gridView.getAdapter()).stopAudioAt(position);
                    }
                }
            };
            videoCleanThread.start();
        }
    }

    /**
     * Does nothing when the activity has no action button.
     */
    protected void setupSlidingActionButton() {
        final SlidingActionButton button = (SlidingActionButton) getActivity().findViewById((R.id.action_button));
        if (button != null)
            button.setSlidingHandler(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home stops every stream and finishes the activity, then still falls through to the
        // superclass. The outputs item is handled here and returns true.
        if (itemId == android.R.id.home) {
            stopAllVideos();
            activity.finish();
        } else if (itemId == R.id.item_outputs) {
            openOutputsActivity(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause()," + title);
        super.onPause();
        // Stops streams in the background after the superclass pause.
        stopAllVideosAsync();
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume()," + title);
        // The first resume only sets the flag. Every later resume replaces this fragment with a
        // new one built from the same layout values.
        super.onResume();
        //Recreate the fragment on every resume after the first one
        if (!resumedOnce)
            resumedOnce = true;
        else
            replaceWithNewFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //If session supports outputs
        if (app.getConnectionSession() != null && app.getConnectionSession().supportsOutputsAndEvents()) {
            // Read below to decide whether the outputs button is added to the action bar.
            outputsButtonEnabled = true;
        }
        // When a grid cell is recycled, its stream is stopped if its position lies outside the
        // live window.
        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                Object tag = view.getTag();
                // Recycled views without a grid item are not cells and carry no holder.
                if (view.findViewById(R.id.GridItem) == null)
                    return;
                CanvasItemHolder holder = (CanvasItemHolder) tag;
                int position = holder.getIndex();
                // Position 0 is never stopped from here, so the first cell's stream survives
                // recycling.
                if (position != 0) {
                    int firstVisible = gridView.getFirstVisiblePosition();
                    int lastVisible = gridView.getLastVisiblePosition();
                    // The grid's last visible position is passed in, but the window end is
                    // computed from the first visible cell alone.
                    lastVisible = getLastVisibleIndex(firstVisible, lastVisible);

                    stopVideoOutsideRange(position, firstVisible, lastVisible);
                }
            }
        });
        addScrollListener(this);
        gridView.setOnItemClickListener(this);

        // Called after the listeners are attached, so the cells loaded for the result are tracked
        // by this fragment.
        loadCanvas();

        // Adds a second way to open outputs, as an image button in the action bar layout when
        // outputs are supported.
        if (getActionBarLayout() != null && outputsButtonEnabled) {
            ImageButton outputs = new ImageButton(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            outputs.setLayoutParams(params);
            outputs.setImageResource(R.drawable.fs_actions_selector);
            outputs.setBackground(null);
            outputs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOutputsActivity(false);
                }
            });
            outputs.setId(R.id.item_outputs);
            getActionBarLayout().addView(outputs);
        }
    }

    /**
     * Handles the end of a canvas load. A missing camera list shows a toast; otherwise the list is
     * published, any pending camera is opened, and message 100 starts the cells.
     */
    @Override
    public void onCanvasLoaded() {
        if (cameras == null) {
            if (isAdded()) {
                // No toast is shown without a title. The toast is shown on the UI thread, and only
                // while this fragment's activity is the app's current one.
                if (title == null || title.isEmpty())
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == app.getCurrentActivity())
                            ViewUtils.makeToast(activity, getString(R.string.list_error_canvas, title), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return;
        }
        // Cell views are reallocated only when the camera count changed and the fragment is
        // attached. The count itself is updated either way.
        if (cameras.length != cameraCount) {
            cameraCount = cameras.length;
            if (isAdded()) {
                cellViews = new View[cameraCount];
                updateColumns();
            }
        }
        // Must come before the pending-camera check, because openFullScreen reads camera data from
        // the app's list.
        app.setCameras(cameras);
        //Open the pending live camera passed in the arguments
        if (getArguments() != null) {
            // A "PendingLive" argument names a camera id to open full-screen as soon as the grid
            // loads.
            String pendingLive = getArguments().getString("PendingLive");
            if (pendingLive != null) {
                boolean cameraFound = false;
                // Stops at the first camera whose id matches, so a duplicate id opens only once.
                for (int i = 0; i < cameras.length; i++) {
                    if (cameras[i].getId().equals(pendingLive)) {
                        openFullScreen(i);
                        cameraFound = true;
                    }
                    if (cameraFound) {
                        break;
                    }
                }
                // If no camera has that id, a snackbar with an OK button reports a missing camera
                // or missing permissions.
                if (!cameraFound) {
                    activity.runOnUiThread(() -> showMissingCameraMessage());

                }
            }
        }

        // Posted through the handler so the stream array and cell loading are set up on the main
        // thread.
        uiHandler.sendEmptyMessage(100);

    }

    /**
     * Refreshes the grid around its current position: stops audio beyond the cache index, requests
     * streams for the live window, and stops streams outside it.
     */
    @Override
    protected void reloadCanvas() {
        if (gridView != null) {
            final int firstVisible = gridView.getFirstVisiblePosition();
            final int lastVisible = gridView.getLastVisiblePosition();

            ((CanvasAdapter) gridView.getAdapter()).stopAudioFrom(getCacheSize(firstVisible, lastVisible));
            // With two columns and first = 4, audio stops from index 10, cells 4 through 13 are
            // requested, and streams at 1 to 3 and from 14 on are stopped.
            int last = getLastVisibleIndex(firstVisible, lastVisible);

            // The window may run past the last camera; onCellShown ignores those positions.
            for (int curVisibleIndex = firstVisible; curVisibleIndex < last + 1; curVisibleIndex++) {
                onCellShown(curVisibleIndex);
            }
            if (videoStreams != null && videoStreams.length > 0) {
                // Starts at 1, so the first cell's stream is never stopped by a reload.
                for (int i = 1; i < videoStreams.length; i++) {
                    stopVideoOutsideRange(i, firstVisible, last);
                }
            }
        }
    }
}
