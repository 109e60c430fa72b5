package com.valrilin.munkoyo_mus

/** Ligne de paroles synchronisées : instant en ms depuis le début du titre, et son texte. */
data class LigneLrc(val ms: Long, val texte: String)
