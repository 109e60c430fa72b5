package com.valrilin.munkoyo_mus

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.mutableIntStateOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File

/**
 * Lecture de la bibliothèque musicale stockée dans Music/Munkoyo.
 *
 * Sur Android 10+ (API 29), les sons sont retrouvés dans la collection
 * MediaStore.Audio (chemin relatif commençant par "Music/Munkoyo/").
 * Avant Android 10, on lit directement le dossier de l'application.
 *
 * [version] s'incrémente à chaque changement pour forcer l'écran à se
 * recomposer après un ajout ou une suppression.
 */
object Bibliotheque {
    /**
     * Compose state, so screens reading version recompose whenever it changes.
     */
    private val versionState = mutableIntStateOf(0)
    var version: Int
        get() = versionState.intValue
        set(value) { versionState.intValue = value }

    fun rafraichir() {
        // Posting to the main looper lets rafraichir be called from any thread while the state is
        // only written on the main thread.
        Handler(Looper.getMainLooper()).post { version += 1 }
    }

    fun lister(ctx: Context): List<Piste> {
        val liste = mutableListOf<Piste>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
            )
            // On filtre sur le chemin du dossier Munkoyo.
            val selection = "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?"
            // The trailing % also matches subfolders, for example "Music/Munkoyo/live/".
            val args = arrayOf("${Environment.DIRECTORY_MUSIC}/Munkoyo/%")
            val tri = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            // A null cursor leaves the list empty.
            ctx.contentResolver.query(collection, projection, selection, args, tri)?.use { c ->
                val colId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val colNom = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val colArt = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val colDur = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                while (c.moveToNext()) {
                    val id = c.getLong(colId)
                    // Rows without a display name are skipped.
                    val nom = c.getString(colNom) ?: continue
                    // Blank or "<unknown>" artists become null, so versMediaItem falls back to
                    // "MUNKOYO MUSIQUE".
                    val artiste = c.getString(colArt)
                        ?.takeIf { it.isNotBlank() && it != MediaStore.UNKNOWN_STRING }
                    liste.add(
                        Piste(
                            id = id.toString(),
                            uri = ContentUris.withAppendedId(collection, id),
                            titre = nom.substringBeforeLast('.'),
                            artiste = artiste,
                            dureeMs = c.getLong(colDur),
                            couverture = Couvertures.fichier(ctx, nom.substringBeforeLast('.')),
                        ),
                    )
                }
            }
        } else {
            // Android 9 et inférieur : lecture directe du dossier.
            val dossier = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.let { File(it, "Munkoyo") }
            // If the folder is missing, listFiles returns null and the list stays empty. Here the
            // id is the absolute path and the duration is always 0.
            dossier?.listFiles()?.filter { it.isFile }
                ?.sortedByDescending { it.lastModified() }
                ?.forEach { f ->
                    liste.add(
                        Piste(
                            id = f.absolutePath,
                            uri = Uri.fromFile(f),
                            titre = f.nameWithoutExtension,
                            artiste = null,
                            dureeMs = 0L,
                            couverture = Couvertures.fichier(ctx, f.nameWithoutExtension),
                        ),
                    )
                }
        }
        return liste
    }

    /** Supprime une piste. Renvoie true si le fichier a été effacé. */
    fun supprimer(ctx: Context, piste: Piste): Boolean {
        return try {
            val effacé = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10+ the row is deleted through MediaStore, and a refusal throws,
                // which returns false.
                ctx.contentResolver.delete(piste.uri, null, null) > 0
            } else {
                piste.uri.path?.let { File(it).delete() } ?: false
            }
            // The cover is removed only after a successful delete. It is keyed by titre, the same
            // key lister uses.
            if (effacé) Couvertures.supprimer(ctx, piste.titre)
            effacé
        } catch (e: Exception) {
            false
        }
    }
}

/**
 * Convertit une piste en MediaItem lisible par le lecteur. A missing artist is shown as
 * "MUNKOYO MUSIQUE". Without a cover, the artwork URI stays null.
 */
fun Piste.versMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id)
        .setUri(uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(titre)
                .setArtist(artiste ?: "MUNKOYO MUSIQUE")
                .setArtworkUri(couverture?.let { Uri.fromFile(it) })
                .build(),
        )
        .build()
