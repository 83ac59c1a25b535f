/*
 * An error panel in a FrameLayout with a title and a button whose text and visibility come from
 * XML attributes. titleText, buttonText and buttonIsVisible can change them later, and each setter
 * writes straight to its view. Init inflates the layout and binds both views before it reads the
 * attributes, so the setters always find the views ready.
 */
package com.velvoza.mobile.ux

import alarmfilter.StyleableIds
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.siemens.siveillancevms.R

class LoadingFailedView @JvmOverloads constructor(
    context : Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {
    lateinit var title: TextView

    /**
     * The initializers bypass the setters, so the views are written only by applyAttributes and by
     * later assignments.
     */
    var titleText: String = ""
        set(value)  {
            field       = value
            title.text  = value
        }

    lateinit var button: Button

    var buttonText: String = ""
        set(value) {
            field       = value
            button.text = value
        }

    var buttonIsVisible: Boolean = true
        set(value) {
            field                   = value
            button.visibility       = if(value) FrameLayout.VISIBLE
                                      else FrameLayout.GONE
        }

    init {
        attrs?.applyAttributes()
    }

    private fun AttributeSet.applyAttributes() {
        View.inflate(context, R.layout.loading_failed_view_layout, this@LoadingFailedView)

        title  = findViewById(R.id.loading_failed_title)
        button = findViewById(R.id.loading_failed_button)

        val theming = context.obtainStyledAttributes(this, StyleableIds.loadingFailedView)
        // A missing string attribute becomes empty text, and a missing visibility attribute leaves
        // the button visible.
        titleText           = theming.getString (R.styleable.LoadingFailedView_loadingFailedTitle)  ?: ""
        buttonText          = theming.getString (R.styleable.LoadingFailedView_loadingFailedButtonText) ?: ""
        buttonIsVisible     = theming.getBoolean(R.styleable.LoadingFailedView_loadingFailedButtonVisible, true)
        // The typed array is recycled only after all three values have been read and applied.
        theming.recycle()
    }
}
