/*
 * Builds single-use sequences, wrapping in OnceSequence unless already wrapped; asSequence relies
 * on this because a bare iterator can be walked only once.
 */
package app.sequences

internal object SequenceBuilders : SequenceBase() {
    fun <T> constrainOnce(sequence: Sequence<T>): Sequence<T> {
        if (sequence is OnceSequence<*>) {
            return sequence
        }
        return OnceSequence(sequence)
    }

    fun <T> asSequence(iterator: Iterator<T>): Sequence<T> {
        return constrainOnce(object : Sequence<T> {
            override fun iterator() = iterator
        })
    }
}
