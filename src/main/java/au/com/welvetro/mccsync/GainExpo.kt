/*
 * Holds the adjustable setting rows and the expo rows together.
 */
package au.com.welvetro.mccsync

data class GainExpo(
    val rows: List<GainRow>,
    val expo: List<GainRow>,
)
