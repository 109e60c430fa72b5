/*
 * Shows a circular image loaded off the main thread, with a plain marineClair circle until an
 * image is available.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Photo ronde chargée depuis son URL (un fichier du stockage passe par son lien lisible) ; fond uni en attendant. */
@Composable
fun PhotoProfil(url: String, modifier: Modifier = Modifier) {
    val photo = produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // chargerImagePhotoProfil is tried first. Only if it yields null is the URL resolved
            // through Stockage.lienLisible and fetched with PhotoCache, and a null at either step
            // leaves the placeholder.
            chargerImagePhotoProfil(url) ?: Stockage.lienLisible(url)?.let { PhotoCache.charger(it) }
        }
    }.value
    if (photo != null) Image(photo, null, modifier.clip(CircleShape), contentScale = ContentScale.Crop)
    else Box(modifier.clip(CircleShape).background(marineClair))
}
