package au.com.welvetro.mccsync

/** The Aircraft used when there's no flight SDK in the app, so every
 *  flight command just says flying is switched off here. */
class NoSdkAircraft : Aircraft {
    private val no = "Flying isn't switched on in this copy of Skyward Pilot."
    /**
     * Always a fresh default state.
     */
    override fun state() = AircraftState()
    /**
     * Finishes at once with the message; progress is never called.
     */
    override fun upload(missionName: String, kmz: ByteArray, progress: (Double) -> Unit,
                        done: (String?) -> Unit) { done(no) }
    override fun start(missionName: String, done: (String?) -> Unit) { done(no) }
    override fun pause(done: (String?) -> Unit) { done(no) }
    override fun resume(done: (String?) -> Unit) { done(no) }
    override fun stop(missionName: String, done: (String?) -> Unit) { done(no) }
    override fun returnHome(done: (String?) -> Unit) { done(no) }
    override fun setReturnHomeHeight(metres: Int, done: (String?) -> Unit) { done(no) }
    /**
     * Listeners are dropped and never called, so mission and waypoint events never arrive.
     */
    override fun onMission(listener: (MissionState) -> Unit) {}
    override fun onWaypoint(listener: (Int) -> Unit) {}
}
