package com.valrilin.munkoyo_mus

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Champ de recherche en haut de la liste.
internal fun LazyListScope.RechercheItem(recherche: MutableState<String>) {
    // Each keystroke writes straight into the shared state, so anything reading it recomposes
    // on every change.
    item { RechercheChamp(recherche) }
}
