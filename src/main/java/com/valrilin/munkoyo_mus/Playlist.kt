package com.valrilin.munkoyo_mus

/** Une playlist appartenant à un profil. */
data class Playlist(
    val id: String,
    val nom: String,
    val proprietaireUid: String,
    val proprietaireNom: String,
    val publique: Boolean,
    val pochette: String,
    val pistes: List<PisteListe>,
    val date: Long,
)
