package au.com.welvetro.mccsync

/** Mothership's answer to one record or flight-log upload. */
sealed class UploadResult {
    /** Stored, or already held (a duplicate). */
    object Acknowledged : UploadResult()
    /** Larger than the service takes; it never will. */
    object TooBig : UploadResult()
    /** The pairing is no longer accepted. */
    object Revoked : UploadResult()
    /** Busy, full or unreachable: keep the record and try on a later pass. */
    data class RetryLater(val message: String) : UploadResult()
    /** Refused for a reason given in [message]. */
    data class Rejected(val message: String) : UploadResult()
}
