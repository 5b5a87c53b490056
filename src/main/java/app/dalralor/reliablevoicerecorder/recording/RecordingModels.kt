/*
 * Converts recorder peak amplitude into a 0..1 meter level and smooths successive levels, so the
 * meter rises fast and falls slowly.
 */
package app.dalralor.reliablevoicerecorder.recording

import kotlin.math.log10

private const val ATTACK_RESPONSE = 0.72f
private const val RELEASE_RESPONSE = 0.22f

/**
 * Rising: previous 0.2 and measured 0.8 give 0.2 + 0.6 × 0.72 = 0.632. Falling back to 0 gives
 * 0.632 − 0.632 × 0.22 ≈ 0.493.
 */
internal fun smoothAudioLevel(previous: Float, measured: Float): Float {
    val target = measured.coerceIn(0f, 1f)
    val response = if (target > previous) ATTACK_RESPONSE else RELEASE_RESPONSE
    return (previous + (target - previous) * response).coerceIn(0f, 1f)
}

private const val MAX_RECORDER_AMPLITUDE = 32_767

/** Maps a recorder peak amplitude to a 0..1 level on a 50 dB logarithmic scale. */
fun normalizePeakAmplitude(amplitude: Int): Float {
    // Full scale (32767) maps to 1.0, and 3277 (−20 dB) maps to 0.6. Amplitudes of 103 or lower
    // fall below −50 dB and clamp to 0.
    if (amplitude <= 0) return 0f
    val decibelsFromFullScale = 20.0 * log10(
        amplitude.coerceAtMost(MAX_RECORDER_AMPLITUDE) / MAX_RECORDER_AMPLITUDE.toDouble(),
    )
    return ((decibelsFromFullScale + 50.0) / 50.0).toFloat().coerceIn(0f, 1f)
}
