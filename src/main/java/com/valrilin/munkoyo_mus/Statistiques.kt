/*
 * Reports app activity to Firestore at most once per day per device. A random identifier kept in
 * shared preferences keys a document in the day's "actifs" collection, and a separate installation
 * document is written once. Both preference flags are set only from success listeners, so a failed
 * write is tried again on a later call.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.util.UUID

object Statistiques {
    fun envoyerSiBesoin(ctx: Context) {
        try {
            val prefs = ctx.getSharedPreferences("statistiques", Context.MODE_PRIVATE)
            val jour = Donnees.jour()
            // The day marker is saved only after the daily write succeeds, so a failure earlier
            // the same day lets the next call send again.
            if (prefs.getString("dernier_envoi", "") == jour) return
            // On stocke un identifiant aléatoire, le jour, la version de l'app,
            // la version d'Android et l'heure d'envoi.
            val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("id", it).apply()
            }
            // A failure while reading package info leaves the version empty rather than stopping
            // the send.
            val version = try {
                val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                "${(info.versionName ?: "").take(20)} (${PackageInfoCompat.getLongVersionCode(info)})"
            } catch (e: Exception) {
                ""
            }
            val db = Donnees.db
            db.collection("munkoyo_stats").document(jour)
                .collection("actifs").document(id)
                .set(mapOf(
                    "version" to version.take(20),
                    "android" to Build.VERSION.SDK_INT,
                    "t" to System.currentTimeMillis()
                ))
                .addOnSuccessListener { prefs.edit().putString("dernier_envoi", jour).apply() }

            // Installation : enregistrée une seule fois, avec le jour du premier
            // lancement et le même identifiant aléatoire.
            if (!prefs.getBoolean("installation_enregistree", false)) {
                // The document is keyed by the same identifier, so a retry after a failed write
                // overwrites it instead of adding another.
                db.collection("munkoyo_installations").document(id)
                    .set(mapOf(
                        "premier_jour" to jour,
                        "t" to System.currentTimeMillis()
                    ))
                    .addOnSuccessListener {
                        prefs.edit().putBoolean("installation_enregistree", true).apply()
                    }
            }
        } catch (e: Exception) {
            // Only errors thrown synchronously land here; failed asynchronous writes just leave
            // the preference flags unset.
            Log.w("MunkoyoMus", "Statistiques non envoyées : ${e.message}")
        }
    }
}
