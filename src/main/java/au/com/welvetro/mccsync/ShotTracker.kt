package au.com.welvetro.mccsync

/** The shot trail: one shot per photo session, dropped at the drone's position when shooting
 *  begins, then tied to the photo file's index and time once that file turns up. */
class ShotTracker {
    /**
     * Only ever appended to or updated in place, never shrunk, so an index held in waiting stays
     * valid.
     */
    private val list = ArrayList<Shot>()
    private var shooting = false
    /**
     * A null index never matches here, so files without an index are never skipped as repeats.
     */
    private var lastIndex: Int? = null

    /** Shutter events waiting for their file, each with the index of the shot it dropped, or -1
     *  when it had no position. */
    private val waiting = ArrayDeque<Pair<Waiting, Int>>()

    private class Waiting(val lat: Double?, val lng: Double?, val atMs: Long)

    /**
     * A copy, so callers never see later index and time updates to shots they already hold.
     */
    val shots: List<Shot> get() = list.toList()

    /** Feed shooting-mode transitions. On the rising edge of a session a shot is dropped at the
     *  given position and returned; otherwise null. */
    fun shooting(on: Boolean, atMs: Long, lat: Double?, lng: Double?): Shot? {
        // Repeated on=true calls drop nothing; only a false-to-true change starts a session.
        val rising = on && !shooting
        shooting = on
        if (!rising) return null
        // Without a position no shot is dropped, but the slot still waits in line so the next
        // file is matched to this shutter event rather than a later one.
        if (lat == null || lng == null) {
            waiting.addLast(Waiting(null, null, atMs) to -1)
            return null
        }
        val dropped = Shot(lat, lng, atMs)
        list.add(dropped)
        waiting.addLast(Waiting(lat, lng, atMs) to list.size - 1)
        return dropped
    }

    /** A file was added. Non-photo files are ignored. A photo fills in the oldest waiting shot;
     *  with none waiting, a new shot is built from the file's own position. */
    fun file(photo: Boolean, index: Int?, atMs: Long, lat: Double?, lng: Double?): Shot? {
        if (!photo) return null
        // Files sharing the last index belong to the same photo, so that photo is consumed once.
        if (index != null && index == lastIndex) return null
        lastIndex = index
        val slot = waiting.removeFirstOrNull()
        if (slot != null) {
            // A slot of -1 is used up without touching any shot, keeping the next file paired with
            // the next shutter event.
            if (slot.second >= 0) list[slot.second] = list[slot.second].copy(index = index, fileMs = atMs)
            return null
        }
        // No pending shot: build one from the file's own position, if it has one.
        if (lat == null || lng == null) return null
        // Both the drop time and photoMs are the file's time, since there was no shutter event to
        // take a time from.
        val shot = Shot(lat, lng, atMs, index, atMs)
        list.add(shot)
        return shot
    }

    val size get() = list.size

    companion object {
        /** File types that count as photos. */
        val PHOTO_TYPES = setOf("JPEG", "DNG", "PANORAMA", "TIFF", "HEIF", "CNDG")
        fun isPhoto(type: String?): Boolean = type != null && type in PHOTO_TYPES
    }
}
