package com.valrilin.munkoyo_mus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Réception des annonces / messages push (Firebase Cloud Messaging).
 *
 * On s'abonne au sujet [SUJET] et les annonces sont affichées sur le canal [CANAL].
 */
object Annonces {
    const val CANAL = "annonces"
    const val SUJET = "tous"
    const val CANAL_MESSAGES = "messages"
    const val CANAL_STAFF = "staff"

    /** À appeler une fois au lancement : crée le canal et s'abonne au sujet. */
    fun init(ctx: Context) {
        // Canal Android 8+ (requis pour afficher les pop-ups).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(
                CANAL, "Annonces",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Messages et mises à jour de MUNKOYO MUSIQUE" }
            ctx.applicationContext
                .getSystemService(NotificationManager::class.java)
                .createNotificationChannel(canal)
            // Canaux de la boîte de réception et des staffs, réglables à part des annonces.
            for ((id, nom) in listOf(CANAL_MESSAGES to "Messages", CANAL_STAFF to "Staffs")) {
                ctx.applicationContext.getSystemService(NotificationManager::class.java)
                    .createNotificationChannel(NotificationChannel(id, nom, NotificationManager.IMPORTANCE_HIGH))
            }
        }
        FirebaseMessaging.getInstance().subscribeToTopic(SUJET)
            .addOnFailureListener { Log.w("MunkoyoMus", "Abonnement aux annonces impossible", it) }
    }

    /** Affiche une notification simple. */
    fun afficher(ctx: Context, titre: String, texte: String, type: String?) {
        // Tap sur la notification → ouvre l'application sur le premier onglet,
        // en transmettant le type d'annonce s'il est fourni.
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP hands the tap to an existing MainActivity instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("onglet", 0)
            if (type != null) putExtra("type", type)
        }
        // The fixed request code 20 makes every annonce share this PendingIntent, and
        // UPDATE_CURRENT replaces its extras, so tapping any older notification delivers the
        // latest type.
        val pi = PendingIntent.getActivity(
            ctx, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // notify can throw, for example when notifications are not permitted; the annonce is then
        // only logged and dropped.
        try {
            // The id lies in 5000..104999 and repeats every 100 seconds. For example, a clock
            // ending in 1234567 gives 34567 + 5000 = 39567.
            NotificationManagerCompat.from(ctx).notify(
                (System.currentTimeMillis() % 100000).toInt() + 5000, notif
            )
        } catch (e: Exception) {
            Log.w("MunkoyoMus", "Annonce non affichée", e)
        }
    }
}
