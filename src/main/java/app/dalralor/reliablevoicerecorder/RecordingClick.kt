package app.dalralor.reliablevoicerecorder

import app.dalralor.reliablevoicerecorder.recording.RecordingItem

/** Opens one published recording by handing it to the row's click callback. */
internal class RecordingClick(
    private val onRecording: (RecordingItem) -> Unit,
    private val item: RecordingItem,
) : () -> Unit {
    /**
     * Runs the row callback with the item captured when this click object was built.
     */
    override fun invoke() {
        onRecording(item)
    }
}
