/*
 * A horizontal row of equally wide, selectable buttons, drawn as one segmented control with
 * rounded outer corners and border, fill and text colors taken from theme attributes. Subclasses
 * supply the count, labels and icons through the open getters. The buttons are built from these
 * once, on first attachment to a window, and kept in logical index order in the buttons list. A
 * click only reports its index to onButtonClickListener. Selection changes only when selectedIndex
 * is assigned, which restyles the old and new buttons and then informs
 * onSelectedIndexChangedListener.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.siemens.siveillancevms.R

open class ButtonsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                         defStyleAttr: Int = R.attr.buttonsLayoutStyle,
                         defStyleRes: Int = R.style.ButtonsLayoutDefaultStyle)
    : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Stored in each button's tag; code that reads the tag casts it back to this type.
     */
    class ButtonLayoutViewHolder(itemView: View) {
        val textView: TextView = itemView.findViewById(R.id.buttonTextView)
    }

    interface OnSelectedIndexChangedListener {
        fun onSelectedIndexChanged(buttonsLayout: ButtonsLayout, newIndex: Int?, oldIndex: Int?)
    }

    interface OnButtonClickListener {
        fun onButtonClick(index: Int?)
    }

    private var buttonsCount = 2
    private var buttons = arrayListOf<View>()
    /**
     * Restyling and the listener run only when the value really changes, so reassigning the
     * current index does nothing.
     */
    var selectedIndex: Int? = null
        set(value) {
            val currentIndex = field
            field = value
            if(value != currentIndex) notifySelectedIndexChanged(value, currentIndex)
        }

    var onSelectedIndexChangedListener: OnSelectedIndexChangedListener? = null

    private fun notifyButtonClick(buttonIndex: Int) {
        onButtonClickListener?.onButtonClick(buttonIndex)
    }

    var onButtonClickListener: OnButtonClickListener? = null

    private fun notifySelectedIndexChanged(newIndex: Int?, oldIndex: Int?) {
        if(oldIndex == newIndex) return
        // Before the buttons exist, getButtonView returns null and only the listener is called;
        // createButtonView later marks the selected button from selectedIndex.
        if (oldIndex != null) {
            getButtonView(oldIndex)?.let {
                it.isSelected = false
                updateTypeface(it)
            }
        }
        if (newIndex != null) {
            getButtonView(newIndex)?.let {
                it.isSelected = true
                updateTypeface(it)
            }
        }
        onSelectedIndexChangedListener?.onSelectedIndexChanged(this, newIndex, oldIndex)
    }

    protected open fun updateTypeface(buttonLayout: View){
        // Selected buttons are bold and the rest normal weight, both sans-serif.
        val style = if(buttonLayout.isSelected) Typeface.BOLD else Typeface.NORMAL
        val typeface = Typeface.create(Typeface.SANS_SERIF, style)
        val viewHolder = buttonLayout.tag as ButtonLayoutViewHolder
        viewHolder.textView.typeface = typeface
    }

    /**
     * Plain field, read only when a button and its background are built, so changing it afterwards
     * doesn't redraw existing buttons.
     */
    var borderWidth = 0

    var borderColor: ColorStateList? = null
        set(value) {
            field = value
            refreshBackgrounds()
        }

    var borderRadius = 0f
    var fillColor: ColorStateList? = null
        set(value) {
            field = value
            refreshBackgrounds()
        }

    var textColor: ColorStateList? = null
        set(value) {
            field = value
            refreshTextColors()
        }

    /**
     * Each background is rebuilt with its own index, so the rounded ends stay on the first and
     * last buttons.
     */
    private fun refreshBackgrounds() {
        for (i in 0 until buttons.size) {
            val buttonView = buttons[i]
            buttonView.background = createButtonBackground(i)
        }
    }

    private fun refreshTextColors() {
        for(button in buttons) {
            val buttonViewHolder = button.tag as ButtonLayoutViewHolder
            buttonViewHolder.textView.setTextColor(textColor)
            buttonViewHolder.textView.compoundDrawableTintList = textColor
        }
    }

    /**
     * cornerRadii holds x,y pairs for top-left, top-right, bottom-right and bottom-left, so r
     * rounds the left side and rr the right. With three buttons and radius 8, button 0 rounds its
     * left corners, button 2 its right ones, and button 1 none; a single button gets both.
     */
    protected open fun applyCornerRadii(drawable: GradientDrawable, i: Int) {
        val r = if(i == 0) borderRadius else 0f
        val rr = if(i == getButtonsCount()-1) borderRadius else 0f
        drawable.cornerRadii = floatArrayOf(r, r, rr, rr, rr, rr, r, r)
    }

    /**
     * Runs after the property initializers above, so the setters for borderColor, fillColor and
     * textColor refresh an empty buttons list and change nothing yet.
     */
    init {
        val attrs: TypedArray = context.theme
            .obtainStyledAttributes(attrs, R.styleable.ButtonsLayout, defStyleAttr, defStyleRes)

        try {
            borderWidth = attrs.getDimension(R.styleable.ButtonsLayout_buttonBorderWidth, borderWidth.toFloat()).toInt()
            borderRadius = attrs.getDimension(R.styleable.ButtonsLayout_buttonBorderRadius, borderRadius)
            borderColor = attrs.getColorStateList(R.styleable.ButtonsLayout_buttonBorderColor)
            fillColor = attrs.getColorStateList(R.styleable.ButtonsLayout_buttonFillColor)
            textColor = attrs.getColorStateList(R.styleable.ButtonsLayout_buttonTextColor)
        } finally {
            attrs.recycle()
        }
    }

    fun clearSelection() {
        if(hasSelection()) selectedIndex = null
    }

    fun setButtonsEnabled(enabled: Boolean) {
        for(i in 0 until buttons.size) {
            val buttonView = buttons[i]
            buttonView.isEnabled = enabled
            // Disabled buttons are drawn at half opacity.
            buttonView.alpha = (if(enabled) 1 else 0.5).toFloat()
        }
    }

    fun getButtonView(i: Int): View? {
        if (i < 0 || i >= buttons.size) return null
        return buttons[i]
    }

    protected open fun getButtonText(index: Int): String? {
        return index.toString()
    }

    protected open fun getButtonsCount(): Int {
        return buttonsCount
    }

    fun hasSelection(): Boolean {
        return selectedIndex != null
    }

    protected open fun createButtonView(i: Int): View {
        val inflater = LayoutInflater.from(context)
        val buttonView = inflater.inflate(R.layout.button_view_layout, this, false)
        buttonView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth)
        // Each listener captures its own index i, so the reported index is the logical one
        // whatever the layout direction.
        buttonView.setOnClickListener {
            notifyButtonClick(i)
        }
        buttonView.isSelected = selectedIndex != null && i == selectedIndex
        buttonView.background = createButtonBackground(i)
        // Zero width with weight 1 shares the row's width equally among the buttons.
        buttonView.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)

        val buttonIcon: Drawable? = getButtonIcon(i)
        val buttonViewHolder = ButtonLayoutViewHolder(buttonView)
        buttonViewHolder.textView.text = getButtonText(i)
        buttonViewHolder.textView.setTextColor(textColor)
        buttonViewHolder.textView.setCompoundDrawablesRelativeWithIntrinsicBounds(buttonIcon, null, null, null)
        buttonViewHolder.textView.compoundDrawableTintList = textColor
        buttonView.tag = buttonViewHolder
        updateTypeface(buttonView)
        return buttonView
    }

    protected open fun getButtonIcon(index: Int): Drawable? {
        return null
    }

    protected open fun createButtonBackground(i: Int): Drawable {
        val borderDrawable = GradientDrawable()
        borderDrawable.setColor(borderColor)
        applyCornerRadii(borderDrawable, i)

        val fillDrawable = GradientDrawable()
        fillDrawable.setColor(fillColor)
        applyCornerRadii(fillDrawable, i)

        // The fill is inset over the border layer, so the border shows as a frame. Inner edges use
        // half the width: with borderWidth 4, neighbouring buttons each leave 2 at their shared
        // edge, adding up to the 4 at the outer edges.
        val left = if(i == 0) borderWidth else (borderWidth/2)
        val top = borderWidth
        val right = if(i == getButtonsCount()-1) borderWidth else (borderWidth/2)
        val bottom = borderWidth

        val layers = arrayOf<Drawable>(borderDrawable, fillDrawable)
        val layerDrawable = LayerDrawable(layers)
        layerDrawable.setLayerInset(1, left, top, right, bottom)
        return layerDrawable
    }

    override fun onAttachedToWindow() {
        val reversedLayout = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The guard stops a reattached layout from adding a second set of buttons. In
        // right-to-left layouts each new button goes to position 0, so index 0 ends up at the
        // visual right while buttons keeps the logical order.
        if (buttons.isEmpty()) for (i in 0 until getButtonsCount()) {
            val buttonView = createButtonView(i)
            addView(buttonView, (if (reversedLayout) 0 else i))
            buttons.add(buttonView)
        }
        super.onAttachedToWindow()
    }

    /**
     * Takes effect only if called before the first attachment, since the buttons are created once.
     */
    protected open fun setButtonsCount(buttonsCount: Int) {
        this.buttonsCount = buttonsCount
    }
}
