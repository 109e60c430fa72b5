/*
 * Shows a warning block inside a column: a 32 dp warning icon tinted RoseErreur, a 10 dp gap, then
 * the message in white, centered across the full width. Reading message.value during composition
 * makes the text recompose when that state changes.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class DialogKaraokeWarning(
    private val message: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ) {
        // The code enters columnScope with `with` because align is a modifier only available in
        // ColumnScope. That lets the icon be centered horizontally. The null content description
        // means accessibility services skip the icon.
        Icon(Icons.Rounded.Warning, null, modifier = with(columnScope) { Modifier.size(32.dp).align(Alignment.CenterHorizontally) }, tint = RoseErreur)
        Spacer(Modifier.height(10.dp))
        Text(message.value, modifier = Modifier.fillMaxWidth(), color = Color.White, textAlign = TextAlign.Center)
    }
}
