package au.com.welvetro.mccsync

import java.io.File

/**
 * The cockpit's flight-record directory as a RecordSource.
 *
 * [skip] names files that are left out of the listing.
 */
class CockpitRecordSource(
    private val dir: File,
    private val skip: () -> Set<String>,
) : RecordSource {

    companion object {
        const val SOURCE = "cockpit"
    }

    override fun list(): List<RecordFile> {
        // Read once per listing, so names marked since the last call take effect at the next one.
        val skipped = skip()
        // A missing or unreadable directory gives an empty listing.
        return dir.listFiles()
            ?.filter { it.isFile && Records.isFlightRecordName(it.name) && it.name !in skipped }
            ?.map {
                RecordFile(it.name, it.length(), it.lastModified(),
                    dir.absolutePath, SOURCE, it.absolutePath) { it.inputStream() }
            }
            ?: emptyList()
    }
}
