/*
 * Uploads local files to online storage through links the server hands out, and reads stored files
 * back through short-lived readable links. televerser asks the server, via Admin.postJson, for an
 * upload URL and a public URL, PUTs the bytes, and returns either the public URL or a user-facing
 * message. lienLisible trades a stored file URL for a readable link, and telecharger falls back to
 * that link when the plain URL fails. pisteListe prefers a known video id, then a remembered audio
 * URL, and uploads through envoyerPiste only as a last resort.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Stockage des fichiers réels (visuels de staff et audios de karaoké) sur
// Cloudflare R2 : l'appli envoie directement vers le stockage via des liens
// fournis par le serveur.
object Stockage {

    /**
     * Readable links per file URL, each paired with its expiry time in epoch milliseconds. Entries
     * are only replaced, never removed. Concurrent, since downloads on several IO threads share it.
     */
    private val liens = ConcurrentHashMap<String, Pair<String, Long>>()
    /**
     * The pattern is anchored at the end, so "…/karaoke/ab12.m4a" matches, while
     * "…/karaoke/ab12.mp3", "…/karaoke/ab-12.m4a" or a URL with a query string after the name does
     * not.
     */
    private val CLE = Regex("/((?:staffs|karaoke)/[A-Za-z0-9]+\\.(?:jpg|m4a))\$")

    /**
     * Returns (publicUrl, null) on success or (null, message) on failure; every exception is
     * caught and turned into a message.
     */
    suspend fun televerser(fichier: File, type: String): Pair<String?, String?> =
        withContext(Dispatchers.IO) {
            try {
                val taille = fichier.length()
                if (taille <= 0) return@withContext null to "Le fichier est vide."
                // Any type not starting with "audio/", including an empty one, goes to the image
                // route.
                val route = if (type.startsWith("audio/")) "/api/staff/audio-url"
                            else "/api/staff/image-url"
                val (err, data) = Admin.postJson(route, JSONObject()
                    .put("type", type).put("taille", taille))
                if (err != null || data == null) {
                    return@withContext null to (err ?: "Un problème est survenu. Réessaie dans un instant.")
                }
                val uploadUrl = data.optString("uploadUrl")
                val publicUrl = data.optString("publicUrl")
                if (uploadUrl.isNullOrBlank()) {
                    return@withContext null to "Le stockage en ligne n'est pas prêt. L'administrateur doit vérifier la configuration de Cloudflare R2."
                }
                if (publicUrl.isNullOrBlank()) {
                    return@withContext null to "Le stockage en ligne n'est pas prêt. L'administrateur doit vérifier la configuration de Cloudflare R2."
                }

                val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"
                    doOutput = true
                    connectTimeout = 20_000
                    readTimeout = 240_000
                    // The byte count sent to the server is also the exact body length; if the
                    // file's size changes before the copy ends, the connection throws, and the
                    // outer catch reports it.
                    setFixedLengthStreamingMode(taille)
                    setRequestProperty("Content-Type", type)
                }
                // The finally block disconnects even when the copy throws; the exception then
                // reaches the outer catch.
                val code = try {
                    fichier.inputStream().use { input ->
                        conn.outputStream.use { out -> input.copyTo(out) }
                    }
                    conn.responseCode
                } finally { conn.disconnect() }
                // Any 2xx status counts as success; a 403, for example, yields "… (code 403).
                // Réessaie."
                if (code in 200..299) publicUrl to null
                else null to "L'envoi vers le stockage a échoué (code $code). Réessaie."
            } catch (e: Exception) {
                null to Erreurs.message(e)
            }
        }

    fun estFichierR2(url: String): Boolean = CLE.containsMatchIn(url)

    suspend fun lienLisible(url: String): String? {
        if (!estFichierR2(url)) return null
        // An expired entry is ignored but stays in the map until a new link overwrites it.
        liens[url]?.let { if (it.second > System.currentTimeMillis()) return it.first }

        val (err, data) = Admin.postJson("/api/staff/fichier-url", JSONObject().put("url", url))
        // A server error or a blank "url" caches nothing, so the next call asks the server again.
        val lien = if (err == null) data?.optString("url")?.takeIf { it.isNotBlank() } else null
        // The expiry is 50 × 60,000 = 3,000,000 ms after the link is fetched.
        if (lien != null) liens[url] = lien to (System.currentTimeMillis() + 50 * 60_000L)
        return lien
    }

    /**
     * Blocks the calling thread until the link arrives, for callers that cannot suspend.
     */
    fun lienLisibleBloquant(url: String): String? = runBlocking { lienLisible(url) }

    suspend fun telecharger(url: String, destination: File): String? = withContext(Dispatchers.IO) {
        var derniereErreur = "Ce fichier n'est pas encore disponible en ligne."

        // Attempt 0 uses the URL as given; attempt 1 uses a readable link. If none can be
        // obtained, the default message is returned when attempt 0 failed on its status, or the
        // exception message when it threw.
        for (tentative in 0..1) {
            val urlLisible = if (tentative == 0) url else lienLisible(url) ?: return@withContext derniereErreur

            var conn: HttpURLConnection? = null
            try {
                conn = (URL(urlLisible).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 120_000
                }
                val code = conn.responseCode
                // A non-2xx status leaves derniereErreur unchanged and moves to the next attempt.
                if (code !in 200..299) {
                    conn.disconnect()
                    continue
                }

                destination.parentFile?.mkdirs()
                conn.inputStream.use { input ->
                    destination.outputStream().use { out -> input.copyTo(out) }
                }
                conn.disconnect()
                return@withContext null
            } catch (e: Exception) {
                conn?.disconnect()
                derniereErreur = Erreurs.message(e)
            }
        }
        // Reached only when both attempts failed.
        derniereErreur
    }

    // Envoie un audio local (mp3 ou m4a) vers le stockage puis mémorise son lien.
    private suspend fun envoyerPiste(ctx: Context, p: Piste): Pair<String?, String?> =
        withContext(Dispatchers.IO) {
            try {
                val mime = ctx.contentResolver.getType(p.uri)?.lowercase() ?: ""
                // For example, "audio/x-m4a" becomes "audio/mp4"; "audio/ogg", or a null type
                // (read as ""), is rejected.
                val type = when {
                    mime.contains("mpeg") || mime.contains("mp3") -> "audio/mpeg"
                    mime.contains("mp4") || mime.contains("m4a") || mime.contains("aac") -> "audio/mp4"
                    else -> null
                }
                    ?: return@withContext null to "Format non partageable (seuls m4a et mp3 sont acceptés)."
                val tmp = File(ctx.cacheDir, "envoi_${System.currentTimeMillis()}")
                try {
                    // A null stream from the resolver yields "Fichier illisible." before any temp
                    // file is written.
                    ctx.contentResolver.openInputStream(p.uri)?.use { input ->
                        tmp.outputStream().use { out -> input.copyTo(out) }
                    } ?: return@withContext null to "Fichier illisible."
                } catch (e: Exception) {
                    tmp.delete()
                    return@withContext null to Erreurs.message(e)
                }
                // The type starts with "audio/", so televerser uses the audio route; the temp copy
                // is deleted whatever the outcome.
                val (url, errArchivage) = televerser(tmp, type)
                tmp.delete()
                if (url != null) Sources.enregistrerUrl(ctx, p.titre, url)
                url to errArchivage
            } catch (e: Exception) {
                null to Erreurs.message(e)
            }
        }

    suspend fun pisteListe(ctx: Context, p: Piste): PisteListe {
        val src = Sources.lire(ctx, p.titre)
        val artiste = p.artiste ?: src?.artiste.orEmpty()
        val vid = src?.videoId.orEmpty()
        // A video id takes priority and leaves the audio URL empty.
        if (vid.isNotBlank()) return PisteListe(p.titre, artiste, vid, "")
        // Une piste dont le lien audio est déjà connu le réutilise, sans nouveau dépôt.
        Sources.urlAudio(ctx, p.titre)?.let { return PisteListe(p.titre, artiste, "", it) }
        val (url, err) = envoyerPiste(ctx, p)
        // Even when the upload fails, a PisteListe with an empty audio URL is still returned after
        // the toast.
        if (url == null) Toaster.montrer("« ${p.titre} » : ${err ?: "envoi impossible"}")
        return PisteListe(p.titre, artiste, "", url ?: "")
    }
}
