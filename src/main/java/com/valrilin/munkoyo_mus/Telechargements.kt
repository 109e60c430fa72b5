/*
 * Tracks downloads reported by the Python bridge in a map keyed by download key, and shows them
 * through one shared progress notification plus one notification per finished or failed download.
 * A debut call on an empty map starts TelechargementService in the foreground, and removing the
 * last entry stops it and cancels the progress notification. init must run first: while appContext
 * is null, notifications and the service are skipped, and construireProgres throws. Public entry
 * points are synchronized on the object, so the Python thread and the service work on the same
 * map.
 */
package com.valrilin.munkoyo_mus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object Telechargements {
    private const val TAG = "MunkoyoMus"
    private const val CANAL = "telechargements"
    /**
     * The progress notification always reuses this id, so each update replaces it, and the service
     * passes it to startForeground.
     */
    const val ID_PROGRES = 2001

    /**
     * A pct of -1 means the percentage is not yet known.
     */
    private class Info(var titre: String, var pct: Int)

    private var appContext: Context? = null
    private val actifs = LinkedHashMap<String, Info>()
    /**
     * Time of the last posted progress update, used to limit unforced updates to one per 500 ms.
     */
    private var derniereMaj = 0L
    /**
     * Each end notification takes the next id from here, so finished downloads stack instead of
     * replacing each other; starting at 3000 keeps them apart from ID_PROGRES.
     */
    private var compteurFin = 3000

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Canal à importance basse, partagé par la progression et les fins.
            appContext!!.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CANAL, "Téléchargements", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Progression des téléchargements"
                }
            )
        }
    }

    private fun ouvrirApp(ctx: Context, onglet: Int): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("onglet", onglet)
        }
        // Request code onglet + 10 keeps the tab 0 and tab 1 intents as distinct pending intents,
        // so FLAG_UPDATE_CURRENT does not overwrite one tab's extra with the other's.
        return PendingIntent.getActivity(ctx, onglet + 10, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    @Synchronized
    fun debut(cle: String) {
        val premier = actifs.isEmpty()
        actifs[cle] = Info("Préparation…", -1)
        if (premier) demarrerService()
        mettreAJour(force = true)
    }

    @Synchronized
    fun progres(cle: String, titre: String, pct: Int) {
        // A progress report for a key never passed to debut adds the entry, but it does not start
        // the service.
        val info = actifs[cle] ?: Info(titre, pct).also { actifs[cle] = it }
        info.titre = titre
        info.pct = pct
        mettreAJour(force = false)
    }

    @Synchronized
    fun fini(cle: String, titre: String) {
        actifs.remove(cle)
        apresFin()
        notifierFin("Téléchargement terminé", titre)
    }

    @Synchronized
    fun erreur(cle: String, message: String) {
        actifs.remove(cle)
        apresFin()
        notifierFin("Échec du téléchargement", message.take(120))
    }

    @Synchronized
    fun aucunActif(): Boolean = actifs.isEmpty()

    // Notification de progression utilisée par le service pour startForeground().
    @Synchronized
    fun notificationProgres(): Notification = construireProgres()

    private fun apresFin() {
        if (actifs.isEmpty()) arreterService()
        else mettreAJour(force = true)
    }

    private fun construireProgres(): Notification {
        val ctx = appContext!!
        val nombre = actifs.size
        val pourcent: Int
        val titre: String
        // With one download its own title and percentage are shown; with none, the values fall
        // back to -1 and a default title.
        if (nombre <= 1) {
            val unique = actifs.values.firstOrNull()
            pourcent = unique?.pct ?: -1
            titre = unique?.titre ?: "Téléchargement"
        } else {
            val avecPourcent = actifs.values.filter { it.pct >= 0 }
            // For several downloads, this is the integer mean of the known percentages only: 40
            // and 75, with a third still at -1, give 115 / 2 = 57.
            pourcent = if (avecPourcent.isEmpty()) -1 else avecPourcent.sumOf { it.pct } / avecPourcent.size
            titre = "$nombre téléchargements en cours"
        }
        // A negative percentage makes the bar indeterminate and is clamped to 0 for the progress
        // value.
        return NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(titre)
            .setContentText(if (pourcent >= 0) "$pourcent %" else "Préparation…")
            .setProgress(100, pourcent.coerceAtLeast(0), pourcent < 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(ouvrirApp(ctx, 0))
            .build()
    }

    private fun mettreAJour(force: Boolean) {
        val ctx = appContext ?: return
        val maintenant = System.currentTimeMillis()
        // Unforced calls within 500 ms of the last post are dropped so fast progress reports do
        // not flood the notification manager; debut and end transitions force a post.
        if (!force && maintenant - derniereMaj < 500) return
        derniereMaj = maintenant
        try {
            NotificationManagerCompat.from(ctx).notify(ID_PROGRES, construireProgres())
        } catch (e: Exception) {
            Log.w(TAG, "Notification de progression impossible", e)
        }
    }

    private fun notifierFin(titre: String, texte: String) {
        val ctx = appContext ?: return
        val notification = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(titre)
            .setContentText(texte)
            .setAutoCancel(true)
            .setContentIntent(ouvrirApp(ctx, 1))
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(compteurFin++, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Notification de fin impossible", e)
        }
    }

    private fun demarrerService() {
        val ctx = appContext ?: return
        try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, TelechargementService::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "Service de téléchargement non démarré", e)
        }
    }

    private fun arreterService() {
        val ctx = appContext ?: return
        // Cancelling ID_PROGRES also removes the ongoing progress notification that the service
        // showed.
        ctx.stopService(Intent(ctx, TelechargementService::class.java))
        NotificationManagerCompat.from(ctx).cancel(ID_PROGRES)
    }
}
