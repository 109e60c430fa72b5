package com.valrilin.munkoyo_mus

import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Accès à la base de données (Cloud Firestore) et aux compteurs du jour.
 */
object Donnees {

    private const val TAG = "MunkoyoMus"

    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /** Date du jour (fuseau de Lubumbashi), reculée de [decalage] jours. */
    fun jour(decalage: Int = 0): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("Africa/Lubumbashi")
        // For decalage 1, this is the previous calendar day in Lubumbashi time. Locale.US keeps
        // the digits ASCII, so document IDs stay stable.
        return fmt.format(Date(System.currentTimeMillis() - decalage * 86_400_000L))
    }

    /** Fait avancer un compteur du jour. Un échec est seulement journalisé. */
    fun compter(champ: String) {
        try {
            // Incrementing with a merge creates the day's document on first use, and concurrent
            // increments add up on the server.
            db.collection("munkoyo_jours").document(jour())
                .set(mapOf(champ to FieldValue.increment(1L)), SetOptions.merge())
        } catch (e: Exception) {
            Log.w(TAG, "Compteur $champ impossible", e)
        }
    }
}
