/*
 * A Robolectric shadow for AudioTrack that moves the reported playback head forward by elapsed
 * uptime multiplied by the sample rate. The head never goes past what the base shadow reports, and
 * flush resets it to zero.
 */
package com.valrilin.munkoyo_mus

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** La sortie audio de l'appareil : elle joue au rythme de l'horloge au lieu de tout consommer d'un coup. */
@Implements(AudioTrack::class)
class SortieAudio : ShadowAudioTrack() {
    @field:RealObject private lateinit var piste: AudioTrack
    private var tete = 0L
    private var avant = 0L
    private var jouait = false

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val maintenant = SystemClock.uptimeMillis()
        val joue = piste.playState == AudioTrack.PLAYSTATE_PLAYING
        // Time counts only when the track was playing on two calls in a row; at 44100 Hz, 100 ms
        // adds 4410 frames.
        if (joue && jouait) tete += (maintenant - avant) * piste.sampleRate / 1000
        jouait = joue; avant = maintenant
        tete = minOf(tete, super.getPlaybackHeadPosition().toLong())
        return tete.toInt()
    }

    @Implementation override fun flush() { super.flush(); tete = 0 }
}
