/*
 * Playback screen that opens at a camera start time taken from the intent. While it is neither
 * playing nor paused, a frame more than timeWindowMs from that time swaps the picture for a
 * placeholder and shows a no-video message. Switching cameras starts a new instance that carries
 * the timeline's current time, and onCreate prefers that time.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.siemens.siveillancevms.R;

import app.model.VideoFrame;

public class CameraPreviewActivity extends PlaybackActivity
{
    private long cameraStartTime;
    private final int timeWindowMs = 2000; // tolerance around the start time, in milliseconds

    /**
     * Needs at least two cameras; the new instance opens at the current timeline time, and only
     * backward switches skip the transition animation.
     */
    @Override
    public void relaunchWithPosition(boolean next)
    {
        if (cameraCount < 2) return;

        AbstractVideoActivity.shouldReloadOnStart = false;
        int pos = cycleIndex(next, cameraCurrent, cameraCount);

        animateOutImage(imageView, next);
        stopPlayback();

        Intent intent = new Intent(this, CameraPreviewActivity.class);
        intent.putExtras(buildCameraBundle(true, pos));
        if (!next)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.putExtra("CameraUpdateTime", timeline.getCurrentTime());
        startActivityForResult(intent, 999);
        if (doNotKeepActivity) finish();
    }

    @Override
    public void onFrame(VideoFrame vframe)
    {
        super.onFrame(vframe);

        if (vframe != null && vframe.getImage() != null && !isPlaying() && getPaused() == null)
        {
            // With a start of 10000 ms, frames at 12500 or 7500 trigger the message; a frame at
            // 11500 does not.
            if (vframe.getTime() > (cameraStartTime + timeWindowMs) ||
                    vframe.getTime() < (cameraStartTime - timeWindowMs))
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        ViewUtils.makeToast(CameraPreviewActivity.this, getString(R.string.playback_NoVideo), Toast.LENGTH_SHORT).show();
                        imageView.setImageResource(R.drawable.alarm_with_cameras_icon);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cameraStartTime = intent.getLongExtra("CameraStartTime", 0);
        long updateTime = intent.getLongExtra("CameraUpdateTime", 0);
        // Zero means no update time was passed, so the original start time stands.
        if (updateTime != 0) {
            cameraStartTime = updateTime;
        }

        seekTime = cameraStartTime;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
