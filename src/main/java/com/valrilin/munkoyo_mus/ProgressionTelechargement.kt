package com.valrilin.munkoyo_mus

import androidx.annotation.Keep

// Pont appelé par le serveur Python pour suivre les téléchargements.
@Keep
class ProgressionTelechargement {

    /**
     * Each call forwards to Telechargements, whose public methods are synchronized, so calls from
     * the server thread are serialized.
     */
    @Keep
    fun debut(cle: String) = Telechargements.debut(cle)

    @Keep
    fun progres(cle: String, titre: String, pct: Int) = Telechargements.progres(cle, titre, pct)

    @Keep
    fun fini(cle: String, titre: String) = Telechargements.fini(cle, titre)

    @Keep
    fun erreur(cle: String, message: String) = Telechargements.erreur(cle, message)
}
