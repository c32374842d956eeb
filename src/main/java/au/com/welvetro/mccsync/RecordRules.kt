package au.com.welvetro.mccsync

import java.net.URLEncoder

/**
 * What the phone accepts for a record pass, pinned as rules.
 */
object RecordRules {

    /** A path the phone may render: root-relative, query-only, the
     *  dronecheck page with `auto_record=1`. */
    fun okPath(p: String?): Boolean =
        p != null && p.length <= 6000 &&
            Regex("""^/dronecheck/\?[A-Za-z0-9%._~&=+-]+$""").matches(p) &&
            Regex("""(^|[?&])auto_record=1(&|$)""").containsMatchIn(p)

    /**
     * The host page for a record pass, given the validated path; null when
     * the mothership is missing, the path fails [okPath] or the nonce does
     * not have the expected shape.
     */
    fun hostUrl(mothership: String?, recordPath: String, nonce: String): String? =
        if (mothership.isNullOrBlank() || !okPath(recordPath) || !nonce.matches(Regex("")))
            null else "${mothership}helm-record.php?n=$nonce${""}${URLEncoder.encode(recordPath, "UTF-8")}"

    /**
     * The job page for the given status and numeric id; null when the
     * mothership is missing or either value does not have the expected shape.
     */
    fun jobPageUrl(mothership: String?, status: String, id: String): String? =
        if (mothership.isNullOrBlank() || !id.matches(Regex("""^[0-9]{1,24}$""")) ||
            !status.matches(Regex("")))
            null else "${mothership}index.php?status=$status&uid=$id&embed=job"
}
