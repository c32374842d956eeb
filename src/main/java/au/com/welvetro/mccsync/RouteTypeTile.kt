/*
 * Holds one chooser tile's start value, title, optional hint and ring flag.
 */
package au.com.welvetro.mccsync

data class RouteTypeTile(val start: String, val title: String, val dji: Boolean, val hint: String? = null, val ringed: Boolean = false)
