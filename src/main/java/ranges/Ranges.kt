@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ranges

/**
 * Returns this value if it's greater than or equal to the [minimumValue] or the [minimumValue] otherwise.
 */
public fun Int.coerceAtLeast(minimumValue: Int): Int = if (this < minimumValue) minimumValue else this

/**
 * Returns this value if it's greater than or equal to the [minimumValue] or the [minimumValue] otherwise.
 */
public fun Long.coerceAtLeast(minimumValue: Long): Long = if (this < minimumValue) minimumValue else this

/**
 * Returns this value if it's less than or equal to the [maximumValue] or the [maximumValue] otherwise.
 */
public fun Int.coerceAtMost(maximumValue: Int): Int = if (this > maximumValue) maximumValue else this

/**
 * Returns this value if it's less than or equal to the [maximumValue] or the [maximumValue] otherwise.
 */
public fun Long.coerceAtMost(maximumValue: Long): Long = if (this > maximumValue) maximumValue else this

/**
 * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
 *
 * @return this value if it's in the range, or [minimumValue] if this value is less than [minimumValue],
 * or [maximumValue] if this value is greater than [maximumValue].
 *
 * @throws IllegalArgumentException if [maximumValue] is less than [minimumValue].
 */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Checked first, so reversed bounds always throw, even for a value equal to one of them. For
    // example, 5.coerceIn(0, 10) is 5 and 15.coerceIn(0, 10) is 10.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    // Once the bounds are checked, at most one of them can apply; a value equal to a bound comes
    // back unchanged.
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

/**
 * Returns a progression from this value down to the [to] value with the step -1.
 */
public infix fun Int.downTo(to: Int): IntProgression   = IntProgression.fromClosedRange(this, to, -1)

/**
 * Returns a progression over the same range with the given positive [step], keeping the direction of this progression.
 */
public infix fun IntProgression.step(step: Int): IntProgression {
    // Only positive steps are accepted. The sign comes from this progression, so (10 downTo 1)
    // step 3 uses step -3.
    checkStepIsPositive(step > 0, step)
    // The bounds are this progression's first and last, not the ends it was built from. For
    // example, (1..10) step 4 has last 9, so step 2 then gives 1, 3, 5, 7, 9.
    return IntProgression.fromClosedRange(this.first, this.last, if (this.step > 0) step else -step)
}

/**
 * Creates a range from this Int value up to but excluding the specified [to] value.
 * Returns an empty range if [to] is not greater than [Int.MIN_VALUE].
 */
public infix fun Int.until(to: Int): IntRange {
    // to - 1 would overflow at Int.MIN_VALUE, and nothing lies below it, so the empty range is
    // returned. For example, 0 until 3 gives 0..2.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    // to is above Int.MIN_VALUE here, so to - 1 cannot overflow; when this is not below to the
    // range is empty, as in 5 until 5.
    return IntRange(this, to - 1)
}
