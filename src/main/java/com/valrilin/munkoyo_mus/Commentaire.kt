/*
 * Holds one comment's id, author uid and name, text and numeric date as an immutable value.
 */
package com.valrilin.munkoyo_mus

data class Commentaire(
    val id        : String,
    val auteurUid : String,
    val auteurNom : String,
    val texte     : String,
    val date      : Long
)
