package au.com.welvetro.mccsync

object LiveWords {
    // The persistent status line: maps the live session's state (link, on/off, aircraft connection,
    // error, phase) onto plain words for the pilot.
    fun status(
        on: Boolean,
        linked: Boolean,
        connected: Boolean,
        phase: String,
        encrypted: Boolean,
        error: String,
        target: String = "Mothership",
    ): String {
        // Checks run in priority order: no link outranks off, off outranks a missing aircraft, and
        // any non-blank error outranks the phase.
        if (!linked) return "Live needs this controller connected to Mothership."
        if (!on) return "Live is off."
        if (!connected) return "Live is on - waiting for the aircraft."
        if (error.isNotBlank()) return "Live: $error"
        // Any phase other than the two named ones, including an empty one, reads as starting.
        return when (phase) {
            "streaming" -> if (encrypted) "Live: camera and position going to $target (encrypted)."
            else "Live: camera and position going to $target."
            "position" -> "Live: position going to $target; starting the camera..."
            else -> "Live: starting..."
        }
    }

    // Where the stream is going, in plain words.
    fun target(mothership: Boolean?, portal: Boolean?): String =
        if (mothership != false && portal == true) "Mothership and Portal"
        else if (mothership == false && portal == true) "Portal"
        else "Mothership"
}
