/*
 * Draws the app's Compose screens, from the recordings list and the live recording controls to the
 * saved confirmation, recovery of an interrupted file, settings and playback. Each screen takes
 * plain values and callbacks, so the state it shows and the commands it sends stay with the
 * caller. Only the playback screen keeps state of its own: a MediaPlayer with its play flag and
 * position. IconTextButton and ScreenColumn give the screens one button style and one centred
 * layout. All times are shown through formatElapsed in an hours, minutes and seconds form.
 */
package app.dalralor.reliablevoicerecorder

import android.media.MediaPlayer
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.dalralor.reliablevoicerecorder.recording.RecordingItem
import app.dalralor.reliablevoicerecorder.recording.RecordingPhase
import app.dalralor.reliablevoicerecorder.recording.RecordingSnapshot
import app.dalralor.reliablevoicerecorder.recording.formatElapsed
import java.io.File
import kotlinx.coroutines.delay

/**
 * Rewind and forward each move playback by this many milliseconds, which is five seconds.
 */
private const val SKIP_MS = 5_000

/** A button whose placeholder art is always shown with its word. */
@Composable
private fun IconTextButton(
    @DrawableRes icon: Int,
    @StringRes label: Int,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Button(onClick = onClick, enabled = enabled) {
        // The icon has no description of its own, so a screen reader reads only the label text
        // beside it.
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
        Text(stringResource(label))
    }
}

/**
 * Shared layout for the single-task screens: it fills the space, pads by 24 dp and centres its
 * children both ways with 16 dp between them.
 */
@Composable
private fun ScreenColumn(modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) { content() }
}

@Composable
internal fun HomeView(
    modifier: Modifier,
    recordings: List<RecordingItem>,
    onRecord: () -> Unit,
    onSettings: () -> Unit,
    onRecording: (RecordingItem) -> Unit,
) {
    // Remembered on the list and the click callback, so the item content is built again only when
    // one of them changes, not on each recomposition.
    val content = remember(recordings, onRecording) { ItemsContent(recordings, onRecording) }
    Column(modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconTextButton(R.drawable.ic_settings, R.string.settings, onSettings)
        }
        IconTextButton(R.drawable.ic_mic, R.string.record, onRecord)
        Text(stringResource(R.string.recent_recordings), style = MaterialTheme.typography.titleMedium)
        // An empty list shows a message in place of the lazy list.
        if (recordings.isEmpty()) {
            Text(stringResource(R.string.no_recordings))
        } else {
            LazyColumn(Modifier.fillMaxWidth()) {
                @Suppress("UNCHECKED_CAST")
                items(
                    recordings.size,
                    ItemsKey(ItemsKeyDefault, recordings) as (Int) -> Any,
                    ItemsContentType({ null }, recordings),
                ) { index -> content(this, index) }
            }
        }
    }
}

@Composable
internal fun RecordingRow(item: RecordingItem, onClick: () -> Unit) {
    // The whole row is the tap target. The name takes the remaining width and the duration sits at
    // the end.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Text(item.displayName, modifier = Modifier.weight(1f))
        Text(formatElapsed(item.durationMs))
    }
}

@Composable
internal fun RecordingView(
    modifier: Modifier,
    state: RecordingSnapshot,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    onDiscard: () -> Unit,
) {
    val paused = state.phase == RecordingPhase.Paused
    // Once stopping has begun, no control may send another command.
    val enabled = state.phase != RecordingPhase.Finalizing
    val elapsed = formatElapsed(state.elapsedMs)
    // Screen readers hear this phrase built around the elapsed text instead of the bare digits.
    val elapsedDescription = stringResource(R.string.elapsed_time_description, elapsed)
    ScreenColumn(modifier) {
        RecordingStatusGlyph(state.phase)
        Text(
            stringResource(
                when (state.phase) {
                    RecordingPhase.Paused -> R.string.paused
                    RecordingPhase.Finalizing -> R.string.finalizing
                    else -> R.string.recording
                }
            ),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(elapsed, style = MaterialTheme.typography.displayMedium, modifier = Modifier.semantics { contentDescription = elapsedDescription })
        // The meter gets the paused flag as well as the level.
        AudioLevelMeter(state.audioLevel, paused)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only one of Resume or Pause is shown, chosen by the phase. Both, like Stop and
            // Discard, are disabled while Finalizing.
            if (paused) IconTextButton(R.drawable.ic_play, R.string.resume, onResume, enabled)
            else IconTextButton(R.drawable.ic_pause, R.string.pause, onPause, enabled)
            IconTextButton(R.drawable.ic_stop, R.string.stop, onStop, enabled)
        }
        TextButton(onDiscard, enabled = enabled) { Text(stringResource(R.string.discard)) }
    }
}

@Composable
internal fun SavedView(modifier: Modifier, state: RecordingSnapshot, onPlay: () -> Unit, onDone: () -> Unit) {
    ScreenColumn(modifier) {
        SavedStatusGlyph()
        Text(stringResource(R.string.saved_safely), style = MaterialTheme.typography.titleLarge)
        // A snapshot with no name shows an empty line rather than failing.
        Text(state.displayName.orEmpty())
        Text(formatElapsed(state.elapsedMs))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            IconTextButton(R.drawable.ic_play, R.string.play, onPlay)
            IconTextButton(R.drawable.ic_check, R.string.done, onDone)
        }
    }
}

@Composable
internal fun RecoveryView(modifier: Modifier, file: File, onSave: () -> Unit, onPreview: () -> Unit, onDiscard: () -> Unit) {
    ScreenColumn(modifier) {
        Text(stringResource(R.string.recovery_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.recovery_message))
        // Size in whole kilobytes, rounded down by integer division: 2048 bytes shows 2, 1500
        // shows 1, and anything under 1024 bytes shows 0.
        Text(stringResource(R.string.file_size_kb, file.length() / 1024))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            IconTextButton(R.drawable.ic_check, R.string.save_recording, onSave)
            IconTextButton(R.drawable.ic_play, R.string.preview, onPreview)
        }
        TextButton(onDiscard) { Text(stringResource(R.string.discard)) }
    }
}

@Composable
internal fun SettingsView(modifier: Modifier, onBack: () -> Unit, onPrivacyPolicy: () -> Unit) {
    Column(modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        IconTextButton(R.drawable.ic_arrow_back, R.string.back, onBack)
        Text(stringResource(R.string.settings), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.privacy), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.local_only))
        // The title and the summary share one clickable column, so a tap on either opens the
        // policy.
        Column(Modifier.fillMaxWidth().clickable(onClick = onPrivacyPolicy).padding(vertical = 8.dp)) {
            Text(stringResource(R.string.privacy_policy))
            Text(stringResource(R.string.privacy_policy_summary), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun PlaybackView(modifier: Modifier, uri: Uri, name: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Both values are keyed on the uri, so opening another recording starts it stopped at position
    // zero.
    var playing by remember(uri) { mutableStateOf(false) }
    var position by remember(uri) { mutableIntStateOf(0) }
    // Prepared when the screen opens; released when it leaves composition or the uri changes.
    val player = remember(uri) {
        MediaPlayer().apply {
            setDataSource(context, uri)
            prepare()
            // At the end of playback the play flag drops and the position snaps to the duration,
            // so the screen shows, for example, 00:00:12 / 00:00:12 and offers Play again.
            setOnCompletionListener { playing = false; position = duration }
        }
    }
    // Releases the player when the screen leaves composition or when a new uri replaces it. In
    // that case remember(uri) builds a new player, and this effect, keyed on the player, disposes
    // the old one.
    DisposableEffect(player) { onDispose { player.release() } }
    // Restarted each time playing flips. While it is true, the loop copies the player's position
    // every 200 ms. Once it is false, the restarted loop exits at once and the last position
    // stays.
    LaunchedEffect(player, playing) {
        while (playing) {
            position = player.currentPosition
            delay(200)
        }
    }
    // Moves relative to the player's current position and clamps to the recording's length. From 3
    // 000 ms a rewind of 5 000 lands on 0. From 10 000 ms in a 12 000 ms file, a forward lands on
    // 12 000.
    fun seekBy(deltaMs: Int) {
        position = (player.currentPosition + deltaMs).coerceIn(0, player.duration)
        player.seekTo(position)
    }
    ScreenColumn(modifier) {
        Row(Modifier.fillMaxWidth()) { IconTextButton(R.drawable.ic_arrow_back, R.string.back, onBack) }
        Text(name, style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.playback_position_value, formatElapsed(position.toLong()), formatElapsed(player.duration.toLong())))
        if (playing) {
            // Reads the position before clearing the flag, so the display shows where playback
            // stopped rather than the last 200 ms poll.
            IconTextButton(R.drawable.ic_pause, R.string.pause_playback, { player.pause(); position = player.currentPosition; playing = false })
        } else {
            // Setting the flag launches the polling loop above.
            IconTextButton(R.drawable.ic_play, R.string.play, { player.start(); playing = true })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            IconTextButton(R.drawable.ic_replay_5, R.string.rewind_5, { seekBy(-SKIP_MS) })
            IconTextButton(R.drawable.ic_forward_5, R.string.forward_5, { seekBy(SKIP_MS) })
        }
    }
}
