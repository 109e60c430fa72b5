package com.valrilin.munkoyo_mus

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Compresse l'image cote appareil, demande au serveur une URL de
 * depot, envoie les octets par PUT, puis retourne l'URL publique
 * finale de l'image.
 *
 * retour : Pair(urlPublique, erreur). En cas d'erreur, erreur contient
 * un message francais clair et urlPublique est null.
 */
suspend fun televerserImage(ctx: Context, uri: Uri): Pair<String?, String?> {
    // Any exception below becomes a message through Erreurs.message, never a crash.
    try {
        // 1. Compression cote appareil
        val octets = Staffs.compresserImage(ctx, uri)
        if (octets == null) {
            return null to "Impossible de lire cette image."
        }
        // 2. Demander au serveur une URL de depot
        val corps = JSONObject().put("type", "image/jpeg").put("taille", octets.size)
        val (erreurReseau, resultat) = Admin.postJson("/api/staff/image-url", corps)
        // A server message is shown when present, otherwise a generic one.
        if (erreurReseau != null || resultat == null) {
            return null to (erreurReseau
                ?: "Un problème est survenu. Réessaie dans un instant.")
        }
        val uploadUrl = resultat.optString("uploadUrl")
        val publicUrl = resultat.optString("publicUrl")
        // optString returns "" for a missing key, so a blank value means the field is absent.
        if (uploadUrl.isBlank()) {
            return null to "Un problème est survenu. Réessaie dans un instant."
        }
        if (publicUrl.isBlank()) {
            return null to "Un problème est survenu. Réessaie dans un instant."
        }
        // 3. Envoyer les octets vers le stockage (PUT a l'url de depot)
        val conn = URL(uploadUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        // Allows 20 s to connect and 30 s of silence while reading.
        conn.connectTimeout = 20000
        conn.readTimeout = 30000
        conn.setRequestProperty("Content-Type", "image/jpeg")
        // use closes the stream once every byte is written, before the response code is read.
        val code = try {
            conn.outputStream.use { out -> out.write(octets) }
            conn.responseCode
        } finally { conn.disconnect() }
        // Any status outside 2xx is reported as a failed upload.
        if (code !in 200..299) {
            return null to "L'envoi de l'image a échoué. Réessaie dans un instant."
        }
        // 4. Succes -> URL publique finale de l'image
        return publicUrl to null
    } catch (e: Exception) {
        // Jamais de crash : message propre, l'utilisateur peut réessayer.
        return null to Erreurs.message(e)
    }
}
