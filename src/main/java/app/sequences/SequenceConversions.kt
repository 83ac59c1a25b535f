/*
 * Converts sequences to iterables and lists; toList copies elements into an ArrayList through
 * collectInto, then copies them again into a read-only List.
 */
package app.sequences

internal object SequenceConversions : IterableBase() {
    fun <T> asIterable(sequence: Sequence<T>): Iterable<T> {
        // Each iteration asks the sequence for a fresh iterator, so wrapping a OnceSequence fails
        // on the second pass.
        return Iterable { sequence.iterator() }
    }

    fun <T, C : MutableCollection<in T>> collectInto(sequence: Sequence<T>, destination: C): C {
        for (element in sequence) {
            destination.add(element)
        }
        return destination
    }

    fun <T> toMutableList(sequence: Sequence<T>): MutableList<T> {
        return collectInto(sequence, ArrayList())
    }

    fun <T> toList(sequence: Sequence<T>): List<T> {
        return toMutableList(sequence).toList()
    }
}
