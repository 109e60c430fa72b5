package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Carte "à la une" de l'onglet Explorer : la première playlist de la liste, ouverte au clic.
@Composable
internal fun LazyItemScope.EcranExplorerItemContent(
    liste: List<Playlist>,
    ouverte: MutableState<Playlist?>,
) {
    // first() throws on an empty list, so this item needs at least one playlist in liste.
    CarteALaUne(liste.first()) { ouverte.value = liste.first() }
    Spacer(Modifier.height(22.dp))
}
