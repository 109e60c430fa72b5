package com.valrilin.munkoyo_mus

// ─────────────────────────────────────────────
// MODÈLES
// ─────────────────────────────────────────────
data class ChansonPartagee(
    val videoId : String?,
    val titre   : String,
    val artiste : String,
    val duree   : String,
    val audioUrl: String = "",
    val paroles : String = ""
)
