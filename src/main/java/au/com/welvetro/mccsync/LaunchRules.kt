package au.com.welvetro.mccsync

import android.content.Intent

/**
 * Whether a launcher start reached an activity that is not the root of its
 * task, i.e. the app is already running below it.
 */
object LaunchRules {
    /**
     * Only a launcher MAIN start counts. Null categories give false.
     */
    fun alreadyRunning(
        isTaskRoot: Boolean,
        action: String?,
        categories: Set<String>?,
    ): Boolean =
        !isTaskRoot &&
            action == Intent.ACTION_MAIN &&
            categories?.contains(Intent.CATEGORY_LAUNCHER) == true
}
