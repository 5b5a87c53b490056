/*
 * Immutable recording state; the defaults describe Idle, with nothing elapsed, saved or failed.
 */
package app.dalralor.reliablevoicerecorder.recording

import android.net.Uri

data class RecordingSnapshot(
    val phase: RecordingPhase = RecordingPhase.Idle,
    val elapsedMs: Long = 0,
    val audioLevel: Float = 0f,
    val savedUri: Uri? = null,
    val displayName: String? = null,
    val errorMessage: String? = null
)
