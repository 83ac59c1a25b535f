/*
 * Keeps the RGB bits and puts the clamped alpha in the top byte: withAlpha(0x12345678, 128) gives
 * 0x80345678, and an alpha of 300 is stored as 255.
 */
package timeline

/**
 * Colour helpers of the timeline.
 */
object ColorUtils {
    /**
     * Returns color with its alpha replaced by alpha (0..255, clamped).
     */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Int): Int {
        val a = alpha.coerceIn(0, 255)
        return (color and 0x00FFFFFF) or (a shl 24)
    }
}
