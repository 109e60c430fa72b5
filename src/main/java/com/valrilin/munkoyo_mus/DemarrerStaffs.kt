package com.valrilin.munkoyo_mus

/**
 * Lance le chargement des staffs listes par l'utilisateur.
 */
suspend fun demarrerStaffs(ids: List<String>) {
    // The ids are passed to Staffs.chargerStaffs unchanged.
    Staffs.chargerStaffs(ids)
}
