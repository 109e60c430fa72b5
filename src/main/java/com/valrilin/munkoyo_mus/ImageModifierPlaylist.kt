/*
 * Renders a playlist's cover slot in priority order: a newly picked image wins with a ciel-tinted
 * icon, then an existing non-blank pochette drawn to fill the slot, else a texteDoux placeholder
 * icon.
 */
package com.valrilin.munkoyo_mus

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun ImageModifierPlaylist(p: Playlist, imageUri: MutableState<Uri?>) {
    if (imageUri.value != null) Icon(Icons.Rounded.AddPhotoAlternate, "Image choisie", tint = ciel)
    else if (p.pochette.isNotBlank()) CouvertureCarree(p.pochette, p.nom, Modifier.fillMaxSize())
    else Icon(Icons.Rounded.AddPhotoAlternate, "Image", tint = texteDoux)
}
