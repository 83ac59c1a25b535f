package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class LoadingLayout @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet
) : LinearLayout(ctx, attrs) {

    /**
     * Returns whether the layout was showing, that is whether a load was in flight.
     */
    fun hide(): Boolean {
        val wasVisible = isVisible()
        this.visibility = View.GONE
        return wasVisible
    }

    /**
     * True only for VISIBLE. INVISIBLE and GONE both count as not visible.
     */
    fun isVisible() = (visibility == View.VISIBLE)
}
