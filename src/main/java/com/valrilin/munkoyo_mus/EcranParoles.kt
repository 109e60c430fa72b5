package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun enregistrerParoles(
    trouvee: Parole?,
    ctxP: Context,
    envoi: MutableState<Boolean>,
    fTitre: MutableState<String>,
    fArtiste: MutableState<String>,
    fTexte: MutableState<String>,
    edition: MutableState<Boolean>,
    erreur: MutableState<String>
) {
    // The flag is cleared at the end whether the save succeeds or returns an error.
    envoi.value = true
    val err = Paroles.enregistrer(
        fTitre.value,
        fArtiste.value,
        fTexte.value,
        trouvee?.id
    )

    // A null result means success: editing closes and a notification shows the title.
    if (err == null) {
        edition.value = false
        Notifs.afficher(ctxP, "Paroles enregistrées", fTitre.value)
    } else {
        erreur.value = err
    }

    envoi.value = false
}

private suspend fun supprimerParole(trouvee: Parole) {
    Paroles.supprimer(trouvee.id)
}
