/*
 * Singleton empty read-only map that reports size zero and answers every lookup with false or
 * null.
 */
package collections

import java.io.Serializable

private object EmptyMap : Map<Any?, Void>, Serializable {
    /**
     * Equality depends on emptiness alone, so any empty Map is equal, which matches the hash code
     * of 0.
     */
    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"

    override val size: Int get() = 0
    override fun isEmpty(): Boolean = true
    override fun containsKey(key: Any?): Boolean = false
    override fun containsValue(value: Void): Boolean = false
    override fun get(key: Any?): Void? = null
    override val entries: Set<Map.Entry<Any?, Void>> get() = EmptySet
    override val keys: Set<Any?> get() = EmptySet
    override val values: Collection<Void> get() = EmptyList
}
