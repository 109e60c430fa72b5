package com.valrilin.munkoyo_mus

/** Paroles de chanson enregistrées par l'utilisateur. */
data class Parole(
    val id: String,
    val titre: String,
    val artiste: String,
    val texte: String,
    val date: Long
)
