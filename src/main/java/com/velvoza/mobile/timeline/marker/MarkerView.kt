/*
 * A timeline marker: a pill holding a date line and an hour line above a center line, styled from
 * XML attributes when it is inflated. The constructor reads the MarkerView styleable attributes,
 * inflates its layout into itself, looks up the child views, and applies text, sizes, colors and a
 * rounded background before recycling the attributes. After that, callers either set the two lines
 * directly as strings or pass a timestamp to setTime. setTime formats it with the date and hour
 * formats, which setDateFormat and setHourFormat can replace.
 */
package com.velvoza.mobile.timeline.marker

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.siemens.siveillancevms.R
import java.text.DateFormat
import java.util.Calendar

class MarkerView(ctx: Context, attrs: AttributeSet) :
    ConstraintLayout(ctx, attrs) {
    private val TAG = MarkerView::class.java.simpleName
    /**
     * Follows the device's date settings. It is read on each setTime call, so a replacement set
     * later applies from the next call.
     */
    private var dateFormat: DateFormat =
        android.text.format.DateFormat.getDateFormat(context)
    /**
     * Time-only format in the default locale, used for the hour line.
     */
    private var hourFormat: DateFormat =
        DateFormat.getTimeInstance()
    lateinit var hourTextView: TextView
    lateinit var dateTextView: TextView
    lateinit var centerLine: View
    lateinit var date_hour_holder: LinearLayout

    init {
        val infoAttrs: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.MarkerView)
        val markerText = infoAttrs.getString(R.styleable.MarkerView_markerText) ?: ""
        val markerText2 = infoAttrs.getString(R.styleable.MarkerView_markerText2) ?: ""

        // getDimension returns pixels; 0 means keep the text size from the layout, which the
        // checks below rely on.
        val markerTextSize = infoAttrs.getDimension(R.styleable.MarkerView_markerTextSize, 0f)
        val markerTextColor =
            infoAttrs.getColor(R.styleable.MarkerView_markerTextColor, resources.getColor(R.color.timeLineMarkerTextColor))

        val markerText2Size = infoAttrs.getDimension(R.styleable.MarkerView_markerText2Size, 0f)
        val markerText2Color =
            infoAttrs.getColor(R.styleable.MarkerView_markerText2Color, resources.getColor(R.color.timeLineMarkerTextColor))

        val markerBaseColor =
            infoAttrs.getColor(R.styleable.MarkerView_markerBaseColor, resources.getColor(R.color.timelineMarkerBaseColor))
        val markerBaseRadius = infoAttrs.getDimension(R.styleable.MarkerView_markerBaseRadius, 0f)
        val markerLineColor =
            infoAttrs.getColor(R.styleable.MarkerView_markerLineColor, resources.getColor(R.color.timelineMarkerBaseColor))
        // Defaults to true, so the pill is shown unless the attribute turns it off; GONE also
        // gives up its space.
        val markerShowDate = infoAttrs.getBoolean(R.styleable.MarkerView_markerShowDate, true)

        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true, the inflated children are added to this view, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.view_marker, this, true)


        date_hour_holder = findViewById(R.id.date_hour_holder)

        if (markerShowDate)
            date_hour_holder.visibility = View.VISIBLE
        else
            date_hour_holder.visibility = View.GONE

        dateTextView = findViewById<TextView>(R.id.date)
        hourTextView = findViewById<TextView>(R.id.hour)
        centerLine = findViewById(R.id.center_line)

        dateTextView.text = markerText
        if (markerTextSize != 0f)
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, markerTextSize)
        dateTextView.setTextColor(markerTextColor)

        hourTextView.text = markerText2
        if (markerText2Size != 0f)
            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, markerText2Size)
        hourTextView.setTextColor(markerText2Color)

        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(ColorStateList.valueOf(markerBaseColor))
        // Eight values, an x and y radius for each corner, all equal, so every corner gets the
        // same rounding; a radius of 0 leaves square corners.
        gradientDrawable.cornerRadii = floatArrayOf(
            markerBaseRadius, markerBaseRadius,
            markerBaseRadius, markerBaseRadius,
            markerBaseRadius, markerBaseRadius,
            markerBaseRadius, markerBaseRadius
        )
        date_hour_holder.background = gradientDrawable

        centerLine.setBackgroundColor(markerLineColor)

        // Recycled only after every attribute value above has been read.
        infoAttrs.recycle()
    }

    fun setDate(date: String) {
        dateTextView.text = date
    }

    fun setDateFormat(format: DateFormat) {
        dateFormat = format
    }

    fun setHour(hour: String) {
        hourTextView.text = hour
    }

    fun setHourFormat(format: DateFormat) {
        hourFormat = format
    }

    /**
     * Listeners are attached to the pill only, so taps elsewhere on the marker, such as on the
     * center line, don't reach them.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        date_hour_holder.setOnClickListener(l)
    }

    /**
     * Takes epoch milliseconds and replaces both lines, overwriting any text given by setDate or
     * setHour.
     */
    fun setTime(l: Long) {
        hourTextView.text = hourFormat.format(l)
        dateTextView.text = dateFormat.format(l).toString()
    }

    override fun setVisibility(visibility: Int) {
        // Cancels any view animation still attached, so one started earlier doesn't keep running
        // across the visibility change.
        clearAnimation()
        super.setVisibility(visibility)
    }

    /**
     * Same as the Long overload, using the calendar's instant in milliseconds.
     */
    fun setTime(calendar: Calendar) {
        setTime(calendar.timeInMillis)
    }
}
