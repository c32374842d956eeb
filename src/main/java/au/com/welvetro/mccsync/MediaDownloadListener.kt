/*
 * Streams a downloaded media file into a temporary part file, then renames it to the target or
 * deletes it when the download ends. Chunks are written to out as they arrive, and any write or
 * close error sets failed. done is called on finish or failure with null or a message.
 */
package au.com.welvetro.mccsync

import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.media.MediaFileDownloadListener

import java.io.BufferedOutputStream
import java.io.File

class MediaDownloadListener(
    private val progress: (Double) -> Unit,
    private val out: BufferedOutputStream,
    private val part: File,
    private val to: File,
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : MediaFileDownloadListener {

    @Volatile
    private var failed = false

    override fun onStart() {}

    override fun onRealtimeDataUpdate(data: ByteArray, position: Long) {
        try {
            out.write(data)
        } catch (e: Throwable) {
            failed = true
        }
    }

    override fun onProgress(total: Long, current: Long) {
        // A zero or unknown total reports nothing, which avoids dividing by zero; for example, 250
        // of 1000 reports 0.25.
        if (total > 0) progress(current.toDouble() / total)
    }

    override fun onFinish() {
        try {
            out.close()
        } catch (e: Throwable) {
            failed = true
        }
        // A failed write leaves a truncated part, which is deleted rather than kept.
        if (failed) part.delete()
        // A failed rename also gives the message, so null means the file now sits at to.
        done(if (!failed && part.renameTo(to)) null else "Couldn't save the file on this controller.")
    }

    override fun onFailure(error: IDJIError) {
        try {
            out.close()
        } catch (e: Throwable) {}
        part.delete()
        done(aircraft.err(error))
    }
}
