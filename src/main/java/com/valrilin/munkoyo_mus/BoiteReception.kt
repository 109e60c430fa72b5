package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

/**
 * Boîte de réception tenue à jour en temps réel par un listener Firestore.
 */
object BoiteReception {
    /**
     * The list is re-sorted newest first on every snapshot, whatever the query order.
     */
    var messages by mutableStateOf<List<Messages.Message>>(emptyList())
        private set
    var chargement by mutableStateOf(false)
        private set
    var erreur by mutableStateOf<String?>(null)
        private set
    var depuisCache by mutableStateOf(false)
        private set

    /** Quand vrai, aucune notification système n'est postée pour les changements reçus. */
    @Volatile
    var appVisible: Boolean = false

    /** Admin : messages au statut « nouveau » ; utilisateur : réponses non lues. */
    val nonLus: Int
        get() = if (Compte.estAdmin) messages.count { it.statut == "nouveau" }
                else messages.count { it.reponse.isNotBlank() && !it.reponseLue }

    /** true quand on attend la PREMIÈRE réception du snapshot (après `demarrer`).
     *  Évite d'envoyer une notif avec tout l'historique au lancement de l'app. */
    private var premiereLecture = true

    /** Demande d'ouverture de la conversation dans la boîte de réception. */
    var ouvrirDemande by mutableStateOf(false)

    private var ecoute: ListenerRegistration? = null

    /** Contexte applicatif requis pour poster des notifications depuis le listener
     *  temps réel. Positionné par [demarrer]. */
    private var ctxApp: Context? = null

    /** Ouvre un listener Firestore qui maintient [messages] à jour en direct.
     *  Les admins lisent les 200 messages les plus récents ; les utilisateurs ne
     *  lisent QUE les messages qui leur appartiennent (champ uid). */
    fun demarrer(ctx: Context) {
        // Removing any previous listener first keeps a single one active, so restarts never stack
        // listeners.
        arreter()
        // When signed out nothing starts, and messages stay empty because arreter cleared them.
        val user = Compte.utilisateur ?: return
        ctxApp = ctx.applicationContext
        // This is reset so the new listener's first snapshot does not notify for the whole
        // history.
        premiereLecture = true
        chargement = true
        erreur = null
        val ref = Donnees.db.collection("munkoyo_messages")
        val requete: Query = if (Compte.estAdmin) {
            ref.orderBy("date", Query.Direction.DESCENDING)
                // Borne l'écoute aux 200 messages les plus récents.
                .limit(200)
        } else {
            // The user query has neither order nor limit, so the sort below is what orders it.
            ref.whereEqualTo("uid", user.uid)
        }
        ecoute = requete.addSnapshotListener { snap, err ->
            chargement = false
            // On error the previous messages are kept and loading stops.
            if (err != null) { erreur = Erreurs.message(err); return@addSnapshotListener }
            if (snap == null) return@addSnapshotListener
            erreur = null
            depuisCache = snap.metadata.isFromCache
            messages = snap.documents.map(Messages::lire)
                .sortedByDescending { it.date }
            // Notifie les changements, pas au premier snapshot.
            if (!premiereLecture) prevenir(snap)
            // The flag is cleared only after prevenir has been skipped, so exactly the first
            // snapshot stays silent.
            premiereLecture = false
        }
    }

    /**
     * chargement and ctxApp are left as they are.
     */
    fun arreter() {
        ecoute?.remove()
        ecoute = null
        messages = emptyList()
        erreur = null
    }

    /** Poste une notification système pour les changements reçus
     *  (admin : nouveau message, utilisateur : réponse non lue) si l'appli n'est
     *  pas visible. Ignore les écritures locales en attente ([hasPendingWrites]). */
    private fun prevenir(snap: QuerySnapshot) {
        val ctx = ctxApp ?: return
        if (appVisible) return
        for (changement in snap.documentChanges) {
            // Pending writes are this device's own edits, so nothing is notified for them.
            if (changement.document.metadata.hasPendingWrites()) continue
            val m = Messages.lire(changement.document)
            // The admin flag is read for each change, so a role change applies to the very next
            // snapshot.
            val admin = Compte.estAdmin
            if (admin) {
                // Admin : ne notifie que pour les nouveaux messages reçus.
                if (changement.type == DocumentChange.Type.ADDED) {
                    Annonces.afficherMessage(
                        ctx,
                        "Nouveau message de ${m.nom.ifBlank { "un utilisateur" }}",
                        m.texte.take(100),
                        m.id,
                        "message"
                    )
                }
            } else {
                // Utilisateur : notifie quand un message modifié porte une réponse non lue.
                if (changement.type == DocumentChange.Type.MODIFIED &&
                    m.reponse.isNotBlank() && !m.reponseLue
                ) {
                    Annonces.afficherMessage(
                        ctx,
                        "Studio Exemple a répondu à ton message",
                        m.reponse.take(100),
                        m.id,
                        "reponse"
                    )
                }
            }
        }
    }
}
