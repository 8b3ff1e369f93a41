package app.math

/**
 * The end is excluded, so 1.until(4) is 1..3. For Int.MIN_VALUE, to - 1 would wrap to
 * Int.MAX_VALUE, so EMPTY is returned instead.
 */
public fun Int.until(to: Int): IntRange {
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

/**
 * For example, 3.coerceAtLeast(5) is 5, and 7.coerceAtLeast(5) stays 7.
 */
internal fun Int.coerceAtLeast(minimumValue: Int): Int {
    if (this < minimumValue) return minimumValue
    return this
}

internal fun Long.coerceAtLeast(minimumValue: Long): Long {
    if (this < minimumValue) return minimumValue
    return this
}

/**
 * Ensures that this value is less than or equal to the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue] or the [maximumValue] otherwise.
 */
internal fun Float.coerceAtMost(maximumValue: Float): Float {
    // A NaN receiver fails the comparison and is returned as is. A NaN maximumValue also leaves
    // this unchanged.
    if (this > maximumValue) return maximumValue
    return this

}

/**
 * Ensures that this value is less than or equal to the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue] or the [maximumValue] otherwise.
 */
internal fun Int.coerceAtMost(maximumValue: Int): Int {
    if (this > maximumValue) return maximumValue
    return this
}

/**
 * Ensures that this value is less than or equal to the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue] or the [maximumValue] otherwise.
 */
internal fun Long.coerceAtMost(maximumValue: Long): Long {
    if (this > maximumValue) return maximumValue
    return this
}

/**
 * Ensures that this value lies between [minimumValue] and [maximumValue].
 *
 * @return this value if it's in that range, or [minimumValue] if this value is less than [minimumValue], or [maximumValue] if this value is greater than [maximumValue].
 * @throws IllegalArgumentException if [minimumValue] is greater than [maximumValue].
 */
internal fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // An inverted range always throws, for example 5.coerceIn(10, 3), even if the value could fit.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}
/**
 * Returns a progression from this value down to the specified [to] value with the step -1.
 */
public infix fun Int.downTo(to: Int): IntProgression {
    // The step is -1, so 5 downTo 3 yields 5, 4, 3.
    return IntProgression.fromClosedRange(this, to, -1)
}
