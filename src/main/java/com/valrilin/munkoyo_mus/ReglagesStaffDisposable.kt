package com.valrilin.munkoyo_mus

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ReglagesStaffDisposable(
    private val r1: ListenerRegistration,
    private val r2: ListenerRegistration
) : DisposableEffectResult {
    /**
     * Removes both listeners when the effect leaves composition, stopping further updates.
     */
    override fun dispose() {
        r1.remove()
        r2.remove()
    }
}
