/*
 * Disposing this Compose effect result removes the wrapped Firestore listener, which ends its
 * updates.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class CommentairesStaffDisposable(
    private val registration: ListenerRegistration,
) : DisposableEffectResult {
    override fun dispose() {
        registration.remove()
    }
}
