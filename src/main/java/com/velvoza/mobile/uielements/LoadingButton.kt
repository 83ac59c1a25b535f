/*
 * A RelativeLayout that inflates a button and a progress bar and reaches them through the
 * synthetic `button` and `progress_bar` properties. The button's label is built by
 * spannableWithIcon from the stored text and optional icon, and it is rebuilt whenever either
 * changes. showLoading and showLoaded switch between the progress bar and the visible label.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.Spanned
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.siemens.siveillancevms.R

import kotlinx.android.synthetic.main.button_with_loading.view.*

import app.manager.spannableWithIcon

@Suppress("DEPRECATION")
class LoadingButton : RelativeLayout {

    /**
     * Holds the most recently built label, including the icon.
     */
    private var displayText: Spannable? = null
    private var icon: Int? = null

    val viewCache = mutableMapOf<Int, View>()

    private var text = ""

    /**
     * Used by the XML constructor. Any layout given to the other constructor needs the same view
     * ids.
     */
    private val layoutResId = R.layout.button_with_loading

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        inflateLayout(layoutResId)
    }

    constructor(context: Context, layoutResId: Int) : super(context) {
        inflateLayout(layoutResId)
    }

    fun setText(text: String) {
        this.text = text
        updateText()
    }

    fun setIcon(icon: Int?) {
        this.icon = icon
        updateText()
    }

    private fun inflateLayout(layoutId: Int) {
        inflate(context, layoutId, this)
    }

    private fun updateText() {
        displayText = spannableWithIcon(context, text, icon, 1, true)

        button.text = displayText
    }

    /**
     * Rebuilds the label because showLoading replaced it with a plain copy.
     */
    fun showLoaded() {
        updateText()
        progress_bar.visibility = View.GONE
    }

    fun showLoading() {
        // Keeps the button's size while hiding its label behind the progress bar
        val loadingDisplayText = SpannableString(text)
        // The transparent span covers the whole text. The icon is left out of this copy.
        loadingDisplayText
            .setSpan(ForegroundColorSpan(Color.TRANSPARENT), 0, loadingDisplayText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        button.text = loadingDisplayText
        progress_bar.visibility = View.VISIBLE
    }

    /**
     * The listener goes on the inner button rather than on this layout.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        button.setOnClickListener(listener)
    }

}
