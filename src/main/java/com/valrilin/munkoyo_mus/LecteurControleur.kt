/*
 * Keeps playback state that Compose can observe in step with the media session service, and
 * forwards user commands to it. connecter builds a controller asynchronously. When it is ready on
 * the main thread, the listener is attached and rafraichir copies the whole player state into the
 * observable fields, again after every later player event. Every command returns silently while no
 * controller exists, so calls made before the connection completes or after liberer are dropped.
 * majPosition refreshes only position and duration, for callers that poll between events.
 */
package com.valrilin.munkoyo_mus

import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * Côté UI : se lie au [LecteurService] via un [MediaController] et expose l'état observable
 * pour l'écran (lecture en cours, piste, position, options).
 */
class LecteurControleur(private val ctx: Context) {

    /**
     * A non-null future means a connection is pending or established, so connecter does nothing
     * until liberer clears it.
     */
    private var futur: ListenableFuture<MediaController>? = null
    private var ctrl: MediaController? = null

    var enLecture by mutableStateOf(false)
    var aMedia by mutableStateOf(false)
    var idCourant by mutableStateOf<String?>(null)
    var titre by mutableStateOf("")
    var artiste by mutableStateOf("")
    var position by mutableLongStateOf(0L)
    var duree by mutableLongStateOf(0L)
    var aleatoire by mutableStateOf(false)
    var repetition by mutableIntStateOf(Player.REPEAT_MODE_OFF)
    var vitesse by mutableFloatStateOf(1f)
    var couvertureChemin by mutableStateOf<String?>(null)

    private val ecouteur = object : Player.Listener {
        // onEvents arrives once per batch of changes, and each batch re-reads the full state
        // rather than handling events one by one.
        override fun onEvents(player: Player, events: Player.Events) = rafraichir()
    }

    fun connecter() {
        if (futur != null) return
        val jeton = SessionToken(ctx, ComponentName(ctx, LecteurService::class.java))
        val f = MediaController.Builder(ctx, jeton).buildAsync()
        futur = f
        f.addListener({
            try {
                // get does not block here, because the listener runs only once the future is done.
                // A failed build throws, is logged, and leaves ctrl null, so every command stays a
                // no-op.
                ctrl = f.get()
                ctrl?.addListener(ecouteur)
                rafraichir()
            } catch (e: Exception) {
                Log.e("MunkoyoMus", "Connexion au lecteur impossible", e)
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    fun liberer() {
        ctrl?.removeListener(ecouteur)
        // releaseFuture releases the controller if it was built, or cancels a build that is still
        // pending.
        futur?.let { MediaController.releaseFuture(it) }
        futur = null
        ctrl = null
    }

    private fun rafraichir() {
        val c = ctrl ?: return
        enLecture = c.isPlaying
        aMedia = c.mediaItemCount > 0
        idCourant = c.currentMediaItem?.mediaId
        titre = c.mediaMetadata.title?.toString() ?: ""
        artiste = c.mediaMetadata.artist?.toString() ?: ""
        couvertureChemin = c.mediaMetadata.artworkUri?.path
        aleatoire = c.shuffleModeEnabled
        repetition = c.repeatMode
        vitesse = c.playbackParameters.speed
        val d = c.duration
        // An unknown duration (C.TIME_UNSET) or a negative one becomes 0, so the screen never
        // shows a negative length.
        duree = if (d == C.TIME_UNSET || d < 0) 0L else d
        position = c.currentPosition
    }

    /** Met à jour la position et, si elle est connue, la durée. */
    fun majPosition() {
        val c = ctrl ?: return
        position = c.currentPosition
        val d = c.duration
        // Unlike rafraichir, an unknown duration keeps the last known value instead of resetting
        // it to 0.
        if (d != C.TIME_UNSET && d >= 0) duree = d
    }

    // --- Commandes ---------------------------------------------------------

    /** Remplace la file par [pistes] et lance la lecture à [index]. */
    fun jouerListe(pistes: List<Piste>, index: Int) {
        val c = ctrl ?: return
        c.setMediaItems(pistes.map { it.versMediaItem() }, index, 0L)
        c.prepare()
        c.play()
    }

    fun basculerLecture() {
        val c = ctrl ?: return
        if (c.isPlaying) c.pause() else {
            // After playback has ended, seeking to 0 rewinds the current item so that play starts
            // it again.
            if (c.playbackState == Player.STATE_ENDED) c.seekTo(0)
            c.play()
        }
    }

    fun suivant() {
        ctrl?.seekToNextMediaItem()
    }

    /** Ramène au début si on est plus loin que 3 s, sinon piste précédente. */
    fun precedent() {
        val c = ctrl ?: return
        // At 5000 ms this rewinds the current track to 0. At 2000 ms it goes to the previous item
        // instead.
        if (c.currentPosition > 3_000) c.seekTo(0) else c.seekToPreviousMediaItem()
    }

    fun aller(ms: Long) {
        ctrl?.seekTo(ms)
    }

    fun decaler(deltaMs: Long) {
        val c = ctrl ?: return
        // At position 4000 with a delta of -10000, the target of -6000 becomes 0. At 175000 with a
        // delta of +10000 and a duration of 180000, the target is capped at 180000. With an
        // unknown duration, only the lower bound applies.
        val cible = (c.currentPosition + deltaMs).coerceAtLeast(0)
        val d = c.duration
        c.seekTo(if (d != C.TIME_UNSET && d > 0) cible.coerceAtMost(d) else cible)
    }

    fun basculerAleatoire() {
        val c = ctrl ?: return
        c.shuffleModeEnabled = !c.shuffleModeEnabled
    }

    fun cyclerRepetition() {
        val c = ctrl ?: return
        // Each call steps the mode from OFF to ALL, then to ONE, then back to OFF.
        c.repeatMode = when (c.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    fun changerVitesse(v: Float) {
        ctrl?.setPlaybackSpeed(v)
    }
}
