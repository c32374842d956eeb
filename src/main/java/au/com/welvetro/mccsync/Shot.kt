package au.com.welvetro.mccsync

// A shot's position and time; [index] and [fileMs] stay null when they are not known.
public data class Shot(public val lat: Double, public val lng: Double, public val atMs: Long, public val index: Int? = null, public val fileMs: Long? = null)
