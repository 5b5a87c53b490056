/*
 * Checks, below the UI, the helpers and the repository and service rules that the jobs in JobsTest
 * rely on. These cover time formatting, audio level scaling and smoothing, when a recovery file
 * counts, cleanup after a failed publish, and which service commands each phase accepts. Service
 * commands go through Host, which delivers them to one service instance and idles the main looper,
 * so each assertion sees the settled phase.
 */
package app.dalralor.reliablevoicerecorder

import android.content.ContentUris
import android.content.ContentValues
import android.provider.MediaStore
import app.dalralor.reliablevoicerecorder.recording.RecordingPhase
import app.dalralor.reliablevoicerecorder.recording.RecordingRepository
import app.dalralor.reliablevoicerecorder.recording.RecordingService
import app.dalralor.reliablevoicerecorder.recording.RecordingStateStore
import app.dalralor.reliablevoicerecorder.recording.formatElapsed
import app.dalralor.reliablevoicerecorder.recording.normalizePeakAmplitude
import app.dalralor.reliablevoicerecorder.recording.smoothAudioLevel
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val host = Host()

    private val repository get() = RecordingRepository(host.app)
    private val phase get() = RecordingStateStore.state.value.phase

    private fun command(action: String) {
        RecordingService.command(host.app, action)
        host.deliverServiceIntents()
    }

    @Test
    fun formatElapsedShowsNegativeAsZeroAndDoesNotWrapHours() {
        // Negative input shows as zero, and 65 999 ms truncates to 65 s. 90 061 000 ms is 25 h 1
        // min 1 s and shows as 25 hours, not wrapped past a day.
        assertEquals("00:00:00", formatElapsed(-1_500))
        assertEquals("00:01:05", formatElapsed(65_999))
        assertEquals("25:01:01", formatElapsed(90_061_000))
    }

    @Test
    fun levelsFollowTheDecibelScaleAndRiseFasterThanTheyFall() {
        // 32 767 is full scale and maps to 1. 3 277, about a tenth of it or -20 dB, maps to 0.6.
        // Very quiet, negative and over-range peaks clamp to 0 and 1.
        assertEquals(1f, normalizePeakAmplitude(32_767), 0.001f)
        assertEquals(0.6f, normalizePeakAmplitude(3_277), 0.001f)
        assertEquals(0f, normalizePeakAmplitude(50), 0f)
        assertEquals(0f, normalizePeakAmplitude(-3), 0f)
        assertEquals(1f, normalizePeakAmplitude(40_000), 0f)
        // From 0.2 toward 1, the level moves 72% of the gap: 0.2 + 0.72 × 0.8 = 0.776. From 0.8
        // toward 0 it moves only 22%: 0.8 - 0.22 × 0.8 = 0.624. A target of 3 gives the same
        // result as 1.
        assertEquals(0.776f, smoothAudioLevel(0.2f, 1f), 0.001f)
        assertEquals(0.624f, smoothAudioLevel(0.8f, 0f), 0.001f)
        assertEquals(0.776f, smoothAudioLevel(0.2f, 3f), 0.001f)
    }

    @Test
    fun recoveryIgnoresMissingOrEmptyFilesAndDiscardClearsTheJournal() {
        val file = repository.createRecoveryFile()
        repository.beginJournal(file)
        // A journaled file that is missing, or exists but is empty, is not offered for recovery.
        // 10 bytes is enough.
        assertNull(repository.recoveryFile())
        file.createNewFile()
        assertNull(repository.recoveryFile())
        file.writeBytes(ByteArray(10))
        assertEquals(file, repository.recoveryFile())
        repository.discardRecovery(file)
        assertFalse(file.exists())
        assertTrue(host.app.getSharedPreferences("recording-journal", 0).all.isEmpty())
    }

    @Test
    fun failedPublishDeletesThePendingItemAndKeepsTheRecoveryFile() {
        val item = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)
        shadowOf(host.app.contentResolver).registerOutputStream(item, object : OutputStream() {
            override fun write(b: Int) = throw IOException("Disk full")
        })
        val file = repository.createRecoveryFile().apply { writeBytes(ByteArray(10)) }
        repository.beginJournal(file)
        // The stream for the first inserted item throws, so publish fails.
        assertThrows(IOException::class.java) { repository.publish(file, "Take") }
        val visible = ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }
        // Clearing IS_PENDING updates no rows, showing that the pending item was deleted. The
        // recovery file is still offered.
        assertEquals(0, host.app.contentResolver.update(item, visible, null, null))
        assertEquals(file, repository.recoveryFile())
    }

    @Test
    fun serviceCommandsAreGuardedByThePhase() {
        // Pause and Stop are ignored from Idle.
        command(RecordingService.ACTION_PAUSE)
        command(RecordingService.ACTION_STOP)
        assertEquals(RecordingPhase.Idle, phase)
        // Start without the microphone permission ends in Error with the permission message.
        command(RecordingService.ACTION_START)
        assertEquals(RecordingPhase.Error, phase)
        assertEquals(host.app.getString(R.string.permission_denied_message), RecordingStateStore.state.value.errorMessage)
        // Started with startForegroundService, it must still promote itself before stopping, and
        // survive the SecurityException that Android 14 throws there without the permission.
        val service = shadowOf(host.service!!.get())
        assertTrue(service.lastForegroundNotificationId != 0 && service.isForegroundStopped && service.isStoppedBySelf)
        service.setThrowInStartForeground(SecurityException("RECORD_AUDIO"))
        command(RecordingService.ACTION_START)
        assertEquals(RecordingPhase.Error, phase)
        service.setThrowInStartForeground(null)

        // With the permission, Start records. Resume while Active and a second Start change
        // neither the phase nor the recovery file.
        host.grantMicrophone()
        command(RecordingService.ACTION_START)
        val file = repository.recoveryFile()
        command(RecordingService.ACTION_RESUME)
        command(RecordingService.ACTION_START)
        assertEquals(RecordingPhase.Active, phase)
        assertEquals(file, repository.recoveryFile())
        // Discard is accepted twice. It reaches Idle, deletes the file and logs
        // recording_discarded both times, while recording_started is logged only once.
        command(RecordingService.ACTION_DISCARD)
        command(RecordingService.ACTION_DISCARD)
        assertEquals(RecordingPhase.Idle, phase)
        assertFalse(file!!.exists())
        assertEquals(
            listOf("recording_started", "recording_discarded", "recording_discarded"),
            host.events(),
        )
    }
}
