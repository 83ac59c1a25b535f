/*
 * Builds, styles and shows Material snackbars, plus a few unrelated view helpers. createSnackbar
 * does all the work: it picks a parent, applies pixel margins, adds an optional action, styles the
 * view and enables swiping. The show and create wrappers only choose arguments for it. For a
 * FrameLayout anchor it adds a temporary CoordinatorLayout that hosts the snackbar and is removed
 * again by a dismiss callback.
 */
package app.manager

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import app.dialog.DialogFragmentWrapper
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.siemens.siveillancevms.R

/**
 * Pads the text with padding plus one spaces and lays the icon over the one extra space, which
 * leaves padding spaces between icon and text. Example: "Hi" with padding 2 becomes "   Hi" with
 * the icon over index 0 to 1, or "Hi   " with the icon over index 4 to 5 when startLocated is
 * false.
 */
@RequiresApi(Build.VERSION_CODES.Q)
fun spannableWithIcon(context: Context?, text: String?, drawableRes: Int?, padding: Int, startLocated: Boolean): Spannable {
    // A null context, text or drawable, or a negative padding, gives plain text with no icon; null
    // text becomes an empty string.
    if (context == null || text == null || padding < 0 || drawableRes == null) return SpannableString(text ?: "")
    var ellipsizedText: String
    var spansStart: Int
    var spansEnd: Int

    if (startLocated) {
        ellipsizedText = text.padStart(text.length + padding + 1)
        spansStart = 0
        spansEnd = 1
    } else {
        ellipsizedText = text.padEnd(text.length + padding + 1)
        spansStart = ellipsizedText.length - 1
        spansEnd = ellipsizedText.length
    }
    val spannableText = SpannableString(ellipsizedText)
    val imgSpan = ImageSpan(context, drawableRes, DynamicDrawableSpan.ALIGN_BOTTOM)

    spannableText.setSpan(imgSpan, spansStart, spansEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    return spannableText
}

/**
 * Follows baseContext through wrappers until a FragmentActivity appears; returns null when the
 * chain ends at a non-wrapper context or at null.
 */
fun findFragmentActivity(context: Context?): FragmentActivity? {
    var ctx = context
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) {
            return ctx
        }
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Draws the drawable, stretched to the given size, into a new ARGB_8888 bitmap; returns null only
 * when allocation runs out of memory.
 */
fun drawableToBitmap(icon: Drawable, iconWidth: Int = icon.intrinsicWidth, iconHeight: Int = icon.intrinsicHeight): Bitmap? {
    return try {
        val bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        icon.setBounds(0, 0, canvas.width, canvas.height)
        icon.draw(canvas)
        bitmap
    } catch (error: OutOfMemoryError) {
        null
    }
}

fun createHolder(): DialogFragmentWrapper {
    return DialogFragmentWrapper()
}

/**
 * Returns an unshown 5000 ms snackbar, or null. No action is set, so the action button has no text
 * and is made visible by hand with a close icon that dismisses the snackbar.
 */
fun showWithCloseButton(activity: Activity, message:String): Snackbar? {
    return createSnackbar(activity.findViewById(android.R.id.content), message, duration = 5000)?.apply {

        val button = getView().findViewById<Button>(R.id.snackbar_action)
        if(button != null) {
            with(button) {
                visibility = View.VISIBLE
                setOnClickListener { dismissOnClose(this@apply, it) }
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_snackbar_close, 0, 0, 0)
            }
        }
    }
}

private fun dismissOnClose(snackbar: Snackbar, view: View) {
    snackbar.dismiss()
}

/**
 * Returns an unshown snackbar that stays until OK is tapped or it is swiped away, or null under
 * the same conditions as createSnackbar.
 */
fun showWithOkButton(activity: Activity, message:String): Snackbar? {
    return createSnackbar(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)?.apply {

        setAction(R.string.snackbarOkBtn) { dismissOnOk(this@apply, it) }
    }
}

private fun dismissOnOk(snackbar: Snackbar, view: View) {
    snackbar.dismiss()
}

/**
 * Returns null for a null view or a null or empty message. Snackbar reads a positive duration such
 * as 3500 as milliseconds. Margins are pixels for the bottom, start and end; the top margin is
 * always 0.
 */
@JvmOverloads
fun createSnackbar(view: View?, message:String?, duration: Int = 3500,
                   buttonName:String? = null, buttonOnClickListener: View.OnClickListener? = null,
                   bottomMargin: Int = defaultSnackbarBottomMargin,
                   startMargin: Int = defaultSnackbarStartMargin,
                   endMargin: Int = defaultSnackbarEndMargin
): Snackbar? {
    if(view == null || message.isNullOrEmpty()) return null

    var tempLayout: CoordinatorLayout? = null
    // A new CoordinatorLayout pinned to the FrameLayout's bottom with the margins is added as its
    // last child, and Snackbar.make uses it directly as the parent because it is itself a
    // CoordinatorLayout.
    val snackbar = if(view is FrameLayout) {
        val parentParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM
            setMargins(startMargin, 0, endMargin, bottomMargin)
        }
        tempLayout = CoordinatorLayout(view.context).also { tempLayout ->
            tempLayout.layoutParams = parentParams
            view.addView(tempLayout)
        }
        Snackbar.make(tempLayout, message, duration)
    } else Snackbar.make(view, message, duration).also { snackbar ->
        if(view is CoordinatorLayout) {
            val lp = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.gravity = Gravity.BOTTOM
                it.setMargins(
                    startMargin,
                    0,
                    endMargin,
                    bottomMargin
                )
            }
            snackbar.getView().layoutParams = lp
        } else {
            // Otherwise margins and bottom-centre gravity are applied only if the view already has
            // FrameLayout params.
            val flp = snackbar.getView().layoutParams as? FrameLayout.LayoutParams
            if (flp != null){
                flp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                flp.setMargins(startMargin, 0, endMargin, bottomMargin)
                snackbar.getView().layoutParams = flp
            }
        }
    }

    if(!buttonName.isNullOrEmpty() && buttonOnClickListener != null) {
        snackbar.setAction(buttonName, buttonOnClickListener)
    }

    styleSnackbar(snackbar)

    // Remove the temporary container once the snackbar is gone
    if(tempLayout != null){
        // Only the FrameLayout branch sets tempLayout; without this callback each snackbar would
        // leave an empty container behind in the anchor.
        snackbar.apply { addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    (view as FrameLayout).removeView(tempLayout)
                }
            })
        }
    }

    snackbar.behavior = BaseTransientBottomBar.Behavior().also {
        it.setSwipeDirection(BaseTransientBottomBar.Behavior.SWIPE_DIRECTION_ANY)
    }

    return snackbar
}

/**
 * Skips the action and sets every margin to 0, so a FrameLayout anchor's container spans its full
 * width flush with the bottom.
 */
fun createSnackbarNoMargins(view: View, message: String, duration: Int): Snackbar? {
    return createSnackbar(view, message, duration, null, null, 0, 0, 0)
}

/**
 * Does nothing unless the parent is a ConstraintLayout. Always caps the match-constraint width at
 * the letterbox max-width dimension; with horizontalMargin it also sets left and right margins
 * from the horizontal-margin dimension, otherwise existing margins stay.
 */
@JvmOverloads
fun applyLetterbox(layoutView: ViewGroup?, horizontalMargin: Boolean = true) {
    if(layoutView == null || layoutView.parent !is ConstraintLayout) return

    (layoutView.layoutParams as ConstraintLayout.LayoutParams).apply {
        when {
            horizontalMargin -> {
                leftMargin = layoutView.resources.getDimension(R.dimen.letterbox_screen_horizontal_margin).toInt()
                rightMargin = layoutView.resources.getDimension(R.dimen.letterbox_screen_horizontal_margin).toInt()
                matchConstraintMaxWidth = layoutView.resources.getDimension(R.dimen.letterbox_screen_max_width).toInt()
            }
            else -> matchConstraintMaxWidth = layoutView.resources.getDimension(R.dimen.letterbox_screen_max_width).toInt()
        }
    }
    // The params were changed in place, not reassigned, so a layout pass is requested to apply
    // them.
    layoutView.requestLayout()
}

/**
 * Caps the message at five lines, swaps in a rounded background, sets the text colour, and tints
 * the action ripple only if its background is a RippleDrawable.
 */
private fun styleSnackbar(snackbar: Snackbar) {
    snackbar.view.findViewById<TextView>(R.id.snackbar_text)?.apply {
        maxLines = 5
    }

    with(snackbar.view) {
        // --- background appearance ---
        setBackgroundResource(R.drawable.rounded_edges_dark_grey)
        snackbar.setTextColor(this.resources.getColor(R.color.p53_argentina, null))

        (findViewById<TextView>(R.id.snackbar_action)?.background as? RippleDrawable)
            ?.setColor(ColorStateList.valueOf(this.resources.getColor(R.color.p10_orbit, null)))
    }
}

/**
 * Does nothing for a null activity; otherwise anchors to the content root, normally a FrameLayout,
 * and shows the snackbar at once.
 */
@JvmOverloads
fun showSnackbar(activity: Activity?, message:String?, duration: Int = 3500,
                 buttonName:String? = null, buttonOnClickListener:View.OnClickListener? = null,
                 bottomMargin: Int = defaultSnackbarBottomMargin,
                 startMargin: Int = defaultSnackbarStartMargin,
                 endMargin: Int = defaultSnackbarEndMargin
) {
    activity?.run {

        createSnackbar(findViewById(android.R.id.content), message, duration, buttonName,
            buttonOnClickListener, bottomMargin, startMargin, endMargin)?.show()
    }
}
