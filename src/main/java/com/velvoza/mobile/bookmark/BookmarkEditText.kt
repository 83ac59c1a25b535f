/*
 * Keeps an edit text's maximum line count in step with screen orientation: 4 lines in portrait and
 * 2 otherwise. The count is set at construction and again after every configuration change.
 */
package com.velvoza.mobile.bookmark

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

open class BookmarkEditText : AppCompatEditText {

    init {
        updateMaxLines()
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    constructor(ctx: Context, attrs: AttributeSet, i: Int) : super(ctx, attrs, i)

    private fun updateMaxLines() {
        // The safe calls mean that a missing resources or configuration object, or any orientation
        // other than portrait, gives 2 lines.
        val isPortraitOrientation =
            resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
        maxLines = if (isPortraitOrientation) 4 else 2
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        updateMaxLines()
    }
}
