package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compteur du nombre de titres affichés.
private fun LazyListScope.CompteurTitres(filtrees: List<Piste>) {
    // Shows the size of whatever list is passed. An empty list reads "0 titre(s)"; the "(s)"
    // covers both singular and plural.
    item {
        Text(
            text = "${filtrees.size} titre(s)",
            modifier = Modifier.padding(
                horizontal = 20.dp,
                vertical = 4.dp
            ),
            color = texteDoux,
            fontSize = 13.sp
        )
    }
}
