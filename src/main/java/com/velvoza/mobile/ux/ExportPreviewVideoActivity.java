/*
 * Plays back an exported time interval as a preview on top of PlaybackActivity. onCreate reads
 * StartTime and EndTime from the intent, asks playback to start at the interval's start and
 * derives msPerPercent for the seek bar. Each frame reaches onPlaybackUpdate, which holds playback
 * inside the interval, moves the seek bar and checks the first frame for footage past the interval
 * or flagged broken. Dragging the bar seeks within the interval, and two buttons toggle forward
 * and backward play. On resume a ServerErrorListener is put in front of the current playback
 * listener, so a server error opens the missing-footage dialog, whose answer closes the activity.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.model.VideoFrame;
import logging.Logger;

import com.siemens.siveillancevms.R;

import java.util.HashMap;

public class ExportPreviewVideoActivity extends PlaybackActivity implements SeekBar.OnSeekBarChangeListener
{
    private static final String TAG2 = ExportPreviewImageActivity.class.getSimpleName();

    /**
     * Click handlers are bound to each of these ids in inflatePlaybackButtons.
     */
    private static final int playbackButtonIds[] = 
    {
       R.id.button_playForward,
       R.id.button_playBackward,
    };

    private Button buttonPlayBackward = null;
    private Button buttonPlayForward = null;

    private SeekBar seekBar = null;
    private long playbackStartTime = 0;
    private long playbackEndTime = 0;
    /**
     * Milliseconds of the interval per seek bar percent, computed once in onCreate; the code
     * treats progress 100 as the interval end.
     */
    private double msPerPercent = 0;
    /**
     * Wall-clock time of the last accepted drag, used to drop seek bar events that come less than
     * 200 ms apart.
     */
    private long lastSeekTime = 0;
    /**
     * True until the first non-empty frame has been handled, so the missing-footage check runs
     * once.
     */
    private boolean firstUpdate = true;
    /**
     * Last progress set by playback or by the user, reapplied to the seek bar in
     * onConfigurationChanged.
     */
    private int currentProgress = 0;
    /**
     * The playback listener found at the last resume, which ServerErrorListener forwards to;
     * cleared on pause.
     */
    private PlaybackCommandListener savedListener = null;

    /**
     * May be called off the UI thread: the builder is set up on the calling thread, and only show
     * runs on the UI thread. The dialog can't be cancelled, so the user must pick a button. The
     * positive button sets result code 1 for the caller, and both buttons finish the activity.
     */
    private void showMissingDialog()
    {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    setResult(1);
                }
                finish();
            }
        };

        final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(this, -1)
                .setTitle(R.string.exportPreview_MissingTitle)
                .setMessage(R.string.exportPreview_MissingMsg)
                .setPositiveButton(R.string.download_menu_item, onClickListener)
                .setNegativeButton(R.string.dlgCancelBtn, onClickListener)
                .setCancelable(false);
        
        this.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                builder.show();
            }
        });
    }
    
    /**
     * Maps a frame time to a seek bar percent, clamped to 0 and 100. With start 1,000,000, end
     * 1,060,000 and so msPerPercent 600, a time of 1,030,000 gives 30,000 / 600 = 50. The bar and
     * currentProgress change only when the percent differs from what the bar shows.
     */
    private void updateProgress(final long timeStamp)
    {
        this.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                int progress;
                Logger.verbose(TAG2, "timeStamp: " + timeStamp + ", playbackStartTime: " + playbackStartTime + ", duration: " + msPerPercent);
                if (timeStamp <= playbackStartTime)
                {
                    progress = 0;
                }
                else if (timeStamp >= playbackEndTime)
                {
                    progress = 100;
                }
                else
                {
                    progress = (int)((timeStamp - playbackStartTime) / msPerPercent);
                }
                
                if (progress != seekBar.getProgress())
                {
                    Logger.debug(TAG2, "progress: " + progress);
                    seekBar.setProgress(progress);
                    currentProgress = progress;
                }
            }
        });
    }

    /**
     * Chooses the button icons from the play state: while playing, the active direction's button
     * shows its pause icon, and otherwise both buttons show their play icons. The work is posted
     * to the UI thread, so callers on any thread can use it.
     */
    @Override
    protected void resetPlaybackUi() 
    {
        this.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (isPlaying())
                {
                    if (isPlayingForward())
                    {
                        buttonPlayForward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
                        buttonPlayBackward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                    }
                    else // playing backward
                    {
                        buttonPlayForward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                        buttonPlayBackward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
                    }
                }
                else
                {
                    buttonPlayForward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                    buttonPlayBackward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                }
            }
        });
    }

    @Override
    public void onPlaybackUpdate(VideoFrame frame) {
        super.onPlaybackUpdate(frame);

        if (frame == null || frame.getSize() <= 0)
        {
            return;
        }
        // The video size is taken from the first frame that carries frame info and is kept after
        // that.
        if (videoWidth == 0 || videoHeight == 0)
        {
            if (frame.frameInfo != null)
            {
                videoWidth = frame.frameInfo.getWidth();
                videoHeight = frame.frameInfo.getHeight();
            }
        }

        long newTime = 0;
        if (isPlaying())
        {
            // Stop at the bounds of the exported interval
            if (frame.getTimeStamp() <= playbackStartTime)
            {
                newTime = playbackStartTime;
            }
            else if (frame.getTimeStamp() >= playbackEndTime)
            {
                newTime = playbackEndTime;
            }
            // newTime stays 0 while the frame lies inside the interval. At a bound, playback is
            // paused, the player is moved back to that bound and the bar shows 0 or 100.
            if (newTime != 0)
            {
                playAtSpeed(0);
                seekTo(4, newTime);
                updateProgress(newTime);
            }
        }
        else if (firstUpdate)
        {
            // Only the first frame seen while paused is checked. A time after the interval end, or
            // a broken-stream flag in its header, opens the missing-footage dialog.
            if (frame.getTimeStamp() > playbackEndTime)
            {
                showMissingDialog();
            }
            else if (frame.header != null && isStreamBroken(frame.header.getFlags()))
            {
                showMissingDialog();
            }
        }
        if (isPlaying())
        {
            updateProgress(frame.getTimeStamp());
        }
        resetPlaybackUi();
        // Null or empty frames return before this line, so they don't use up the first-frame
        // check.
        firstUpdate = false;
    }

    @Override
    protected void updateCameraSource() 
    {
    }

    @Override
    protected void inflatePlaybackButtons(int mode) 
    {
        // Existing views in playbackButtons are removed before export_preview_buttons is inflated,
        // so repeated calls don't stack button sets.
        playbackButtonsView = null;
        ViewGroup layoutPlaybackButtons = (LinearLayout)findViewById(R.id.playbackButtons);
        layoutPlaybackButtons.removeAllViews();
        playbackButtonsView = getLayoutInflater().inflate(R.layout.export_preview_buttons, layoutPlaybackButtons);

        for (int id : playbackButtonIds)
        {
            bindClick(playbackButtonsView, id);
        }
        buttonPlayBackward = (Button)findViewById(R.id.button_playBackward);
        buttonPlayForward = (Button)findViewById(R.id.button_playForward);

        seekBar = (SeekBar)findViewById(R.id.playbackSeekBar);
        {
            seekBar.setOnSeekBarChangeListener(this);
        }
        resetPlaybackUi();
        controlsHidden = false;
        resetHideTimer();
    }

    @Override
    protected void createLiveView(int redrawMask, int cameraId, int mode) 
    {
    }

    /**
     * The forward button pauses while playing forward and switches to forward at the selected
     * speed while playing backward. When paused, it starts forward only if playbackEndTime is
     * later than getLastEventTime(). The backward button mirrors this with negative speed and
     * starts only if playbackStartTime is earlier than getLastEventTime().
     */
    @Override
    public void onClick(View v) 
    {
        resetHideTimer();
        switch (v.getId()) {
            case R.id.button_playForward:
            {
                if (isPlaying())
                {
                    if (isPlayingForward())
                    {
                        buttonPlayForward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                        playAtSpeed(0);
                        break;
                    }
                    playAtSpeed(getSelectedSpeed());
                    buttonPlayBackward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                    buttonPlayForward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
                    break;
                }
                if (playbackEndTime > getLastEventTime())
                {
                    playAtSpeed(getSelectedSpeed());
                    buttonPlayForward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
                }
                break;
            }
            case R.id.button_playBackward:
            {
                if (isPlaying())
                {
                    if (!isPlayingForward())
                    {
                        buttonPlayBackward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                        playAtSpeed(0);
                        break;
                    }
                    playAtSpeed(-getSelectedSpeed());
                    buttonPlayForward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                    buttonPlayBackward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
                    break;
                }
                if (playbackStartTime < getLastEventTime())
                {
                    playAtSpeed(-getSelectedSpeed());
                    buttonPlayBackward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
                }
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG2, "onConfigurationChanged: goint to " +  currentProgress);
        // Reapplies the last recorded progress after the configuration change if the bar now shows
        // something else.
        if (currentProgress != seekBar.getProgress())
        {
            seekBar.setProgress(currentProgress);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        menuId = R.menu.menu_export_preview;
        // Selects this screen's menu and the export-preview stream profile suffix for the shared
        // video helper.
        videoHelper.setProfileSuffix(VideoStreamHelper.modeExportPreview);
    
        Intent intent = getIntent();
        playbackStartTime = intent.getLongExtra("StartTime", 0);
        playbackEndTime = intent.getLongExtra("EndTime", 0);
        // A start time of 0 or less leaves playbackParams and seekTime untouched, so no "Time"
        // parameter is sent.
        if (playbackStartTime > 0)
        {
            if (playbackParams == null)
            {
                playbackParams = new HashMap<>();
            }
            playbackParams.put("Time", Long.toString(playbackStartTime));
            seekTime = playbackStartTime;
        }
        // This is long division: an interval of 60,050 ms gives 600, and the half millisecond is
        // dropped.
        msPerPercent = (playbackEndTime - playbackStartTime) / 100;

        getSupportActionBar().setTitle(getString(R.string.exportPreview_Title));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        savedListener = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    {
        // Only user drags seek; changes made by updateProgress arrive with fromUser false and are
        // ignored.
        if (fromUser)
        {
            long newTime;
            resetHideTimer();
            long milliSeconds = System.currentTimeMillis();
            // Events within 200 ms of the last accepted one are dropped, which limits seeks during
            // a fast drag.
            if (milliSeconds - lastSeekTime > 200)
            {
                lastSeekTime = milliSeconds;
                currentProgress = progress;
                // Progress 0 and 100 map exactly to the interval bounds. In between, progress 25
                // with 600 ms per percent seeks to start + 15,000 ms.
                if (progress == 0)
                {
                    newTime = playbackStartTime;
                }
                else if (progress == 100)
                {
                    newTime = playbackEndTime;
                }
                else
                {
                    newTime = playbackStartTime + (long)(progress * msPerPercent);
                }
                // Playback is paused before seeking, so a drag leaves the player stopped at the
                // new time.
                if (isPlaying())
                {
                    playAtSpeed(0);
                }
                seekTo(4, newTime);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) 
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) 
    {
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        // Keeps the listener present at resume so ServerErrorListener can pass other states on to
        // it.
        if (playbackListener != null)
        {
            savedListener = playbackListener;
        }
        playbackListener = new ServerErrorListener();
    }
    
    /**
     * Intercepts playback commands. State 3 with stream info present logs any error code and opens
     * the missing-footage dialog; every other state is forwarded to savedListener when one is
     * stored.
     */
    protected class ServerErrorListener implements PlaybackCommandListener
    {
        @Override
        public void onCommand(int state) 
        {
            if (state == 3 && videoHelper.getStreamInfo() != null) 
            {
                Integer errorCode = (Integer)videoHelper.getStreamInfo().get("ErrorCode");
                if (errorCode != null)
                {
                    Logger.debug(TAG2, "Server error: " + errorCode.intValue());
                }
                showMissingDialog();
            } 
            else if (savedListener != null) 
            {
                savedListener.onCommand(state);
            }
        }
    }
}
