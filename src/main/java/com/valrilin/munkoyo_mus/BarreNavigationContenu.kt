/*
 * Renders the bottom navigation bar from the shared tab state and account data; picking a tab
 * writes its index back into that state.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity

@Composable
fun BarreNavigationContenu(onglet: MutableIntState, onProfil: () -> Unit) {
    // A bottom keyboard inset of zero means the keyboard is closed; while it is open, the bar is
    // left out entirely.
    if (WindowInsets.ime.getBottom(LocalDensity.current) == 0) {
        BarreNavigation(
            ongletActif = onglet.intValue,
            photoUrl = Compte.utilisateur?.photoUrl?.toString(),
            connexionEnCours = Compte.connexionEnCours,
            onSelect = remember(onglet) { { index: Int -> onglet.intValue = index } },
            onProfil = onProfil
        )
    }
}
