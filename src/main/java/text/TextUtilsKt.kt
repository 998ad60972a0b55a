package text

import kotlin.random.Random

/**
 * Returns the last [n] characters of this string, or the whole string if it is not longer than [n].
 */
internal fun String.takeLast(n: Int): String {
    require(n >= 0) { "Requested character count $n is less than zero." }
    val length = this.length
    return substring(length - n.coerceAtMost(length))
}
/**
 * Returns the character at the given [index] or `null` if the [index]
 * is out of bounds of this char sequence.
 */
internal fun CharSequence.getOrNull(index: Int): Char? {
    // Both bounds are checked, so negative indices and indices at or past length both give null
    // instead of throwing.
    return if (index >= 0 && index <= lastIndex) get(index) else null
}
/**
 * Returns the first character.
 * @throws [NoSuchElementException] if the char sequence is empty.
 */
internal fun CharSequence.first(): Char {
    if (isEmpty())
        throw NoSuchElementException("Char sequence is empty.")
    return this[0]
}

/**
 * Returns a random character from the char sequence.
 *
 * @throws [NoSuchElementException] if this char sequence is empty.
 */
internal fun CharSequence.random(random: Random): Char {
    if (isEmpty())
        throw NoSuchElementException("Char sequence is empty.")
    // nextInt(length) gives 0 until length minus one, so every index is reachable and none is out
    // of range. The empty check comes first because nextInt rejects a bound of zero.
    return get(random.nextInt(length))
}
/**
 * Returns the single character from char sequence.
 * @throws [NoSuchElementException] if the char sequence is empty.
 * @throws [IllegalArgumentException] if the char sequence has more than one character.
 */
internal fun CharSequence.single(): Char {
    // Length alone decides the outcome, so no character is read unless exactly one exists.
    return when (length) {
        0 -> throw NoSuchElementException("Char sequence is empty.")
        1 -> this[0]
        else -> throw IllegalArgumentException("Char sequence has more than one element.")
    }
}
/**
 * Returns a string containing characters of this string at the specified range [indices].
 */
fun String.slice(indices: IntRange): String {
    // An empty range such as 3..2 returns "" before substring, which would otherwise be handed an
    // end before its start.
    return if (indices.isEmpty()) ""
    else substring(indices)
}

/**
 * Returns a string containing first [n] characters from this string, or the entire string if this string is shorter.
 */
internal fun String.take(n: Int): String {
    require(n >= 0) { "Requested character count $n is less than zero." }
    val length = this.length
    // The count is capped at length, so take(10) on "abc" returns "abc" instead of throwing.
    return substring(0, n.coerceAtMost(length))
}
