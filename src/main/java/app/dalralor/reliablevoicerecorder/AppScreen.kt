/*
 * Screens that RecorderApp switches between when no recording is running.
 */
package app.dalralor.reliablevoicerecorder

enum class AppScreen { Home, Settings, Playback }
