/*
 * Holds one setting's current, min, max and default values; any may be null.
 */
package au.com.welvetro.mccsync

data class GainRow(
    val id: String,
    val value: Double?,
    val min: Double?,
    val max: Double?,
    val default: Double?,
)
