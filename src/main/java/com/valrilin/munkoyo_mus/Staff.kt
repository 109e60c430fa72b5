package com.valrilin.munkoyo_mus

/** Un staff : une liste partagée, avec son code et son créateur. */
data class Staff(
    val id: String,
    val nom: String,
    val description: String,
    val image: String,
    val code: String,
    val createurUid: String,
    val ecritureLibre: Boolean,
)
