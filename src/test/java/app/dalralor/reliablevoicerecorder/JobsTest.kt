/*
 * Drives MainActivity through whole user tasks under Robolectric. It checks what the screen shows,
 * the recording phase in the shared state store, files, the notification and the analytics events
 * each task logs. Host supplies the device side, and settle ties the two together: after each
 * click it lets Compose idle, hands the service intents the activity started to RecordingService,
 * and idles again so the screen reflects the new phase. Time passes only when a test moves the
 * main looper's clock, so elapsed times are exact.
 */
package app.dalralor.reliablevoicerecorder

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.dalralor.reliablevoicerecorder.recording.RecordingPhase
import app.dalralor.reliablevoicerecorder.recording.RecordingRepository
import app.dalralor.reliablevoicerecorder.recording.RecordingService
import app.dalralor.reliablevoicerecorder.recording.RecordingStateStore
import app.dalralor.reliablevoicerecorder.recording.formatElapsed
import java.io.IOException
import java.io.OutputStream
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** One test a job, run from MainActivity with the host doing only the phone's part. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Order 0 runs the host's setup before the activity launches, so the provider and a fresh
     * state are ready when MainActivity first queries them.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val repository get() = RecordingRepository(host.app)
    private val state get() = RecordingStateStore.state.value

    private fun settle() {
        compose.waitForIdle()
        host.deliverServiceIntents()
        compose.waitForIdle()
    }

    /**
     * The same label can appear both on screen and in a dialog, such as Discard. The ancestor
     * matcher picks one side so the matched node is unique.
     */
    private fun click(text: String, inDialog: Boolean = false) {
        val dialog = hasAnyAncestor(isDialog())
        compose.onNode(hasText(text) and if (inDialog) dialog else !dialog).performClick()
        settle()
    }

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    /**
     * Polls for up to five seconds for text that appears after background work, such as a list
     * reload.
     */
    private fun await(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun relaunch() {
        // Recreating the activity makes it read the library and recovery state again, the way a
        // restart would.
        compose.activityRule.scenario.recreate()
        settle()
    }

    private fun recordFor(seconds: Long) {
        // With the permission already held, Record starts recording without any dialog.
        host.grantMicrophone()
        click("Record")
        passTime(seconds)
    }

    private fun passTime(seconds: Long) {
        // Advancing the main looper's clock is what moves recording time. Without it, elapsed time
        // stays at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    private fun notification(): Notification =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(41)

    private fun tapNotificationAction(index: Int) {
        // Fires the action's pending intent as a tap would. Index 0 is Pause or Resume, and index
        // 1 is Stop.
        notification().actions[index].actionIntent.send()
        settle()
    }

    private fun stopAndSave() {
        click("Stop")
        // Stop hands publishing to a background task, so the test waits for the Finalizing phase
        // to end.
        host.awaitFinalized()
        compose.waitForIdle()
    }

    @Test
    fun libraryListsPublishedRecordingsNewestFirstAndOpensOne() {
        shows("No recordings yet")
        // DATE_ADDED 200 is later than 100, so Newer must sit above Older. 65 000 ms shows as
        // 00:01:05.
        host.addRecording("Older", 65_000, 100)
        host.addRecording("Newer", 3_000, 200)
        relaunch()
        await("Older")
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Newer") < top("Older"))
        shows("00:01:05")
        click("Older")
        // Opening the row shows the player with the 12 second length that Host gives every source.
        shows("00:00:00 / 00:00:12")
        assertEquals(listOf("playback_opened"), host.events())
    }

    @Test
    fun recordAsksForTheMicrophoneUnlessHeld() {
        // Answers the system's permission dialog the way the system does.
        fun answer(granted: Boolean) {
            // Takes the permission request activity that was started for a result and returns the
            // granted or denied answer to it.
            compose.activityRule.scenario.onActivity { activity ->
                val dialog = shadowOf(activity).nextStartedActivityForResult.intent
                assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
                if (granted) host.grantMicrophone()
                val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
            }
            settle()
        }
        // First pass: the explanation dialog is cancelled and nothing starts.
        click("Record")
        shows("Microphone access")
        click("Cancel", inDialog = true)
        compose.onNodeWithText("Microphone access").assertDoesNotExist()
        assertEquals(RecordingPhase.Idle, state.phase)

        click("Record")
        click("Continue", inDialog = true)
        // A denial leads to the blocked dialog, whose button opens this app's details in the
        // system settings.
        answer(granted = false)
        shows("Microphone blocked")
        click("Open settings", inDialog = true)
        val details = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${host.app.packageName}", details.dataString)

        click("Record")
        click("Continue", inDialog = true)
        // Granting lets the same flow go on to an active recording.
        answer(granted = true)
        assertEquals(RecordingPhase.Active, state.phase)
    }

    @Test
    fun recordingJournalsTheFileAndShowsProgress() {
        recordFor(3)
        // While recording, audio is already being written to the journaled recovery file on disk.
        assertTrue(repository.recoveryFile()!!.length() > 0)
        assertEquals(RecordingPhase.Active, state.phase)
        val elapsed = formatElapsed(state.elapsedMs)
        assertEquals("00:00:03", elapsed)
        shows("Recording")
        shows(elapsed)
        compose.onNodeWithContentDescription("Microphone level").assertExists()
        val shown = notification()
        assertEquals("Recording", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(elapsed, shown.extras.getString(Notification.EXTRA_TEXT))
        // The notification mirrors the screen, with the title, the elapsed text and the actions
        // for the current phase.
        assertEquals(listOf("Pause", "Stop"), shown.actions.map { it.title.toString() })
        assertEquals(listOf("recording_started"), host.events())
    }

    @Test
    fun pauseAndResumeBankElapsedTimeFromScreenAndNotification() {
        recordFor(2)
        click("Pause")
        assertEquals(RecordingPhase.Paused, state.phase)
        shows("Paused")
        assertEquals(listOf("Resume", "Stop"), notification().actions.map { it.title.toString() })
        // Timeline: 2 s recorded, 5 s paused and not counted, then 1 s more after resuming before
        // pausing again. So 2 + 1 gives 00:00:03.
        passTime(5)
        tapNotificationAction(0)
        assertEquals(RecordingPhase.Active, state.phase)
        passTime(1)
        tapNotificationAction(0)
        assertEquals(RecordingPhase.Paused, state.phase)
        assertEquals("00:00:03", formatElapsed(state.elapsedMs))
        assertEquals("Paused", notification().extras.getString(Notification.EXTRA_TITLE))
        click("Resume")
        assertEquals(RecordingPhase.Active, state.phase)
        assertEquals(
            listOf("recording_started", "recording_paused", "recording_resumed", "recording_paused", "recording_resumed"),
            host.events(),
        )
    }

    @Test
    fun stopPublishesTheRecordingAndDoneListsIt() {
        recordFor(2)
        stopAndSave()
        assertEquals(state.errorMessage, RecordingPhase.Saved, state.phase)
        val name = state.displayName!!
        assertTrue(name.startsWith("Recording "))
        shows("Saved safely")
        shows(name)
        shows("00:00:02")
        // A second Stop once saved is ignored.
        RecordingService.command(host.app, RecordingService.ACTION_STOP)
        settle()
        assertEquals(RecordingPhase.Saved, state.phase)
        // Once the recording is saved, the recovery file is gone.
        assertNull(repository.recoveryFile())

        click("Done")
        await(name)
        val saved = repository.recordings().single()
        assertEquals(name, saved.displayName)
        // The published item holds 4096 bytes when read back through the content resolver.
        assertEquals(4096, host.app.contentResolver.openInputStream(saved.uri)!!.use { it.readBytes().size })
        assertEquals(listOf("recording_started", "recording_saved"), host.events())
    }

    @Test
    fun discardAsksFirstThenDeletesTheRecoveryFile() {
        recordFor(1)
        val file = repository.recoveryFile()!!
        click("Discard")
        shows("Discard recording?")
        // Cancelling the confirmation leaves recording running.
        click("Cancel", inDialog = true)
        assertEquals(RecordingPhase.Active, state.phase)

        click("Discard")
        click("Discard", inDialog = true)
        assertEquals(RecordingPhase.Idle, state.phase)
        assertFalse(file.exists())
        // The journal preferences are emptied along with the file.
        assertTrue(host.app.getSharedPreferences("recording-journal", 0).all.isEmpty())
        shows("No recordings yet")
        assertEquals(listOf("recording_started", "recording_discarded"), host.events())
    }

    /**
     * Journals 2048 bytes as if recording had been cut off, then relaunches so the app finds them.
     * 2048 / 1024 gives the 2 KB shown.
     */
    private fun leaveRecoveryFile() = repository.createRecoveryFile().apply {
        writeBytes(ByteArray(2048))
        repository.beginJournal(this)
        relaunch()
    }

    @Test
    fun recoveryOffersTheInterruptedFileToPreviewAndSave() {
        val file = leaveRecoveryFile()
        shows("Recover recording")
        shows("2 KB")
        click("Preview")
        shows("00:00:00 / 00:00:12")
        click("Back")
        click("Save")
        // The app makes the name, so the test waits for any published row and then for that name
        // to appear on screen.
        compose.waitUntil(5_000) { host.publishedNames().isNotEmpty() }
        await(host.publishedNames().single())
        assertFalse(file.exists())
        compose.onNodeWithText("Recover recording").assertDoesNotExist()
        assertEquals(listOf("recovery_shown", "playback_opened", "recovery_saved"), host.events())
    }

    @Test
    fun recoveryDiscardDeletesTheFile() {
        val file = leaveRecoveryFile()
        click("Discard")
        assertFalse(file.exists())
        assertNull(repository.recoveryFile())
        shows("No recordings yet")
        assertEquals(listOf("recovery_shown", "recovery_discarded"), host.events())
    }

    @Test
    fun playbackPlaysSeeksWithinTheRecordingAndReleasesThePlayer() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Captures the shadow of each MediaPlayer created, so the test can check that only one is
        // made and follow its state.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        recordFor(1)
        stopAndSave()
        val name = state.displayName!!
        click("Play")
        shows(name)
        shows("00:00:00 / 00:00:12")
        // The saved screen's Play opens playback, and this second Play starts the player.
        click("Play")
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        click("Pause")
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.single().state)
        click("Play")
        click("Forward 5 s")
        shows("00:00:05 / 00:00:12")
        // From 5 s, two rewinds give 0 and then -5 s, which is clamped to 0.
        click("Back 5 s")
        click("Back 5 s")
        shows("00:00:00 / 00:00:12")
        // Skipping past the end stops at the end, where playback completes.
        repeat(3) { click("Forward 5 s") }
        // Three forwards give 5 s, then 10 s, then a request for 15 s that is clamped to the 12 s
        // end.
        shows("00:00:12 / 00:00:12")
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.single().state)
        shows("Play")
        click("Back")
        shows("Record")
        // Leaving the screen releases the player, which puts it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun settingsOpensThePrivacyPolicyOrSaysWhyNot() {
        click("Settings")
        shows("Recordings stay on this device.")
        click("Privacy policy")
        val browser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/privacy", browser.dataString)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))

        // From here on, startActivity fails when nothing can handle the intent, so the second tap
        // takes the no-browser path.
        shadowOf(host.app).checkActivities(true)
        click("Privacy policy")
        shows("No browser is available to open the privacy policy.")
        click("OK", inDialog = true)
        compose.onNodeWithText("No browser is available to open the privacy policy.").assertDoesNotExist()
        click("Back")
        shows("Record")
        // Both taps log privacy_policy_opened, including the one that failed.
        assertEquals(listOf("settings_opened", "privacy_policy_opened", "privacy_policy_opened"), host.events())
    }

    @Test
    fun failedPublishShowsTheErrorAndKeepsTheRecoveryFile() {
        // The first item inserted into MediaStore gets id 1, so its output stream throws on the
        // first byte written.
        val firstItem = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)
        shadowOf(host.app.contentResolver).registerOutputStream(firstItem, object : OutputStream() {
            override fun write(b: Int) = throw IOException("Disk full")
        })
        recordFor(1)
        stopAndSave()
        assertEquals(RecordingPhase.Error, state.phase)
        shows("Could not save the recording")
        shows("Disk full")
        // The failed publish keeps the recovery file and leaves no published row.
        assertTrue(repository.recoveryFile()!!.exists())
        assertTrue(host.publishedNames().isEmpty())
        click("OK", inDialog = true)
        // Dismissing the error returns the phase to Idle.
        assertEquals(RecordingPhase.Idle, state.phase)
        shows("Record")
        assertEquals(listOf("recording_started", "recording_failed"), host.events())
    }
}
