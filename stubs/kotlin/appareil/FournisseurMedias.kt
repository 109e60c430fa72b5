// Stand-in for the device's media provider (authority "media", MediaStore.Audio): SQLite rows and files under filesDir/medias.
package appareil

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile

class FournisseurMedias : ContentProvider() {
    /**
     * Only the audio media collection and its items resolve, and other MediaStore uris such as
     * images, video or downloads throw IllegalArgumentException here, where the device's provider
     * serves them.
     */
    private val correspondance = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI("media", "*/audio/media", COLLECTION)
        addURI("media", "*/audio/media/#", ELEMENT)
    }
    private lateinit var base: SQLiteOpenHelper
    private val db: SQLiteDatabase get() = base.writableDatabase
    /**
     * Files live under medias in the app's own files directory, so DATA holds a private path,
     * unlike MediaStore, which keeps them in shared storage.
     */
    private val racine: File get() = File(context!!.filesDir, "medias")

    override fun onCreate(): Boolean {
        base = object : SQLiteOpenHelper(context, "medias.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE audio (${Media._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Media.DISPLAY_NAME} TEXT, " +
                    "${Media.MIME_TYPE} TEXT, ${Media.RELATIVE_PATH} TEXT, ${Media.ARTIST} TEXT, ${Media.TITLE} TEXT, " +
                    "${Media.IS_PENDING} INTEGER NOT NULL DEFAULT 0, ${Media.DATE_ADDED} INTEGER, " +
                    "${Media.DURATION} INTEGER NOT NULL DEFAULT 0, ${Media.DATA} TEXT)",
            )
            override fun onUpgrade(db: SQLiteDatabase, ancienne: Int, nouvelle: Int) {}
        }
        return true
    }

    // Selection for a uri: the item's id first, then the caller's selection, as parameters.
    private fun filtre(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> =
        when (correspondance.match(uri)) {
            ELEMENT -> (if (selection.isNullOrBlank()) "${Media._ID}=?" else "${Media._ID}=? AND ($selection)") to
                arrayOf(uri.lastPathSegment!!) + (args?.map { it } ?: emptyList())
            COLLECTION -> selection to args?.map { it }?.toTypedArray()
            else -> throw IllegalArgumentException("URI inconnue : $uri")
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(correspondance.match(uri) == COLLECTION) { "URI inconnue : $uri" }
        val v = ContentValues(values ?: ContentValues())
        val chemin = (v.getAsString(Media.RELATIVE_PATH) ?: "Music").trim('/') + "/"
        val nom = v.getAsString(Media.DISPLAY_NAME) ?: "audio"
        val dossier = File(racine, chemin).apply { mkdirs() }
        // Same name in the folder: " (n)" is added, as MediaStore does.
        val ext = if (nom.contains('.')) "." + nom.substringAfterLast('.') else ""
        var fichier = File(dossier, nom)
        var n = 1
        while (fichier.exists()) fichier = File(dossier, "${nom.removeSuffix(ext)} (${n++})$ext")
        fichier.createNewFile()
        v.put(Media.RELATIVE_PATH, chemin)
        v.put(Media.DISPLAY_NAME, fichier.name)
        v.put(Media.DATA, fichier.absolutePath)
        v.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, v))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        majDurees()
        val (sel, args) = filtre(uri, selection, selectionArgs)
        // Pending rows stay hidden unless the selection asks about is_pending.
        val visible = if (sel?.contains(Media.IS_PENDING) == true) sel
            else "${Media.IS_PENDING}=0" + (sel?.let { " AND ($it)" } ?: "")
        return db.query("audio", projection?.map { it }?.toTypedArray(), visible, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (sel, args) = filtre(uri, selection, selectionArgs)
        // Only the row changes: a new DISPLAY_NAME or RELATIVE_PATH does not move the file, while
        // MediaStore renames or moves it to match.
        return if (values == null || values.size() == 0) 0 else db.update("audio", values, sel, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (sel, args) = filtre(uri, selection, selectionArgs)
        db.query("audio", arrayOf(Media.DATA), sel, args, null, null, null).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { File(it).delete() }
        }
        return db.delete("audio", sel, args)
    }

    override fun getType(uri: Uri): String? = when (correspondance.match(uri)) {
        COLLECTION -> "vnd.android.cursor.dir/audio"
        ELEMENT -> db.query("audio", arrayOf(Media.MIME_TYPE), "${Media._ID}=?", arrayOf(uri.lastPathSegment!!),
            null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
        else -> null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (correspondance.match(uri) != ELEMENT) throw FileNotFoundException("$uri")
        val chemin = db.query("audio", arrayOf(Media.DATA), "${Media._ID}=?", arrayOf(uri.lastPathSegment!!),
            null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException("$uri")
        val fichier = File(chemin)
        if (mode.contains('w')) fichier.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.parseMode(mode))
    }

    // WAV rows still at 0 get their duration from the RIFF header: data bytes / byte rate.
    private fun majDurees() {
        val aFaire = mutableListOf<Pair<Long, String>>()
        // Only WAV files get a duration, filled in at query time, while MediaStore's scanner also
        // reads the duration of other formats such as MP3.
        db.query("audio", arrayOf(Media._ID, Media.DATA), "${Media.DURATION}=0 AND ${Media.DATA} LIKE ?",
            arrayOf("%.wav"), null, null, null).use { c -> while (c.moveToNext()) aFaire += c.getLong(0) to c.getString(1) }
        for ((id, chemin) in aFaire) {
            val ms = dureeWav(File(chemin)).takeIf { it > 0 } ?: continue
            db.update("audio", ContentValues().apply { put(Media.DURATION, ms) }, "${Media._ID}=?", arrayOf(id.toString()))
        }
    }

    private fun dureeWav(f: File): Long = try {
        RandomAccessFile(f, "r").use { r ->
            fun u32(): Long { val b = ByteArray(4); r.readFully(b)
                return (b[0].toLong() and 0xff) or ((b[1].toLong() and 0xff) shl 8) or
                    ((b[2].toLong() and 0xff) shl 16) or ((b[3].toLong() and 0xff) shl 24) }
            fun id(): String { val b = ByteArray(4); r.readFully(b); return String(b, Charsets.US_ASCII) }
            if (id() != "RIFF") return 0
            u32()
            if (id() != "WAVE") return 0
            var octetsParSeconde = 0L
            while (r.filePointer + 8 <= r.length()) {
                val nom = id(); val taille = u32(); val debut = r.filePointer
                if (nom == "fmt ") { r.seek(debut + 8); octetsParSeconde = u32() }
                if (nom == "data") {
                    val octets = minOf(taille, r.length() - debut)
                    return if (octetsParSeconde > 0) octets * 1000 / octetsParSeconde else 0
                }
                r.seek(debut + taille + (taille and 1))
            }
            0
        }
    } catch (e: Exception) { 0 }

    private companion object {
        const val COLLECTION = 1
        const val ELEMENT = 2
    }
}
