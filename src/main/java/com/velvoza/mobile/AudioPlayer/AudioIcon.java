/*
 * A speaker toggle button that starts or stops audio through an AudioStatusProvider and shows the
 * matching icon, tag and content description. A click goes to handleClick, which reads the current
 * tag to pick the new audioState and then calls updateIcon. updateIcon changes the image only when
 * the provider reports that startAudio or stopAudio succeeded. setIconState switches between the
 * enabled, disabled and insufficient-rights looks; outside the enabled state, clicks show a toast
 * or do nothing, and setAudioState forces the state off. setAudioStateExplicitly sets the look
 * directly without calling the provider.
 */
package com.velvoza.mobile.AudioPlayer;

import app.ui.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.siemens.siveillancevms.R;

import app.audio.AudioStatusProvider;
import logging.Logger;

public class AudioIcon extends AppCompatImageButton implements View.OnClickListener {

    protected boolean audioState = false;            // the displayed state, True means ON, False is OFF
    private AudioStatusProvider callbackContext = null;    //Needed to know when to turn on/off the audio according to the communication status
    /**
     * Starts enabled; only ENABLED_STATE lets clicks and setAudioState change audioState.
     */
    private IconState iconState = IconState.ENABLED_STATE;
    private String audioOnDescription;
    private String audioOffDescription;
    private String audioDisabledDescription;
    private String insufficientRightsDescription;

    public enum IconState {
        ENABLED_STATE,
        DISABLED_STATE,
        INSUFFICIENT_RIGHTS_STATE
    }

    /**
     * Each constructor loads the descriptions, registers the button as its own click listener and
     * starts with the audio-off description.
     */
    public AudioIcon(Context context) {
        super(context);
        loadDescriptions();
        super.setOnClickListener(this);
        this.setContentDescription(audioOffDescription);
    }

    public AudioIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnClickListener(this);
        loadDescriptions();
        this.setContentDescription(audioOffDescription);
    }

    public AudioIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDescriptions();
        super.setOnClickListener(this);
        this.setContentDescription(audioOffDescription);
    }

    /**
     * Applies audioState through the provider. With no provider set, or when startAudio or
     * stopAudio returns false, the image, tag and description stay as they were while audioState
     * keeps its new value. Either way the image is then set to a non-pressed state and redrawn.
     */
    public void updateIcon() {
        if (audioState) {     // on state
            if (callbackContext != null && callbackContext.startAudio()) {
                this.setImageResource(R.drawable.speaker_shadow_on_selector);
                this.setTag(R.drawable.speaker_shadow_on_selector);
                this.setContentDescription(audioOnDescription);
            }

        } else { // off state
            if (callbackContext != null && callbackContext.stopAudio()) {
                this.setImageResource(R.drawable.speaker_shadow_off_selector);
                this.setTag(R.drawable.speaker_shadow_off_selector);
                this.setContentDescription(audioOffDescription);
            }

        }
        int[] pressedState = new int[]{-android.R.attr.state_pressed};
        this.setImageState(pressedState, false);
        invalidate();

    }

    /**
     * Loads the content descriptions from the resources.
     */
    protected void loadDescriptions() {
        audioOffDescription = this.getContext().getString(R.string.content_desc_icon_audio_off);
        audioOnDescription = this.getContext().getString(R.string.content_desc_audio_on);
        audioDisabledDescription = this.getContext().getString(R.string.content_desc_audio_disabled);
        insufficientRightsDescription = this.getContext().getString(R.string.content_desc_audio_disabled);  // reuses the disabled description
    }


    public void handleClick() {
        if (iconState == IconState.ENABLED_STATE) {
            // The tag holds the last image set by updateIcon or setAudioStateExplicitly. A null
            // tag or the off selector means this click turns audio on, and any other tag turns it
            // off. setIconState changes the image but not the tag.
            if (this.getTag() != null && ((Integer) this.getTag() != R.drawable.speaker_shadow_off_selector)) {
                audioState = false;
            } else {
                audioState = true;
            }
            updateIcon();
        } else if (iconState == IconState.INSUFFICIENT_RIGHTS_STATE) {
            Toast tst = ViewUtils.makeToast(getContext(), this.getResources().getString(R.string.msg_insufficient_rights), Toast.LENGTH_SHORT);
            tst.show();
        }
    }


    public boolean getAudioState() {
        return audioState;
    }

    public AudioStatusProvider getCallbackContext() {
        return callbackContext;
    }

    public IconState getIconState() {
        return iconState;
    }

    @Override
    public void onClick(View v) {
        handleClick();
    }

    /**
     * Outside ENABLED_STATE the request is dropped and audioState is forced to false, without
     * touching the image.
     */
    public void setAudioState(boolean value) {
        if (iconState == IconState.ENABLED_STATE) {
            audioState = value;
            updateIcon();
        } else {
            audioState = false;
            Logger.log("Audio Icon", "Trying to change the state of the icon but it is disabled so the call is disregarded");
        }
    }

    /**
     * Sets audioState, image, tag and description directly, without checking iconState or calling
     * the provider.
     */
    public void setAudioStateExplicitly(boolean value) {
        audioState = value;
        if(value )
        {
            this.setImageResource(R.drawable.speaker_shadow_on_selector);
            this.setTag(R.drawable.speaker_shadow_on_selector);
            this.setContentDescription(audioOnDescription);
        }
        else
        {
            this.setImageResource(R.drawable.speaker_shadow_off_selector);
            this.setTag(R.drawable.speaker_shadow_off_selector);
            this.setContentDescription(audioOffDescription);
        }

    }

    public void setCallbackContext(AudioStatusProvider callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * Entering ENABLED_STATE resets to the off look with audioState false. The other two states
     * change only the image and description and leave audioState as it was.
     */
    public void setIconState(IconState iconState) {
        this.iconState = iconState;

        switch (iconState) {
            case ENABLED_STATE:
                this.setContentDescription(audioOffDescription);
                this.setImageResource(R.drawable.speaker_shadow_off_selector);
                audioState = false;
                break;
            case DISABLED_STATE:
                this.setContentDescription(audioDisabledDescription);
                this.setImageResource(R.drawable.ic_audio_disabled);
                break;
            case INSUFFICIENT_RIGHTS_STATE:
                this.setContentDescription(insufficientRightsDescription);
                this.setImageResource(R.drawable.speaker_denied_selector);
                break;
        }
    }
}
