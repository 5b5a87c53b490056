// Stand-in for the phone's MediaStore audio provider (authority "media"), which Robolectric lacks.
// Rows live in an in-memory SQLite table and each item's bytes in a file of its own; rows still
// pending are left out of queries, as on a phone. Registered by runs and tests with
// Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException

/**
 * Keeps one in-memory audio table for insert, query, update, delete and openFile, where an item
 * uri selects its row by id and that row's bytes sit in a file under filesDir named after the id.
 */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (${Media._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Media.DISPLAY_NAME} TEXT, " +
                "${Media.MIME_TYPE} TEXT, ${Media.RELATIVE_PATH} TEXT, ${Media.IS_PENDING} INTEGER NOT NULL DEFAULT 0, " +
                "${Media.DURATION} INTEGER, ${Media.DATE_ADDED} INTEGER)"
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        if (!row.containsKey(Media.DATE_ADDED)) row.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (where, args) = scope(uri, selection, selectionArgs)
        return db.query("audio", projection, "${Media.IS_PENDING} = 0 AND ($where)", args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scope(uri, selection, selectionArgs)
        return db.update("audio", values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scope(uri, selection, selectionArgs)
        db.query("audio", arrayOf(Media._ID), where, args, null, null, null).use { while (it.moveToNext()) bytes(it.getLong(0)).delete() }
        return db.delete("audio", where, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        db.query("audio", arrayOf(Media._ID), "${Media._ID} = ?", arrayOf(id.toString()), null, null, null).use {
            if (!it.moveToFirst()) throw FileNotFoundException(uri.toString())
        }
        return ParcelFileDescriptor.open(bytes(id), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Gives null for any uri in this stub, whereas the platform's media provider reports a MIME
     * type for its audio uris.
     */
    override fun getType(uri: Uri): String? = null

    private fun bytes(id: Long) = File(requireNotNull(context).filesDir, "media-$id")

    /** An item uri narrows the given selection to that row. */
    private fun scope(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String, Array<String>> {
        val args = selectionArgs?.toList().orEmpty()
        val where = selection ?: "1"
        if (uri.pathSegments.size < 4) return where to args.toTypedArray()
        return "($where) AND ${Media._ID} = ?" to (args + ContentUris.parseId(uri).toString()).toTypedArray()
    }
}
