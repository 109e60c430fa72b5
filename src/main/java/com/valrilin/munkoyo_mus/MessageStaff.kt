package com.valrilin.munkoyo_mus

/**
 * Message posté par le staff, avec une chanson partagée facultative.
 */
data class MessageStaff(
    val id: String,
    val auteurUid: String,
    val auteurNom: String,
    val texte: String,
    val chanson: ChansonPartagee?,
    val date: Long,
    val likes: Set<String>,
    val nbCommentaires: Long
)
