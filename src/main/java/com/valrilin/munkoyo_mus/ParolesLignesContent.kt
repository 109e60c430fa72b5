/*
 * Shows lyrics as a fixed-height, centred scrolling list in which one line, chosen by index, is
 * emphasised and the others are dimmed. The caller owns both the scroll state and the current
 * index, so it can scroll the list and move the highlight, while this composable only reads them
 * and redraws when they change.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Vue des paroles affichées ligne à ligne : la ligne d'indice [indexParole]
 * est mise en avant (couleur ciel, plus grande, en gras), les autres sont
 * grisées.
 */
@Composable
internal fun ColumnScope.ParolesLignesContent(
    etatLignes: LazyListState,
    lignesParoles: List<String>,
    indexParole: Int
) {
    // The height is fixed at 160 dp, so longer lyrics scroll inside it, and passing etatLignes
    // lets the caller drive that scrolling.
    LazyColumn(
        state = etatLignes,
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        itemsIndexed(lignesParoles) { i, ligne ->
            val courant = i == indexParole
            Text(
                text = ligne,
                color = if (courant) ciel else Color.White.copy(alpha = .45f),
                fontSize = if (courant) 20.sp else 15.sp,
                fontWeight = if (courant) FontWeight.Black else FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
            )
        }
    }
}
