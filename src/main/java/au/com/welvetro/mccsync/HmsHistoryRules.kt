package au.com.welvetro.mccsync

/** The history log's merge rules, kept apart from its storage. */
object HmsHistoryRules {
    /**
     * A batch in, the log out: newest first, one entry per code (the newer
     * entry for a code wins), capped at [max].
     */
    fun add(old: List<HmsHistory.Item>, new: List<HmsHistory.Item>, max: Int): List<HmsHistory.Item> {
        val seen = HashSet<String>()
        // The batch goes first, so its entry wins a repeated code. For example, old [A, B] and new
        // [B] give [new B, A].
        return (new + old).filter { seen.add(it.code) }.take(max)
    }
}
