/*
 * Recorder lifecycle phases; RecorderApp chooses its view from these.
 */
package app.dalralor.reliablevoicerecorder.recording

enum class RecordingPhase { Idle, Active, Paused, Finalizing, Saved, Error }
