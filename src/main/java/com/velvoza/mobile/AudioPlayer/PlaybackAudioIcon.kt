/*
 * Shows an audio toggle icon for playback whose integer audioSource picks the image, tag and
 * content description. A click or setAudioState sets the inherited audioState, and updateIcon then
 * starts or stops audio through callbackContext and redraws. updateIcon raises invokeCallback only
 * around its call to applyAudioSource, so the callbacks fire on that path alone. An icon that is
 * not enabled is forced to source 3 with audio off.
 */
package com.velvoza.mobile.AudioPlayer

import android.content.Context
import android.util.AttributeSet
import android.widget.Toast
import app.ui.ViewUtils
import com.velvoza.mobile.ux.PlaybackActivity
import com.siemens.siveillancevms.R

class PlaybackAudioIcon : AudioIcon {

    private val iconPrefix = "icon_"
    /**
     * Is true only while updateIcon runs applyAudioSource, so a direct call to applyAudioSource
     * changes only the look and never starts or stops audio.
     */
    private var invokeCallback = false
    private var inPlayback: Boolean = false

    // 0 = all sources, 1 = microphone, 2 = speaker, 3 = off
    var audioSource: Int = 0

    init {
        if(context is PlaybackActivity)
            inPlayback = true
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    constructor(ctx: Context, attrs: AttributeSet, i: Int) : super(ctx, attrs, i)

    /**
     * A value outside 0..3 matches no branch and leaves the icon as it was. Each branch sets the
     * tag to the same drawable id as the image, so the tag tells which image is shown.
     */
    fun applyAudioSource() {
        when (audioSource) {
            0 -> {
                if (invokeCallback) callbackContext?.startAudio()
                contentDescription =
                    iconPrefix + context.getString(R.string.content_desc_audio_source_all)
                setImageResource(R.drawable.ic_all_sources)
                tag = R.drawable.ic_all_sources
            }
            1 -> {
                if (invokeCallback) callbackContext?.startAudio()
                contentDescription =
                    iconPrefix + context.getString(R.string.content_desc_audio_source_microphone)
                setImageResource(R.drawable.ic_microphone)
                tag = R.drawable.ic_microphone
            }
            2 -> {
                if (invokeCallback) callbackContext?.startAudio()
                contentDescription =
                    iconPrefix + context.getString(R.string.content_desc_audio_source_speaker)
                setImageResource(R.drawable.ic_camera_speaker)
                tag = R.drawable.ic_camera_speaker
            }
            3 -> {
                if (invokeCallback) callbackContext?.stopAudio()
                contentDescription =
                    iconPrefix + context.getString(R.string.content_desc_audio_off)
                setImageResource(R.drawable.ic_audio_off)
                tag = R.drawable.ic_audio_off
            }
        }
    }

    /**
     * With a null callbackContext nothing changes but the pressed state. For example, audioState
     * true and audioSource 2 call startAudio and show the speaker image, while audioState false
     * calls stopAudio and shows the off image whatever the source is.
     */
    override fun updateIcon() {
        if (audioState) {
            if (callbackContext != null) {
                invokeCallback = true
                applyAudioSource()
                invokeCallback = false
            }
        } else {

            if (callbackContext != null) {
                callbackContext?.stopAudio()
                contentDescription =
                    iconPrefix + context.getString(R.string.content_desc_audio_off)
                setImageResource(R.drawable.ic_audio_off)
                tag = R.drawable.ic_audio_off
            }
        }

        // Replaces the drawable state with "not pressed" (merge false), so the icon drops its
        // pressed look after the update.
        setImageState(intArrayOf(-android.R.attr.state_pressed), false)
        invalidate()
    }

    override fun handleClick() {
        if (iconState == IconState.ENABLED_STATE) {
            // Source 3 is off, so a click with source 3 turns audio off and any other source turns
            // it on.
            audioState = (audioSource != 3)
            updateIcon()
        } else if(iconState == IconState.INSUFFICIENT_RIGHTS_STATE) {
            ViewUtils.makeToast(context, this.resources.getString(R.string.msg_insufficient_rights),Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * In any state other than enabled, the values are only recorded, with no redraw or callback.
     * Passing false in the enabled state also resets the source to 3.
     */
    override fun setAudioState(state: Boolean) {
        when (iconState) {
            IconState.ENABLED_STATE -> {
                    audioState = state
                    if (!state) {
                        audioSource = 3
                    }
                    updateIcon()
                }
            else -> {
                audioSource = 3
                audioState = false
            }
        }
    }
}
