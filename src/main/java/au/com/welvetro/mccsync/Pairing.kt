package au.com.welvetro.mccsync

/** One validated pairing. */
data class Pairing(val url: String, val token: String, val name: String)
