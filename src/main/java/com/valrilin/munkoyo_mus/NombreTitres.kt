/*
 * Lazy-list row that shows how many tracks the current filter kept, as a muted caption.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.NombreTitres(filtrees: List<Piste>) {
    // The count is the list size, so an empty filter result shows "0 titre(s)".
    Text(
        "${filtrees.size} titre(s)",
        color = texteDoux,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)
    )
}
