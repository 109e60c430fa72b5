/*
 * Stores and reads app messages in one Firestore collection. envoyer checks the sign-in, text
 * length, send interval and network, then adds a document with status "nouveau". mesMessages and
 * tous read documents back, and each one is converted by lire. marquerLu and repondre change the
 * status of an existing document to "lu" or "traite". dernierEnvoi is kept only in memory, so the
 * send interval starts over when the process restarts.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/**
 * Boîte aux messages de l'app : les messages sont stockés dans la collection
 * Firestore "munkoyo_messages".
 */
object Messages {
    private const val COLLECTION = "munkoyo_messages"

    data class Message(
        val id: String,
        val uid: String,
        val email: String,
        val nom: String,
        val texte: String,
        val date: Long,
        val version: String,
        val statut: String, // "nouveau" | "lu" | "traite"
        val reponse: String,
        val dateReponse: Long,
        val reponseLue: Boolean = false
    )

    /**
     * Missing fields get defaults: strings become "", longs become 0, statut becomes "nouveau",
     * and reponseLue is true only when it is stored as true.
     */
    fun lire(d: DocumentSnapshot) = Message(
        id = d.id,
        uid = d.getString("uid") ?: "",
        email = d.getString("email") ?: "",
        nom = d.getString("nom") ?: "",
        texte = d.getString("texte") ?: "",
        date = d.getLong("date") ?: 0L,
        version = d.getString("version") ?: "",
        statut = d.getString("statut") ?: "nouveau",
        reponse = d.getString("reponse") ?: "",
        dateReponse = d.getLong("date_reponse") ?: 0L,
        reponseLue = d.getBoolean("reponse_lue") == true
    )

    /** Délai minimal entre deux envois. */
    private const val INTERVALLE_MIN_MS = 20_000L
    /**
     * This holds the time of the last successful send. A failed send does not start the 20-second
     * wait.
     */
    private var dernierEnvoi = 0L

    /** Envoie un message. Retourne null si tout s'est bien passé, sinon un message d'erreur lisible. */
    suspend fun envoyer(ctx: Context, texte: String): String? {
        val utilisateur = Compte.utilisateur ?: return "Connecte-toi avec Google pour nous écrire."
        // The text is trimmed first and then cut to 1000 characters. For example, "  ok " becomes
        // "ok", which has a length of 2 and is rejected.
        val texteNet = texte.trim().take(1000)
        if (texteNet.length < 3) return "Écris au moins quelques mots avant d'envoyer."
        // If one send is at t=0, a send at t=15000 gives 15000 < 20000 and is refused, while a
        // send at t=20000 passes.
        if (System.currentTimeMillis() - dernierEnvoi < INTERVALLE_MIN_MS) return "Patiente quelques secondes avant d'envoyer un autre message."
        if (Erreurs.estHorsLigne(ctx)) return "Pas de connexion Internet. Vérifie ton réseau puis réessaie."
        // This gives a string such as "1.2 (12)", or "" if the lookup fails. It is cut to 20
        // characters before it is stored.
        val version = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            "${pi.versionName ?: ""} (${PackageInfoCompat.getLongVersionCode(pi)})"
        } catch (e: Exception) { "" }
        try {
            Donnees.db.collection(COLLECTION).add(
                mapOf(
                    "uid" to utilisateur.uid,
                    "email" to (utilisateur.email ?: ""),
                    "nom" to (utilisateur.displayName ?: ""),
                    "texte" to texteNet,
                    "date" to System.currentTimeMillis(),
                    "version" to version.take(20),
                    "statut" to "nouveau"
                )
            ).await()
        } catch (e: Exception) {
            // The write error becomes readable text, and dernierEnvoi stays unchanged.
            return Erreurs.message(e)
        }
        dernierEnvoi = System.currentTimeMillis()
        return null
    }

    /** Les messages de l'utilisateur connecté, les plus récents d'abord. */
    suspend fun mesMessages(): List<Message> {
        val utilisateur = Compte.utilisateur ?: return emptyList()
        val snap = Donnees.db.collection(COLLECTION)
            .whereEqualTo("uid", utilisateur.uid)
            .get().await()   // sans orderBy : le tri est fait en mémoire
        // Sorting happens in memory, newest first. A document with no date reads as 0 and ends up
        // last.
        return snap.documents.map { lire(it) }.sortedByDescending { it.date }
    }

    /** Les 50 messages les plus récents, tous utilisateurs confondus. */
    suspend fun tous(): List<Message> {
        val snap = Donnees.db.collection(COLLECTION)
            .orderBy("date", Query.Direction.DESCENDING)
            .limit(50)
            .get().await()
        return snap.documents.map { lire(it) }
    }

    /** Marque un message comme lu. */
    suspend fun marquerLu(id: String) {
        // Errors from await are not caught here, so they reach the caller.
        Donnees.db.collection(COLLECTION).document(id).update("statut", "lu").await()
    }

    /** Répond à un message et le marque comme traité. */
    suspend fun repondre(id: String, texte: String) {
        Donnees.db.collection(COLLECTION).document(id).update(
            mapOf(
                "reponse" to texte.trim().take(1000),
                "statut" to "traite",
                "date_reponse" to System.currentTimeMillis()
            )
        ).await()
    }
}
