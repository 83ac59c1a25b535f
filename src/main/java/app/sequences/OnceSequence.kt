/*
 * Wraps a sequence so only the first iterator() call succeeds; getAndSet(null) hands it out
 * atomically, and later calls throw.
 */
package app.sequences

import java.util.concurrent.atomic.AtomicReference

class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference(sequence)

    override fun iterator(): Iterator<T> {
        return sequenceRef.getAndSet(null)
            ?.iterator()
            ?: error("This sequence can be consumed only once.")
    }
}
