/*
 * Picks PFD display settings from the aircraft model: style chooses the plate, and fpvParams
 * returns fixed FPV optics for the listed models, otherwise building them from fpvHfov's field of
 * view and the aspect, or null.
 */
package au.com.welvetro.mccsync

import kotlin.math.hypot

/**
 * Model-based choices for the PFD: the plate style and the FPV camera optics.
 */
object PfdAuto {
    val M3E_FAMILY = setOf("M3E", "M3T", "M3M", "M3TA")

    /**
     * The check ignores case, so "M400" gives m4_pfd, while null gives m30_pfd.
     */
    fun style(model: String?) = if (model?.uppercase()?.startsWith("M4") == true) "m4_pfd" else "m30_pfd"

    fun fpvHfov(model: String?, camera: String?, visionDir: String? = null): Double? =
        when {
            // hypot(16, 9) ≈ 18.36, so this gives about 140.3.
            camera == "FPV" && model?.uppercase() in setOf("M30", "M30T") -> 2576.0 / hypot(16.0, 9.0)
            visionDir == "FRONT" && model?.uppercase() in M3E_FAMILY -> 90.0
            else -> null
        }

    fun fpvParams(model: String?, camera: String?, visionDir: String?, aspect: Double): DjiFpv.Params? =
        when {
            camera == "FPV" && model?.uppercase() in setOf("M30", "M30T") -> DjiFpv.M30
            camera == "FPV" && model?.uppercase() in setOf("M300", "M300_RTK", "M350", "M350_RTK", "M400", "DJI_MATRICE_400") -> DjiFpv.M300
            else -> fpvHfov(model, camera, visionDir)?.let { DjiFpv.fromHfov(it, aspect) }
        }
}
