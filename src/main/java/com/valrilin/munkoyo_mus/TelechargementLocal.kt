/*
 * Posts a video's watch URL to a download server on the device's loopback port, then passes the
 * returned file name, title, cover and uploader to PontAndroid to save the file in the Music
 * folder. The single suspend function runs on the IO dispatcher and returns null on success or a
 * message to show the user. It needs ServeurLocal.etat to be "PRET" before any request is sent.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TelechargementLocal {
    // Télécharge une vidéo via le serveur local et l'enregistre dans le dossier Musique.
    // Retourne null si tout s'est bien passé, sinon un message d'erreur à afficher.
    suspend fun telecharger(ctx: Context, videoId: String): String? = withContext(Dispatchers.IO) {
        try {
            // This is checked before opening a connection, so a server that is still starting
            // gives a readable message instead of a connection error.
            if (ServeurLocal.etat != "PRET") return@withContext "L'application démarre encore. Réessaie dans un instant."

            val urlYouTube = "https://www.youtube.com/watch?v=$videoId"
            val conn = (URL("http://127.0.0.1:8765/api/download")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10000
                // Connecting must succeed within ten seconds, but the response may take up to
                // three minutes to arrive.
                readTimeout = 180000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            val corps = "url=" + URLEncoder.encode(urlYouTube, "UTF-8")
            conn.outputStream.use { it.write(corps.toByteArray()) }

            val code = conn.responseCode
            // The error stream can be null, and then texte is an empty string.
            val texte = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText() ?: ""
            // A body that is not JSON becomes an empty object, so every optString below falls back
            // to its default.
            val reponse = try { JSONObject(texte) } catch (e: Exception) { JSONObject() }

            if (code !in 200..299) {
                // For example, a 400 response with {"detail":"x"} returns "x".
                reponse.optString("detail", "Un problème est survenu. Réessaie dans un instant.")
            } else {
                // Enregistre le fichier téléchargé dans le dossier Musique
                val resultat = PontAndroid(ctx).enregistrerDansMusique(
                    reponse.optString("filename"),
                    reponse.optString("title"),
                    reponse.optString("cover"),
                    reponse.optString("uploader")
                )
                // Only a result starting with "OK:" counts as success.
                if (resultat.startsWith("OK:")) null
                else "L'enregistrement a échoué. Vérifie l'espace libre de ton téléphone puis réessaie."
            }
        } catch (e: Exception) {
            // Any exception thrown above, such as a timeout, becomes the returned message through
            // Erreurs.message.
            Erreurs.message(e)
        }
    }
}
