package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyListScope

// Compteur du nombre de titres affichés.
internal fun LazyListScope.CompteurTitres(filtrees: List<Piste>) {
    // Shows the size of whatever list is passed. An empty list reads "0 titre(s)"; the "(s)"
    // covers both singular and plural.
    item { NombreTitres(filtrees) }
}
