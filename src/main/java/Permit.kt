/**
 * Sealed base of the permit types; release hands the permit back.
 */
sealed interface Permit {
    fun release()
}
