/*
 * Supplies a listing of record files through its single list call.
 */
package au.com.welvetro.mccsync

interface RecordSource {
    fun list(): List<RecordFile>
}
