/*
 * Draws the recording at a lazy-list index as a RecordingRow. The click wrapper is remembered per
 * callback and item, so recomposition reuses the same object.
 */
package app.dalralor.reliablevoicerecorder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dalralor.reliablevoicerecorder.recording.RecordingItem

internal class ItemsContent(
    private val items: List<RecordingItem>,
    private val onRecording: (RecordingItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onClick = remember(onRecording, item) { RecordingClick(onRecording, item) }
        RecordingRow(item, onClick)
    }
}
