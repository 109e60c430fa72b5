/*
 * Builds the dispose handler that detaches the three Firestore listeners when the effect leaves
 * composition.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.firebase.firestore.ListenerRegistration

/**
 * Each registration is removed, so no snapshot callbacks run after disposal.
 */
internal fun DisposableEffectScope.CanalStaffListenersDisposable(arretStaff: ListenerRegistration, arretMembres: ListenerRegistration, arretMessages: ListenerRegistration): DisposableEffectResult = onDispose {
    arretStaff.remove()
    arretMembres.remove()
    arretMessages.remove()
}
