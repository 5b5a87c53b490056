/*
 * Runs audio capture as a foreground service driven by action intents, which onStartCommand routes
 * to a start, pause, resume, stop or discard step. Each step reads and writes the shared
 * RecordingStateStore snapshot, and the phase held there decides which steps may run. Elapsed time
 * is the closed segments in accumulatedMs plus the open segment since segmentStartedAtMs. While
 * Active, the timer runnable on the main looper refreshes elapsed time, audio level and the
 * ongoing notification. Stopping hands the finished file to a single-thread executor for
 * publishing, then posts the outcome back to the main thread before the service stops itself.
 */
package app.dalralor.reliablevoicerecorder.recording

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.dalralor.reliablevoicerecorder.MainActivity
import app.dalralor.reliablevoicerecorder.R
import app.dalralor.reliablevoicerecorder.analytics.UsageAnalytics
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

class RecordingService : Service() {
    private lateinit var repository: RecordingRepository
    /**
     * Lifecycle calls and the timer run on the main thread, and the publish results are posted
     * back here, so the service fields below are only changed on this thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps publishing off the main thread; one thread means publish tasks run one at a time in
     * submission order.
     */
    private val finalizer = Executors.newSingleThreadExecutor()

    /**
     * Non-null only from creation in startRecording until stop, discard, fail or onDestroy
     * releases it.
     */
    private var recorder: MediaRecorder? = null
    private var activeFile: File? = null
    /**
     * Time from closed segments only; e.g. 5 s recorded, paused, then resumed leaves 5000 here
     * while the new segment runs.
     */
    private var accumulatedMs: Long = 0
    private var segmentStartedAtMs: Long = 0
    /**
     * Starts at -1 so the first tick, at second 0, differs and refreshes the notification at once.
     */
    private var lastNotificationSecond: Long = -1

    override fun onCreate() {
        super.onCreate()
        repository = RecordingRepository(this)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is treated as a start request; an unknown action matches no branch and
        // does nothing.
        when (intent?.action ?: ACTION_START) {
            ACTION_START -> startRecording()
            ACTION_PAUSE -> pauseRecording()
            ACTION_RESUME -> resumeRecording()
            ACTION_STOP -> stopAndPublish()
            ACTION_DISCARD -> discardRecording()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The timer must be removed first, since it reads the recorder that is released next.
        handler.removeCallbacks(timer)
        recorder?.release()
        recorder = null
        finalizer.shutdown()
        super.onDestroy()
    }

    // Samples elapsed time and audio level while active; the notification is refreshed once per second.
    private val timer = object : Runnable {
        override fun run() {
            if (RecordingStateStore.state.value.phase == RecordingPhase.Active) {
                // Adds the open segment to closed time; e.g. accumulatedMs 5000 and a segment
                // started 3200 ms ago gives 8200.
                val elapsed = accumulatedMs + SystemClock.elapsedRealtime() - segmentStartedAtMs
                val snapshot = RecordingStateStore.state.value
                // maxAmplitude can throw if the recorder is in the wrong state, and a null
                // recorder reads as 0; either way the sample is 0f instead of ending the loop.
                val sample = runCatching { normalizePeakAmplitude(recorder?.maxAmplitude ?: 0) }
                    .getOrDefault(0f)
                RecordingStateStore.update(
                    snapshot.copy(
                        elapsedMs = elapsed,
                        audioLevel = smoothAudioLevel(snapshot.audioLevel, sample)
                    )
                )
                // At 100 ms ticks, about ten samples fall in each second; e.g. 1950 ms and 2050 ms
                // give seconds 1 and 2, so only the second tick posts a notification.
                val elapsedSeconds = elapsed / 1000
                if (elapsedSeconds != lastNotificationSecond) {
                    lastNotificationSecond = elapsedSeconds
                    notifyState()
                }
                // Rescheduling only while Active lets the loop end by itself once the phase
                // changes.
                handler.postDelayed(this, LEVEL_SAMPLE_INTERVAL_MS)
            }
        }
    }

    private fun startRecording() {
        val state = RecordingStateStore.state.value.phase
        // Rejects a repeated start so a running recorder and its file are not replaced.
        if (state == RecordingPhase.Active || state == RecordingPhase.Paused) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // A service launched with startForegroundService must call startForeground even when
            // it stops at once; where the missing permission makes that call throw, the system has
            // already counted it.
            runCatching { startForeground(NOTIFICATION_ID, notification(false)) }
            RecordingStateStore.update(
                RecordingSnapshot(
                    RecordingPhase.Error,
                    errorMessage = getString(R.string.permission_denied_message)
                )
            )
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Foreground state comes before any file or recorder work, so a failure below can still
        // remove it through stopForeground.
        startForeground(NOTIFICATION_ID, notification(false))
        val file = repository.createRecoveryFile()
        // The file is created and journaled before recording starts, so it exists before any audio
        // is written to it.
        repository.beginJournal(file)
        activeFile = file
        try {
            recorder = MediaRecorder().apply {
                // Held at once, so the catch below releases it if prepare() or start() throws.
                recorder = this
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // The timing fields are reset for each new recording because the service object can
            // outlive a previous session.
            accumulatedMs = 0
            segmentStartedAtMs = SystemClock.elapsedRealtime()
            lastNotificationSecond = -1
            RecordingStateStore.update(RecordingSnapshot(RecordingPhase.Active))
            UsageAnalytics.recordingStarted(this)
            handler.post(timer)
        } catch (error: Throwable) {
            // Releases a recorder that failed in prepare() or start(); it is non-null because of
            // the early assignment inside apply.
            recorder?.release()
            recorder = null
            RecordingStateStore.update(
                RecordingSnapshot(
                    RecordingPhase.Error,
                    errorMessage = error.localizedMessage
                )
            )
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun pauseRecording() {
        if (RecordingStateStore.state.value.phase != RecordingPhase.Active) return
        runCatching {
            recorder?.pause()
            // Closes the running segment into accumulatedMs; e.g. 4000 plus a 2500 ms segment
            // makes 6500, which becomes the shown elapsed time.
            accumulatedMs += SystemClock.elapsedRealtime() - segmentStartedAtMs
            handler.removeCallbacks(timer)
            RecordingStateStore.update(
                RecordingStateStore.state.value.copy(
                    phase = RecordingPhase.Paused,
                    elapsedMs = accumulatedMs
                )
            )
            UsageAnalytics.recordingPaused(this)
            notifyState()
        }.onFailure(::fail)
    }

    private fun resumeRecording() {
        if (RecordingStateStore.state.value.phase != RecordingPhase.Paused) return
        runCatching {
            recorder?.resume()
            // Opens a new segment from now; accumulatedMs is left unchanged so the time spent
            // paused is not counted.
            segmentStartedAtMs = SystemClock.elapsedRealtime()
            RecordingStateStore.update(
                RecordingStateStore.state.value.copy(
                    phase = RecordingPhase.Active,
                    audioLevel = 0f
                )
            )
            UsageAnalytics.recordingResumed(this)
            handler.post(timer)
            notifyState()
        }.onFailure(::fail)
    }

    private fun stopAndPublish() {
        val state = RecordingStateStore.state.value.phase
        if (state != RecordingPhase.Active && state != RecordingPhase.Paused) return
        // Only Active has an open segment; when Paused, pauseRecording already added it.
        if (state == RecordingPhase.Active) {
            accumulatedMs += SystemClock.elapsedRealtime() - segmentStartedAtMs
        }
        handler.removeCallbacks(timer)
        // Finalizing makes a second stop return early at the phase check and stops the pause and
        // resume buttons from acting.
        RecordingStateStore.update(
            RecordingStateStore.state.value.copy(
                phase = RecordingPhase.Finalizing,
                elapsedMs = accumulatedMs,
                audioLevel = 0f
            )
        )
        notifyState()

        try {
            // If stop() throws, fail releases the recorder and ends in Error, and the file is not
            // published.
            recorder?.stop()
            recorder?.release()
            recorder = null
        } catch (error: Throwable) {
            fail(error)
            return
        }

        val file = activeFile
        if (file == null) {
            fail(IllegalStateException("Missing recovery file"))
            return
        }
        // The name is taken once on the main thread, so the published file and the Saved snapshot
        // carry the same name.
        val suggestedName = repository.defaultDisplayName()
        finalizer.execute {
            try {
                val uri = repository.publish(file, suggestedName)
                // The result is posted back to the main thread so that activeFile and the state
                // store are changed on the same thread as everywhere else.
                handler.post {
                    activeFile = null
                    RecordingStateStore.update(
                        RecordingSnapshot(
                            RecordingPhase.Saved,
                            elapsedMs = accumulatedMs,
                            savedUri = uri,
                            displayName = suggestedName
                        )
                    )
                    UsageAnalytics.recordingSaved(this)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            } catch (error: Throwable) {
                handler.post { fail(error) }
            }
        }
    }

    /**
     * Works from any phase. stop() is wrapped because it can throw, for example when nothing was
     * started or captured, and the recorder must still be released.
     */
    private fun discardRecording() {
        handler.removeCallbacks(timer)
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        repository.discardRecovery(activeFile)
        activeFile = null
        UsageAnalytics.recordingDiscarded(this)
        // Resets to the default snapshot, which is Idle with nothing elapsed or saved.
        RecordingStateStore.update(RecordingSnapshot())
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Uses copy, so elapsedMs and other fields survive into the Error snapshot; save_failed is the
     * message when the error has none.
     */
    private fun fail(error: Throwable) {
        handler.removeCallbacks(timer)
        recorder?.release()
        recorder = null
        UsageAnalytics.recordingFailed(this)
        RecordingStateStore.update(
            RecordingStateStore.state.value.copy(
                phase = RecordingPhase.Error,
                audioLevel = 0f,
                errorMessage = error.localizedMessage ?: getString(R.string.save_failed)
            )
        )
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_description)
            // A null sound keeps the once-per-second updates silent along with the low importance.
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    private fun notifyState() {
        val paused = RecordingStateStore.state.value.phase == RecordingPhase.Paused
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(paused))
    }

    /**
     * The paused flag switches both the title and the first action between pause and resume.
     */
    private fun notification(paused: Boolean): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val action = if (paused) ACTION_RESUME else ACTION_PAUSE
        val actionLabel = if (paused) R.string.resume else R.string.pause
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_record)
            .setContentTitle(
                getString(if (paused) R.string.notification_paused else R.string.notification_recording)
            )
            .setContentText(formatElapsed(RecordingStateStore.state.value.elapsedMs))
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(
                R.drawable.ic_notification_record,
                getString(actionLabel),
                servicePendingIntent(action, 1)
            )
            .addAction(
                R.drawable.ic_notification_record,
                getString(R.string.stop),
                servicePendingIntent(ACTION_STOP, 2)
            )
            .build()
    }

    /**
     * Pause and resume share request code 1 and stop uses 2; FLAG_UPDATE_CURRENT refreshes the
     * existing intent for the same code and action.
     */
    private fun servicePendingIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, RecordingService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    companion object {
        const val ACTION_START = "app.dalralor.reliablevoicerecorder.action.START"
        const val ACTION_PAUSE = "app.dalralor.reliablevoicerecorder.action.PAUSE"
        const val ACTION_RESUME = "app.dalralor.reliablevoicerecorder.action.RESUME"
        const val ACTION_STOP = "app.dalralor.reliablevoicerecorder.action.STOP"
        const val ACTION_DISCARD = "app.dalralor.reliablevoicerecorder.action.DISCARD"

        private const val CHANNEL_ID = "active-recording"
        private const val NOTIFICATION_ID = 41
        private const val LEVEL_SAMPLE_INTERVAL_MS = 100L

        // Only a start uses startForegroundService, because startRecording is the only step that
        // calls startForeground, and such a launch requires that call.
        fun command(context: Context, action: String) {
            val intent = Intent(context, RecordingService::class.java).setAction(action)
            if (action == ACTION_START) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }
    }
}

/**
 * Converts elapsed milliseconds to H:M:S text, e.g. 3,725,000 ms gives 3725 s, shown as 01:02:05.
 * Negative input is clamped to 0, and hours can grow past two digits. Locale.US keeps ASCII
 * digits.
 */
fun formatElapsed(milliseconds: Long): String {
    val totalSeconds = milliseconds.coerceAtLeast(0) / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
}
