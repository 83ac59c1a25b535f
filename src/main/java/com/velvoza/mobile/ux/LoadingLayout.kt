package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class LoadingLayout @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet
) : LinearLayout(ctx, attrs) {

    fun hide() {
        this.visibility = View.GONE
    }

    /**
     * True only for VISIBLE. INVISIBLE and GONE both count as not visible.
     */
    fun isVisible() = (visibility == View.VISIBLE)
}
