/*
 * Calls Staffs.changerRole with true unless the member's role is "admin"; any non-null message
 * returned fills resultat and sets echec.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.runtime.MutableState

internal suspend fun changerRoleReglage(
    staffId: String,
    m: Membre,
    resultat: MutableState<String?>,
    echec: MutableState<Boolean>
) {
    Staffs.changerRole(staffId, m.uid, m.role != "admin")?.let {
        resultat.value = it
        echec.value = true
    }
}
