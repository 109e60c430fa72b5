/*
 * Calls Staffs.supprimerStaff. A non-null message fills resultat, sets echec and returns early;
 * otherwise onQuitte runs.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

internal suspend fun supprimerStaffReglage(
    staffId: String,
    onQuitte: () -> Unit,
    resultat: MutableState<String?>,
    echec: MutableState<Boolean>
) {
    Staffs.supprimerStaff(staffId)?.let {
        resultat.value = it
        echec.value = true
        return
    }
    onQuitte()
}
