package com.valrilin.munkoyo_mus

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.firestore.SetOptions
import org.json.JSONArray

/** Historique des recherches texte : stocké en local et, si connecté, dans le compte. */
object Historique {
    /**
     * Stays null until init; before that, reads give an empty list and writes store nothing
     * locally.
     */
    private var prefs: SharedPreferences? = null
    private const val MAX = 30

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("historique", Context.MODE_PRIVATE)
    }

    /** Lit la liste depuis le stockage local (instantané). */
    @Synchronized
    fun lire(): List<String> {
        val raw = prefs?.getString("liste", "[]") ?: "[]"
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map { a.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    @Synchronized
    fun ajouter(q: String) {
        // Trimmed and cut to 100 characters before the duplicate check.
        val v = q.trim().take(100)
        if (v.isEmpty() || v.startsWith("http", true)) return // les liens ne comptent pas
        // Duplicates are matched ignoring case; the new entry goes first and the list keeps at
        // most MAX (30).
        val liste = lire().filterNot { it.equals(v, ignoreCase = true) }.toMutableList()
        liste.add(0, v)
        sauver(liste.take(MAX))
    }

    @Synchronized
    fun supprimer(q: String) {
        sauver(lire().filterNot { it.equals(q, ignoreCase = true) })
    }

    @Synchronized
    fun effacer() = sauver(emptyList())

    /** Vide le stockage local. */
    @Synchronized
    fun viderLocal() {
        // Local only: unlike effacer, nothing is pushed to the account.
        prefs?.edit()?.putString("liste", "[]")?.apply()
    }

    @Synchronized
    private fun sauver(liste: List<String>) {
        prefs?.edit()?.putString("liste", JSONArray(liste).toString())?.apply()
        // Every save also overwrites the account copy when signed in.
        envoyerVersCompte(liste)
    }

    /** Si connecté, pousse la liste dans le document de l'utilisateur. */
    private fun envoyerVersCompte(liste: List<String>) {
        val user = Compte.utilisateur ?: return
        Donnees.db.collection("munkoyo_utilisateurs").document(user.uid)
            .set(mapOf("historique" to liste), SetOptions.merge())
    }

    /** Fusionne l'historique local et celui du compte, des deux côtés. */
    fun fusionnerAvecCompte() {
        val user = Compte.utilisateur ?: return
        Donnees.db.collection("munkoyo_utilisateurs").document(user.uid).get()
            .addOnSuccessListener { doc ->
                @Suppress("UNCHECKED_CAST")
                val distant = (doc.get("historique") as? List<String>) ?: emptyList()
                // Local entries come first, so on a case-insensitive duplicate the local spelling
                // wins.
                val fusion = (lire() + distant)
                    .distinctBy { it.lowercase() }
                    .take(MAX)
                // The listener runs outside this object's lock, so the save takes it here.
                synchronized(this) { sauver(fusion) }
            }
    }
}
