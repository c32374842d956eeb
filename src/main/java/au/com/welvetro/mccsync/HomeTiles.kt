package au.com.welvetro.mccsync

import android.view.View
import android.view.ViewGroup

/** Helm — decide which Home tiles make sense right now. The Routes and Album tiles only appear when
 *  flying is possible: a supported aircraft, a detected controller, or one remembered from before
 *  (so the tiles survive a lost link). */
object HomeTiles {
    /** Preference key for the last flown supported aircraft model. */
    const val PREF_FLOWN = "home_supported_aircraft"

    /** Preference key for the controller the pilot flies with, so the aircraft card can show
     *  before the controller is detected again. */
    const val PREF_RC = "home_dji_controller"

    /** Whether the aircraft's capabilities allow live flight. */
    fun supported(st: AircraftState): Boolean = Capabilities.of(st).live

    /** Should the Routes/Album tiles show? Yes for a supported aircraft, a detected controller, a
     *  remembered model or controller, or a paired RC. */
    fun flyTiles(
            st: AircraftState, rememberedModel: String?,
            rememberedRc: String? = null, rcPaired: Boolean? = null,
    ): Boolean =
            supported(st) || st.rcType != null || !rememberedModel.isNullOrBlank() ||
                    !rememberedRc.isNullOrBlank() || rcPaired == true

    /** Should the dedicated aircraft card show? Yes when connected, a controller is detected, or a
     *  controller is remembered. */
    fun aircraftCard(
            st: AircraftState,
            rememberedRc: String?,
    ): Boolean = st.connected || st.rcType != null || !rememberedRc.isNullOrBlank()

    /** Apply [fly] and [card] to the live view hierarchy, hiding action groups left with no
     *  visible child. */
    fun show(root: View, fly: Boolean, card: Boolean) {
        listOf(R.id.routesButton, R.id.albumButton).forEach {
            // Ids missing from this layout are skipped, not treated as errors.
            root.findViewById<View>(it)?.visibility = if (fly) View.VISIBLE else View.GONE
        }
        // This must run after the loop above, because a group's visibility depends on the child
        // states just set there.
        listOf(R.id.routesButton, R.id.droneCheckButton, R.id.recordsButton).forEach { id ->
            val parent = root.findViewById<View>(id)?.parent as? ViewGroup
            if (parent != null) parent.visibility =
                    if (parent.children().any { it.visibility == View.VISIBLE }) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
        }
        // The aircraft card is set independently of the fly tiles, so it can show while the Routes
        // and Album tiles are hidden.
        root.findViewById<View>(R.id.aircraftPanel)?.visibility = if (card) View.VISIBLE else View.GONE
    }

    private fun ViewGroup.children(): Sequence<View> =
            (0 until childCount).asSequence().map { getChildAt(it) }

    /** The model (only when supported) and controller to remember; a null forgets it.
     *  Pure, so the caller does the prefs write. */
    fun remember(st: AircraftState): Pair<String?, String?> =
            (if (supported(st)) st.model else null) to st.rcType
}
