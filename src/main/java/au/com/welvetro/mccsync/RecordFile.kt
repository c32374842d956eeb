package au.com.welvetro.mccsync

import java.io.InputStream

/**
 * A record file found in a folder of a source; [opener] reads its contents.
 */
data class RecordFile(
    val name: String,
    val size: Long,
    val lastModified: Long,
    val folder: String,
    val source: String,
    val key: String,
    val opener: () -> InputStream,
)
