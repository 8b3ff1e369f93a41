/*
 * Base list over java.util.AbstractList that leaves size and removeAt to subclasses.
 */
package collections

import java.util.AbstractList

abstract class AbstractReadOnlyList<E> protected constructor() : AbstractList<E>(), MutableList<E> {

    abstract override val size: Int

    abstract override fun removeAt(index: Int): E
}
