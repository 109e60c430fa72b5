/*
 * Looks up the cover file by the item's cleaned title and loads it as a bitmap, or yields null
 * when no file is found.
 */
package com.valrilin.munkoyo_mus

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun miniatureTitrePlaylist(ctx: Context, t: PisteListe): ImageBitmap? {
    return Couvertures.fichier(ctx, nettoyerTitre(t.titre))
        ?.absolutePath?.let { Couvertures.charger(it, 128) }
}
