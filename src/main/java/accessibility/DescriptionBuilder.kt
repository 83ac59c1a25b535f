/*
 * Turns draw calls into text in one shared buffer. Span and bookmark calls collect entries in a
 * list until the kind's finish call writes them as one sentence, and tick labels do the same in
 * their own list. Time lines, the center line and icons write a sentence at once, so the order of
 * calls is the order of sentences. Call reset before each pass, since nothing else empties the
 * buffer. Close one kind with its finish call before adding the next, or its entries are written
 * under the next kind's label.
 */
package accessibility

import kotlin.math.roundToInt

/**
 * Builds the timeline's content description while it draws: each drawn element is added with its
 * position, each kind is closed with its finish call, and build returns the text once the pass
 * ends. Positions are given as a percentage of the view width.
 */
class DescriptionBuilder {

    private val text = StringBuilder()
    private val spans = ArrayList<String>()
    private val tickLabels = ArrayList<String>()
    private var tickLines = 0

    fun reset() {
        text.setLength(0)
        spans.clear()
        tickLabels.clear()
        tickLines = 0
    }

    /**
     * trim drops the space left after the last sentence's period.
     */
    fun build(): String = text.toString().trim()

    /**
     * Rounds x as a share of the width: x 150 in a width of 600 gives 25. A zero or negative width
     * gives 0 rather than dividing by it.
     */
    private fun percent(x: Number, viewWidth: Number): Int {
        val w = viewWidth.toFloat()
        if (w <= 0f) return 0
        return (x.toFloat() * 100f / w).roundToInt()
    }

    private fun span(left: Number, right: Number, viewWidth: Number): String {
        return "${percent(left, viewWidth)}% to ${percent(right, viewWidth)}%"
    }

    /**
     * Writes nothing for a kind with no entries; with two it writes, e.g., "Motion (2): 10% to
     * 20%, 40% to 55%. ". The list is emptied either way, ready for the next kind.
     */
    private fun finish(label: String) {
        if (spans.isNotEmpty()) {
            text.append(label).append(" (").append(spans.size).append("): ")
                .append(spans.joinToString(", ")).append(". ")
        }
        spans.clear()
    }

    fun addAudioIn(left: Number, right: Number, top: Number, bottom: Number, viewWidth: Number) {
        spans.add(span(left, right, viewWidth))
    }

    fun finishAudioIn() = finish("Microphone audio")

    fun addAudioOut(left: Number, right: Number, top: Number, bottom: Number, viewWidth: Number) {
        spans.add(span(left, right, viewWidth))
    }

    fun finishAudioOut() = finish("Speaker audio")

    fun addBookmark(left: Number, right: Number, top: Number, bottom: Number, viewWidth: Number) {
        // Bookmarks are reported at their midpoint: left 90 and right 110 in a width of 400 give
        // 25%.
        spans.add("${percent((left.toFloat() + right.toFloat()) / 2f, viewWidth)}%")
    }

    fun finishBookmarks() = finish("Bookmarks")

    fun addLowerEvent(left: Number, right: Number, top: Number, bottom: Number, viewWidth: Number) {
        spans.add(span(left, right, viewWidth))
    }

    fun finishLowerEvents() = finish("Motion")

    fun addRectangularEvent(left: Number, right: Number, top: Number, bottom: Number, viewWidth: Number) {
        spans.add(span(left, right, viewWidth))
    }

    fun finishRectangularEvents() = finish("Recordings")

    fun addCenterLine(left: Number, right: Number, top: Number, bottom: Number, viewWidth: Number) {
        text.append("Current time at ")
            .append(percent((left.toFloat() + right.toFloat()) / 2f, viewWidth)).append("%. ")
    }

    fun addStartTimeLine(left: Number, right: Number, bottom: Number, top: Number, viewWidth: Number) {
        text.append("Start time at ").append(percent(left, viewWidth)).append("%. ")
    }

    fun addEndTimeLine(left: Number, right: Number, bottom: Number, top: Number, viewWidth: Number) {
        text.append("End time at ").append(percent(right, viewWidth)).append("%. ")
    }

    fun addEventTimeIcon(label: String, left: Number, right: Number, top: Number, bottom: Number, viewWidth: Number) {
        text.append(label).append(" at ")
            .append(percent((left.toFloat() + right.toFloat()) / 2f, viewWidth)).append("%. ")
    }

    fun addTickLabel(label: String, left: Number, textHeight: Number) {
        tickLabels.add(label)
    }

    fun addTickLine(startX: Number, startY: Number, stopX: Number, stopY: Number) {
        tickLines++
    }

    fun finishTickLines() {
        if (tickLabels.isNotEmpty()) {
            text.append("Time marks: ").append(tickLabels.joinToString(", ")).append(". ")
        }
        tickLabels.clear()
        tickLines = 0
    }
}
