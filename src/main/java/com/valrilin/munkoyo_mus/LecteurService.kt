package com.valrilin.munkoyo_mus

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Service Media3 qui héberge ExoPlayer et sa [MediaSession]. Le service est indépendant de l'UI :
 * quand l'application est en arrière-plan, la musique continue et la notification de lecture
 * est gérée par la [MediaSessionService].
 */
class LecteurService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val joueur = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        // Shared with the rest of the app through the companion and cleared in onDestroy.
        LecteurService.joueur = joueur

        // Ouvre l'application sur l'onglet d'index 1.
        val ouvrir = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("onglet", 1)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with request code 12.
        val pending = PendingIntent.getActivity(
            this, 12, ouvrir,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        session = MediaSession.Builder(this, joueur)
            .setSessionActivity(pending)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Balayé depuis le récent-apps : on arrête si rien ne joue, sinon la musique continue.
        val joueur = session?.player
        // A paused player (playWhenReady false) or an empty queue counts as not playing, so the
        // service stops.
        if (joueur == null || !joueur.playWhenReady || joueur.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        session?.run {
            // The player belongs to the service and is released together with its session.
            player.release()
            release()
        }
        session = null
        // Cleared so no one keeps using a released player.
        joueur = null
        super.onDestroy()
    }

    companion object {
        /** Référence partagée vers le joueur du service, `null` quand le service n'existe pas. */
        @Volatile
        var joueur: ExoPlayer? = null
    }
}
