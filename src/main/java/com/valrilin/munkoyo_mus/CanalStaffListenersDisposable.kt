package com.valrilin.munkoyo_mus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.firebase.firestore.ListenerRegistration

/**
 * All three listeners are removed when the effect leaves composition or its keys change.
 */
internal fun DisposableEffectScope.CanalStaffListenersDisposable(r1: ListenerRegistration, r2: ListenerRegistration, r3: ListenerRegistration): DisposableEffectResult = onDispose {
    r1.remove()
    r2.remove()
    r3.remove()
}
