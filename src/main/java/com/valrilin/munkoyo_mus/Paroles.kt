package com.valrilin.munkoyo_mus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.firestore.ListenerRegistration
import java.text.Normalizer
import kotlinx.coroutines.tasks.await

/**
 * Bibliothèque de paroles synchronisée via Firestore :
 * /munkoyo_utilisateurs/{uid}/paroles
 *
 * Recherche automatique : les détails d'une chanson (titre + artiste) sont comparés
 * aux paroles enregistrées (tolérance aux différences de casse, d'accents et de mentions
 * comme "Official Video"), et la piste la plus proche est retenue.
 */
object Paroles {

    var liste by mutableStateOf<List<Parole>>(emptyList())
        private set
    var erreur by mutableStateOf<String?>(null)
        private set

    private var ecoute: ListenerRegistration? = null

    private fun col(uid: String) =
        Donnees.db.collection("munkoyo_utilisateurs").document(uid).collection("paroles")

    fun demarrer() {
        // Any previous listener is removed first, so only one is ever active. With no signed-in
        // user the list stays empty.
        arreter()
        val uid = Compte.utilisateur?.uid ?: return
        ecoute = col(uid).addSnapshotListener { snap, e ->
            if (e != null) { erreur = Erreurs.message(e); return@addSnapshotListener }
            erreur = null
            // A null snapshot yields an empty list. Missing fields default to "" and a missing
            // date to 0.
            liste = snap?.documents?.map { d ->
                Parole(
                    id = d.id,
                    titre = d.getString("titre").orEmpty(),
                    artiste = d.getString("artiste").orEmpty(),
                    texte = d.getString("texte").orEmpty(),
                    date = d.getLong("date") ?: 0
                )
            } ?: emptyList()
        }
    }

    fun arreter() {
        ecoute?.remove()
        ecoute = null
        liste = emptyList()
    }

    // --- recherche de similitude -------------------------------------------------

    /** Mots "bruit" retirés avant comparaison. */
    private val MOTS_PARASITES = setOf(
        "official", "officiel", "video", "videos", "audio", "lyrics", "lyric", "paroles",
        "clip", "hd", "hq", "remix", "version", "ft", "feat", "featuring"
    )

    /** Convertit un intitulé en titre "canonique" : minuscules, sans accents ni parenthèses/mentions. */
    fun normaliser(s: String): String {
        val minus = s.lowercase()
        val sansAccents = Normalizer.normalize(minus, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        // Retire les groupes entre parenthèses/crochets ((Official Video), [Remix]...)
        // et tout ce qui n'est pas lettre/chiffre/espace.
        return sansAccents
            .replace(Regex("\\([^)]*\\)|\\[[^\\]]*\\]"), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .split(" ")
            .filter { it.isNotEmpty() && it !in MOTS_PARASITES }
            .joinToString(" ")
    }

    private fun levenshtein(a: String, b: String): Int {
        val dp = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            // prec keeps the previous row's diagonal value before dp[j] is overwritten. A single
            // row keeps memory at the length of b plus one.
            var prec = dp[0]
            dp[0] = i
            for (j in 1..b.length) {
                val tmp = dp[j]
                val cout = if (a[i - 1] == b[j - 1]) 0 else 1
                dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prec + cout)
                prec = tmp
            }
        }
        return dp[b.length]
    }

    /** Similitude 0..1 entre deux chaînes (mots communs + distance d'édition, meilleur des deux). */
    private fun similarite(a: String, b: String): Double {
        // A title that normalizes to nothing, such as one made only of noise words or non-Latin
        // letters, never matches.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0
        // This is a substring test on normalized text. "hello" inside "hello world" scores 0.92,
        // which clears the 0.72 threshold whatever the length difference.
        if (a.contains(b) || b.contains(a)) return 0.92 // l'une contient l'autre
        // The edit count is divided by the longer length: "abc" vs "abd" gives 1 - 1/3 ≈ 0.67.
        val levSim = 1.0 - levenshtein(a, b).toDouble() / maxOf(a.length, b.length)
        // Recouvrement de mots (utile quand l'ordre ou des mots diffèrent légèrement)
        val ma = a.split(" ").toSet()
        val mb = b.split(" ").toSet()
        // Shared words are divided by all distinct words: "a b c" vs "a b d" gives 2/4 = 0.5.
        val jaccard = ma.intersect(mb).size.toDouble() / ma.union(mb).size.toDouble()
        return maxOf(levSim, jaccard)
    }

    /**
     * Cherche dans la bibliothèque la parole la plus proche de (titre, artiste).
     * Retourne null si rien ne ressemble assez.
     */
    fun chercher(titre: String, artiste: String): Parole? {
        val t = normaliser(titre)
        val a = normaliser(artiste)
        // Bonus quand l'artiste correspond aussi (départage deux titres proches)
        return liste.maxByOrNull { p ->
            val scoreTitre = similarite(t, normaliser(p.titre))
            val bonusArtiste = if (a.isNotEmpty() && p.artiste.isNotBlank() &&
                similarite(a, normaliser(p.artiste)) > 0.8) 0.05 else 0.0
            scoreTitre + bonusArtiste
        }?.takeIf { p ->
            val score = similarite(t, normaliser(p.titre)) +
                if (a.isNotEmpty() && p.artiste.isNotBlank() &&
                    similarite(a, normaliser(p.artiste)) > 0.8) 0.05 else 0.0
            // This recomputes the same score as maxByOrNull, so both formulas must change
            // together. The maximum is 1.05 with the artist bonus.
            score >= 0.72
        }
    }

    // --- enregistrement ----------------------------------------------------------

    /** Enregistre (ou remplace, si id fourni) des paroles. Null = OK, sinon message d'erreur. */
    suspend fun enregistrer(titre: String, artiste: String, texte: String, idExistant: String?): String? {
        val uid = Compte.utilisateur?.uid ?: return "Connecte-toi avec Google pour enregistrer des paroles."
        // Lengths are checked after trimming, so whitespace alone is rejected.
        if (titre.trim().length < 2) return "Indique le titre de la chanson."
        if (texte.trim().length < 5) return "Écris les paroles avant d'enregistrer."
        return try {
            val donnees = mapOf(
                "titre" to titre.trim().take(120),
                "artiste" to artiste.trim().take(100),
                "texte" to texte.trim().take(20000),
                "date" to System.currentTimeMillis()
            )
            // set replaces the whole document, so editing also resets the date. add lets Firestore
            // generate the id.
            if (idExistant != null) col(uid).document(idExistant).set(donnees).await()
            else col(uid).add(donnees).await()
            null
        } catch (ex: Exception) {
            Erreurs.message(ex)
        }
    }

    suspend fun supprimer(id: String): String? {
        val uid = Compte.utilisateur?.uid ?: return "Tu n'es pas connecté."
        return try {
            col(uid).document(id).delete().await()
            null
        } catch (ex: Exception) {
            Erreurs.message(ex)
        }
    }

    // --- paroles synchronisées (LRC) ---------------------------------------------

    /** Ligne LRC : horodatage en ms absolus + texte. */
    private val LRC = Regex("^\\[(\\d{1,2}):(\\d{2})(?:[.:](\\d{1,3}))?](.*)$")

    /**
     * Parse un texte au format LRC ([mm:ss.xx] paroles). Retourne null si moins de
     * deux horodatages exploitables sont trouvés.
     */
    fun parserLrc(texte: String): List<LigneLrc>? {
        val lignes = texte.lines().mapNotNull { ligne ->
            val m = LRC.matchEntire(ligne.trim()) ?: return@mapNotNull null
            val min = m.groupValues[1].toLong()
            val sec = m.groupValues[2].toLong()
            // Fraction : 2 chiffres = centièmes, 3 = millièmes, absente = 0
            val frac = m.groupValues[3].padEnd(3, '0').take(3).toLongOrNull() ?: 0L
            // [01:02.50] gives 60000 + 2000 + 500 = 62500 ms.
            LigneLrc(min * 60_000 + sec * 1_000 + frac, m.groupValues[4].trim())
        }
        // Au moins deux lignes horodatées pour considérer le fichier comme synchronisé.
        return if (lignes.size >= 2) lignes.sortedBy { it.ms } else null
    }
}
