/*
 * Handles the recording file's lifecycle. A recording is written to a private recovery file under
 * filesDir, and a SharedPreferences journal stores that file's path so a leftover capture can be
 * found later. The expected order is createRecoveryFile, then beginJournal, then either publish,
 * which copies the file into MediaStore under Music/Reliable Voice Recorder, or discardRecovery.
 * recordings() lists what was published to that folder, newest first.
 */
package app.dalralor.reliablevoicerecorder.recording

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import app.dalralor.reliablevoicerecorder.R
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordingRepository(private val context: Context) {
    private val preferences = context.getSharedPreferences(JOURNAL_NAME, Context.MODE_PRIVATE)

    /**
     * Creates the recovery directory if it is missing but not the file itself. The name carries
     * the current millisecond time.
     */
    fun createRecoveryFile(): File = File(context.filesDir, RECOVERY_DIRECTORY).apply { mkdirs() }
        .let { File(it, "active-${System.currentTimeMillis()}.m4a") }

    /**
     * apply() writes the journal asynchronously. The start time is stored but never read by this
     * class.
     */
    fun beginJournal(file: File) {
        preferences.edit()
            .putString(KEY_PATH, file.absolutePath)
            .putLong(KEY_STARTED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns null when there is no journal entry, the file is gone, or the file is empty.
     * Zero-length captures are therefore never offered for recovery.
     */
    fun recoveryFile(): File? = preferences.getString(KEY_PATH, null)
        ?.let(::File)
        ?.takeIf { it.exists() && it.length() > 0L }

    /**
     * Clears every journal key: both the path and the start time.
     */
    fun clearJournal() = preferences.edit().clear().apply()

    /**
     * A null or already missing file still clears the journal.
     */
    fun discardRecovery(file: File?) {
        file?.takeIf(File::exists)?.delete()
        clearJournal()
    }

    /**
     * Locale.US keeps the timestamp digits independent of the device locale. The timestamp is
     * inserted into the recording_file_name string resource.
     */
    fun defaultDisplayName(): String = context.getString(
        R.string.recording_file_name,
        SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(Date()),
    )

    /**
     * While IS_PENDING is 1, the new item stays hidden from other apps until the copy finishes. On
     * any failure, the half-made entry is deleted and the error rethrown, leaving the source file
     * and the journal in place so recovery is still possible.
     */
    fun publish(file: File, displayName: String = defaultDisplayName()): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$displayName.m4a")
            put(MediaStore.Audio.Media.MIME_TYPE, MIME_TYPE)
            put(MediaStore.Audio.Media.RELATIVE_PATH, MEDIA_RELATIVE_PATH)
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        // Throws IllegalStateException before the try block, so there is no entry to clean up.
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("MediaStore did not create an audio item")
        try {
            FileInputStream(file).use { input ->
                resolver.openOutputStream(uri, "w").use { output ->
                    requireNotNull(output) { "MediaStore output stream is unavailable" }
                    input.copyTo(output)
                }
            }
            // Clearing IS_PENDING makes the finished item visible in MediaStore.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
            // The source file and the journal are removed only after the copy and the update have
            // succeeded.
            file.delete()
            clearJournal()
            return uri
        } catch (error: Throwable) {
            resolver.delete(uri, null, null)
            throw error
        }
    }

    /**
     * Only items whose relative path equals MEDIA_RELATIVE_PATH are returned, newest first. A null
     * cursor yields an empty list.
     */
    fun recordings(): List<RecordingItem> {
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
        )
        val items = mutableListOf<RecordingItem>()
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Audio.Media.RELATIVE_PATH} = ?",
            arrayOf(MEDIA_RELATIVE_PATH),
            "${MediaStore.Audio.Media.DATE_ADDED} DESC",
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val addedColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            while (cursor.moveToNext()) {
                items += RecordingItem(
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn)),
                    displayName = cursor.getString(nameColumn).removeSuffix(".m4a"),
                    durationMs = cursor.getLong(durationColumn),
                    addedAtSeconds = cursor.getLong(addedColumn),
                )
            }
        }
        return items
    }

    companion object {
        private const val JOURNAL_NAME = "recording-journal"
        private const val KEY_PATH = "active-path"
        private const val KEY_STARTED_AT = "started-at"
        private const val RECOVERY_DIRECTORY = "recovery"
        private const val MIME_TYPE = "audio/mp4"
        /**
         * The trailing slash matters: both publish and the recordings() filter use this exact
         * string.
         */
        val MEDIA_RELATIVE_PATH = Environment.DIRECTORY_MUSIC + "/Reliable Voice Recorder/"
    }
}
