/*
 * Seven size levels that MarkerCluster picks from its marker count.
 */
package map.cluster

internal enum class ClusterDigits {
    /**
     * Also covers counts of 0 through 10, so 10 lands here.
     */
    ONE_DIGIT,
    TWO_DIGITS,
    THREE_DIGITS,
    FOUR_DIGITS,
    FIVE_DIGITS,
    SIX_DIGITS,
    SEVEN_DIGITS
}
