package com.valrilin.munkoyo_mus

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

/**
 * Minuterie de sommeil globale : met la lecture en pause au bout d'un certain
 * nombre de minutes. Tick de 1 s sur le Handler principal.
 */
object MinuterieSommeil {
    /** Heure d'arrêt prévue (elapsedRealtime) ; 0 = minuterie inactive. */
    var finMs by mutableLongStateOf(0L)
    var restantMs by mutableLongStateOf(0L)

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Protection : un tick encore en file après un annuler() ne doit
            // pas pouvoir arrêter la lecture ni réarmer la minuterie.
            if (finMs == 0L) return
            val restant = finMs - SystemClock.elapsedRealtime()
            if (restant <= 0L) {
                LecteurService.joueur?.pause()
                annuler()
            } else {
                // Refreshed once per tick, so the displayed value can lag by up to one second.
                restantMs = restant
                handler.postDelayed(this, 1000)
            }
        }
    }

    fun demarrer(minutes: Int) {
        // Drops any pending tick first, so restarting never leaves two tick chains pausing early.
        handler.removeCallbacks(tick)
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes. The Long
        // multiply avoids Int overflow, e.g. 30 gives 1_800_000 ms.
        finMs = SystemClock.elapsedRealtime() + minutes * 60_000L
        restantMs = minutes * 60_000L
        handler.post(tick)
    }

    fun annuler() {
        handler.removeCallbacks(tick)
        finMs = 0L
        restantMs = 0L
    }
}
