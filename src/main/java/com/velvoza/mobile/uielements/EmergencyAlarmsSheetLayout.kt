/*
 * A NestedScrollView that inflates its own content and two buttons, then acts as a bottom sheet.
 * It gets its BottomSheetBehavior only when attached to a window. Until then the hide, expand and
 * collapse calls do nothing, and isSheetExpanded returns false.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button

import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.siemens.siveillancevms.R

class EmergencyAlarmsSheetLayout
@JvmOverloads
constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : NestedScrollView(context, attributeSet, defStyle) {

    val viewCache = mutableMapOf<Int, View>()

    private val primaryButton: Button
    private val secondaryButton: Button

    private var bottomSheetBehavior: BottomSheetBehavior<EmergencyAlarmsSheetLayout>? = null

    // Hideable is set first because the behavior does not accept STATE_HIDDEN while hiding is
    // disabled.
    fun hideSheet() {
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun isSheetExpanded(): Boolean {
        return bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED
    }

    fun expandSheet() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun collapseSheet() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // BottomSheetBehavior.from needs this view to be a child of a CoordinatorLayout that has a
        // bottom-sheet behavior. The peek height sets how much of the sheet stays visible when
        // collapsed.
        bottomSheetBehavior = BottomSheetBehavior.from(this)
        bottomSheetBehavior?.peekHeight = context.resources.getDimension(R.dimen.bottom_sheet_handle_height).toInt()
    }

    fun setPrimaryButtonOnClickListener(listener: View.OnClickListener) {
        primaryButton.setOnClickListener(listener)
    }

    fun setSecondaryButtonOnClickListener(listener: View.OnClickListener) {
        secondaryButton.setOnClickListener(listener)
    }

    init {
        inflate(context, R.layout.emergency_alarm_sheet_layout, this)
        // Stretches the inflated content to at least the viewport height.
        isFillViewport = true

        primaryButton = findViewById(R.id.btn_primary)
        secondaryButton = findViewById(R.id.btn_secondary)
    }

}
