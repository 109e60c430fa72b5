/*
 * Shows mixing progress as a labelled percentage row, a 12 dp gap, then a bar. Reading
 * progressionState.value in composition redraws both whenever it changes.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProgressionContent(
    private val progressionState: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        LigneValeur(
            "Assemblage de ta voix et de la musique",
            "${progressionState.value} %",
            Icons.Rounded.GraphicEq
        )
        Spacer(Modifier.height(12.dp))
        // Float division turns the 0–100 percentage into a fraction, e.g. 45 becomes 0.45f.
        BarreProgres(progressionState.value / 100f, ciel)
    }
}
