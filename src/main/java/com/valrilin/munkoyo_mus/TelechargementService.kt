package com.valrilin.munkoyo_mus

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat

// Service de premier plan minimal. Il explique à Android pourquoi l'application
// est autorisée à poursuivre un téléchargement écran éteint ; les notifications
// sont celles de la classe Telechargements.
class TelechargementService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    // On initialise le contexte et le canal de notifications ici.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Telechargements.init(this)
        // The DATA_SYNC type only exists from Android 10 (Q); earlier versions get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        try {
            // This runs before the aucunActif check, so a service started with
            // startForegroundService always reaches startForeground, even when nothing is left to
            // download.
            ServiceCompat.startForeground(
                this,
                Telechargements.ID_PROGRES,
                Telechargements.notificationProgres(),
                type
            )
        } catch (e: Exception) {
            // Android peut refuser le démarrage au premier plan ; on arrête alors le service.
            Log.w("MunkoyoMus", "startForeground refusé", e)
            stopSelf()
            return START_NOT_STICKY
        }
        // The last download may have ended before the service started; in that case the service
        // stops at once.
        if (Telechargements.aucunActif()) stopSelf()
        return START_NOT_STICKY
    }
}
