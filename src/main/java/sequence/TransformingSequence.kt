/*
 * Lazily maps each element of a source sequence through a transformer as the sequence is iterated.
 */
package sequence

class TransformingSequence<T, R> constructor(private val sequence: Sequence<T>, private val transformer: (T) -> R) :
    Sequence<R> {
    private class TransformingIterator<T, R>(sequence: Sequence<T>, private val transformer: (T) -> R) :
        Iterator<R> {
        private val iterator: Iterator<T> = sequence.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next() = transformer(iterator.next())
    }

    /**
     * Each call starts a fresh iterator over the source, and the transformer runs again on every
     * next() call, with no caching.
     */
    override fun iterator(): Iterator<R> = TransformingIterator<T, R>(sequence, transformer)
}
