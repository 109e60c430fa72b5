/*
 * Lets the user set the voice gain with a slider limited to 1.4–2.6, and labels the two directions
 * of the setting underneath. The gain lives in a MutableState passed in by the caller, so the
 * slider reads and writes the caller's value, and any change recomposes the readers of that state.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Contenu de la carte de réglage du gain de la voix (×1.4 à ×2.6), suivi
 * des deux repères « Instrumentale plus basse » et « Voix plus forte ».
 */
@Composable
internal fun ColumnScope.VoixGainContent(gainVoixEtat: MutableState<Float>) {
    var gainVoix by gainVoixEtat
    // The label is formatted to one decimal in the default locale, so 2.0f shows as "×2.0" or
    // "×2,0".
    ReglageSlider(
        titre = "Ta voix",
        valeur = "×" + String.format("%.1f", gainVoix),
        valeurCourante = gainVoix,
        plage = 1.4f..2.6f,
        icone = Icons.Rounded.Mic,
        surChange = { gainVoix = it }
    )
    // SpaceBetween puts the first label at the left edge and the second at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text("Instrumentale plus basse", color = texteDoux, fontSize = 10.sp)
        Text("Voix plus forte", color = texteDoux, fontSize = 10.sp)
    }
}
