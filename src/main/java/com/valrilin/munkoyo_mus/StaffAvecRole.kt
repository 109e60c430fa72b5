package com.valrilin.munkoyo_mus

/** Un staff avec le rôle et le nom propre du profil dans ce staff. */
data class StaffAvecRole(val staff: Staff, val role: String, val monNom: String)
