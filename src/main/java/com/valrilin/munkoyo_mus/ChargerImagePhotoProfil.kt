/*
 * Loads a profile photo through PhotoCache after replacing =s96-c with =s256-c in its URL.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun chargerImagePhotoProfil(url: String): ImageBitmap? =
    PhotoCache.charger(url.replace("=s96-c", "=s256-c"))
