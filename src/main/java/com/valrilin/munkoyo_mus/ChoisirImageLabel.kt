/*
 * Shows white label text that reads "Choisir une image" until an image Uri is chosen, then
 * "Changer l'image".
 */
package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class ChoisirImageLabel(private val imageUri: MutableState<Uri?>) {

    @Composable
    operator fun invoke(scope: RowScope) {

        // Reading imageUri.value here ties this composable to that state, so the label switches as
        // soon as a Uri is set or cleared.
        Text(
            text = if (imageUri.value == null)
                "Choisir une image"
            else
                "Changer l'image",
            color = Color.White
        )
    }
}
