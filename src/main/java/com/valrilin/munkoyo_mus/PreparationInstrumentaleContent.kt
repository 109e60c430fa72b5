/*
 * Fills the instrumental preparation card from one integer, showing it as a labelled percentage,
 * as a progress bar and with a short note.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenu de la carte de préparation de l'instrumentale : le pourcentage
 * d'avancement, la barre de progression et un court texte d'explication.
 */
@Composable
internal fun ColumnScope.PreparationInstrumentaleContent(progression: Int) {
    LigneValeur("Préparation de l'instrumentale", "$progression %", Icons.Rounded.GraphicEq)
    Spacer(Modifier.height(12.dp))
    // The bar receives a fraction rather than a percentage, so a progression of 45 becomes 0.45f
    // and 100 becomes 1f.
    BarreProgres(progression / 100f, ciel)
    Text(
        text = "On sépare la voix de la musique. Ça peut prendre un moment.",
        color = texteDoux,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 10.dp)
    )
}
