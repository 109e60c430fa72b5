/*
 * Toggles the current user's like on a message inside a coroutine.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CanalStaffLikeAction(
    scope: CoroutineScope,
    staffId: String,
    m: MessageStaff,
    moi: String,
    erreur: MutableState<String?>
) {
    // The like is added when moi is absent from likes and removed otherwise.
    scope.launch { Staffs.basculerLike(staffId, m.id, !m.likes.contains(moi))?.let { e -> erreur.value = e } }
}
