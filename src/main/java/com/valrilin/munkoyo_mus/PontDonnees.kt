package com.valrilin.munkoyo_mus

import android.util.Log
import androidx.annotation.Keep
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

// Cache des recherches dans Firestore. Appelé depuis le thread du serveur Python.
@Keep
class PontDonnees {

    @Keep
    fun cacheLire(cle: String): String {
        return try {
            // Blocks the calling thread for up to 4 seconds. A timeout or any error returns "",
            // which the caller gets exactly as it would a miss.
            val snapshot = Tasks.await(Donnees.db.collection("munkoyo_recherches").document(cle).get(), 4, TimeUnit.SECONDS)
            // Une entrée expire après 30 jours ; sans champ maj, elle est considérée comme expirée.
            val maj = snapshot.getLong("maj") ?: 0L
            // The 30L makes the product a Long: 30 days is 2,592,000,000 ms, which is beyond Int
            // range.
            val recent = System.currentTimeMillis() - maj < 30L * 24 * 3600 * 1000
            if (snapshot.exists() && recent) snapshot.getString("json").orEmpty() else ""
        } catch (e: Exception) {
            ""
        }
    }

    @Keep
    fun cacheEcrire(cle: String, requete: String, json: String) {
        try {
            Donnees.db.collection("munkoyo_recherches").document(cle)
                .set(mapOf("q" to requete.take(100), "json" to json, "maj" to System.currentTimeMillis()))
        } catch (e: Exception) {
            Log.w("MunkoyoMus", "Cache non écrit", e) // le cache n'est pas critique
        }
    }

    @Keep
    fun compter(champ: String) = Donnees.compter(champ)
}
