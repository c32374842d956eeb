package au.com.welvetro.mccsync

/**
 * Plan persistence helper: decides which id to record for a saved plan.
 */
object PlanSave {
  /**
   * Exactly 16 lowercase hex characters. A null rowId is tested as "" and never matches.
   */
  private val ID = Regex("^[a-f0-9]{16}$")

  /** The session id to record for a save, or null when there is no session id
   *  or [rowId] already is a 16-hex plan id. */
  fun idFor(rowId: String?, sessionId: String?): String? =
    if (sessionId == null || ID.matches(rowId ?: "")) null else sessionId
}
