package au.com.welvetro.mccsync

/**
 * The care wait is 8 seconds. CareSheetTicker keeps repainting until 500 ms past it.
 */
const val CARE_WAIT_MS = 8000L
