/*
 * Test rule that plays the device's part around the app. Before each test it registers the
 * MediaStore provider, resets the shared recording state and gives every MediaPlayer a fixed
 * length. Tests then use it to grant the microphone, to hand queued service intents to a single
 * RecordingService, and to wait out finalizing. They also use it to seed or read MediaStore rows
 * and analytics log lines.
 */
package app.dalralor.reliablevoicerecorder

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.dalralor.reliablevoicerecorder.recording.RecordingPhase
import app.dalralor.reliablevoicerecorder.recording.RecordingRepository
import app.dalralor.reliablevoicerecorder.recording.RecordingService
import app.dalralor.reliablevoicerecorder.recording.RecordingSnapshot
import app.dalralor.reliablevoicerecorder.recording.RecordingStateStore
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.MediaStoreProvider

/** Does the phone's part for a test: MediaStore, started services, media info for playback. */
class Host : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Built on the first delivered intent and then kept, so later commands reach the same service
     * instance.
     */
    var service: ServiceController<RecordingService>? = null
        private set

    override fun before() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // The state store outlives a single test, so it is set back to a default snapshot here.
        RecordingStateStore.update(RecordingSnapshot())
        // Every media source reports 12 000 ms with no preparation delay, which is why playback
        // screens show 00:00:12.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(PLAYBACK_MS, 0) }
    }

    fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Hands each started service intent to the one RecordingService, as the system does. */
    fun deliverServiceIntents() {
        // Drains the whole queue of started services, including any started while earlier ones are
        // handled. It then idles the main looper to run the work they posted.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 0)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the service's background publish to post its result. */
    fun awaitFinalized() {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // that a result posted there is applied. On timeout it returns quietly and leaves the
        // check to the caller's assertions.
        repeat(500) {
            if (RecordingStateStore.state.value.phase != RecordingPhase.Finalizing) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun publishedNames(): List<String> = RecordingRepository(app).recordings().map { it.displayName }

    /**
     * Seeds a row in the app's folder. DATE_ADDED is in seconds and orders the list. The name gets
     * an .m4a extension, and tests then find the row by the name without it.
     */
    fun addRecording(name: String, durationMs: Long, addedAtSeconds: Long) {
        app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$name.m4a")
            put(MediaStore.Audio.Media.RELATIVE_PATH, RecordingRepository.MEDIA_RELATIVE_PATH)
            put(MediaStore.Audio.Media.DURATION, durationMs)
            put(MediaStore.Audio.Media.DATE_ADDED, addedAtSeconds)
        })
    }

    /**
     * Analytics events are read back from the log lines under this tag, in the order they were
     * logged.
     */
    fun events(): List<String> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    companion object {
        const val PLAYBACK_MS = 12_000
    }
}
