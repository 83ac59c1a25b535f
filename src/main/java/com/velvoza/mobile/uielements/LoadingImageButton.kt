/*
 * A RelativeLayout that switches between an image button and a progress bar. Clicks are forwarded
 * to the image button only while it is not loading.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.annotation.DrawableRes

import com.siemens.siveillancevms.R

class LoadingImageButton(context: Context, attributeSet: AttributeSet? = null) : RelativeLayout(context, attributeSet) {

    /**
     * Set by startLoading and cleared by stopLoading, and read by performClick.
     */
    private var isLoading = false

    val viewCache = mutableMapOf<Int, View>()

    private val imageButton: ImageButton
    private val progressBar: ProgressBar

    fun stopLoading() {
        isLoading = false

        imageButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    fun startLoading() {
        isLoading = true

        imageButton.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    override fun performClick(): Boolean {
        // && binds tighter than ||, so the image button is clicked only if super returns false and
        // nothing is loading.
        return super.performClick() || !isLoading && imageButton.performClick()
    }

    fun setImageResource(@DrawableRes drawableResId: Int) {
        imageButton.setImageResource(drawableResId)
    }

    /**
     * Registers on the inner image button rather than on this layout.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        imageButton.setOnClickListener(listener)
    }

     init {
        inflate(context, R.layout.image_button_with_loading, this)

        // Makes the layout itself clickable so performClick can be reached on it.
        isClickable = true

        imageButton = findViewById(R.id.imageButton)
        progressBar = findViewById(R.id.progressBar)
    }

}
