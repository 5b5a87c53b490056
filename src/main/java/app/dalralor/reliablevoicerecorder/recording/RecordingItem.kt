/*
 * One MediaStore recording, named without the .m4a extension, with its added time in seconds.
 */
package app.dalralor.reliablevoicerecorder.recording

import android.net.Uri

data class RecordingItem(
    val uri: Uri,
    val displayName: String,
    val durationMs: Long,
    val addedAtSeconds: Long,
)
