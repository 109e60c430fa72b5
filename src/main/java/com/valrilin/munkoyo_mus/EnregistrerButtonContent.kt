/*
 * Draws the save button's label, preceded by an 18 dp spinner and an 8 dp gap while envoi is true.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EnregistrerButtonContent(
    private val envoi: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading envoi.value here makes the label recompose whenever enregistrerParoles starts or
        // finishes a save.
        if (envoi.value) {
            CircularProgressIndicator(
                Modifier.size(18.dp),
                color = marine,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        Text("Enregistrer", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
