/*
 * Lets a DisposableEffect stop both Firestore listeners, staff and members, by removing each one
 * on dispose.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ReglagesStaffDisposable(
    private val arretStaff: ListenerRegistration,
    private val arretMembres: ListenerRegistration
) : DisposableEffectResult {
    override fun dispose() {
        arretStaff.remove()
        arretMembres.remove()
    }
}
