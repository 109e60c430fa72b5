package com.valrilin.munkoyo_mus

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Charge tous les staffs listes en parallele (un async par id),
 * puis ne garde que les resultats non nuls.
 */
suspend fun CoroutineScope.chargerStaffsListe(ids: List<String>, user: FirebaseUser): List<StaffAvecRole> {
    // All reads start at once in the receiver scope rather than one after another.
    val deferred = ids.map { id -> async { chargerStaffRole(id, user) } }
    // awaitAll keeps the order of ids, so the surviving staffs stay in list order.
    return deferred.awaitAll().filterNotNull()
}
