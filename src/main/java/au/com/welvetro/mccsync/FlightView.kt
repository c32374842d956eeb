/*
 * Declares one package-internal integer constant under the name VISION_YELLOW.
 */
package au.com.welvetro.mccsync

internal const val VISION_YELLOW = -0x3100
