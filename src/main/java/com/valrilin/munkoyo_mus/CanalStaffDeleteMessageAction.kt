/*
 * Deletes the message through Staffs and stores any returned error text for display.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

internal suspend fun CanalStaffDeleteMessageAction(staffId: String, m: MessageStaff, erreur: MutableState<String?>) {
    val e = Staffs.supprimerMessage(staffId, m.id)
    if (e != null) erreur.value = e
}
