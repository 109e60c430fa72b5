/*
 * Closed set of staff screens, where Liste and Creer carry no data and the others carry ids or
 * text, so a when over it can be exhaustive.
 */
package com.valrilin.munkoyo_mus

sealed class VueStaff {
    object Liste : VueStaff()
    object Creer : VueStaff()
    data class Rejoindre(val code: String) : VueStaff()
    data class Canal(val id: String) : VueStaff()
    data class Commentaires(val staffId: String, val msgId: String, val texte: String, val auteur: String) : VueStaff()
    data class Reglages(val id: String) : VueStaff()
}
