package com.valrilin.munkoyo_mus

/**
 * Fiche d'un morceau d'une playlist.
 */
data class PisteListe(
    val titre: String,
    val artiste: String,
    val videoId: String,
    val audioUrl: String,
)
