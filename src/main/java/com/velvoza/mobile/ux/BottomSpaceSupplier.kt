/*
 * Gives the vertical space a SlidingActionButton takes: its height plus bottom margin, margin 0
 * without margin params; 48 + 16 gives 64.
 */
package com.velvoza.mobile.ux

import android.view.ViewGroup

internal class BottomSpaceSupplier(private val button: SlidingActionButton) :
    () -> Float {
    override fun invoke(): Float {
        val buttonHeight = button.height.toFloat()
        val layoutParams = button.layoutParams as? ViewGroup.MarginLayoutParams
        val margin = layoutParams?.bottomMargin ?: 0
        return buttonHeight + margin
    }
}
