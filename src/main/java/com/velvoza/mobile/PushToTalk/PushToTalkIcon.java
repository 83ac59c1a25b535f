/*
 * A press-and-hold microphone button: a press requests an audio stream for the speaker on a worker
 * thread, and the stream runs only while the finger stays down. The content description holds a
 * ButtonState name, which is how onStreamStarted and onErrorMessage tell whether the press is
 * still held when the asynchronous result arrives. A release, sliding off the hit area, hiding the
 * window or a configuration change each go through resetToIdle, which restores the idle drawable
 * and stops the session. An optional MicrophoneEventsListener is told when the stream is ready and
 * when the button is released.
 */
package com.velvoza.mobile.PushToTalk;

import app.ui.ViewUtils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.model.CameraModels;
import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

public class PushToTalkIcon extends BaseMicrophoneView implements View.OnTouchListener
{
    /**
     * Captured from the layout at construction and restored on reset; the fallback resource is
     * used only when the layout set no drawable.
     */
    private Drawable idleDrawable = null;
    private MicrophoneEventsListener listener;
    /**
     * Set by setInsufficientRightsFlag. While it is true, a press shows a toast and never starts a
     * stream.
     */
    private boolean insufficientRights = false;
    /**
     * Rebuilt on each press by startPressStream. It stays null until the first press, so moves
     * before then are not checked.
     */
    private Rect hitRect = null;
    /**
     * elapsedRealtime of the last accepted press, or 0 before any.
     */
    private long lastTouchTime = 0;

    /**
     * Both callbacks run on the UI thread: onStreamReady after the session starts, onReleased just
     * before the reset on finger up.
     */
    public interface MicrophoneEventsListener
    {
        public void onStreamReady();
        public void onReleased();
    }


    /**
     * The names are stored as the content description and compared as strings.
     */
    private enum ButtonState
    {
        ENABLED_UNPRESSED,
        ENABLED_PRESSED,
        DENIED
    }

    public PushToTalkIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnTouchListener(this);
        setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
        idleDrawable = getDrawable();
    }

    /**
     * Only an accepted press updates lastTouchTime. Example: after a press accepted at 5000 ms, a
     * press at 5600 ms is debounced and one at 6100 ms is accepted.
     */
    private boolean isTouchDebounced()
    {
        if ((SystemClock.elapsedRealtime() - lastTouchTime) < 1000 )
        {
            return true;
        }

        lastTouchTime = SystemClock.elapsedRealtime();
        return false;
    }

    public PushToTalkIcon(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
        setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
        idleDrawable = getDrawable();
    }

    private void startPressStream()
    {
        if (app == null)
        {
            app = (MainApplication) getContext().getApplicationContext();
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                CameraModels cams = app.requestCameraStatus(speakerId, "Pcm", String.valueOf(8000), "16", "1");
                handleStreamResult(cams);
            }
        }).start();

        // Covers the button's horizontal bounds, from its bottom up to minus three times its top,
        // in parent coordinates. Example: left 10, top 100, right 60, bottom 150 gives (10, -300,
        // 60, 150), which leaves room to slide the finger upward.
        hitRect = new Rect( getLeft(), -(getTop() * 3), getRight(), getBottom());
    }

    // Returns the PTT icon to its idle appearance and stops any active stream.
    private void resetToIdle()
    {
        this.clearAnimation();
        if (idleDrawable != null)
        {
            setImageDrawable(idleDrawable);
        }
        else
        {
            setImageResource(R.drawable.ic_audio_push_live);
        }
        setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
        stopStream();
    }

    @Override
    protected void onErrorMessage(final String errorMessage)
    {
        // Only a held press has a live look to revert; the content description is left unchanged.
        if ( getContentDescription().equals(ButtonState.ENABLED_PRESSED.name()))
        {
            this.clearAnimation();
            if (idleDrawable != null)
            {
                setImageDrawable(idleDrawable);
            }
            else
            {
                setImageResource(R.drawable.ic_audio_push_live);
            }
        }

        showErrorSnackbar( errorMessage  );
    }

    @Override
    protected void onStreamStarted( final String strStreamID)
    {
        // A result that arrives after release finds the description reset by resetToIdle and is
        // dropped, so no session starts.
        if (getContentDescription() == ButtonState.ENABLED_PRESSED.name())
        {
            startStream( strStreamID);
            setImageResource(R.drawable.microphone_pressed_state);
            Animation animstart = AnimationUtils.loadAnimation(getContext() , R.anim.animation_zoom_in);
            startAnimation(animstart);
            if (listener != null)
            {
                listener.onStreamReady();
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if ((getVisibility() == View.VISIBLE) && isStreamActive())
        {
            // The layout changed while recording: cancel and return to idle.
            resetToIdle();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // re-check the microphone permission when a press starts
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !checkMicrophonePermission())
        {
            // A missing permission ends the press here and starts nothing.
            return true;
        }

        if (insufficientRights && motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            Toast t = ViewUtils.makeToastFromResource(getContext(), R.string.msg_insufficient_rights, Toast.LENGTH_SHORT);
            t.show();

            return true;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (hitRect != null)
            {
                // The touch point is shifted by the view's offset into parent coordinates to match
                // hitRect. Example: with the view at left 10 and top 100, a touch at (20, -50) is
                // checked as (30, 50).
                if ( !hitRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()))
                {
                    // The finger slid off the button: cancel the recording and return to idle.
                    resetToIdle();
                    return true;
                }
            }
        }

        // Without a speaker id, nothing starts or releases, but the event is still consumed.
        if (speakerId != null && !speakerId.isEmpty() && !insufficientRights)
        {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (isTouchDebounced())
                    return true;

                // A press while a session is still active is ignored, so no second request starts.
                if ((streamSession != null) && (streamSession.active != false))
                    return true;

                setContentDescription(ButtonState.ENABLED_PRESSED.name());
                startPressStream();
            }
            // Release also on ACTION_POINTER_UP (multi-touch).
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP)
            {
                // only release the microphone when the permission is granted
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                {
                    if (listener != null)
                        listener.onReleased();
                    resetToIdle();
                }
            }
        }


        // Consuming every event, ACTION_DOWN included, keeps the later move and up events coming
        // to this listener.
        return true;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != View.VISIBLE)
        {
            if ( isStreamActive() )
            {
                // The view is hidden while recording: cancel and return to idle.
                resetToIdle();
            }
        }
    }

    public void setEventsListener(MicrophoneEventsListener listener)
    {
        this.listener = listener;
    }

    /**
     * When rights are restored, the image becomes the plain microphone drawable, not idleDrawable.
     */
    public void setInsufficientRightsFlag(boolean insufficientRights)
    {
        this.insufficientRights = insufficientRights;
        if ( insufficientRights )
        {
            setImageResource( R.drawable.microphone_denied_selector);
            setContentDescription(ButtonState.DENIED.name());
        }
        else
        {
            setImageResource( R.drawable.microphone);
            setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
        }

    }

    /**
     * Boolean overload: also enables the view and makes it clickable, or hides it with GONE and
     * disables it.
     */
    public void setVisibility(boolean b)
    {
        if ( b )
        {
            setVisibility(VISIBLE);
            setEnabled(true);
            setClickable(true);
        }
        else
        {

            setVisibility(GONE);
            setEnabled(false);
            setClickable(false);

        }
    }
}
