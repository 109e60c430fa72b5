/*
 * Keeps two Compose-observable lists of playlists in step with a Firestore collection and offers
 * suspend calls to create, update and delete them. demarrer must run first to attach snapshot
 * listeners; each snapshot is parsed by lire and sorted newest first into mes or publiques. Write
 * calls validate their input, truncate fields and return null on success or a user message instead
 * of throwing. preparer turns stored track entries into playable Piste objects, downloading
 * missing ones and then looking them up again.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.tasks.await

/**
 * PLAYLISTS COLLECTIVES. Une playlist vit dans Firestore (collection
 * munkoyo_playlists) : l'auteur peut la garder privée ou la rendre publique
 * pour que TOUT le monde la voie. Il peut la modifier (renommer, changer les
 * chansons, la rendre publique/privée) ou la supprimer.
 *
 * Chaque chanson garde son videoId et son audioUrl : si elle n'est pas encore
 * dans la bibliothèque, elle se télécharge à la volée.
 */
object Playlists {
    /**
     * Collection name shared by both listeners and every write, so all of them read and write the
     * same documents.
     */
    private const val COL = "munkoyo_playlists"

    /**
     * Playlists owned by the signed-in user, replaced wholesale by the listener; being Compose
     * state, each replacement recomposes readers.
     */
    var mes by mutableStateOf<List<Playlist>>(emptyList())
        private set
    /**
     * Every playlist with publique true, the user's own included, so a playlist can appear in both
     * lists.
     */
    var publiques by mutableStateOf<List<Playlist>>(emptyList())
        private set

    /**
     * Listener handles are kept so the next demarrer can detach them before attaching new ones.
     */
    private var ecMes: ListenerRegistration? = null
    private var ecPub: ListenerRegistration? = null

    /**
     * Missing or mistyped fields fall back to defaults, so a partial document still yields a
     * Playlist; with no "date" it gets 0 and sorts last.
     */
    private fun lire(d: DocumentSnapshot): Playlist {
        // Les entrées qui ne sont pas des maps sont ignorées
        val brut = (d.get("pistes") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
        return Playlist(
            id = d.id,
            nom = d.getString("nom") ?: "Playlist",
            proprietaireUid = d.getString("proprietaireUid") ?: "",
            proprietaireNom = d.getString("proprietaireNom") ?: "Membre",
            publique = d.getBoolean("publique") ?: false,
            pochette = d.getString("pochette") ?: "",
            pistes = brut.map {
                // Each non-String field becomes an empty string, so a track saved with only a
                // title keeps its place in the list.
                PisteListe((it["titre"] as? String) ?: "", (it["artiste"] as? String) ?: "",
                           (it["videoId"] as? String) ?: "", (it["audioUrl"] as? String) ?: "")
            },
            date = d.getLong("date") ?: 0L
        )
    }

    /** Démarre l'écoute des playlists. */
    fun demarrer() {
        // Detaching first stops listeners from piling up when demarrer is called again, for
        // example after the account changes.
        ecMes?.remove(); ecPub?.remove()
        ecMes = null; ecPub = null
        // Clearing mes keeps a signed-out user from seeing the previous owner's playlists;
        // publiques is refilled by its new listener.
        mes = emptyList()

        // Mes playlists : seulement si connecté
        val u = Compte.utilisateur
        if (u != null) {
            ecMes = Donnees.db.collection(COL).whereEqualTo("proprietaireUid", u.uid)
                .addSnapshotListener { snap, _ ->
                    if (snap == null) return@addSnapshotListener
                    // A null snapshot means an error, so the previous list stays; otherwise the
                    // newest date comes first.
                    mes = snap.documents.map { lire(it) }.sortedByDescending { it.date }
                }
        }
        // Tout le monde voit les publiques
        ecPub = Donnees.db.collection(COL).whereEqualTo("publique", true)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                publiques = snap.documents.map { lire(it) }.sortedByDescending { it.date }
            }
    }

    /** Crée une nouvelle playlist. Renvoie null si OK, sinon le message d'erreur. */
    suspend fun creer(nom: String, publique: Boolean, pochette: String, pistes: List<PisteListe>): String? {
        val u = Compte.utilisateur ?: return "Connecte-toi avec Google pour créer une playlist."
        // The check uses the trimmed length, so "  a " counts as one letter and is rejected.
        if (nom.trim().length < 2) return "Donne un nom à ta playlist (au moins 2 lettres)."
        if (pistes.isEmpty()) return "Choisis au moins une chanson."
        return try {
            // add picks the document id; the listener then brings the new playlist into mes, so no
            // local update is needed.
            Donnees.db.collection(COL).add(
                mapOf(
                    "proprietaireUid" to u.uid,
                    "proprietaireNom" to (u.displayName ?: "Membre"),
                    "nom" to nom.trim().take(60),
                    "publique" to publique,
                    "pochette" to pochette,
                    "pistes" to pistes.take(200).map {
                        // At most 200 tracks, titles of 150 characters and artists of 100 are
                        // stored; anything beyond is dropped without notice.
                        mapOf("titre" to it.titre.take(150),
                              "artiste" to it.artiste.take(100),
                              "videoId" to it.videoId,
                              "audioUrl" to it.audioUrl)
                    },
                    "date" to System.currentTimeMillis()
                )
            ).await()
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    /** Modifie une playlist existante. Renvoie null si OK. */
    suspend fun modifier(id: String, nom: String, publique: Boolean, pochette: String, pistes: List<PisteListe>): String? {
        if (Compte.utilisateur == null) return "Connecte-toi avec Google pour modifier une playlist."
        if (nom.trim().length < 2) return "Donne un nom à ta playlist (au moins 2 lettres)."
        if (pistes.isEmpty()) return "Choisis au moins une chanson."
        return try {
            // update writes only the listed fields, so the owner fields and date keep their
            // original values and an edit doesn't move the playlist up the sort.
            Donnees.db.collection(COL).document(id).update(
                mapOf(
                    "nom" to nom.trim().take(60),
                    "publique" to publique,
                    "pochette" to pochette,
                    "pistes" to pistes.take(200).map {
                        mapOf("titre" to it.titre.take(150),
                              "artiste" to it.artiste.take(100),
                              "videoId" to it.videoId,
                              "audioUrl" to it.audioUrl)
                    }
                )
            ).await()
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    /** Supprime une playlist. Renvoie null si OK. */
    suspend fun supprimer(id: String): String? {
        // On success the listeners drop the deleted playlist from mes and publiques.
        return try { Donnees.db.collection(COL).document(id).delete().await(); null }
        catch (e: Exception) { Erreurs.message(e) }
    }

    /**
     * Prend une playlist, retrouve chaque chanson dans la bibliothèque, et
     * télécharge les manquantes à la volée. Renvoie la liste des Piste prêtes
     * à lancer + un message d'erreur s'il en manque.
     */
    suspend fun preparer(ctx: Context, pistes: List<PisteListe>): Pair<List<Piste>, String?> {
        val trouvees = ArrayList<Piste>()
        var derniereErreur: String? = null
        for (p in pistes) {
            // The library is searched by cleaned title first; a download is attempted only on a
            // miss, with audioUrl tried before videoId.
            var trouve = trouverPiste(ctx, nettoyerTitre(p.titre))
            if (trouve == null) {
                val err = if (p.audioUrl.isNotBlank())
                    // Téléchargement direct depuis l'audioUrl
                    TelechargementDirect.telecharger(ctx, p.audioUrl, p.titre, p.artiste)
                else if (p.videoId.isNotBlank())
                    // Téléchargement local à partir du videoId
                    TelechargementLocal.telecharger(ctx, p.videoId)
                else
                    "« ${p.titre} » n'est pas disponible sur ce téléphone."
                // A failure skips only this track and overwrites any earlier message; with three
                // tracks where two fail, one Piste returns with the second failure's message.
                if (err != null) { derniereErreur = err; continue }
                // The library is refreshed so the second lookup can find the newly downloaded
                // file.
                Bibliotheque.rafraichir()
                trouve = trouverPiste(ctx, nettoyerTitre(p.titre))
            }
            // If the second lookup still misses, the track is left out with no error message.
            trouve?.let { trouvees.add(it) }
        }
        return trouvees to derniereErreur
    }
}
