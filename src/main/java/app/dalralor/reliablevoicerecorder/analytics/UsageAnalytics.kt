/*
 * Each named event delegates to log with a fixed event name and no parameters. Callers span the UI
 * and the recording flow.
 */
package app.dalralor.reliablevoicerecorder.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Analytics submission is best-effort: any failure is swallowed so it never crashes a live capture.
 */
object UsageAnalytics {
    fun recordingStarted(context: Context) = log(context, "recording_started")
    fun recordingPaused(context: Context) = log(context, "recording_paused")
    fun recordingResumed(context: Context) = log(context, "recording_resumed")
    fun recordingSaved(context: Context) = log(context, "recording_saved")
    fun recordingDiscarded(context: Context) = log(context, "recording_discarded")
    fun recordingFailed(context: Context) = log(context, "recording_failed")
    fun recoveryShown(context: Context) = log(context, "recovery_shown")
    fun recoverySaved(context: Context) = log(context, "recovery_saved")
    fun recoveryDiscarded(context: Context) = log(context, "recovery_discarded")
    fun playbackOpened(context: Context) = log(context, "playback_opened")
    fun settingsOpened(context: Context) = log(context, "settings_opened")
    fun privacyPolicyOpened(context: Context) = log(context, "privacy_policy_opened")

    /**
     * The application context is used for the FirebaseAnalytics instance. runCatching discards
     * both the result and any exception from getInstance or logEvent.
     */
    private fun log(context: Context, event: String) {
        runCatching { FirebaseAnalytics.getInstance(context.applicationContext).logEvent(event, null) }
    }
}
