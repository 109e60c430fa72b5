package com.valrilin.munkoyo_mus

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import org.json.JSONArray

// Pont natif exposé à la page de la WebView : range les téléchargements dans
// le dossier Music et donne accès à l'historique.
class PontAndroid(context: Context) {
    /**
     * The application context is kept because the bridge can outlive the page's Activity.
     */
    private val ctx = context.applicationContext

    // Renvoie "OK:<chemin>" ou "ERREUR:<détail>".
    @JavascriptInterface
    fun enregistrerDansMusique(nomFichier: String, titre: String, couverture: String, artiste: String): String {
        return try {
            // Only the last path segment is kept, so the file is always looked up directly inside
            // downloads.
            val source = File(File(ctx.filesDir, "downloads"), File(nomFichier).name)
            if (!source.exists()) return "ERREUR:Fichier introuvable"

            // On range sous le titre du morceau, débarrassé des caractères
            // interdits dans un nom de fichier
            val ext = source.extension.ifEmpty { "m4a" }
            // For example, "AC/DC: Live?" becomes "AC DC Live", capped at 100 chars. An empty
            // result falls back to the source file name.
            val propre = titre.replace(Regex("[\\\\/:*?\"<>|]"), " ")
                .replace(Regex("\\s+"), " ").trim().take(100)
                .ifEmpty { source.nameWithoutExtension }
            val nomFinal = "$propre.$ext"
            val chemin = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Android 9 et moins : dossier Music propre à l'app
                val dossier = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                    ?: ctx.filesDir
                val dest = File(File(dossier, "Munkoyo").apply { mkdirs() }, nomFinal)
                // A track with the same title replaces the earlier copy.
                source.copyTo(dest, overwrite = true)
                dest.absolutePath
            } else {
                // Android 10+ : stockage commun via MediaStore
                val mime = when (ext.lowercase()) {
                    "m4a", "mp4" -> "audio/mp4"
                    "ogg", "opus" -> "audio/ogg"
                    "webm" -> "audio/webm"
                    else -> "audio/mpeg"
                }
                val valeurs = ContentValues().apply {
                    put(MediaStore.Audio.Media.DISPLAY_NAME, nomFinal)
                    put(MediaStore.Audio.Media.MIME_TYPE, mime)
                    put(MediaStore.Audio.Media.ARTIST, artiste)
                    put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Munkoyo")
                    // While IS_PENDING is 1, other apps don't see the entry. It is cleared once
                    // the bytes are written.
                    put(MediaStore.Audio.Media.IS_PENDING, 1)
                }
                val uri = ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, valeurs)
                    ?: return "ERREUR:Impossible de créer le fichier"
                ctx.contentResolver.openOutputStream(uri)?.use { out ->
                    source.inputStream().use { it.copyTo(out) }
                } ?: return "ERREUR:Écriture impossible"
                valeurs.clear()
                valeurs.put(MediaStore.Audio.Media.IS_PENDING, 0)
                ctx.contentResolver.update(uri, valeurs, null, null)
                "Musique/Munkoyo/$nomFinal"
            }
            // Reached only after a successful copy. On an exception the source file stays in
            // downloads.
            source.delete()
            // Le fichier de la page porte l'id vidéo ; un téléchargement direct (partage_…) n'en a pas.
            if (!source.name.startsWith("partage_")) Sources.enregistrer(ctx, propre, source.nameWithoutExtension, artiste)
            // Pochette enregistrée au nom du morceau
            if (couverture.isNotBlank()) {
                val img = File(File(ctx.filesDir, "downloads"), File(couverture).name)
                // The cover is stored under the cleaned title, not under the final file name with
                // its extension.
                if (img.exists()) { Couvertures.enregistrer(ctx, propre, img); img.delete() }
            }
            // Relit la bibliothèque pour y faire apparaître le morceau
            Bibliotheque.rafraichir()
            // Counted only when saving succeeded, since any exception jumps to the catch.
            Donnees.compter("telechargements")
            "OK:$chemin"
        } catch (e: Exception) {
            Log.e("MunkoyoMus", "Enregistrement impossible", e)
            "ERREUR:${e.message}"
        }
    }

    // --- Historique ---

    @JavascriptInterface
    fun historiqueLire(): String = JSONArray(Historique.lire()).toString()

    @JavascriptInterface
    fun historiqueAjouter(q: String) {
        Historique.ajouter(q)
    }

    @JavascriptInterface
    fun historiqueSupprimer(q: String) = Historique.supprimer(q)

    @JavascriptInterface
    fun historiqueEffacer() = Historique.effacer()
}
