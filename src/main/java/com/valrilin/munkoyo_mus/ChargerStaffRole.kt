package com.valrilin.munkoyo_mus

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.tasks.await

/**
 * Charge le staff `id` + le membre de l'utilisateur `u` et retombe
 * sur un StaffAvecRole, ou null si le staff a disparu ou que la
 * lecture a echoue.
 */
suspend fun chargerStaffRole(id: String, u: FirebaseUser): StaffAvecRole? {
    return try {
        val snapStaff = Staffs.staffs().document(id).get().await()
        // A missing staff returns null before the member document is read.
        if (!snapStaff.exists()) {
            return null
        }
        val snapMembre = Staffs.staffs().document(id)
            .collection("membres").document(u.uid).get().await()
        val staff = Staffs.lireStaff(snapStaff)
        // A missing member document still gives a result, with role "membre" and an empty display
        // name.
        val role = snapMembre.getString("role") ?: "membre"
        val nomAffichage = snapMembre.getString("nomAffichage") ?: ""
        StaffAvecRole(staff, role, nomAffichage)
    } catch (e: Exception) {
        null
    }
}
