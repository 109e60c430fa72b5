package com.valrilin.munkoyo_mus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Stops the running karaoke session when the effect leaves composition.
class SessionDisposable(private val sessionState: MutableState<Karaoke.Session?>) :
    DisposableEffectResult {
    /**
     * This runs when the effect leaves composition.
     */
    override fun dispose() {
        // If no session was ever started, there is nothing to stop.
        sessionState.value?.arreter()
    }
}
