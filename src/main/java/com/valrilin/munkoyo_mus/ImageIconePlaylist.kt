/*
 * Shows the add-photo icon, tinted ciel once an image has been picked and texteDoux otherwise, so
 * the button reflects the current selection.
 */
package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ImageIconePlaylist(imageUri: MutableState<Uri?>) {
    Icon(
        Icons.Rounded.AddPhotoAlternate, "Image", // Image de playlist
        tint = if (imageUri.value != null) ciel else texteDoux
    )
}
