/*
 * Builds one track row, marking it active when its id matches the player's current id and playing
 * only while that player is also playing.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.PisteItem(
    items: List<Piste>,
    lecteur: LecteurControleur,
    filtrees: List<Piste>,
    cible: MutableState<Piste?>,
    i: Int
) {
    val piste = items[i]
    val estActive = piste.id == lecteur.idCourant
    val joue = estActive && lecteur.enLecture
    // Remembered callbacks keep the same instance across recompositions until their keys change; a
    // tap plays from index i, and a long press selects the track.
    val lancer = remember(lecteur, filtrees, i) { LancerPiste(lecteur, filtrees, i) }
    val selection = remember(piste) { SelectionPiste(piste, cible) }
    LignePiste(
        piste = piste,
        estActive = estActive,
        joue = joue,
        onClic = lancer,
        onLong = selection
    )
}
