/*
 * Builds and posts high-priority notifications that reopen MainActivity with a "type" extra, one
 * for inbox messages and one for staff events. Each function derives one integer id and uses it
 * both as the PendingIntent request code and as the notification id, then posts; any exception
 * from posting is logged, not thrown.
 */
@file:JvmName("AnnoncesKt")

package com.valrilin.munkoyo_mus

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Notification d'un nouveau message reçu ou d'une réponse, avec un identifiant
 *  tiré de `mid` pour ne pas écraser une autre notification de boîte de réception. */
fun Annonces.afficherMessage(
    ctx: Context,
    titre: String,
    texte: String,
    mid: String?,
    type: String
) {
    // A message with the same mid yields the same id, so it replaces its earlier notification; a
    // null mid falls back to the current time, giving a fresh slot.
    val notificationId = (mid ?: System.currentTimeMillis().toString()).hashCode()
    val intention = Intent(ctx, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra("type", type)
    }
    // Using the id as request code keeps PendingIntents of different notifications apart, since
    // extras alone do not distinguish them; FLAG_UPDATE_CURRENT refreshes the extras when an id is
    // reused.
    val pi = android.app.PendingIntent.getActivity(
        ctx, notificationId, intention,
        android.app.PendingIntent.FLAG_IMMUTABLE or
            android.app.PendingIntent.FLAG_UPDATE_CURRENT
    )
    val notif = NotificationCompat.Builder(ctx, Annonces.CANAL_MESSAGES)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(titre)
        .setContentText(texte)
        .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .build()
    try {
        NotificationManagerCompat.from(ctx).notify(notificationId, notif)
    } catch (e: Exception) {
        Log.w("MunkoyoMus", "Notification de message non affichée", e)
    }
}

/** Notification de staff : arrivée de membre ou message. `staffId` indique quel
 *  staff ouvrir au toucher de la notification. */
fun Annonces.afficherStaff(
    ctx: Context,
    titre: String,
    texte: String,
    staffId: String,
    type: String
) {
    val intention = Intent(ctx, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra("type", type)
        putExtra("staffId", staffId)
    }
    // The timestamp makes every call unique, so repeated events for one staff stack instead of
    // replacing each other.
    val notificationId =
        (staffId + type + System.currentTimeMillis()).hashCode()
    val pi = android.app.PendingIntent.getActivity(
        ctx, notificationId, intention,
        android.app.PendingIntent.FLAG_IMMUTABLE or
            android.app.PendingIntent.FLAG_UPDATE_CURRENT
    )
    val notif = NotificationCompat.Builder(ctx, Annonces.CANAL_STAFF)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(titre)
        .setContentText(texte)
        .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .build()
    // Keeps a refused post from reaching the caller.
    try {
        NotificationManagerCompat.from(ctx).notify(notificationId, notif)
    } catch (e: Exception) {
        Log.w("MunkoyoMus", "Notification de staff non affichée", e)
    }
}
