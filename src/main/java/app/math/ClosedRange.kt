package app.math

/**
 * A range of values of type `T`, including both the [start] and the [endInclusive] value.
 *
 * @param T the type of end points defining the range. Must be [Comparable].
 * @property start The minimum value in the range.
 * @property endInclusive The maximum value in the range (inclusive).
 */
public interface ClosedRange<T : Comparable<T>> {

    /**
     * The minimum value in the range.
     */
    public val start: T

    /**
     * The maximum value in the range (inclusive).
     */
    public val endInclusive: T

    /**
     * Checks whether the specified [value] belongs to the range.
     */
    public operator fun contains(value: T): Boolean = value >= start && value <= endInclusive

    /**
     * Checks whether the range is empty.
     *
     * The range is empty if its start value is greater than the end value.
     */
    public fun isEmpty(): Boolean = start > endInclusive
}
