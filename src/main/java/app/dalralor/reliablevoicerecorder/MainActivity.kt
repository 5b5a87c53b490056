/*
 * Hosts the Compose UI. RecorderApp takes the recorder phase from the RecordingStateStore
 * StateFlow and picks a view from it. The local screen state matters only when no recording is
 * active, paused, finalizing or saved. Recording actions go through RecordingService.command.
 * Library loading and recovery publishing run on the IO dispatcher through RecordingRepository.
 * Dialog flags are plain remembered booleans, and each dialog clears its own flag.
 */
package app.dalralor.reliablevoicerecorder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import app.dalralor.reliablevoicerecorder.analytics.UsageAnalytics
import app.dalralor.reliablevoicerecorder.recording.RecordingItem
import app.dalralor.reliablevoicerecorder.recording.RecordingPhase
import app.dalralor.reliablevoicerecorder.recording.RecordingRepository
import app.dalralor.reliablevoicerecorder.recording.RecordingService
import app.dalralor.reliablevoicerecorder.recording.RecordingSnapshot
import app.dalralor.reliablevoicerecorder.recording.RecordingStateStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RecorderApp() }
    }
}

@Composable
fun RecorderApp() {
    val context = LocalContext.current
    // Built from the application context, so the remembered repository holds no reference to the
    // activity.
    val repository = remember { RecordingRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val recorderState by RecordingStateStore.state.collectAsState()
    var screen by remember { mutableStateOf(AppScreen.Home) }
    var recordings by remember { mutableStateOf(emptyList<RecordingItem>()) }
    // Read from the journal on first composition only. It is cleared after a successful publish,
    // after a discard, or once a new recording becomes Active.
    var recoveryFile by remember { mutableStateOf(repository.recoveryFile()) }
    var playbackUri by remember { mutableStateOf<Uri?>(null) }
    var playbackName by remember { mutableStateOf("") }
    var rationale by remember { mutableStateOf(false) }
    var denied by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var privacyLinkFailed by remember { mutableStateOf(false) }
    val privacyPolicyUrl = stringResource(R.string.privacy_policy_url)

    // The MediaStore query runs on IO. The result is assigned back in the composition scope, and
    // the job is cancelled if RecorderApp leaves composition.
    fun refreshLibrary() {
        scope.launch { recordings = withContext(Dispatchers.IO) { repository.recordings() } }
    }

    // When permission is already granted, recording starts at once. Otherwise the rationale dialog
    // opens first, and its confirm button starts the system permission request.
    fun requestRecording() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) RecordingService.command(context, RecordingService.ACTION_START) else rationale = true
    }

    // Runs once per composition lifetime. The recovery event is logged only if the journal pointed
    // at a non-empty file.
    LaunchedEffect(Unit) { refreshLibrary(); if (recoveryFile != null) UsageAnalytics.recoveryShown(context) }
    // Keyed on the phase. Reaching Saved reloads the library, and reaching Active hides any
    // leftover recovery prompt.
    LaunchedEffect(recorderState.phase) { if (recorderState.phase == RecordingPhase.Saved) refreshLibrary(); if (recorderState.phase == RecordingPhase.Active) recoveryFile = null }

    // Granted starts recording. Refused opens the dialog that links to the app's system settings
    // page.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) RecordingService.command(context, RecordingService.ACTION_START) else denied = true
    }
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        val modifier = Modifier.padding(padding)
        // The recorder phase takes precedence over screen. For example, while Paused the recording
        // view shows even if screen is Settings.
        when (recorderState.phase) {
            RecordingPhase.Active, RecordingPhase.Paused, RecordingPhase.Finalizing -> RecordingView(modifier, recorderState, { RecordingService.command(context, RecordingService.ACTION_PAUSE) }, { RecordingService.command(context, RecordingService.ACTION_RESUME) }, { RecordingService.command(context, RecordingService.ACTION_STOP) }, { confirmDiscard = true })
            // Both actions reset the store to a default snapshot. Playback copies savedUri and
            // displayName out before that reset.
            RecordingPhase.Saved -> SavedView(modifier, recorderState, { UsageAnalytics.playbackOpened(context); playbackUri = recorderState.savedUri; playbackName = recorderState.displayName.orEmpty(); RecordingStateStore.update(RecordingSnapshot()); screen = AppScreen.Playback }, { RecordingStateStore.update(RecordingSnapshot()); screen = AppScreen.Home; refreshLibrary() })
            else -> recoveryFile?.takeIf { screen == AppScreen.Home }?.let { file ->
                RecoveryView(modifier, file,
                    {
                        // On success the recovery prompt goes away and the list reloads. On
                        // failure an Error snapshot is stored, which opens the save-failed dialog
                        // with the exception's message.
                        scope.launch {
                            runCatching { withContext(Dispatchers.IO) { repository.publish(file) } }
                                .onSuccess { UsageAnalytics.recoverySaved(context); recoveryFile = null; refreshLibrary() }
                                .onFailure { RecordingStateStore.update(RecordingSnapshot(phase = RecordingPhase.Error, errorMessage = it.localizedMessage)) }
                        }
                    },
                    { UsageAnalytics.playbackOpened(context); playbackUri = file.toUri(); playbackName = context.getString(R.string.recovery_title); screen = AppScreen.Playback },
                    { repository.discardRecovery(recoveryFile); UsageAnalytics.recoveryDiscarded(context); recoveryFile = null })
            } ?: when {
                // runCatching also catches startActivity throwing, for example when nothing can
                // handle the link. In that case the privacy-link dialog is shown.
                screen == AppScreen.Settings -> SettingsView(modifier, { screen = AppScreen.Home }) {
                    runCatching { UsageAnalytics.privacyPolicyOpened(context); context.startActivity(privacyPolicyIntent(privacyPolicyUrl)) }
                        .onFailure { privacyLinkFailed = true }
                }
                // If playbackUri is null, this case is skipped and the home view is shown instead.
                screen == AppScreen.Playback && playbackUri != null -> PlaybackView(modifier, requireNotNull(playbackUri), playbackName) { screen = AppScreen.Home }
                else -> HomeView(modifier, recordings,
                    ::requestRecording,
                    { UsageAnalytics.settingsOpened(context); screen = AppScreen.Settings },
                    { item -> UsageAnalytics.playbackOpened(context); playbackUri = item.uri; playbackName = item.displayName; screen = AppScreen.Playback })
            }
        }
    }
    // Confirming closes the rationale dialog before the system permission request is launched.
    if (rationale) AlertDialog(onDismissRequest = { rationale = false }, confirmButton = { TextButton({ rationale = false; permission.launch(Manifest.permission.RECORD_AUDIO) }) { Text(stringResource(R.string.continue_action)) } }, dismissButton = { TextButton({ rationale = false }) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.microphone_rationale_title)) }, text = { Text(stringResource(R.string.microphone_rationale_message)) })
    // Opens the app details settings page, addressed by a package-scheme URI built from this app's
    // package name.
    if (denied) AlertDialog(onDismissRequest = { denied = false }, confirmButton = { TextButton({ denied = false; context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", context.packageName, null))) }) { Text(stringResource(R.string.open_settings)) } }, dismissButton = { TextButton({ denied = false }) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.permission_denied_title)) }, text = { Text(stringResource(R.string.permission_denied_message)) })
    // The discard command is sent only from the confirm button. Cancel or dismiss just closes the
    // dialog.
    if (confirmDiscard) AlertDialog(onDismissRequest = { confirmDiscard = false }, confirmButton = { TextButton({ confirmDiscard = false; RecordingService.command(context, RecordingService.ACTION_DISCARD) }) { Text(stringResource(R.string.discard)) } }, dismissButton = { TextButton({ confirmDiscard = false }) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.discard_title)) }, text = { Text(stringResource(R.string.discard_message)) })
    if (privacyLinkFailed) AlertDialog(
        onDismissRequest = { privacyLinkFailed = false },
        confirmButton = { TextButton({ privacyLinkFailed = false }) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.privacy_policy)) },
        text = { Text(stringResource(R.string.privacy_policy_open_failed)) }
    )
    // Drawn on top of whichever view is showing. Dismissing it resets the store to a default
    // snapshot, and the generic text is used when no message is present.
    if (recorderState.phase == RecordingPhase.Error) AlertDialog(
        onDismissRequest = { RecordingStateStore.update(RecordingSnapshot()) },
        confirmButton = { TextButton({ RecordingStateStore.update(RecordingSnapshot()) }) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.save_failed)) },
        text = { Text(recorderState.errorMessage ?: stringResource(R.string.save_failed)) })
}

/**
 * The BROWSABLE category limits the VIEW intent to activities that accept browsable links.
 */
fun privacyPolicyIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, url.toUri())
    .addCategory(Intent.CATEGORY_BROWSABLE)
