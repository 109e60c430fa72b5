package com.valrilin.munkoyo_mus

/** Un membre d'un staff : son uid, son nom d'affichage, son rôle et sa date d'arrivée (ms). */
data class Membre(val uid: String, val nom: String, val role: String, val date: Long)
