/*
 * Holds one process-wide recording snapshot; update replaces it whole, so callers copy the current
 * value to change single fields.
 */
package app.dalralor.reliablevoicerecorder.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RecordingStateStore {
    private val mutableState = MutableStateFlow(RecordingSnapshot())
    val state: StateFlow<RecordingSnapshot> = mutableState.asStateFlow()

    fun update(snapshot: RecordingSnapshot) {
        mutableState.value = snapshot
    }
}
