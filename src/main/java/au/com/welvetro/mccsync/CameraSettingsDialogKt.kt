@file:JvmName("CameraSettingsDialogKt")

package au.com.welvetro.mccsync

/**
 * Radio buttons per row for "choice" settings. The count also decides how many spacers pad the
 * last row.
 */
const val CHOICE_COLUMNS = 3
