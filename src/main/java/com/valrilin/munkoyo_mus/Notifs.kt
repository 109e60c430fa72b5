/*
 * Shows a status-bar notification that brings MainActivity back when tapped. On Android O and
 * later it first registers the channel, then builds a tap intent and an auto-cancelling big-text
 * notification, and posts it with a time-based ID, doing nothing if posting is refused.
 */
package com.valrilin.munkoyo_mus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notifications système affichées dans la barre d'état.
 */
object Notifs {
    const val CANAL = "activites"

    fun afficher(ctx: Context, titre: String, texte: String) {
        val app = ctx.applicationContext
        // Runs on every call, which does no harm because creating a channel whose id already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(CANAL, "Activité", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Actions de MUNKOYO MUSIQUE"
            }
            app.getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
        }
        // Toucher la notification ramène l'application et la retire.
        val ouvrir = Intent(app, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the title, so equal titles share one PendingIntent, while
        // different titles usually get separate ones.
        val pi = PendingIntent.getActivity(
            app, titre.hashCode(), ouvrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(app, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.parseColor("#0EA5E9"))
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The ID is the current time modulo 100000, for example 1234567 ms giving 34567, so
        // successive posts usually stack rather than replace each other.
        try {
            // Sans la permission de notifier, on ne fait rien.
            NotificationManagerCompat.from(app)
                .notify((System.currentTimeMillis() % 100000).toInt(), notif)
        } catch (_: SecurityException) {
            // Notifications refusées par l'utilisateur.
        }
    }
}
