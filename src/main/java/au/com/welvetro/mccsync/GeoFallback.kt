package au.com.welvetro.mccsync

import android.content.Context
import android.location.LocationManager
import java.util.Locale
import kotlin.math.abs

/**
 * Supplies web pages with a fallback position, from the controller or the
 * aircraft, when the WebView's own geolocation has none.
 */
object GeoFallback {

    /**
     * Wraps navigator.geolocation so that getCurrentPosition and
     * watchPosition fall back to `window.__helmPos` when the page's own fix
     * fails or stays silent.
     */
    const val SHIM = "(function(){if(window.__helmGeo)return;window.__helmGeo=1;var g=navigator.geolocation;if(!g)return;var rg=g.getCurrentPosition.bind(g),rw=g.watchPosition.bind(g),rc=g.clearWatch.bind(g);function fk(){var p=window.__helmPos;if(!p)return null;return{coords:{latitude:p.lat,longitude:p.lng,accuracy:p.acc,altitude:null,altitudeAccuracy:null,heading:null,speed:null},timestamp:Date.now(),helmSource:p.src};}g.getCurrentPosition=function(ok,er,o){var d=0;var t=setTimeout(function(){if(d)return;var f=fk();if(f){d=1;ok(f);}},4000);rg(function(p){if(d)return;d=1;clearTimeout(t);ok(p);},function(e){if(d)return;var f=fk();d=1;clearTimeout(t);if(f){ok(f);}else if(er){er(e);}},o);};var W={},n=0;g.watchPosition=function(ok,er,o){var id=++n,last=0;var r=rw(function(p){last=Date.now();ok(p);},function(e){var f=fk();if(f){ok(f);}else if(er){er(e);}},o);var iv=setInterval(function(){if(Date.now()-last<10000)return;var f=fk();if(f)ok(f);},2000);W[id]={r:r,iv:iv};return id;};g.clearWatch=function(id){var w=W[id];if(w){rc(w.r);clearInterval(w.iv);delete W[id];}};})()"

    /**
     * Picks the fix a page gets: the controller's own position first, then
     * the aircraft's if it is connected and has satellites.
     *
     * A position that cannot be true, or lat 0 lng 0, is treated as no
     * position.
     */
    fun pick(st: AircraftState): Pos? {
        // The controller's own position wins even when the aircraft also has one.
        val rcLat = st.rcLat
        val rcLng = st.rcLng
        if (rcLat != null && rcLng != null && ok(rcLat, rcLng))
            return Pos(rcLat, rcLng, "controller")

        // A disconnected aircraft's last stored position is never handed out.
        if (!st.connected) return null

        // With no satellites the aircraft's lat/lng are not trusted, even if they pass the range
        // check.
        if (st.gpsSatellites <= 0) return null
        val lat = st.lat
        val lng = st.lng
        if (lat != null && lng != null && ok(lat, lng))
            return Pos(lat, lng, "aircraft")

        return null
    }

    /**
     * Example: (-33.9, 151.2) passes. (91.0, 10.0) and (0.0, 0.0) fail. NaN also fails, because
     * every comparison with NaN is false.
     */
    private fun ok(la: Double, lo: Double): Boolean =
        abs(la) <= 90 && abs(lo) <= 180 && !(la == 0.0 && lo == 0.0)

    /** The position we are handing the page right now, or the one clearing it. */
    fun setJs(p: Pos?): String =
        if (p == null) "window.__helmPos=null;"
        else "window.__helmPos={lat:%.7f,lng:%.7f,acc:10,src:'%s'};"
            .format(Locale.ROOT, p.lat, p.lng,
                p.source.let { if (it == "controller") "controller" else "aircraft" })

    /**
     * Whether this device holds its own GPS fix from the last minute. Needs
     * the location permission; any failure counts as no fix.
     */
    fun ownFixFresh(ctx: Context): Boolean = try {
        // Without the location permission no lookup is made, and the answer is no fix.
        val lm = ctx.getSystemService(LocationManager::class.java)
        val loc =
            if (WebPolicy.hasLocation(ctx)) lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            else null
        // Example: a fix taken 45 s ago counts as fresh; one taken 60 s or more ago does not.
        loc != null && System.currentTimeMillis() - loc.time < 60_000L
    } catch (_: Throwable) { false }

    /**
     * setJs writes any source other than "controller" as 'aircraft', so the page only ever sees
     * those two values.
     */
    data class Pos(val lat: Double, val lng: Double, val source: String)
}
