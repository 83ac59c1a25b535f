/*
 * A tap-to-toggle microphone button that pushes audio to the speaker set by setSpeakerID. A tap
 * with microphone permission either stops the active stream or requests a new one on a background
 * thread. The base class then posts the returned stream id to onStreamStarted, which opens the
 * session. The icon switches to pressed at once and falls back to idle on error, and the content
 * description string also serves as the pressed marker that isPressed reads.
 */
package com.velvoza.mobile.PushToTalk;

import app.ui.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.model.CameraModels;
import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

public class AudioPushIcon extends BaseMicrophoneView implements View.OnClickListener
{
    /**
     * Static, so every instance shares it. Setting it false silences only the next enable toast,
     * because onClick sets it back to true after each start.
     */
    public static boolean showToastOnEnable = true;
    /**
     * Static; when true, both the on and off toasts are centred vertically.
     */
    public static boolean centerToasts = false;

    @Override
    protected void onStreamStarted( final String strStreamID)
    {
        startStream(strStreamID);
    }

    @Override
    protected void onErrorMessage(String errorMessage)
    {
        // The generic network message from onStreamError is replaced with a push-specific one;
        // other messages pass through unchanged.
        if (errorMessage.equals(getContext().getString(R.string.audioStreamErrorNetwork)))
        {
            errorMessage = getContext().getString(R.string.msg_audio_push_failed);
        }

        showErrorSnackbar(errorMessage);
        showIdleIcon();
    }

    public AudioPushIcon(Context context, AttributeSet attrs,  int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
        showIdleIcon();
    }

    public AudioPushIcon(Context context, AttributeSet attrs )
    {
        super(context, attrs);
        setOnClickListener( this);
        showIdleIcon();
    }

    @Override
    public boolean isPressed()
    {
        // Pressed state comes from the marker string set by showPressedIcon, not from the view's
        // touch state.
        if (getContentDescription().equals("R.drawable.ic_audio_push_on_selector"))
            return true;
        else
            return  false;
    }

    public void startPushStream()
    {
        if (app == null)
        {
            // Resolved lazily from the application context and reused by later calls.
            app = (MainApplication) getContext().getApplicationContext();
        }

       new Thread (new Runnable()
       {
            @Override
            public void run()
            {

                // Runs off the calling thread; handleStreamResult moves success and error handling
                // back to the UI thread.
                CameraModels cams = app.requestCameraState(speakerId, "Pcm", String.valueOf(8000), "16", "1");
                handleStreamResult(cams);
            }
        }).start();
    }

    public void showPressedIcon()
    {
        setImageResource( R.drawable.ic_audio_push_on_selector);
        setContentDescription( "R.drawable.ic_audio_push_on_selector");
    }

    public void showIdleIcon()
    {
        setImageResource( R.drawable.ic_audio_push_off_selector);
        setContentDescription( "R.drawable.ic_audio_push_off_selector");
    }

    public void stopPushStream()
    {
        super.stopStream();
    }

    @Override
    public void onClick(View v)
    {

        if (checkMicrophonePermission())
        {
            if (isStreamActive())
            {
                super.stopStream();

                showIdleIcon();

                Toast toast = ViewUtils.makeToast(getContext(), getContext().getString(R.string.msg_microphone_off), Toast.LENGTH_SHORT);
                if (centerToasts)
                {
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                }
                toast.show();
            }
            else
            {
                startPushStream();

                // The pressed icon is shown before any stream exists; a later error restores the
                // idle icon through onErrorMessage.
                showPressedIcon();
                Toast toast = ViewUtils.makeToast(getContext(), getContext().getString(R.string.msg_microphone_on),Toast.LENGTH_SHORT);
                if (centerToasts)
                {
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                }
                if (showToastOnEnable)
                {
                    toast.show();
                }

                showToastOnEnable = true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // An active stream is stopped when the view leaves the window.
        if (isStreamActive())
        {
            stopPushStream();
        }
    }

}
