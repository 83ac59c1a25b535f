/*
 * Makes each child of a FrameLayout draggable by touch and stores the child's position as its
 * start and top margins. When a child is added, this layout gives it a touch listener with its own
 * last-touch holders and listens for changes to its layout. Touches pass through onDragTouch and
 * processTouch, then moveByDelta, into moveView, which clamps and applies the margins and reports
 * them. When the bounds of the layout or a child change, moveView runs again with a zero delta.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.core.math.MathUtils

class DraggableAreaLayout @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) :
        FrameLayout(context, attributeSet, defStyle), View.OnLayoutChangeListener {

    /**
     * Notified after every move, including zero-delta re-clamps, and on double taps.
     */
    var listener: OnDraggableAreaListener? = null

    /**
     * Counts ACTION_DOWN events from all children until a posted reset runs; a value above 1 on
     * ACTION_UP counts as a double tap.
     */
    private var tapCount = 0

    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * When false, margins are written without clamping and onLayout skips its re-clamp pass.
     */
    var lockToBounds: Boolean = true

    /**
     * Read once at construction. In RTL, marginStart counts from the right edge, so horizontal
     * deltas are negated.
     */
    private val isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    interface OnDraggableAreaListener {
        fun onViewMoved(view: View, x: Int, y: Int)
        fun onViewDoubleTap(view: View)
    }

    private fun processTouch(view: View, event: MotionEvent, previousX: FloatArray, previousY: FloatArray) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Taps within 400 ms of each other count as a double tap
                tapCount++
                view.postDelayed({ resetTapCount() }, 400)

                // Only the down point is stored. Event coordinates are relative to the dragged
                // view, which follows the finger, so each move's offset from this point is the
                // distance still to apply.
                previousX[0] = event.x
                previousY[0] = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // In RTL, a finger 10 px right of the down point gives dx = -10, which shrinks the
                // start margin and moves the view right.
                val dx = if (isRtl) {
                    previousX[0] - event.x
                } else {
                    event.x - previousX[0]
                }

                moveByDelta(view, dx, event.y - previousY[0])
            }
            MotionEvent.ACTION_UP -> {
                if (tapCount > 1) listener?.onViewDoubleTap(view)
            }
        }
    }

    private fun resetTapCount() {
        tapCount = 0
    }

    /**
     * In absolute mode dx and dy become the margins; otherwise they are added to the current
     * margins. Clamping waits for isLaidOut because the width is 0 before layout. Example: with
     * parent width 500, no padding and a child 100 wide, marginStart stays in 0..400, so 450
     * becomes 400.
     */
    private fun moveView(view: View?, dx: Float, dy: Float, absolutePositioning: Boolean) {
        if (view == null) return
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        val x = dx + if (absolutePositioning) 0 else layoutParams.marginStart
        val y = dy + if (!absolutePositioning) layoutParams.topMargin else 0

        layoutParams.marginStart = if (lockToBounds && isLaidOut) {
            MathUtils.clamp(x, 0f, (width - view.width - paddingLeft - paddingRight).toFloat()).toInt()
        } else {
            x.toInt()
        }
        layoutParams.topMargin = if (lockToBounds && isLaidOut) {
            MathUtils.clamp(y, 0f, (height - view.height - paddingTop - paddingBottom).toFloat()).toInt()
        } else {
            y.toInt()
        }

        view.layoutParams = layoutParams
        listener?.onViewMoved(view, layoutParams.marginStart, layoutParams.topMargin)
    }

    private fun moveByDelta(view: View?, dx: Float, dy: Float) {
        moveView(view, dx, dy, false)
    }

    /**
     * Returns true so the child keeps receiving MOVE and UP. On UP it returns the result of
     * performClick so click listeners see the tap.
     */
    private fun onDragTouch(previousX: FloatArray, previousY: FloatArray, view: View, event: MotionEvent): Boolean {
        processTouch(view, event, previousX, previousY)
        return if (event.action == MotionEvent.ACTION_UP) view.performClick() else true
    }

    fun placeView(view: View, x: Float, y: Float) {
        moveView(view, x, y, true)
    }

    /**
     * A resized parent can leave children outside its new bounds, and a zero delta clamps them
     * again.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed && lockToBounds) {
            for (i in 0 until childCount) {
                moveByDelta(getChildAt(i), 0f, 0f)
            }
        }
    }

    /**
     * Runs for children, so a child whose own bounds changed is clamped again.
     */
    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
            moveByDelta(view, 0f, 0f)
        }
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)

        // One-element holders for each child: processTouch writes them on DOWN and reads them on
        // MOVE.
        val previousX = floatArrayOf(0f)
        val previousY = floatArrayOf(0f)

        child?.setOnTouchListener { v, event -> onDragTouch(previousX, previousY, v, event) }
        child?.addOnLayoutChangeListener(this)
    }

    /**
     * Removes both listeners so a removed child no longer drives this layout.
     */
    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)

        child?.setOnTouchListener(null)
        child?.removeOnLayoutChangeListener(this)
    }

}
