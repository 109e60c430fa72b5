/*
 * Single-line search field shown as a lazy-list item. It reads and writes the shared query state
 * directly, so each keystroke updates recherche, and anything that observes that state recomposes.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.RechercheChamp(recherche: MutableState<String>) {
    // The field is controlled: the text it shows is always recherche.value, so new input appears
    // only because onValueChange stores it back. The cursor and focused border use ciel, and the
    // idle border is white at 25 percent opacity.
    OutlinedTextField(
        value = recherche.value,
        onValueChange = { recherche.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { Text("Recherche") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = ciel,
            focusedBorderColor = ciel,
            unfocusedBorderColor = Color.White.copy(alpha = 0.25f)
        )
    )
}
