package au.com.welvetro.mccsync

import java.util.Locale

/**
 * Pure decisions behind the weather-card widget (WeatherPanel.kt): its
 * texts, the page it embeds, the embed URL and the point it follows.
 */
object WeatherPanelRules {
    /** The nothing-to-show-yet explanation. */
    const val WAITING = "Waiting for a position. The weather shows once the aircraft, its home point or this controller has GPS."
    /** Shown while the page loads. */
    const val LOADING = "Loading the weather..."
    /** Any main-frame load failure. */
    const val FAILED = "The weather could not load. Check this controller's internet connection; it tries again every 30 seconds."
    /** When the handset has no WebView: nothing silently missing. */
    const val NO_WEBVIEW = "This controller cannot show the weather card (no Android System WebView)."

    /**
     * The page the widget embeds, under the mothership of the pairing
     * (WebPolicy.mothershipUrl), or the public site's folder when the
     * pairing gives none.
     */
    fun page(pairingUrl: String?): String =
        (WebPolicy.mothershipUrl(pairingUrl) ?: "https://portal.example/mcc/") +
            "weather-card.php"

    /** The embed URL for one point, theme and accent merged in. */
    fun url(page: String, lat: Double, lng: Double): String =
        page +
            String.format(Locale.ROOT, "?embed=1&lat=%.6f&lng=%.6f", lat, lng) +
            "&theme=" + HelmTheme.webWord() +
            "&accent=" + "#f5217f".removePrefix("#")

    /**
     * The point the weather card should follow, best available fix first:
     * the aircraft itself, then the home point, then the controller.
     * Null when nothing has arrived yet.
     */
    fun pointOf(st: AircraftState): Pair<Double, Double>? = when {
        // Both coordinates must be present. An aircraft fix with only one of them falls through to
        // the home point.
        st.lat != null && st.lng != null -> st.lat to st.lng
        st.homeLat != null && st.homeLng != null -> st.homeLat to st.homeLng
        // The controller's own position is the last resort. It gives a nearby forecast even with
        // no aircraft or home fix.
        st.rcLat != null && st.rcLng != null -> st.rcLat to st.rcLng
        else -> null
    }
}
