/*
 * After the SDK refreshes the media list, reads the files from aircraft.mm, caches them on
 * aircraft.mediaFiles and passes done one summary per file.
 */
package au.com.welvetro.mccsync

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class MediaListSuccessCallback(
    private val aircraft: MsdkAircraft,
    private val done: (List<AircraftMedia>?, String?) -> Unit
) : CommonCallbacks.CompletionCallback {

    override fun onSuccess() {
        // A missing list, or any error while reading it, becomes an empty list.
        val files = try { aircraft.mm.mediaFileListData?.data ?: emptyList() } catch (e: Throwable) { emptyList() }
        aircraft.mediaFiles = files
        // index is the file's position in the mediaFiles list set just above, and only MP4 or MOV
        // types count as video.
        done(files.mapIndexed { i, f ->
            AircraftMedia(
                index = i,
                name = f.fileName ?: "file",
                bytes = f.fileSize,
                video = f.fileType?.name in setOf("MP4", "MOV"),
                takenMs = aircraft.takenMs(f.date)
            )
        }, null)
    }

    override fun onFailure(error: IDJIError) {
        done(null, aircraft.err(error))
    }
}
