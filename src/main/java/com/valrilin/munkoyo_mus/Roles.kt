package com.valrilin.munkoyo_mus

// Rôles dans un staff : un CRÉATEUR, des ADMIN et des MEMBRES.
object Roles {
    /**
     * Role strings are compared exactly, so spelling and case matter.
     */
    const val CREATEUR = "createur"
    const val ADMIN = "admin"
    const val MEMBRE = "membre"

    /** true si le rôle a des droits d'administration (créateur ou admin). */
    fun peutAdministrer(role: String): Boolean = role == CREATEUR || role == ADMIN
}
