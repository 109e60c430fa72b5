/*
 * Keeps a live list of the signed-in user's staffs and wraps the Firestore reads and writes for
 * creating, joining, leaving, deleting and editing staffs, and for their messages, comments, likes
 * and member roles. demarrer attaches a listener to the user's own staff index, and each snapshot
 * subscribes to the staff notification topics and starts chargerStaffs. chargerStaffs reads every
 * listed staff and the user's membership in parallel, then publishes the result through the
 * Compose state fields. Writes that touch several documents go through one batch, so the staff,
 * its code, the membership and the personal index change together. Most actions return null on
 * success or a user-facing message from Erreurs.message on failure.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/**
 * Les staffs : des groupes privés qui partagent de la musique entre membres.
 *
 * Structure Firestore :
 *  - munkoyo_staffs/{staffId} : infos du staff (nom, description, photo, code, écriture libre)
 *  - munkoyo_staffs/{staffId}/membres/{uid} : qui est dans le staff et son rôle
 *  - munkoyo_staffs/{staffId}/messages/{mid} : la boîte de discussion
 *  - munkoyo_codes/{code} : le staff (et son créateur) qui correspond à un code d'invitation
 *  - munkoyo_utilisateurs/{uid}/staffs/{staffId} : ma liste de staffs
 */
object Staffs {

    /**
     * A getter, so Donnees.db is read again on each access instead of being captured once.
     */
    private val db get() = Donnees.db
    /**
     * SupervisorJob keeps one failed or cancelled load from cancelling the scope and every later
     * load. Main means the state fields below are written on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Mes staffs (mis à jour en temps réel). */
    var mesStaffs by mutableStateOf<List<StaffAvecRole>>(emptyList())
        /**
         * Only this object writes the list; callers read it as Compose state.
         */
        private set
    /**
     * Set to true when listening starts, and back to false when a load ends or the listener
     * reports an error.
     */
    var chargement by mutableStateOf(false)
        private set
    var erreur by mutableStateOf<String?>(null)
        private set
    /**
     * Non-null only between demarrer and arreter; removing it stops the index snapshots.
     */
    private var ecoute: ListenerRegistration? = null
    /** Le chargement en cours ; un nouvel instantané ou l'arrêt l'annule, pour qu'il ne finisse pas après. */
    private var enCours: Job? = null

    /**
     * 32 characters, so an 8-character code has 32^8 = 2^40 possible values. rejoindre also uses
     * this string to filter typed input.
     */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"  // sans 0/O/1/I pour éviter la confusion

    /**
     * Unlike the fields above, these two have public setters, so code outside this object can set
     * them.
     */
    var codeDemande by mutableStateOf<String?>(null)   // pour ouvrir la fenêtre "Rejoindre"
    var ouvrirStaffDemande by mutableStateOf<String?>(null) // pour ouvrir un staff

    /** Lien d'invitation à partager pour rejoindre un staff. */
    fun lienInvitation(code: String): String = "${MiseAJour.urlSite}/staff/$code"

    /** Démarre l'écoute en direct de mes staffs. */
    fun demarrer() {
        // Stopping first means a repeated call never leaves two listeners attached, and it clears
        // the previous list.
        arreter()
        // With nobody signed in, the call ends here with an empty list and no listener.
        val u = Compte.utilisateur ?: return
        chargement = true
        // Each document in the user's index has a staff id as its id, so the ids alone are enough
        // to load the staffs.
        ecoute = mesRefs(u.uid).addSnapshotListener { snap, e ->
            if (e != null) { erreur = Erreurs.message(e); chargement = false; return@addSnapshotListener }
            // A null snapshot is treated as an empty index, so the load publishes an empty list.
            val ids = snap?.documents?.map { it.id } ?: emptyList()
            // S'abonner aux notifications de chaque staff (idempotent)
            ids.forEach { id -> FirebaseMessaging.getInstance().subscribeToTopic("staff_$id") }
            enCours?.cancel()
            // Because chargerStaffs rethrows cancellation, a superseded load never writes
            // mesStaffs, erreur or chargement.
            enCours = scope.launch { demarrerStaffs(ids) }
        }
    }

    /** Arrête l'écoute de mes staffs. */
    fun arreter() {
        ecoute?.remove(); ecoute = null
        enCours?.cancel()
        // Only the list and the error are cleared; chargement keeps its current value.
        mesStaffs = emptyList()
        erreur = null
    }

    /** Force un rechargement. */
    fun rafraichir() { if (Compte.estConnecte) demarrer() }

    /**
     * Reads each staff and the user's membership document in parallel. For example, with ids [a,
     * b, c] where b has been deleted, two entries are published. If any read throws, the whole
     * list stays as it was and erreur is set.
     */
    internal suspend fun chargerStaffs(ids: List<String>) {
        val u = Compte.utilisateur ?: return
        try {
            // Inside coroutineScope, a failure in one async cancels its siblings and propagates to
            // the catch below.
            val liste = coroutineScope {
                ids.map { id ->
                    async {
                        val staffDoc = staffs().document(id).get().await()
                        // Returning null here lets mapNotNull drop staffs whose document no longer
                        // exists.
                        if (!staffDoc.exists()) return@async null // staff supprimé
                        val m = staffs().document(id).collection("membres").document(u.uid).get().await()
                        // A missing role reads as "membre" and a missing display name reads as an
                        // empty string.
                        StaffAvecRole(lireStaff(staffDoc), m.getString("role") ?: "membre", m.getString("nomAffichage") ?: "")
                    }
                }.mapNotNull { it.await() }
            }
            mesStaffs = liste.sortedWith(StaffAvecRoleNomComparator())
            erreur = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the catch-all below does not record it as an error.
            throw e
        } catch (e: Exception) { erreur = Erreurs.message(e) }
        // Reset on both the success and the failure path; a cancelled load leaves it to the next.
        chargement = false
    }

    internal fun staffs() = db.collection("munkoyo_staffs")
    /**
     * The per-user index: each document id is a staff id, and each document only holds a join
     * date.
     */
    private fun mesRefs(uid: String) = db.collection("munkoyo_utilisateurs").document(uid).collection("staffs")

    /**
     * Missing text fields become empty strings. A missing ecritureLibre reads as true, the same
     * value creer writes.
     */
    internal fun lireStaff(d: DocumentSnapshot) = Staff(
        id = d.id,
        nom = d.getString("nom") ?: "",
        description = d.getString("description") ?: "",
        image = d.getString("image") ?: "",
        code = d.getString("codeInvitation") ?: "",
        createurUid = d.getString("createurUid") ?: "",
        ecritureLibre = d.getBoolean("ecritureLibre") ?: true
    )

    /**
     * Eight independent picks from ALPHABET, each drawn with SecureRandom.
     */
    private fun genererCode(): String {
        val rnd = SecureRandom()
        return (1..8).map { ALPHABET[rnd.nextInt(ALPHABET.length)] }.joinToString("")
    }

    /**
     * Crée un staff. Le créateur y entre avec le rôle « createur ».
     * Renvoie (staff, null) ou (null, message d'erreur).
     */
    suspend fun creer(ctx: Context, nomAffichage: String, nom: String, description: String, imageUrl: String): Pair<Staff?, String?> {
        val u = Compte.utilisateur ?: return Pair(null, "Connecte-toi avec Google pour créer un staff.")
        val monNom = nomAffichage.trim().take(30)
        val nomStaff = nom.trim().take(40)
        if (monNom.length < 2) return Pair(null, "Choisis ton nom d'affichage (au moins 2 lettres).")
        if (nomStaff.length < 2) return Pair(null, "Donne un nom à ton staff (au moins 2 lettres).")
        if (Erreurs.estHorsLigne(ctx)) return Pair(null, "Pas de connexion Internet. Vérifie ton réseau puis réessaie.")
        return try {
            // Génère un code d'invitation unique (anti-collision)
            var code = genererCode()
            var tentatives = 0
            // Each lookup that finds an existing code document draws a new code. The loop stops
            // after the sixth such hit and keeps the current code.
            while (db.collection("munkoyo_codes").document(code).get().await().exists()) {
                tentatives++
                if (tentatives > 5) break
                code = genererCode()
            }

            // document() with no path only makes a reference with a new id. Its id is available
            // before the commit, so the code document and the index can point to it.
            val ref = staffs().document()
            // The same timestamp is written as creeLe, as the membership date and as the index
            // date.
            val maintenant = System.currentTimeMillis()
            // The staff, its code lookup, the creator's membership and the creator's index entry
            // are committed together, or none of them are.
            db.batch().apply {
                set(ref, mapOf(
                    "nom" to nomStaff, "description" to description.trim().take(200),
                    "image" to imageUrl, "codeInvitation" to code, "createurUid" to u.uid,
                    "ecritureLibre" to true, "creeLe" to maintenant
                ))
                set(db.collection("munkoyo_codes").document(code), mapOf("staffId" to ref.id, "createurUid" to u.uid))
                set(ref.collection("membres").document(u.uid), mapOf("nomAffichage" to monNom, "role" to "createur", "date" to maintenant))
                set(mesRefs(u.uid).document(ref.id), mapOf("date" to maintenant))
            }.commit().await()
            // The index listener also subscribes once the new index entry appears. Calling it here
            // covers the time before that snapshot arrives.
            FirebaseMessaging.getInstance().subscribeToTopic("staff_${ref.id}")
            // Built from local values, not read back from Firestore.
            Pair(Staff(ref.id, nomStaff, description.trim().take(200), imageUrl, code, u.uid, true), null)
        } catch (e: Exception) { Pair(null, Erreurs.message(e)) }
    }

    /** Rejoint un staff via son code d'invitation. */
    suspend fun rejoindre(ctx: Context, codeSaisi: String, nomAffichage: String): Pair<Staff?, String?> {
        val u = Compte.utilisateur ?: return Pair(null, "Connecte-toi avec Google pour rejoindre un staff.")
        // Normalizes the typed code. For example, " abcd-efgh " becomes "ABCDEFGH", while
        // "abc0efgh" becomes "ABCEFGH", which has 7 characters and is rejected below.
        val code = codeSaisi.trim().uppercase().filter { ALPHABET.contains(it) }
        val monNom = nomAffichage.trim().take(30)
        if (code.length != 8) return Pair(null, "Ce code n'est pas valide : il contient 8 caractères.")
        if (monNom.length < 2) return Pair(null, "Choisis ton nom d'affichage (au moins 2 lettres).")
        if (Erreurs.estHorsLigne(ctx)) return Pair(null, "Pas de connexion Internet. Vérifie ton réseau puis réessaie.")
        return try {
            val codeDoc = db.collection("munkoyo_codes").document(code).get().await()
            // A missing code document and a code document without staffId give the same message.
            if (!codeDoc.exists()) return Pair(null, "Aucun staff ne correspond à ce code.")
            val staffId = codeDoc.getString("staffId") ?: return Pair(null, "Aucun staff ne correspond à ce code.")

            val deja = mesRefs(u.uid).document(staffId).get().await()
            // If the staff is already in the user's index, no write or announcement happens and
            // the existing role is kept; the staff is still returned.
            if (!deja.exists()) {
                val maintenant = System.currentTimeMillis()
                // The membership stores the code used to join, and it is written in the same batch
                // as the index entry.
                db.batch().apply {
                    set(staffs().document(staffId).collection("membres").document(u.uid),
                        mapOf("nomAffichage" to monNom, "role" to "membre", "date" to maintenant, "code" to code))
                    set(mesRefs(u.uid).document(staffId), mapOf("date" to maintenant))
                }.commit().await()
                FirebaseMessaging.getInstance().subscribeToTopic("staff_$staffId")
                // Annonce l'arrivée au serveur
                val corps = JSONObject().put("type", "arrivee").put("staffId", staffId).put("nom", monNom)
                // Runs on its own coroutine, so the join has already returned before the server
                // call ends, and a failure there is not reported.
                notifierServeur(corps)
            }
            // Read after joining. lireStaff on a missing document still returns a Staff with this
            // id and default fields.
            val staffDoc = staffs().document(staffId).get().await()
            Pair(lireStaff(staffDoc), null)
        } catch (e: Exception) { Pair(null, Erreurs.message(e)) }
    }

    /** Quitte un staff. */
    suspend fun quitter(staffId: String): String? {
        val u = Compte.utilisateur ?: return "Tu n'es pas connecté."
        return try {
            db.batch().apply {
                delete(staffs().document(staffId).collection("membres").document(u.uid))
                delete(mesRefs(u.uid).document(staffId))
            }.commit().await()
            FirebaseMessaging.getInstance().unsubscribeFromTopic("staff_$staffId")
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    /** Supprime un staff (son document, son code d'invitation et l'entrée de ma liste). */
    suspend fun supprimerStaff(staffId: String): String? {
        val u = Compte.utilisateur ?: return "Tu n'es pas connecté."
        return try {
            // Read before the batch, because a write batch cannot read the code it has to delete.
            val doc = staffs().document(staffId).get().await()
            val code = doc.getString("codeInvitation")
            db.batch().apply {
                // With a blank or missing code, no code document is deleted.
                if (!code.isNullOrBlank()) delete(db.collection("munkoyo_codes").document(code))
                // Only these documents are deleted here. Other members' index entries remain, and
                // chargerStaffs skips them because the staff document is gone.
                delete(staffs().document(staffId))
                delete(mesRefs(u.uid).document(staffId))
            }.commit().await()
            FirebaseMessaging.getInstance().unsubscribeFromTopic("staff_$staffId")
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    // ── Écoute temps réel du détail d'un staff ─────────────────────────────
    fun ecouterStaff(staffId: String, onChange: (Staff) -> Unit): ListenerRegistration =
        staffs().document(staffId).addSnapshotListener { snap, _ ->
            if (snap != null && snap.exists()) onChange(lireStaff(snap))
        }

    /**
     * Missing fields fall back to "Membre", "membre" and a date of 0 before sorting with
     * MembreDateComparator.
     */
    fun ecouterMembres(staffId: String, onChange: (List<Membre>) -> Unit): ListenerRegistration =
        staffs().document(staffId).collection("membres").addSnapshotListener { snap, _ ->
            if (snap == null) return@addSnapshotListener
            onChange(snap.documents.map {
                Membre(it.id, it.getString("nomAffichage") ?: "Membre",
                    it.getString("role") ?: "membre", it.getLong("date") ?: 0)
            }.sortedWith(MembreDateComparator()))
        }

    /** Messages, du plus ancien au plus récent. */
    fun ecouterMessages(staffId: String, onChange: (List<MessageStaff>) -> Unit, onErreur: (String) -> Unit): ListenerRegistration =
        staffs().document(staffId).collection("messages")
            .orderBy("date", Query.Direction.ASCENDING).limitToLast(150)
            .addSnapshotListener { snap, e ->
                if (e != null) { onErreur(Erreurs.message(e)); return@addSnapshotListener }
                if (snap == null) return@addSnapshotListener
                onChange(snap.documents.map { lireMessage(it) })
            }

    /**
     * likes is a map keyed by uid, and only its keys are kept. For example, {u1: true, u2: true}
     * becomes the set {u1, u2}.
     */
    private fun lireMessage(d: DocumentSnapshot): MessageStaff {
        val likes = (d.get("likes") as? Map<*, *>)?.keys?.map { it.toString() }?.toSet() ?: emptySet()
        @Suppress("UNCHECKED_CAST")
        val cm = d.get("chanson") as? Map<String, Any?>
        val chanson = cm?.let {
            // A blank videoId reads as null, which matches the empty string envoyerMessage stores
            // when the song has no videoId.
            val videoId = (it["videoId"] as? String)?.takeIf(String::isNotBlank)
            val audioUrl = (it["audioUrl"] as? String).orEmpty()
            ChansonPartagee(
                videoId = videoId,
                titre = (it["titre"] as? String).orEmpty(),
                artiste = (it["artiste"] as? String).orEmpty(),
                duree = (it["duree"] as? String).orEmpty(),
                audioUrl = audioUrl,
                paroles = (it["paroles"] as? String).orEmpty()
            )
        }
        return MessageStaff(
            id = d.id,
            auteurUid = d.getString("auteurUid") ?: "",
            auteurNom = d.getString("auteurNom") ?: "Membre",
            texte = d.getString("texte") ?: "",
            chanson = chanson,
            date = d.getLong("date") ?: 0,
            likes = likes,
            nbCommentaires = d.getLong("nbCommentaires") ?: 0
        )
    }

    // ── Commentaires (1 niveau) ─────────────────────────────────────────────
    /** Commentaires d'un message, du plus ancien au plus récent. */
    fun ecouterCommentaires(staffId: String, msgId: String, onChange: (List<Commentaire>) -> Unit): ListenerRegistration =
        staffs().document(staffId).collection("messages").document(msgId)
            .collection("commentaires")
            .orderBy("date", Query.Direction.ASCENDING)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Ordered by date with no limit, so every comment of the message is delivered.
                onChange(snap.documents.map {
                    Commentaire(it.id, it.getString("auteurUid") ?: "", it.getString("auteurNom") ?: "Membre",
                        it.getString("texte") ?: "", it.getLong("date") ?: 0)
                })
            }

    /** Ajoute un commentaire et met à jour le compteur du message. */
    suspend fun commenter(staffId: String, msgId: String, auteurNom: String, texte: String): String? {
        val u = Compte.utilisateur ?: return "Tu n'es pas connecté."
        // Trimmed and capped at 500 characters; text made only of whitespace is refused.
        val texteFinal = texte.trim().take(500)
        if (texteFinal.isEmpty()) return "Écris un commentaire avant d'envoyer."
        return try {
            val msgRef = staffs().document(staffId).collection("messages").document(msgId)
            db.batch().apply {
                set(msgRef.collection("commentaires").document(), mapOf(
                    "auteurUid" to u.uid, "auteurNom" to auteurNom.take(30),
                    "texte" to texteFinal, "date" to System.currentTimeMillis()))
                update(msgRef, "nbCommentaires", FieldValue.increment(1))
            }.commit().await()
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    // ── Messages ────────────────────────────────────────────────────────────
    suspend fun envoyerMessage(ctx: Context, staffId: String, auteurNom: String, texte: String, chanson: ChansonPartagee? = null): String? {
        val u = Compte.utilisateur ?: return "Tu n'es pas connecté."
        val texteFinal = texte.trim().take(2000)
        // A message needs text or a song. A song alone, with empty text, is accepted.
        if (texteFinal.isEmpty() && chanson == null) return "Écris un message avant d'envoyer."
        if (Erreurs.estHorsLigne(ctx)) return "Pas de connexion Internet. Vérifie ton réseau puis réessaie."
        return try {
            // likes and nbCommentaires start as an empty map and 0, so lireMessage finds both
            // fields on every message written here.
            val data = hashMapOf<String, Any>(
                "auteurUid" to u.uid,
                "auteurNom" to auteurNom.take(30),
                "texte" to texteFinal,
                "date" to System.currentTimeMillis(),
                "likes" to emptyMap<String, Any>(),
                "nbCommentaires" to 0L
            )
            // Each song field is capped, and a null videoId is stored as an empty string.
            if (chanson != null) data["chanson"] = mapOf(
                "videoId" to (chanson.videoId ?: ""), "titre" to chanson.titre.take(150),
                "artiste" to chanson.artiste.take(100), "duree" to chanson.duree.take(12),
                "audioUrl" to chanson.audioUrl.take(500),
                "paroles" to chanson.paroles.take(4000)
            )
            // add gives the message a new id, which is then sent to the server.
            val nouveau = staffs().document(staffId).collection("messages").add(data).await()
            // Notifie le serveur sans bloquer l'envoi.
            val corps = JSONObject().put("type", "message").put("staffId", staffId).put("mid", nouveau.id)
            notifierServeur(corps)
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    suspend fun basculerLike(staffId: String, msgId: String, aime: Boolean): String? {
        val u = Compte.utilisateur ?: return "Tu n'es pas connecté."
        return try {
            val ref = staffs().document(staffId).collection("messages").document(msgId)
            // The dotted path touches only this user's key in likes: true adds it and
            // FieldValue.delete() removes it, so repeating a call has the same effect.
            ref.update("likes.${u.uid}", if (aime) true else FieldValue.delete()).await()
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    suspend fun supprimerMessage(staffId: String, msgId: String): String? {
        return try {
            // Only the message document is deleted; no sign-in check is made before the delete.
            staffs().document(staffId).collection("messages").document(msgId).delete().await()
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    // ── Admin ───────────────────────────────────────────────────────────────
    suspend fun modifierStaff(staffId: String, nom: String, description: String, image: String, ecritureLibre: Boolean): String? {
        // The name is checked after trimming and capped at 40 characters. The image value is
        // stored as given.
        val nomF = nom.trim()
        if (nomF.length < 2) return "Donne un nom à ton staff (au moins 2 lettres)."
        return try {
            staffs().document(staffId).update(mapOf(
                "nom" to nomF.take(40), "description" to description.trim().take(200),
                "image" to image, "ecritureLibre" to ecritureLibre)).await()
            null
        } catch (e: Exception) { Erreurs.message(e) }
    }

    suspend fun changerRole(staffId: String, uid: String, admin: Boolean): String? = try {
        // admin true writes "admin", and false writes "membre".
        staffs().document(staffId).collection("membres").document(uid)
            .update("role", if (admin) "admin" else "membre").await(); null
    } catch (e: Exception) { Erreurs.message(e) }

    /** Envoie la notification au serveur, sans bloquer. */
    private fun notifierServeur(corps: JSONObject) {
        // A fresh scope on IO, apart from the Staffs scope, so arreter does not cancel a
        // notification already started.
        CoroutineScope(Dispatchers.IO).launch {
            // Fully qualified so that it calls the top-level notifierServeur and not this private
            // method of the same name.
            com.valrilin.munkoyo_mus.notifierServeur(corps)
        }
    }

    /** Téléverse une image de staff dans le stockage (via le serveur) et renvoie son URL. */
    suspend fun televerserImage(ctx: Context, uri: Uri): Pair<String?, String?> = withContext(Dispatchers.IO) {
        // Checks sign-in on the IO dispatcher, then hands the upload to the top-level
        // televerserImage.
        if (Compte.utilisateur == null) return@withContext Pair(null, "Tu n'es pas connecté.")
        // Réduit l'image en jpg pour aller vite, puis l'envoie par le lien de dépôt du serveur.
        com.valrilin.munkoyo_mus.televerserImage(ctx, uri)
    }

    /** Réduit une image (recadrée en carré, redimensionnée à 512 px, compressée en jpg). */
    internal fun compresserImage(ctx: Context, uri: Uri): ByteArray? {
        // The first pass only reads the dimensions; no pixels are decoded.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var echelle = 1
        // Doubles the sample size while halving still leaves the longest side at 1024 or more. For
        // example, 4000x3000: 4000/2 = 2000 gives 2, then 4000/4 = 1000 stops the loop, so the
        // image decodes at about 2000x1500.
        while (Math.max(opts.outWidth, opts.outHeight) / (echelle * 2) >= 1024) echelle *= 2
        val opts2 = BitmapFactory.Options().apply { inSampleSize = echelle }
        // A second stream is opened because the first was consumed by the bounds pass. If decoding
        // fails, null is returned.
        val bmp = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) } ?: return null
        val cote = Math.min(bmp.width, bmp.height)
        // Crops a centred square. For example, 2000x1500 gives a side of 1500, an x offset of 250
        // and a y offset of 0.
        var carré = Bitmap.createBitmap(bmp, (bmp.width - cote) / 2, (bmp.height - cote) / 2, cote, cote)
        // Images are only scaled down; a square of 512 or less is kept at its size.
        if (carré.width > 512) carré = Bitmap.createScaledBitmap(carré, 512, 512, true)
        val out = ByteArrayOutputStream()
        // JPEG at quality 80; the bytes are returned from memory.
        carré.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return out.toByteArray()
    }
}
