/*
 * Shared base for microphone buttons that stream audio to a speaker. A subclass requests a stream
 * on a worker thread and passes the result to handleStreamResult. On success it posts the stream
 * id to onStreamStarted on the UI thread; on failure it routes the error code through
 * onStreamError to onErrorMessage, also on the UI thread. startStream then opens a StreamSession
 * with this view as its listener and stops any active one first. The context must be an Activity,
 * because the permission request, the UI-thread posting and the snackbar all cast it to one.
 */
package com.velvoza.mobile.PushToTalk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.manager.SnackbarHelperKt;
import app.manager.SnackbarMargins;
import app.model.CameraModels;
import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import stream.StreamListener;
import stream.StreamSession;

abstract public class BaseMicrophoneView extends AppCompatImageButton implements StreamListener
{
    /**
     * Empty until setSpeakerID is called; subclasses pass it as the stream target.
     */
    protected String speakerId = "";
    /**
     * Volatile so a newly assigned session is visible to every thread that reads it.
     */
    protected volatile StreamSession streamSession = null;
    protected MainApplication app = null;
    private SnackbarMargins snackbarPosition = new SnackbarMargins();

    /**
     * Static switch shared by all instances: while it is true, checkMicrophonePermission fails
     * without asking for permission.
     */
    public static boolean recordingBlocked = false;

    public BaseMicrophoneView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }

    public BaseMicrophoneView(Context context, AttributeSet attrs,  int defStyleAttr)
    {
        super(context,attrs,defStyleAttr);
    }

    protected abstract void onErrorMessage(final String errorMessage);
    protected abstract void onStreamStarted( final String strStreamID);

    /**
     * Each listed code picks its own message resource, and any other code falls back to the
     * network message. The message is delivered on the UI thread, so this can be called from
     * worker threads such as the one running handleStreamResult.
     */
    @Override
    public void onStreamError(final int errorCode )
    {
        // One-element array so the Runnable below can read the message chosen here.
        final String[] errorMessage = new String[1];

        switch (errorCode)
        {
            case 24:
                errorMessage[0] = getResources().getString(R.string.msg_ptt_feature_disabled);
                break;

            case 25:
                errorMessage[0] =  getResources().getString(R.string.msg_insufficient_rights);
                break;

            case 17:
                errorMessage[0] = getResources().getString(R.string.msg_connection_to_recording_server_lost);
                break;

            case 54:
                errorMessage[0] = getResources().getString(R.string.msg_general_ptt_error);
                break;

            case -2:
                errorMessage[0] = getResources().getString(R.string.audioStreamErrorNetwork);
                break;


            default:
                errorMessage[0] = getResources().getString(R.string.audioStreamErrorNetwork);
                break;
        }

        ((Activity) getContext()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onErrorMessage(errorMessage[0]);
            }
        });
    }



    protected boolean checkMicrophonePermission()
    {
        if (recordingBlocked)
            return false;

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            // Asks for the permission and returns false at once. The action that triggered the
            // check is not retried after the grant, so the user must act again.
            ActivityCompat.requestPermissions((Activity) getContext(), new String[] { "android.permission.RECORD_AUDIO" }, 125);

            return false;
        }
        return true;
    }



    public boolean isStreamActive()
    {
        if (streamSession != null)
           return streamSession.active;
        else
            return false;
    }

    protected void handleStreamResult(final CameraModels camResult)
    {
        // A null result, or a null result string, is dropped silently: neither onStreamStarted nor
        // onStreamError is called.
        if (camResult != null && camResult.getResult() != null )
        {
            // Any result other than Error, in any letter case, counts as success and is expected
            // to carry a StreamId output parameter.
            if (!camResult.getResult().equalsIgnoreCase("Error"))
            {
                final String n = (String)camResult.getOutputParams().get("StreamId");
                ((Activity) getContext()).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onStreamStarted( n);

                    }
                });
            }
            else
            {
                onStreamError(camResult.getErrorCode());
            }
        }
    }

    public void setSnackbarOffsets(Integer bottomOffset, Integer startOffset, Integer endOffset)
    {
        // A null offset leaves that margin as previously set.
        if (bottomOffset != null)
            snackbarPosition.setBottomMargin(bottomOffset);

        if (startOffset != null)
            snackbarPosition.setStartMargin(startOffset);

        if (endOffset != null)
            snackbarPosition.setEndMargin(endOffset);
    }

    protected void showErrorSnackbar(String strMsg)
    {
        SnackbarHelperKt.showSnackbar((Activity)getContext(), strMsg, 3500, null , null, snackbarPosition.getBottomMargin(), snackbarPosition.getStartMargin(), snackbarPosition.getEndMargin());
    }

    protected void startStream(String strStreamId)
    {
        // A null or empty id is ignored and leaves any current session running.
        if (strStreamId != null && !strStreamId.isEmpty())
        {
            stopStream();
            streamSession = new StreamSession(getContext(), strStreamId, this);
            streamSession.start();
        }
    }

    protected void stopStream()
    {
        // Only an active session is stopped. The reference is kept, so isStreamActive afterwards
        // reads the stopped session's active flag.
        if (streamSession != null && streamSession.active)
        {
            streamSession.stop();
        }
    }

    public void setSpeakerID(String speakerId)
    {
        this.speakerId = speakerId;
    }
 }
