/*
 * Reads dashboard figures from Firestore and posts sensitive admin actions to a remote HTTP
 * service, authenticated with the signed-in account's ID token. charger runs its count
 * aggregations and per-day reads concurrently and joins them into one Resume, while annonces reads
 * the latest announcements. envoyer and postJson both send a JSON body by POST with a Bearer token
 * and turn the outcome into a user-facing message. envoyer reports only success or failure;
 * postJson also returns the parsed response. The server URL is re-read on every access, so a
 * system property set at runtime applies to the next call.
 */
package com.valrilin.munkoyo_mus

import com.google.firebase.firestore.AggregateSource
import com.google.firebase.firestore.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Panneau d'administration. Les actions sensibles sont envoyées au serveur
 * avec le jeton du compte connecté, et c'est le serveur qui les accepte ou les refuse.
 */
object Admin {

    // L'adresse du service qui gère les actions sensibles (la propriété système
    // munkoyo.serveur.admin la remplace, pour pointer vers un serveur de cette machine).
    val URL_SERVEUR: String get() = System.getProperty("munkoyo.serveur.admin") ?: "https://serveur-admin.example"

    /**
     * One dashboard day: the date key from Donnees.jour, the count of its "actifs" documents, and
     * the search and download counters.
     */
    data class Jour(
        val date: String,
        val actifs: Long,
        val recherches: Long,
        val telechargements: Long
    )

    data class Resume(
        val installations: Long,
        val comptes: Long,
        val recherchesEnCache: Long,
        val jours: List<Jour>
    )

    data class Annonce(val titre: String, val message: String, val date: Long)

    /** Charge les chiffres du tableau de bord en une seule fois. */
    suspend fun charger(): Resume = coroutineScope {
        val db = Donnees.db

        val installations = async {
            // AggregateSource.SERVER counts on the server without downloading documents. The three
            // counts run as siblings inside coroutineScope, so one failure cancels the rest and
            // charger throws.
            db.collection("munkoyo_installations").count().get(AggregateSource.SERVER).await().count
        }
        val comptes = async {
            db.collection("munkoyo_utilisateurs").count().get(AggregateSource.SERVER).await().count
        }
        val cache = async {
            db.collection("munkoyo_recherches").count().get(AggregateSource.SERVER).await().count
        }

        /**
         * Offsets 0 through 6 go to Donnees.jour, one concurrent task per day.
         */
        val jours = (0 until 7).map { decalage ->
            async {
                val dateDoc = Donnees.jour(decalage)
                val actifs = db.collection("munkoyo_stats").document(dateDoc)
                    .collection("actifs").count().get(AggregateSource.SERVER).await().count
                // If the day document does not exist, getLong yields null and both counters fall
                // back to 0.
                val compteurs = db.collection("munkoyo_jours").document(dateDoc).get().await()
                Jour(
                    dateDoc,
                    actifs,
                    compteurs.getLong("recherches") ?: 0,
                    compteurs.getLong("telechargements") ?: 0
                )
            }
        }

        /**
         * Awaiting in list order keeps the days ordered by offset, whatever order the tasks finish
         * in.
         */
        Resume(installations.await(), comptes.await(), cache.await(), jours.map { it.await() })
    }

    suspend fun annonces(): List<Annonce> {
        val snap = Donnees.db.collection("munkoyo_annonces")
            .orderBy("date", Query.Direction.DESCENDING).limit(10).get().await()
        return snap.documents.map {
            Annonce(it.getString("titre") ?: "", it.getString("message") ?: "", it.getLong("date") ?: 0)
        }
    }

    /**
     * Envoie une action au serveur avec le jeton de l'administrateur.
     * Retourne null si tout s'est bien passé, ou un message clair sinon.
     */
    suspend fun envoyer(chemin: String, corps: JSONObject): String? = withContext(Dispatchers.IO) {
        // A URL containing this marker is treated as not configured, and no request is made.
        if (URL_SERVEUR.contains("VOTRE-SERVEUR")) {
            return@withContext "Le serveur d'administration n'est pas encore configuré."
        }
        val utilisateur = Compte.utilisateur ?: return@withContext "Tu n'es pas connecté. Connecte-toi puis réessaie."
        try {
            // true forces a token refresh, which costs a network round trip. postJson passes false
            // and may reuse a cached token.
            val jeton = utilisateur.getIdToken(true).await().token
                ?: return@withContext "Ta session a expiré. Déconnecte-toi puis reconnecte-toi."
            val conn = (URL("$URL_SERVEUR$chemin").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // After 60 s a SocketTimeoutException is raised, and the catch below turns it into
                // the "server waking up" message.
                connectTimeout = 60000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $jeton")
            }
            try {
                // The body is written before responseCode is read, because reading the status is
                // what completes the exchange.
                conn.outputStream.use { it.write(corps.toString().toByteArray(Charsets.UTF_8)) }
                // Only the status is used, never the body. For example, 204 gives null, 403 gives
                // the access-denied message, and 500 gives the generic one.
                when (conn.responseCode) {
                    in 200..299 -> null
                    401, 403 -> "Accès refusé : ce compte n'est pas administrateur."
                    400 -> "Les informations saisies sont incomplètes. Vérifie puis réessaie."
                    else -> "Le serveur rencontre un problème. Réessaie dans un instant."
                }
            } finally { conn.disconnect() }
        } catch (e: SocketTimeoutException) {
            "Le serveur met du temps à répondre (il se réveille peut-être). Réessaie dans une minute."
        } catch (e: Exception) {
            // Any other failure, including a token error, is turned into text by Erreurs.message.
            Erreurs.message(e)
        }
    }

    /**
     * Envoie [corps] au serveur avec le jeton du compte connecté et rend (null, réponse JSON) si
     * tout s'est bien passé, ou (message clair, null) sinon.
     */
    suspend fun postJson(chemin: String, corps: JSONObject): Pair<String?, JSONObject?> = withContext(Dispatchers.IO) {
        // Has the same flow as envoyer, but without the configuration check or a separate timeout
        // message.
        val utilisateur = Compte.utilisateur ?: return@withContext "Tu n'es pas connecté. Connecte-toi puis réessaie." to null
        try {
            val jeton = utilisateur.getIdToken(false).await().token
                ?: return@withContext "Ta session a expiré. Déconnecte-toi puis reconnecte-toi." to null
            val conn = (URL("$URL_SERVEUR$chemin").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 60000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $jeton")
            }
            conn.outputStream.use { it.write(corps.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Error statuses are read from errorStream. If either stream is null, the text is
            // empty.
            val texte = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
            // An empty or non-JSON body becomes an empty object, so a success still returns a
            // non-null JSONObject.
            val reponse = try { JSONObject(texte) } catch (e: Exception) { JSONObject() }
            // On failure, the server's "detail" field is shown when it is not blank. For example,
            // a 422 response with {"detail":"x"} gives ("x", null).
            if (code in 200..299) null to reponse
            else reponse.optString("detail").ifBlank { "Le serveur rencontre un problème. Réessaie dans un instant." } to null
        } catch (e: Exception) {
            Erreurs.message(e) to null
        }
    }
}
