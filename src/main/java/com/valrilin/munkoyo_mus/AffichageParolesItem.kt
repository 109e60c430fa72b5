/*
 * Renders one lyric row of a lazy list. The row whose index equals actuelle is drawn in the ciel
 * colour, bold, at 22 sp. Every other row is half-transparent white, normal weight, at 18 sp. A
 * fresh instance holding the parsed lines and the current index is built for each item call.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AffichageParolesItem(
    private val items: List<LigneLrc>,
    private val actuelle: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes straight into items, so i must lie in 0 until items.size; AffichageParoles meets
        // this by passing liste.size as the item count.
        val ligne = items[i]
        // Blank lines are shown as a musical note
        val t = ligne.texte.ifBlank { "\u266a" }
        val couleur = if (i == actuelle)
            ciel
        else
            Color.White.copy(alpha = 0.5f)
        val taille = if (i == actuelle)
            22.sp
        else
            18.sp
        val poids = if (i == actuelle)
            FontWeight.Bold
        else
            FontWeight.Normal

        Text(
            text = t,
            color = couleur,
            fontSize = taille,
            fontWeight = poids,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
        )
    }
}
