package au.com.welvetro.mccsync

/**
 * The aircraft light states as reported by the aircraft. A field that has not
 * been reported yet is null.
 */
data class Lights(
    val front: Boolean?,
    val rear: Boolean?,
    val status: Boolean?,
    val nav: Boolean?
)
