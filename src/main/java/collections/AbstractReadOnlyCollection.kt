/*
 * Base for read-only collections, adding nothing to Collection itself.
 */
package collections

abstract class AbstractReadOnlyCollection<E> : Collection<E>
