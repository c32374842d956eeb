/*
 * Checks how Units turns a mode name and per-kind override entries into one unit for each kind,
 * and how clean and cleanEach filter raw input before that.
 */
package au.com.welvetro.mccsync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UnitsTest {
    @Test fun presetAppliesUnlessAValidOverrideNamesTheKind() {
        // Of the three overrides, only height to m changes the result; the bogus kind is not in
        // the result at all.
        val k = Units.kinds("aviation", mapOf("height" to "m", "distance" to "kt", "bogus" to "x"))
        assertEquals("kt", k["speed"])
        assertEquals("m", k["height"])
        // "kt" is not a distance unit, so distance keeps the preset's.
        assertEquals("nm", k["distance"])
        // The result holds exactly the kinds in Units.KINDS, in that order.
        assertEquals(Units.KINDS, k.keys.toList())
        // An unknown mode falls back to aviation_metric.
        assertEquals("kt_kmh", Units.kind("speed", "nonsense", emptyMap()))
    }

    @Test fun cleaningModesAndOverrides() {
        // Surrounding spaces and upper case are accepted; an unknown mode gives null.
        assertEquals("metric", Units.clean(" Metric "))
        assertNull(Units.clean("furlongs"))
        // The entry with a null value and the area entry are both dropped, leaving only speed.
        assertEquals(mapOf("speed" to "kt"), Units.cleanEach("{\"speed\":\"kt\",\"temp\":null,\"area\":\"m\"}"))
        // JSON that cannot be parsed gives an empty map, not an exception.
        assertEquals(emptyMap<String, String>(), Units.cleanEach("{not json"))
    }
}
