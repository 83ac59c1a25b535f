/*
 * Small view helpers: maps a localized audio source label to an index, and sets visibility or a
 * text color from a resource.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import com.siemens.siveillancevms.R

fun audioSourceIndex(context: Context, requestedSource: String, fallback: Int): Int {
    // Matching is against string resources, so the label must equal the current locale's text;
    // e.g. the microphone label gives 1, and any unknown label gives fallback.
    return when (requestedSource) {
        context.getString(R.string.audio_source_all) -> 0
        context.getString(R.string.audio_source_microphone) -> 1
        context.getString(R.string.audio_source_speaker) -> 2
        context.getString(R.string.audio_off) -> 3
        else -> fallback
    }
}

fun View.setVisibleOrHidden(visible: Boolean) {
    if (visible) {
        visibility = View.VISIBLE
    } else {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        visibility = View.INVISIBLE
    }
}

fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
    setTextColor(context.getColor(colorRes))
}
